/*
 * Binds a list of ReminderItem objects to rows showing the name, the start and the end, and offers
 * edit and remove buttons only on the user's own reminders. Edit opens ReminderAddActivity with
 * the item as Gson JSON, started for a result from the hosting RemindersActivity with request code
 * 100. For a repeating reminder a dialog first sets the item's editAll flag. Remove confirms in a
 * dialog, then performRemoveCall sends an rmRemove request through RetrofitClient. On success it
 * caches the returned member sync data, asks the activity to regenerate the list and redraws every
 * row. The context passed in must be a RemindersActivity, because the loader, list rebuild and
 * result launch all cast to it.
 */
package com.quarivex.parent;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReminderAdapter extends
        RecyclerView.Adapter<ReminderAdapter.ReminderViewHolder> {

    /**
     * Used both as the inflation and resource context and, after casting, as the hosting
     * RemindersActivity.
     */
    private final Context mCtx;
    /**
     * Not final, because a successful removal replaces it with a freshly generated list.
     */
    private List<ReminderItem> scList;
    /**
     * Short time and date formats in the device locale, shared by all rows of this adapter.
     */
    public DateFormat timeSTDFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    public DateFormat dateSTDFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    public ReminderAdapter(Context mCtx, List<ReminderItem> scList) {
        this.mCtx = mCtx;
        this.scList = scList;
    }

    @NonNull
    @Override
    public ReminderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        View view = inflater.inflate(R.layout.reminder_list_layout, parent, false);
        return new ReminderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ReminderViewHolder holder, int position) {
        final ReminderItem item = scList.get(position);
        holder.textViewName.setText(item.getName());
        // Time first, then date, separated by one space; the end column is built the same way.
        holder.textViewTimeStart.setText(timeSTDFormat.format(item.getdStart()) + " " + dateSTDFormat.format(item.getdStart()));
        holder.textViewTimeEnd.setText(timeSTDFormat.format(item.getdEnd()) + " " + dateSTDFormat.format(item.getdEnd()));
        final Gson gson = new Gson();
        // Each button's tag holds a JSON snapshot of the item taken at bind time. The
        // non-repeating edit path and performRemoveCall read this snapshot, not the live item.
        holder.buttonEdit.setTag(gson.toJson(item));
        holder.buttonRemove.setTag(gson.toJson(item));
        // Only the user's own reminders get listeners and visible buttons; the else branch hides
        // them for everyone else's.
        if (item.getMyself()) {
            holder.buttonEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A repeat value above zero is treated as a repeating reminder, so the user
                    // must pick a scope before the editor opens.
                    if(item.getRepeat()>0){
                        new AlertDialog.Builder(mCtx)
                                .setTitle(mCtx.getString(R.string.nn518))
                                .setMessage(mCtx.getString(R.string.nn519))
                                .setIcon(R.drawable.baseline_help_outline_24)
                                .setNegativeButton(mCtx.getString(R.string.nn520), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The flag is set on the list's own item object and stays
                                        // set after the dialog. The item is then serialized
                                        // afresh, so the editor receives the chosen scope.
                                        item.setEditAll(false);
                                        Intent i = new Intent(mCtx, ReminderAddActivity.class);
                                        i.putExtra("member", gson.toJson(item));
                                        // The result comes back to RemindersActivity under request
                                        // code 100.
                                        ActivityCompat.startActivityForResult((RemindersActivity) mCtx, i, 100, null);
                                    }
                                })
                                .setPositiveButton(mCtx.getString(R.string.nn521), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        item.setEditAll(true);
                                        Intent i = new Intent(mCtx, ReminderAddActivity.class);
                                        i.putExtra("member", gson.toJson(item));
                                        ActivityCompat.startActivityForResult((RemindersActivity) mCtx, i, 100, null);
                                    }
                                }).show();
                    }else{
                        // For a non-repeating reminder the bind-time tag JSON is sent, carrying
                        // whatever editAll value the item had when it was bound.
                        Intent i = new Intent(mCtx, ReminderAddActivity.class);
                        i.putExtra("member", v.getTag().toString());
                        ActivityCompat.startActivityForResult((RemindersActivity) mCtx, i, 100, null);
                    }
                }
            });

            //DELETE
            holder.buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The builder is shared by both branches; its No button closes the dialog with
                    // no request.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mCtx)
                            .setTitle(mCtx.getString(R.string.nn522))
                            .setMessage(mCtx.getString(R.string.nn523))
                            .setIcon(R.drawable.baseline_warning_24)
                            .setNegativeButton(android.R.string.no, null);
                    // For a repeating reminder the positive button sends request type 1 and the
                    // neutral button sends 0. A non-repeating reminder only offers Yes, which
                    // sends 1.
                    if(item.getRepeat()>0){
                        builder
                            .setPositiveButton(mCtx.getString(R.string.nn525), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    performRemoveCall(view, 1);
                                }
                            })
                            .setNeutralButton(mCtx.getString(R.string.nn524), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    performRemoveCall(view, 0);
                                }
                            }).show();
                    }else{
                        builder
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                performRemoveCall(view, 1);
                            }
                        }).show();
                    }
                }
            });
            // Draw buttons only for myself
            holder.buttonEdit.setVisibility(View.VISIBLE);
            holder.buttonRemove.setVisibility(View.VISIBLE);
        }else{
            // Not my own record so do not show the buttons
            holder.buttonEdit.setVisibility(View.INVISIBLE);
            holder.buttonRemove.setVisibility(View.INVISIBLE);
        }
        // Rows alternate backgrounds: even positions (0, 2, 4…) get colorGreen50 and odd positions
        // get white.
        if(position%2==0) {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorGreen50));
        }else{
            holder.cardView.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.colorWhite));
        }
    }

    @Override
    public int getItemCount() {
        return scList.size();
    }

    /**
     * Shows the activity's loader, rebuilds the item from the tag of the clicked button and sends
     * the GUID, member id, reminder id, today's date and the request type. The reply arrives
     * later, and the loader is hidden in both callbacks.
     */
    public void performRemoveCall(final View view, int requestType) {
        ((RemindersActivity) mCtx).showLoader();
        ReminderItem item = new Gson().fromJson(view.getTag().toString(), ReminderItem.class);
        // Locale.US keeps the date in yyyy-MM-dd with ASCII digits whatever the device locale;
        // e.g. 5 March of a year is sent as that year followed by -03-05.
        DateFormat reqDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date date = Calendar.getInstance().getTime();
        Call<ResponseBody> call = RetrofitClient
                .getInstance()
                .getApi()
                .rmRemove(SharedPrefManager.getInstance(mCtx).getGUID(), item.getMemberId(), item.getId(), reqDateFormat.format(date), requestType);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only HTTP 200 is examined. Any other status just hides the loader with no
                // message.
                if (response.code() == 200) {
                    try {
                        String myResponse = response.body().string();
                        if (myResponse != null) {
                            JSONObject obj;
                            try {
                                obj = new JSONObject(myResponse);
                                // A JSON code of 0 means the server refused, and its message is
                                // shown. Any other code is taken as success.
                                if (obj.getInt("code") == 0) {
                                    Toast.makeText(mCtx, obj.getString("message"), Toast.LENGTH_LONG).show();
                                } else {
                                    //SET SYNC DATA
                                    SharedPrefManager.getInstance(mCtx).setMemberSyncCache(item.getMemberId(), obj.getJSONObject("sync_member").toString());
                                    //RebuildList
                                    scList = ((RemindersActivity) mCtx).generateList();
                                    notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                // A malformed reply only logs here; the loader is still hidden
                                // below.
                                e.printStackTrace();
                            }
                        }
                    } catch(IOException e){
                        // The body could not be read, so a generic error string is shown.
                        Toast.makeText(mCtx, mCtx.getString(R.string.nn374), Toast.LENGTH_LONG).show();
                    }
                }
                ((RemindersActivity) mCtx).hideLoader();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ((RemindersActivity) mCtx).hideLoader();
                // Network or conversion failure: the loader is hidden before the same generic
                // error toast is shown.
                Toast toast = Toast.makeText(mCtx, mCtx.getString(R.string.nn374), Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Holds the row's views, looked up once when the row is inflated. imageButton is the edit
     * button and imageButton2 the remove button.
     */
    class ReminderViewHolder extends RecyclerView.ViewHolder {
        TextView textViewName, textViewTimeStart, textViewTimeEnd;
        Button buttonEdit, buttonRemove;
        RelativeLayout cardView;

        ReminderViewHolder(View view) {
            super(view);
            textViewName = view.findViewById(R.id.name);
            textViewTimeStart = view.findViewById(R.id.timeStart);
            textViewTimeEnd = view.findViewById(R.id.timeEnd);
            buttonEdit = view.findViewById(R.id.imageButton);
            buttonRemove = view.findViewById(R.id.imageButton2);
            cardView = view.findViewById(R.id.card);
        }
    }
}
