/*
 * Binds a list of monitored devices into RecyclerView rows and wires each row's buttons to rename,
 * remove, sound, location and messages actions. Each row shows the device name, how recent its
 * last report is, and status icons for its settings. onBindViewHolder reads one Device from the
 * shared list and sets icon tints and texts from its state fields. A device whose state timeout is
 * over 15 minutes is treated as stale, and its per-setting texts mostly show "--". Row actions
 * open dialogs and send Retrofit requests carrying the GUID from SharedPrefManager. On a success
 * code the host activity is asked to resync; after a sound change the adapter rebinds itself
 * instead.
 */
package com.quarivex.parent;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;
import com.google.gson.Gson;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no per-row state of its own. Everything a row shows comes from deviceList at bind time,
 * plus the constructor flags fixed for the adapter's lifetime.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    /**
     * Used for inflation, strings, colours, toasts and starting activities. The handlers also cast
     * it to DeviceListActivity or ParentActivity to trigger a resync, so it is expected to be the
     * hosting activity.
     */
    private Context mCtx;
    /**
     * Shared with the caller rather than copied. The sound and location dialogs write into these
     * Device objects directly, and getItemCount reads its size.
     */
    private List<Device> deviceList;

    /**
     * Only the value 2 is checked. It hides the edit and remove buttons and skips wiring their
     * listeners.
     */
    private int appStatus;
    /**
     * Tint lists are resolved once in the constructor and reused on every bind, instead of being
     * looked up again for each icon.
     */
    private ColorStateList csRed;
    private ColorStateList csGreen;
    private ColorStateList csYellow;

    /**
     * Time in milliseconds that each row's freshness indicator counts back from. A device's
     * timeout minutes are subtracted from it.
     */
    private long syncStamp;

    /**
     * Boxed Integer compared with ==3 in onBindViewHolder. That comparison unboxes it, so a null
     * value would throw during binding.
     */
    private Integer appMode;


    /**
     * Stores the flags and pre-resolves the three colour state lists from the given context.
     */
    public DeviceListAdapter(Context mCtx, List<Device> deviceList, int appStatus, long syncStamp, Integer appMode) {
        this.mCtx = mCtx;
        this.deviceList = deviceList;

        this.appStatus=appStatus;


        this.csRed = AppCompatResources.getColorStateList(mCtx, R.color.colorRed);
        this.csGreen = AppCompatResources.getColorStateList(mCtx, R.color.colorGreen500);
        this.csYellow = AppCompatResources.getColorStateList(mCtx, R.color.colorYellow);

        this.syncStamp=syncStamp;

        this.appMode=appMode;

    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates with a null root, so the layout_* attributes of the row's root element are not
        // applied against a parent. RecyclerView then supplies its own default layout params.
        View view = LayoutInflater.from(mCtx).inflate(R.layout.device_list_layout, null);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, final int position) {

        // Declared final because the sound, location and messages listeners below capture this
        // exact list element and mutate or read it when clicked.
        final Device device = deviceList.get(position);

        holder.textViewName.setText(device.getName());

        // With appStatus 2 the buttons are only hidden. Listeners set by an earlier bind of a
        // recycled holder stay attached, but they cannot be tapped while the buttons are gone.
        if(appStatus==2){
            holder.buttonRemove.setVisibility(View.GONE);
            holder.buttonEdit.setVisibility(View.GONE);
        } else {
            holder.buttonRemove.setVisibility(View.VISIBLE);
            holder.buttonEdit.setVisibility(View.VISIBLE);
            Gson gson = new Gson();
            // The edit button carries a JSON snapshot of the device taken at bind time. The click
            // handler parses it back, so the rename dialog works on a copy and never touches the
            // list element.
            holder.buttonEdit.setTag(gson.toJson(device));
            // The remove handler casts this tag back to Integer, so the tag must hold a boxed
            // integer id.
            holder.buttonRemove.setTag(device.getId());

            holder.buttonEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    //the device is stored as JSON in the button's tag

                    String tag = (String) v.getTag();
                    Gson gson = new Gson();
                    // A fresh Device built from the tag's JSON. It is used only for its id and its
                    // current name.
                    final Device editedDevice = gson.fromJson(tag, Device.class);

                    final Dialog dialog = new Dialog(mCtx);
                    LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogView = inflater.inflate(R.layout.dialog_edit_device, null);

                    TextView textTitle = (TextView) dialogView.findViewById(R.id.textView);

                    final EditText editText = (EditText) dialogView.findViewById(R.id.editTextMin);
                    Button button1 = (Button) dialogView.findViewById(R.id.button1);
                    Button button2 = (Button) dialogView.findViewById(R.id.button2);

                    // Prefills the field with the name from the snapshot, so the user edits the
                    // existing name rather than typing from scratch.
                    editText.setText(editedDevice.getName());

                    //Set button click listeners
                    button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A name that is empty after trimming, such as "   ", is rejected with
                            // a toast. No request is sent and the dialog stays open.
                            if(editText.getText().toString().trim().isEmpty()){
                                Toast.makeText(mCtx, mCtx.getString(R.string.nn039), Toast.LENGTH_LONG).show();
                            } else {

                                // The trimmed text is sent, so " Tab " is stored as "Tab".
                                RetrofitClient.getInstance().getApi().deviceRename(SharedPrefManager.getInstance(mCtx).getGUID(), editedDevice.getId(), editText.getText().toString().trim()).enqueue(new Callback<APIGeneric>() {
                                    @Override
                                    public void onResponse(Call<APIGeneric> call, Response<APIGeneric> response) {
                                        // Only HTTP 200 is handled. Any other status does nothing
                                        // at all, leaving the dialog open with no message.
                                        if (response.code() == 200) {
                                            // A body code of 0 means the server declined the
                                            // rename. The dialog stays open with a toast so the
                                            // user can retry; any nonzero code counts as success.
                                            if (response.body().getCode() == 0) {
                                                Toast.makeText(mCtx, mCtx.getString(R.string.nn040), Toast.LENGTH_LONG).show();

                                            } else {
                                                //Update local data
                                                if(mCtx instanceof DeviceListActivity){
                                                    // The adapter does not change its own list here. The
                                                    // host activity refetches the data and is expected
                                                    // to rebuild or refresh the list.
                                                    DeviceListActivity deviceListActivity = (DeviceListActivity) mCtx;
                                                    deviceListActivity.syncMember(false);
                                                } if(mCtx instanceof ParentActivity){
                                                    ParentActivity parentActivity = (ParentActivity) mCtx;
                                                    parentActivity.syncData(false);
                                                }
                                                // Closed only after a successful rename. On a
                                                // declined rename it stays open.
                                                dialog.dismiss();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<APIGeneric> call, Throwable t) {
                                        // On a network failure the dialog closes before the error
                                        // toast appears, so the typed name is discarded.
                                        dialog.dismiss();
                                        Toast.makeText(mCtx, mCtx.getString(R.string.nn041), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });

                    button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    // The view is inflated without a parent and handed to a plain Dialog, so the
                    // dialog's window decides its size.
                    dialog.setContentView(dialogView);
                    dialog.show();

                }
            });

            holder.buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Removal waits for confirmation. The negative button passes a null listener,
                    // which just closes the alert.
                    new AlertDialog.Builder(mCtx)
                            .setTitle(mCtx.getString(R.string.nn043))
                            .setMessage(mCtx.getString(R.string.nn044))
                            .setIcon(R.drawable.baseline_warning_24)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // v is the remove button captured from the outer click. Its
                                    // tag is the id stored at bind time, not re-read from the
                                    // list.
                                    RetrofitClient.getInstance().getApi().deviceRemove(SharedPrefManager.getInstance(mCtx).getGUID(),(Integer) v.getTag()).enqueue(new Callback<APIGeneric>() {
                                        @Override
                                        public void onResponse(Call<APIGeneric> call, Response<APIGeneric> response) {
                                            // Both conditions are needed. A 200 response with body
                                            // code 0 is treated like a declined request and does
                                            // nothing, without any message.
                                            if (response.code() == 200 && response.body().getCode() != 0) {

                                                //Update local data
                                                if(mCtx instanceof DeviceListActivity){
                                                    DeviceListActivity deviceListActivity = (DeviceListActivity) mCtx;
                                                    deviceListActivity.syncMember(false);
                                                }
                                                if(mCtx instanceof ParentActivity){
                                                    ParentActivity parentActivity = (ParentActivity) mCtx;
                                                    parentActivity.syncData(false);
                                                }

                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<APIGeneric> call, Throwable t) {
                                            // Only transport failures show a toast here.
                                            // Server-side refusals are silent.
                                            Toast.makeText(mCtx, mCtx.getString(R.string.nn374), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }})
                            .setNegativeButton(android.R.string.no, null).show();
                }
            });
        }

        // 15 is the staleness cut-off in minutes, used throughout this method. At 16 or more the
        // freshness icon turns yellow and its help text shows; at exactly 15 the device still
        // counts as fresh.
        if(device.getStateTimeout() > 15){
            ImageViewCompat.setImageTintList(holder.icon0, csYellow);
            holder.help0.setVisibility(View.VISIBLE);
        } else {
            ImageViewCompat.setImageTintList(holder.icon0, csGreen);
            holder.help0.setVisibility(View.GONE);
        }
        // For example, a syncStamp of 1,000,000,000 ms and a timeout of 20 gives 20*60*1000 =
        // 1,200,000 ms, so the reference time is 998,800,000. The 1000L makes the final
        // multiplication and the subtraction run in long.
        holder.status0.setReferenceTime(syncStamp-device.getStateTimeout()*60*1000L); //state timeout is in minutes



        //Location

        if(!device.getStateGPS() && device.getStateTimeout() <=15) {
            ImageViewCompat.setImageTintList(holder.icon1, csYellow);
            holder.help1.setVisibility(View.VISIBLE);
            holder.status1.setText(mCtx.getString(R.string.nn383));
        } else {
            ImageViewCompat.setImageTintList(holder.icon1, csGreen);
            holder.help1.setVisibility(View.GONE);
            holder.status1.setText(mCtx.getString(R.string.nn382));
            if(device.getStateTimeout()>15){
                holder.status1.setText("--");
            }
        }

        //Overlay

        if(!device.getStateOverlay() && device.getStateTimeout() <=15){
            ImageViewCompat.setImageTintList(holder.icon2, csRed);
            holder.help2.setVisibility(View.VISIBLE);
            holder.status2.setText(mCtx.getString(R.string.nn385));
        } else {
            ImageViewCompat.setImageTintList(holder.icon2, csGreen);
            holder.help2.setVisibility(View.GONE);
            holder.status2.setText(mCtx.getString(R.string.nn384));
            if(device.getStateTimeout()>15){
                holder.status2.setText("--");
            }
        }

        //Admin

        if(!device.getStateAdmin() && device.getStateTimeout() <=15){
            ImageViewCompat.setImageTintList(holder.icon3, csRed);
            holder.help3.setVisibility(View.VISIBLE);
            holder.status3.setText(mCtx.getString(R.string.nn387));
        } else {
            ImageViewCompat.setImageTintList(holder.icon3, csGreen);
            holder.help3.setVisibility(View.GONE);
            holder.status3.setText(mCtx.getString(R.string.nn386));
            if(device.getStateTimeout()>15){
                holder.status3.setText("--");
            }
        }

        //Battery

        int value = device.getStateBattery();

        // The branches run top down. At 25 the icon is two bars and yellow; at 70 it is five bars,
        // or three bars when stale. A stale device's real level picks red or yellow only below 30.
        if (value<20){
            holder.icon4.setImageResource(R.drawable.baseline_battery_1_bar_24);
            ImageViewCompat.setImageTintList(holder.icon4, csRed);
        } else if (value<30){
            holder.icon4.setImageResource(R.drawable.baseline_battery_2_bar_24);
            ImageViewCompat.setImageTintList(holder.icon4, csYellow);
        } else if (value<50 || device.getStateTimeout() > 15){
            holder.icon4.setImageResource(R.drawable.baseline_battery_3_bar_24);
            ImageViewCompat.setImageTintList(holder.icon4, csGreen);
        } else if (value<80){
            holder.icon4.setImageResource(R.drawable.baseline_battery_5_bar_24);
            ImageViewCompat.setImageTintList(holder.icon4, csGreen);
        } else {
            holder.icon4.setImageResource(R.drawable.baseline_battery_full_24);
            ImageViewCompat.setImageTintList(holder.icon4, csGreen);
        }
        // Both format strings receive the battery level. Stale devices use a separate string, so
        // the level is still shown, unlike the "--" used for other settings.
        if(device.getStateTimeout() > 15){
            holder.status4.setText(String.format(mCtx.getString(R.string.nn443), device.getStateBattery()));
        } else {
            holder.status4.setText(String.format(mCtx.getString(R.string.nn388), device.getStateBattery()));
        }

        //Sound

        //ringer
        value = device.getStateRing();

        // A ringer volume of 0 is yellow. From 1 to 49, or at any level when stale, the icon shows
        // the lower-volume image; 50 and above shows the louder image.
        if (value==0){
            holder.icon5.setImageResource(R.drawable.baseline_volume_off_24);
            ImageViewCompat.setImageTintList(holder.icon5, csYellow);
        } else if (value<50 || device.getStateTimeout() > 15) {
            holder.icon5.setImageResource(R.drawable.baseline_volume_down_24);
            ImageViewCompat.setImageTintList(holder.icon5, csGreen);
        } else {
            holder.icon5.setImageResource(R.drawable.baseline_volume_up_24);
            ImageViewCompat.setImageTintList(holder.icon5, csGreen);
        }
        holder.status5.setText(String.format(mCtx.getString(R.string.nn388), device.getStateRing()));

        // The formatted level set just above is replaced with "--" for stale devices. The icon is
        // still chosen from the stale value.
        if(device.getStateTimeout()> 15){
            holder.status5.setText("--");
        }

        //Notifications
        value = device.getStateNotify();

        // Same thresholds as the ringer, applied to the notification volume.
        if (value==0){
            holder.icon6.setImageResource(R.drawable.baseline_volume_off_24);
            ImageViewCompat.setImageTintList(holder.icon6, csYellow);
        } else if (value<50 || device.getStateTimeout() > 15) {
            holder.icon6.setImageResource(R.drawable.baseline_volume_down_24);
            ImageViewCompat.setImageTintList(holder.icon6, csGreen);
        } else {
            holder.icon6.setImageResource(R.drawable.baseline_volume_up_24);
            ImageViewCompat.setImageTintList(holder.icon6, csGreen);
        }
        holder.status6.setText(String.format(mCtx.getString(R.string.nn388), device.getStateNotify()));

        if(device.getStateTimeout()> 15){
            holder.status6.setText("--");
        }


        //Accessibility service

        if(!device.getStateAS() && device.getStateTimeout() <=15) {
            ImageViewCompat.setImageTintList(holder.icon7, csRed);
            holder.help7.setVisibility(View.VISIBLE);
            holder.status7.setText(mCtx.getString(R.string.nn383));
        } else {
            ImageViewCompat.setImageTintList(holder.icon7, csGreen);
            holder.help7.setVisibility(View.GONE);
            holder.status7.setText(mCtx.getString(R.string.nn382));
            if(device.getStateTimeout()>15){
                holder.status7.setText("--");
            }
        }

        // The notifications flag follows the same rule, with its own pair of status strings.
        if(!device.getStateNotifications() && device.getStateTimeout() <=15){
            ImageViewCompat.setImageTintList(holder.icon8, csRed);
            holder.help8.setVisibility(View.VISIBLE);
            holder.status8.setText(mCtx.getString(R.string.nn599));
        } else {
            ImageViewCompat.setImageTintList(holder.icon8, csGreen);
            holder.help8.setVisibility(View.GONE);
            holder.status8.setText(mCtx.getString(R.string.nn598));
            if(device.getStateTimeout()>15){
                holder.status8.setText("--");
            }
        }


        // In this mode each of the three buttons casts the context to DeviceListActivity and asks
        // it for premium. These listeners require the adapter to be hosted by that activity, or
        // the cast throws.
        if(appMode==3){
            //BLOCK SPECIFIC BUTTONS TO PRO ONLY
            holder.btn_sound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    DeviceListActivity activity=(DeviceListActivity) mCtx;
                    activity.getPremium();

                }
            });

            holder.btn_gps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    DeviceListActivity activity=(DeviceListActivity) mCtx;
                    activity.getPremium();
                }
            });

            holder.btn_messages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    DeviceListActivity activity=(DeviceListActivity) mCtx;
                    activity.getPremium();
                }
            });
        } else {

            // Integer average taken at bind time. Notify 40 and ring 61 give 101/2 = 50, which
            // seeds the slider; a later rebind recomputes it from the updated fields.
            final int soundValue = (device.getStateNotify()+device.getStateRing())/2;

            holder.btn_sound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    final Dialog dialog2 = new Dialog(mCtx);
                    LayoutInflater inflater2 = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogView2 = inflater2.inflate(R.layout.dialog_sound, null);

                    final Slider seekBar = (Slider) dialogView2.findViewById(R.id.seekBar2);
                    Button btn_set = (Button) dialogView2.findViewById(R.id.btn_set);
                    Button btn_cancel = (Button) dialogView2.findViewById(R.id.button2);

                    // The slider takes a float, so the int average converts implicitly. It must
                    // fall within the slider's range defined in dialog_sound.
                    seekBar.setValue(soundValue);

                    btn_set.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Both volumes get the same rounded slider value and are written into
                            // the list element before the request is sent. They stay changed even
                            // if the request fails.
                            device.setStateRing(Math.round(seekBar.getValue()));
                            device.setStateNotify(Math.round(seekBar.getValue()));

                            // Only the ring value is sent. The two fields were just made equal, so
                            // that one number stands for both volumes.
                            RetrofitClient.getInstance().getApi().setSound(SharedPrefManager.getInstance(mCtx).getGUID(),device.getId(),device.getStateRing()).enqueue(new Callback<APIGeneric>() {
                                @Override
                                public void onResponse(Call<APIGeneric> call, Response<APIGeneric> response) {

                                    if (response.code() == 200 && response.body().getCode() != 0) {
                                        // Rebinding recomputes soundValue from the values stored
                                        // just before the request.
                                        notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onFailure(Call<APIGeneric> call, Throwable t) {
                                    Toast.makeText(mCtx, mCtx.getString(R.string.nn374), Toast.LENGTH_LONG).show();
                                }
                            });
                            // The dialog closes as soon as the request is queued, without waiting
                            // for the result.
                            dialog2.dismiss();
                        }
                    });

                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog2.dismiss();
                        }
                    });

                    dialog2.setContentView(dialogView2);
                    dialog2.show();
                }
            });

            holder.btn_gps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Dialog dialog2 = new Dialog(mCtx);
                    LayoutInflater inflater2 = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogView2 = inflater2.inflate(R.layout.dialog_gps, null);

                    Spinner s1 = (Spinner) dialogView2.findViewById(R.id.spinner1);
                    Spinner s2 = (Spinner) dialogView2.findViewById(R.id.spinner2);

                    Button btn_set = (Button) dialogView2.findViewById(R.id.btn_set);
                    Button btn_cancel = (Button) dialogView2.findViewById(R.id.button2);

                    // Spinner positions are used directly as the stored values. The device's GPS
                    // timeout must lie in 0 to 4 to match these five entries, and its accuracy in
                    // 0 to 2 for the three below.
                    String strings[] = {mCtx.getString(R.string.nn424),mCtx.getString(R.string.nn425),mCtx.getString(R.string.nn426),mCtx.getString(R.string.nn427),mCtx.getString(R.string.nn428)};
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mCtx, android.R.layout.simple_spinner_dropdown_item, strings);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    s1.setAdapter(adapter);

                    // The stored index is applied before the listener is attached. The list
                    // element changes only when a later selection event fires.
                    s1.setSelection(device.getStateGPSTimeout());

                    s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Each selection is written straight into the list element before Set
                            // is pressed. Cancel closes the dialog but does not undo these writes.
                            device.setStateGPSTimeout(position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });


                    String strings2[] = {mCtx.getString(R.string.nn429),mCtx.getString(R.string.nn430),mCtx.getString(R.string.nn431)};
                    ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(mCtx, android.R.layout.simple_spinner_dropdown_item, strings2);
                    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    s2.setAdapter(adapter2);

                    s2.setSelection(device.getStateGPSAccuracy());

                    s2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            device.setStateGPSAccuracy(position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });


                    btn_set.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Sends both indices as they stand on the device object, which the
                            // spinner listeners have kept in step with the visible selections.
                            RetrofitClient.getInstance().getApi().setGPS(SharedPrefManager.getInstance(mCtx).getGUID(),device.getId(),device.getStateGPSTimeout(),device.getStateGPSAccuracy()).enqueue(new Callback<APIGeneric>() {
                                @Override
                                public void onResponse(Call<APIGeneric> call, Response<APIGeneric> response) {

                                    // The location request resyncs the host like rename does,
                                    // whereas the sound request only rebinds locally.
                                    if (response.code() == 200 && response.body().getCode() != 0) {
                                        // Refreshes whichever screen hosts the list, as rename does.
                                        if (mCtx instanceof DeviceListActivity) ((DeviceListActivity) mCtx).syncMember(false);
                                        if (mCtx instanceof ParentActivity) ((ParentActivity) mCtx).syncData(false);
                                    }
                                }

                                @Override
                                public void onFailure(Call<APIGeneric> call, Throwable t) {
                                    Toast.makeText(mCtx, mCtx.getString(R.string.nn374), Toast.LENGTH_LONG).show();
                                }
                            });
                            // As with sound, the dialog closes before the response arrives.
                            dialog2.dismiss();
                        }
                    });

                    btn_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog2.dismiss();
                        }
                    });

                    dialog2.setContentView(dialogView2);
                    dialog2.show();
                }
            });


            holder.btn_messages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The intent carries no extras. The target activity can only learn which
                    // device was chosen through this stored preference, so it must be written
                    // before startActivity.
                    SharedPrefManager.getInstance(mCtx).setLastDeviceID(device.getId());
                    Intent intent = new Intent(mCtx, DeviceMessagesActivity.class);
                    mCtx.startActivity(intent);
                }
            });
        }


        // A device reporting every flag false and every level zero gets the update warning. This
        // looks at the raw values regardless of staleness.
        if(device.getStateGPS()==false &&
                device.getStateOverlay()==false &&
                device.getStateAdmin()==false &&
                device.getStateBattery()==0 &&
                device.getStateRing()==0 &&
                device.getStateNotify()==0
                ){
            holder.updateWarn.setVisibility(View.VISIBLE);
        } else {
            holder.updateWarn.setVisibility(View.GONE);
        }


        // This check can only show the warning, never hide it. A version mismatch therefore shows
        // the warning even when the all-zero check above hid it.
        if(device.getCurrentAppVersion() < device.getNotifiedAppVersion()){
            holder.updateWarn.setVisibility(View.VISIBLE);
        }

        // Backgrounds alternate by adapter position: 0 is white, 1 is light green, 2 is white
        // again. Inserts or removals without a full rebind can leave neighbours with the same
        // colour.
        if(position%2==0) {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorWhite));
        } else {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorGreen50));
        }
    }

    @Override
    public int getItemCount() {
        // Reads the shared list live, so the caller must notify the adapter after changing that
        // list.
        return deviceList.size();
    }

    /**
     * Looks up every view of a row once when the row is inflated, so binds reuse the references
     * instead of searching the hierarchy again.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView textViewName;
        Button buttonEdit;
        Button buttonRemove;

        TextView updateWarn;

        ImageView icon0;
        ImageView icon1;
        ImageView icon2;
        ImageView icon3;
        ImageView icon4;
        ImageView icon5;
        ImageView icon6;
        ImageView icon7;
        ImageView icon8;

        /**
         * Custom view given a reference time on each bind, unlike the other status views, which
         * receive plain text.
         */
        PrefixRttvSimple status0;


        TextView status1;
        TextView status2;
        TextView status3;
        TextView status4;
        TextView status5;
        TextView status6;
        TextView status7;
        TextView status8;

        /**
         * Help texts exist only for the boolean states 0 to 3, 7 and 8. The battery and volume
         * rows have no help view.
         */
        TextView help0;
        TextView help1;
        TextView help2;
        TextView help3;
        TextView help7;
        TextView help8;

        Button btn_sound;
        Button btn_messages;
        Button btn_gps;

        LinearLayout cardView;

        /**
         * Each id must exist in device_list_layout with a matching view type. Otherwise the casts
         * fail, or the fields stay null and binding throws.
         */
        DeviceViewHolder(View itemView) {
            super(itemView);

            textViewName = (TextView) itemView.findViewById(R.id.name);

            buttonEdit = (Button) itemView.findViewById(R.id.imageButton);
            buttonRemove = (Button) itemView.findViewById(R.id.imageButton2);

            updateWarn =(TextView) itemView.findViewById(R.id.updateWarn);

            icon0 = (ImageView) itemView.findViewById(R.id.icon0);
            icon1 = (ImageView) itemView.findViewById(R.id.icon1);
            icon2 = (ImageView) itemView.findViewById(R.id.icon2);
            icon3 = (ImageView) itemView.findViewById(R.id.icon3);
            icon4 = (ImageView) itemView.findViewById(R.id.icon4);
            icon5 = (ImageView) itemView.findViewById(R.id.icon5);
            icon6 = (ImageView) itemView.findViewById(R.id.icon6);
            icon7 = (ImageView) itemView.findViewById(R.id.icon7);
            icon8 = (ImageView) itemView.findViewById(R.id.icon8);

            status0 = (PrefixRttvSimple) itemView.findViewById(R.id.status0);

            status1 = (TextView) itemView.findViewById(R.id.status1);
            status2 = (TextView) itemView.findViewById(R.id.status2);
            status3 = (TextView) itemView.findViewById(R.id.status3);
            status4 = (TextView) itemView.findViewById(R.id.status4);
            status5 = (TextView) itemView.findViewById(R.id.status5);
            status6 = (TextView) itemView.findViewById(R.id.status6);
            status7 = (TextView) itemView.findViewById(R.id.status7);
            status8 = (TextView) itemView.findViewById(R.id.status8);

            help0 = (TextView) itemView.findViewById(R.id.help0);
            help1 = (TextView) itemView.findViewById(R.id.help1);
            help2 = (TextView) itemView.findViewById(R.id.help2);
            help3 = (TextView) itemView.findViewById(R.id.help3);
            help7 = (TextView) itemView.findViewById(R.id.help7);
            help8 = (TextView) itemView.findViewById(R.id.help8);

            btn_sound = (Button) itemView.findViewById(R.id.btn_sound);
            btn_messages = (Button) itemView.findViewById(R.id.btn_messages);
            btn_gps = (Button) itemView.findViewById(R.id.btn_gps);



            cardView =(LinearLayout) itemView.findViewById(R.id.card);
        }
    }
}
