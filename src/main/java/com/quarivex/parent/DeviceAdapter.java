/*
 * Binds each Device of the given list to a row that shows its name and two buttons. Edit opens a
 * dialog filled with the current name and sends deviceRename with the stored GUID, the device id
 * and the trimmed new name. Remove asks for confirmation and sends deviceRemove. A success answer
 * of either request calls syncData(false) on the context, so mCtx must be a ParentActivity.
 * appStatus is fixed for the adapter's life, so every row is bound the same way.
 */
package com.quarivex.parent;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The devices of one member in the family list (ParentActivity), each with rename and remove.
 * appStatus 2 hides both buttons. After a change the host ParentActivity syncs again.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    private final Context mCtx;
    /**
     * The list is kept as passed in, not copied, so changes the caller makes to it show once the
     * adapter is notified.
     */
    private final List<Device> deviceList;
    private final int appStatus;

    public DeviceAdapter(Context mCtx, List<Device> deviceList, int appStatus) {
        this.mCtx = mCtx;
        this.deviceList = deviceList;
        this.appStatus = appStatus;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so the layout_* attributes on the row's root in
        // the XML are not applied.
        View view = LayoutInflater.from(mCtx).inflate(R.layout.device_row_layout, null);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        final Device device = deviceList.get(position);

        holder.textViewName.setText(device.getName());

        // Visibility is set both ways because holders are recycled. Without the VISIBLE calls
        // below, a row bound while hidden could stay hidden. Here the early return also leaves the
        // buttons without click listeners.
        if (appStatus == 2) {
            holder.buttonRemove.setVisibility(View.GONE);
            holder.buttonEdit.setVisibility(View.GONE);
            return;
        }
        holder.buttonRemove.setVisibility(View.VISIBLE);
        holder.buttonEdit.setVisibility(View.VISIBLE);

        holder.buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a new dialog from dialog_edit_device. button1 saves and
                // button2 only closes it.
                final Dialog dialog = new Dialog(mCtx);
                LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.dialog_edit_device, null);

                final EditText editText = (EditText) dialogView.findViewById(R.id.editTextMin);
                Button button1 = (Button) dialogView.findViewById(R.id.button1);
                Button button2 = (Button) dialogView.findViewById(R.id.button2);

                editText.setText(device.getName());

                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty name is rejected before any request is sent.
                        if (editText.getText().toString().trim().isEmpty()) {
                            Toast.makeText(mCtx, mCtx.getString(R.string.nn039), Toast.LENGTH_LONG).show();
                        } else {
                            // The same trimmed text is checked and sent: "  Tab  " goes out as
                            // "Tab", and "   " was already refused above.
                            RetrofitClient.getInstance().getApi().deviceRename(SharedPrefManager.getInstance(mCtx).getGUID(), device.getId(), editText.getText().toString().trim()).enqueue(new Callback<APIGeneric>() {
                                @Override
                                public void onResponse(Call<APIGeneric> call, Response<APIGeneric> response) {
                                    // On any status other than 200 nothing happens: the dialog
                                    // stays open and no message appears.
                                    if (response.code() == 200) {
                                        // A body code of 0 leaves the dialog open for another try.
                                        if (response.body().getCode() == 0) {
                                            Toast.makeText(mCtx, mCtx.getString(R.string.nn040), Toast.LENGTH_LONG).show();
                                        } else {
                                            ((ParentActivity) mCtx).syncData(false);
                                            dialog.dismiss();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<APIGeneric> call, Throwable t) {
                                    // A network failure closes the dialog as well as showing a
                                    // message, so the typed name is lost.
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
                dialog.setContentView(dialogView);
                dialog.show();
            }
        });

        holder.buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The No button has no listener, so it only closes the confirmation.
                new AlertDialog.Builder(mCtx)
                        .setTitle(mCtx.getString(R.string.nn043))
                        .setMessage(mCtx.getString(R.string.nn044))
                        .setIcon(R.drawable.baseline_warning_24)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                RetrofitClient.getInstance().getApi().deviceRemove(SharedPrefManager.getInstance(mCtx).getGUID(), device.getId()).enqueue(new Callback<APIGeneric>() {
                                    @Override
                                    public void onResponse(Call<APIGeneric> call, Response<APIGeneric> response) {
                                        // The list is resynced only for HTTP 200 with a non-zero
                                        // body code. Any other answer changes nothing and shows
                                        // nothing.
                                        if (response.code() == 200 && response.body().getCode() != 0) {
                                            ((ParentActivity) mCtx).syncData(false);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<APIGeneric> call, Throwable t) {
                                        // Only a transport failure shows a message here, unlike a
                                        // refused removal.
                                        Toast.makeText(mCtx, mCtx.getString(R.string.nn374), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    /**
     * Caches the three row views. imageButton is the edit button and imageButton2 the remove
     * button.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView textViewName;
        Button buttonEdit;
        Button buttonRemove;

        DeviceViewHolder(View itemView) {
            super(itemView);

            textViewName = (TextView) itemView.findViewById(R.id.name);
            buttonEdit = (Button) itemView.findViewById(R.id.imageButton);
            buttonRemove = (Button) itemView.findViewById(R.id.imageButton2);
        }
    }
}
