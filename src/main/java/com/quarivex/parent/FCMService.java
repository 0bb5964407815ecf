/*
 * Receives Firebase Cloud Messaging pushes, turns data messages into status-bar notifications, and
 * saves each new registration token through SharedPrefManager. onMessageReceived registers a
 * notification channel, reparses the message data as JSON, reads an integer msg_type and a payload
 * object, and builds an Intent for MemberView that carries both as extras. A switch on msg_type
 * then picks a title and text from string resources, filling in payload fields where the text
 * needs them, and posts the notification under an id equal to msg_type. Type 3 also sets an
 * unread-SOS flag before posting. A parse failure is caught and the message is dropped with no
 * notification.
 */
package com.quarivex.parent;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase calls onMessageReceived on this service for incoming messages and onNewToken when the
 * registration token changes.
 */
public class FCMService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only messages with a non-empty data map are handled; any other message returns without
        // touching channels or notifications.
        if (remoteMessage.getData().size() > 0) {

            // The channel is rebuilt on every message, and registering an id that already exists
            // does not fail. Every builder below uses the same id from nn050, which ties each
            // notification to this channel.
            CharSequence name = getString(R.string.nn048);
            String description = getString(R.string.nn049);
            NotificationChannel channel = new NotificationChannel(getString(R.string.nn050), name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            // If the user has turned off notifications for the app, the method returns here,
            // before parsing, so no case in the switch runs, including the unread-SOS flag that
            // type 3 sets.
            if (!notificationManagerCompat.areNotificationsEnabled()) {
                return;
            }
            // Register the channel with the system
            notificationManagerCompat.createNotificationChannel(channel);

            // The data map is rendered with Map.toString and then reparsed. A value the parser
            // rejects, or a missing msg_type or payload key, throws JSONException, which the catch
            // below handles, and no notification is shown.
            final String pushData = remoteMessage.getData().toString();

            try {
                JSONObject jsonObject = new JSONObject(pushData);
                // getInt throws JSONException when msg_type is absent or not numeric, which ends
                // handling in the catch block.
                final Integer msg_type = jsonObject.getInt("msg_type");

                Gson gson = new Gson();

                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
                // CLEAR_TASK clears any existing task, so MemberView opens as the root of its
                // task.
                Intent intent = new Intent(this, MemberView.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // msg_type is stored as a String extra, not as an int.
                intent.putExtra("msg_type", String.valueOf(msg_type));
                // This getJSONObject("payload") call runs for every message type. A message
                // without a payload object therefore throws before the switch, even for types that
                // show nothing or use fixed texts.
                intent.putExtra("payload", gson.toJson(jsonObject.getJSONObject("payload")));
                // Android 12 and up require a mutability flag; immutable means the system cannot
                // change this intent. UPDATE_CURRENT puts this message's extras into it.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // Every notification uses request code 0 and the same target activity, so all of
                // them share one PendingIntent; intent matching ignores extras. With
                // FLAG_UPDATE_CURRENT, tapping an older notification opens MemberView with the
                // extras of the most recent message.
                NotificationCompat.Builder builder;

                // Each case that posts uses msg_type as the notification id. A new message of a
                // type replaces the notification already shown for that type, while different
                // types stack. For example, two type-3 messages leave one notification that shows
                // the second name.
                switch (msg_type) {
                    // Types 1, 13 and 14 to 18, and any value with no case of its own, post
                    // nothing.
                    case 1:
                        break;
                    case 2:

                        // The payload's name fills the format placeholder. A missing name throws
                        // JSONException, and no notification appears.
                        builder = new NotificationCompat.Builder(this, getString(R.string.nn050))
                                .setSmallIcon(R.drawable.ic_fcm_notification2)
                                .setContentTitle(getString(R.string.nn308))
                                .setContentText(String.format(getString(R.string.nn309), jsonObject.getJSONObject("payload").getString("name")))
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                        notificationManagerCompat.notify(msg_type, builder.build());
                        break;
                    case 3:
                        // The builder is evaluated first, and it reads the payload name. If that
                        // name is missing, the JSONException skips both the unread-SOS flag and
                        // the notification.
                        builder = new NotificationCompat.Builder(this, getString(R.string.nn050))
                                .setSmallIcon(R.drawable.ic_fcm_notification2)
                                .setContentTitle(getString(R.string.nn143))
                                .setContentText(String.format(getString(R.string.nn302), jsonObject.getJSONObject("payload").getString("name")))
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                        // The dashboard's SOS card shows its icon until the calls are opened.
                        SharedPrefManager.getInstance(getApplicationContext()).setUnreadSOS(true);
                        notificationManagerCompat.notify(msg_type, builder.build());
                        break;
                    case 4:
                        // kid_name and then local_name fill the format arguments, in that order,
                        // so the resource's placeholders must follow the same order.
                        builder = new NotificationCompat.Builder(this, getString(R.string.nn050))
                                .setSmallIcon(R.drawable.ic_fcm_notification2)
                                .setContentTitle(getString(R.string.nn310))
                                .setContentText(String.format(getString(R.string.nn311),
                                        jsonObject.getJSONObject("payload").getString("kid_name"),
                                        jsonObject.getJSONObject("payload").getString("local_name")))
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                        notificationManagerCompat.notify(msg_type, builder.build());
                        break;
                    case 5:

                        builder = new NotificationCompat.Builder(this, getString(R.string.nn050))
                                .setSmallIcon(R.drawable.ic_fcm_notification2)
                                .setContentTitle(getString(R.string.nn312))
                                .setContentText(String.format(getString(R.string.nn313), jsonObject.getJSONObject("payload").getString("name")))
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                        notificationManagerCompat.notify(msg_type, builder.build());
                        break;
                    case 6:
                        builder = new NotificationCompat.Builder(this, getString(R.string.nn050))
                                .setSmallIcon(R.drawable.ic_fcm_notification2)
                                .setContentTitle(getString(R.string.nn314))
                                .setContentText(String.format(getString(R.string.nn315), jsonObject.getJSONObject("payload").getString("name")))
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                        notificationManagerCompat.notify(msg_type, builder.build());
                        break;
                    case 7:

                        // The builder is assembled in steps because its text depends on the
                        // payload's direction. The icon and title are set here, and priority,
                        // intent and auto-cancel are set after the branch.
                        builder = new NotificationCompat.Builder(this, getString(R.string.nn050))
                                .setSmallIcon(R.drawable.ic_fcm_notification2)
                                .setContentTitle(getString(R.string.nn334));

                        // direction "1" selects the first text, anything else the second
                        if (jsonObject.getJSONObject("payload").getString("direction").equals("1")) {
                            builder.setContentText(String.format(getString(R.string.nn335),
                                    jsonObject.getJSONObject("payload").getString("name"),
                                    jsonObject.getJSONObject("payload").getString("zone_name")));
                        } else {
                            // Both branches pass name and then zone_name; only the format resource
                            // differs.
                            builder.setContentText(String.format(getString(R.string.nn336),
                                    jsonObject.getJSONObject("payload").getString("name"),
                                    jsonObject.getJSONObject("payload").getString("zone_name")));
                        }

                        // These settings match the other cases, so type 7 behaves the same as the
                        // others when posted and tapped.
                        builder.setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                        notificationManagerCompat.notify(msg_type, builder.build());
                        break;
                    case 8:
                        // Types 8, 11 and 19 to 23 use fixed texts and read no payload fields. The
                        // payload object is still required, because the extra above reads it.
                        builder = new NotificationCompat.Builder(this, getString(R.string.nn050))
                                .setSmallIcon(R.drawable.ic_fcm_notification2)
                                .setContentTitle(getString(R.string.nn345))
                                .setContentText(getString(R.string.nn346))
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                        notificationManagerCompat.notify(msg_type, builder.build());
                        break;
                    case 13:
                        // nothing
                        break;
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    // default sits between cases here, but Java matches by label and not by
                    // position, so 11 and 19 to 23 still reach their own blocks.
                    default:
                        break;
                    case 11:
                        builder = new NotificationCompat.Builder(this, getString(R.string.nn050))
                                .setSmallIcon(R.drawable.ic_fcm_notification2)
                                .setContentTitle(getString(R.string.nn432))
                                .setContentText(getString(R.string.nn433))
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                        notificationManagerCompat.notify(msg_type, builder.build());
                        break;
                    case 19:

                        builder = new NotificationCompat.Builder(this, getString(R.string.nn050))
                                .setSmallIcon(R.drawable.ic_fcm_notification2)
                                .setContentTitle(getString(R.string.nn490))
                                .setContentText(getString(R.string.nn489))
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                        notificationManagerCompat.notify(msg_type, builder.build());
                        break;
                    case 20:

                        builder = new NotificationCompat.Builder(this, getString(R.string.nn050))
                                .setSmallIcon(R.drawable.ic_fcm_notification2)
                                .setContentTitle(getString(R.string.nn553))
                                .setContentText(getString(R.string.nn554))
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                        notificationManagerCompat.notify(msg_type, builder.build());
                        break;

                    case 21:
                        builder = new NotificationCompat.Builder(this, getString(R.string.nn050))
                                .setSmallIcon(R.drawable.ic_fcm_notification2)
                                .setContentTitle(getString(R.string.nn555))
                                .setContentText(getString(R.string.nn556))
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                        notificationManagerCompat.notify(msg_type, builder.build());
                        break;

                    case 22:
                        builder = new NotificationCompat.Builder(this, getString(R.string.nn050))
                                .setSmallIcon(R.drawable.ic_fcm_notification2)
                                .setContentTitle(getString(R.string.nn557))
                                .setContentText(getString(R.string.nn558))
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                        notificationManagerCompat.notify(msg_type, builder.build());
                        break;

                    case 23:
                        builder = new NotificationCompat.Builder(this, getString(R.string.nn050))
                                .setSmallIcon(R.drawable.ic_fcm_notification2)
                                .setContentTitle(getString(R.string.nn559))
                                .setContentText(getString(R.string.nn560))
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                        notificationManagerCompat.notify(msg_type, builder.build());
                        break;
                }
            } catch (JSONException e) {
                // The stack trace is only printed. The message is otherwise discarded, and nothing
                // here retries it.
                e.printStackTrace();
            }
        }

    }

    /**
     * Firebase calls this when a registration token is issued or rotated. The token is only saved
     * locally, and nothing in this class sends it elsewhere.
     */
    @Override
    public void onNewToken(String s) {
        storeToken(s);
    }

    private void storeToken(String token) {
        //saving the token on shared preferences
        SharedPrefManager.getInstance(getApplicationContext()).storeToken(token);
    }
}
