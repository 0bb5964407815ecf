/*
 * RecyclerView adapter that shows each Member as a row with name, pair code, avatar, a nested
 * device list and action buttons. Each button carries its data in a view tag set during binding,
 * and its click listener reads that tag back instead of the bound position. A status of 2 hides
 * edit and remove. Remove asks for confirmation, calls memberRemove with the stored GUID, and may
 * ask the hosting ParentActivity to resync.
 */
package com.quarivex.parent;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder> {
    /**
     * Used to inflate rows and start activities. The remove flow casts it to ParentActivity, so
     * removal's resync needs that activity as the context.
     */
    private final Context mCtx;
    private final List<Member> memberList;
    /**
     * Fixed for this adapter's life and passed on to each nested DeviceAdapter; a value of 2 hides
     * edit and remove.
     */
    private final int appStatus;

    public MemberAdapter(Context mCtx, List<Member> memberList, int appStatus) {
        this.mCtx = mCtx;
        this.memberList = memberList;
        this.appStatus = appStatus;
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mCtx).inflate(R.layout.members_list_layout, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        Member member = memberList.get(position);
        holder.textViewName.setText(member.getName());
        // The bare pair code goes in the tag, so the copy handler copies it without the label text
        // shown before it.
        holder.textViewPairCode.setTag(member.getPair_code());
        holder.textViewPairCode.setText(mCtx.getString(R.string.nn270) + " " + member.getPair_code());
        holder.textViewPairCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) mCtx.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(mCtx.getString(R.string.nn280), v.getTag().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(mCtx, mCtx.getString(R.string.nn333), Toast.LENGTH_LONG).show();
            }
        });
        // The avatar URL is built from the member's avatar name, and the placeholder drawable
        // shows while the image loads.
        Picasso.get()
                .load("https://parentapp.example/images/kr/avatars/" + member.getAvatar() + ".jpg")
                .placeholder(R.drawable.baseline_face_24)
                .into(holder.avatar);
        Gson gson = new Gson();
        holder.itemView.setTag(member.getId());

        holder.buttonShare.setTag(member.getPair_code());
        holder.buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                // The string resource is used as a format string, and the pair code read from the
                // tag fills its placeholder.
                i.putExtra(Intent.EXTRA_TEXT, String.format(mCtx.getString(R.string.nn319), v.getTag()));
                i.setType("text/plain");
                ContextCompat.startActivity(mCtx, Intent.createChooser(i, mCtx.getString(R.string.nn102)), null);
            }
        });

        // Visibility is set in both branches because a recycled holder may still carry the state
        // from an earlier bind.
        if (appStatus == 2) {
            holder.buttonRemove.setVisibility(View.GONE);
            holder.buttonEdit.setVisibility(View.GONE);
        } else {
            holder.buttonRemove.setVisibility(View.VISIBLE);
            holder.buttonEdit.setVisibility(View.VISIBLE);

            // Edit passes the whole member as Gson JSON in the "member" extra for MemberAdd.
            holder.buttonEdit.setTag(gson.toJson(member));
            // Stored as an Integer, which the remove handler casts back.
            holder.buttonRemove.setTag(member.getId());

            holder.buttonEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mCtx, MemberAdd.class);
                    i.putExtra("member", v.getTag().toString());
                    i.putExtra("returnDestionation", "list");
                    ContextCompat.startActivity(mCtx, i, null);
                }
            });

            holder.buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(mCtx)
                            .setTitle(mCtx.getString(R.string.nn093))
                            .setMessage(mCtx.getString(R.string.nn094))
                            .setIcon(R.drawable.baseline_warning_24)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The API call runs only from the positive button; the
                                    // negative button just closes the dialog.
                                    RetrofitClient.getInstance().getApi().memberRemove(
                                            SharedPrefManager.getInstance(mCtx).getGUID(),
                                            (Integer) v.getTag()).enqueue(new Callback<APIGeneric>() {
                                        @Override
                                        public void onResponse(Call<APIGeneric> call, Response<APIGeneric> response) {
                                            // ParentActivity resyncs only on HTTP 200 with a
                                            // non-zero result code. Other replies change nothing
                                            // here, and a network failure shows a long Toast.
                                            if (response.code() == 200) {
                                                APIGeneric result = response.body();
                                                if (result.getCode() != 0) {
                                                    ((ParentActivity)mCtx).syncData(false);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<APIGeneric> call, Throwable t) {
                                            Toast.makeText(mCtx, mCtx.getString(R.string.nn374), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
            });
        }

        // A new device list and DeviceAdapter are built on every bind, so a recycled row never
        // keeps the previous member's devices.
        List<Device> deviceList = new ArrayList<>();
        holder.devicesView.setHasFixedSize(true);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(mCtx);
        holder.devicesView.setLayoutManager(manager);

        // Malformed device JSON stops the loop, keeping the devices read before it.
        try {
            JSONArray arrDevices = member.getDevices();
            for (int j = 0; j < arrDevices.length(); j++) {
                JSONObject dvc = arrDevices.getJSONObject(j);
                deviceList.add(new Device(
                        dvc.getInt("id"),
                        dvc.getInt("member_id"),
                        dvc.getString("name"),
                        0
                ));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final DeviceAdapter mAdapter = new DeviceAdapter(mCtx, deviceList, appStatus);
        holder.devicesView.setAdapter(mAdapter);

        //Generating QR Code
        holder.buttonQR.setTag("https://parentapp.example/redirect/pair/parent/"+member.getPair_code().replace(" ", ""));
        // The tag built above holds a pairing link with every space removed from the pair code.
        holder.buttonQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(mCtx);

                LayoutInflater factory = (LayoutInflater)mCtx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                final View dialogView = factory.inflate(R.layout.dialog_qr, null);
                ImageView qrImage = (ImageView) dialogView.findViewById(R.id.idIVQrcode);
                Button btnDismiss = ((Button) dialogView.findViewById(R.id.button2));
                btnDismiss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                WindowManager manager = (WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE);
                Display display = manager.getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int width = point.x;
                int height = point.y;

                // The QR side is three quarters of the shorter screen side. For example, 1080×2400
                // gives 1080*3/4 = 810 px.
                int dimen = width < height ? width : height;
                dimen = dimen * 3 / 4;

                QRGEncoder qrgEncoder = new QRGEncoder(v.getTag().toString(), null, "TEXT_TYPE", dimen);
                // The encoder's black is set to white and its white to black, so the code draws as
                // light modules on a dark background.
                qrgEncoder.setColorBlack(Color.parseColor("#FFFFFF"));
                qrgEncoder.setColorWhite(Color.parseColor("#000000"));

                Bitmap qrBits = qrgEncoder.getBitmap();
                qrImage.setImageBitmap(qrBits);
                dialog.setContentView(dialogView);
                dialog.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return memberList.size();
    }

    /**
     * Views are looked up once per holder and reused across binds. Here edit maps to imageButton,
     * remove to imageButton2, share to imageButton3 and QR to imageButton4.
     */
    class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView textViewName;
        TextView textViewPairCode;
        Button buttonEdit;
        Button buttonRemove;
        RecyclerView devicesView;
        Button buttonShare;
        Button buttonQR;

        MemberViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            textViewName = itemView.findViewById(R.id.name);
            textViewPairCode = itemView.findViewById(R.id.pair_code);
            buttonEdit = itemView.findViewById(R.id.imageButton);
            buttonRemove = itemView.findViewById(R.id.imageButton2);
            devicesView = itemView.findViewById(R.id.devicesView);
            buttonShare = itemView.findViewById(R.id.imageButton3);
            buttonQR = itemView.findViewById(R.id.imageButton4);
        }
    }
}
