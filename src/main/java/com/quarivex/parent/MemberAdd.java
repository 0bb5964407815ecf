/*
 * Edits an existing member or creates a new one, then submits it to the server as a multipart
 * form. onCreate builds a single Member from the "member" JSON extra, or a blank one, and sets its
 * role from the return destination. It mirrors the Member's function flags into nine switches
 * whose listeners write every change back into that same Member through onSwitchCheckedChanged.
 * Picking an image decodes it, crops it, turns it upright by its EXIF orientation and compresses
 * it into avatarBytes. The save menu action then sends those bytes with the name, role, id, date
 * and function map. A successful reply fills the sync caches and opens either the parent list or
 * the member view, depending on the destination extra.
 */
package com.quarivex.parent;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemberAdd extends AppCompatActivity {
    private ImageView avatarView;
    private Uri avatarUri;
    /**
     * JPEG bytes of the picked avatar. They stay null until a pick is decoded without error, and
     * that null check later decides whether a picture part is sent at all.
     */
    private byte[] avatarBytes;
    private TextView avatarTextView;
    private Spinner dropdown;
    private HashMap<Integer, String> spinnerMap;
    private RelativeLayout loader;
    /**
     * True while a save request is in flight. A second tap on save then returns early instead of
     * queuing a duplicate request.
     */
    private boolean isLoading;
    private final int READ_EXTERNAL_STORAGE_PERM_REQUEST = 1;
    MenuItem actionHelp;
    RelativeLayout contextHelp;
    private EditText editTextName;
    /**
     * Raw return destination extra. Null or "list" gives role 1 and a return to ParentActivity;
     * any other value gives role 0 and a return to MemberView.
     */
    String activityDestination;
    /**
     * The one Member instance shared by the switches, the name field and the save request, so the
     * switch edits are what gets sent.
     */
    private Member member;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_add);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setLogo(R.mipmap.ic_logo);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        contextHelp = findViewById(R.id.contextHelpLayout);
        Intent intent = getIntent();

        // Without a "member" extra a blank Member with id 0 is built. Id 0 is what later selects
        // the add title rather than the edit title.
        String memberJson = intent.getStringExtra("member");
        if (memberJson == null) {
            member = new Member(0, "", "", 0, "", new JSONArray(), new JSONObject());
        }
        else member = new Gson().fromJson(memberJson, Member.class);

        // The role is always recomputed here from the destination extra, overriding whatever role
        // the member JSON carried.
        activityDestination = intent.getStringExtra("returnDestionation");
        if(activityDestination == null || activityDestination.equals("list"))
            member.setRole(1);
        else member.setRole(0);
        if(member.getId() == 0)
            ab.setTitle(getString(R.string.nn271));
        else
            ab.setTitle(getString(R.string.nn272));
        // The extra layout is shown only for role 0, which is the case for any destination other
        // than null or "list".
        if(member.getRole() == 0)
            findViewById(R.id.linear_layout).setVisibility(View.VISIBLE);
        else findViewById(R.id.linear_layout).setVisibility(View.GONE);
        // Each listener is attached before setChecked. Restoring a checked flag therefore also
        // runs onSwitchCheckedChanged for that switch's key.
        MaterialSwitch ms = findViewById(R.id.switch1);
        ms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSwitchCheckedChanged(buttonView, isChecked);
            }
        });
        ms.setChecked(member.getFunctionValue("fnc_app_blocker"));

        ms = findViewById(R.id.switch2);
        ms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSwitchCheckedChanged(buttonView, isChecked);
            }
        });
        ms.setChecked(member.getFunctionValue("fnc_st_limit"));

        ms = findViewById(R.id.switch3);
        ms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSwitchCheckedChanged(buttonView, isChecked);
            }
        });
        ms.setChecked(member.getFunctionValue("fnc_schedules"));

        ms = findViewById(R.id.switch4);
        ms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSwitchCheckedChanged(buttonView, isChecked);
            }
        });
        ms.setChecked(member.getFunctionValue("fnc_geolocation"));

        ms = findViewById(R.id.switch5);
        ms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSwitchCheckedChanged(buttonView, isChecked);
            }
        });
        ms.setChecked(member.getFunctionValue("fnc_mode"));

        ms = findViewById(R.id.switch7);
        ms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSwitchCheckedChanged(buttonView, isChecked);
            }
        });
        ms.setChecked(member.getFunctionValue("fnc_web"));

        ms = findViewById(R.id.switch8);
        ms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSwitchCheckedChanged(buttonView, isChecked);
            }
        });
        ms.setChecked(member.getFunctionValue("fnc_usage"));

        ms = findViewById(R.id.switch9);
        ms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSwitchCheckedChanged(buttonView, isChecked);
            }
        });
        ms.setChecked(member.getFunctionValue("fnc_sos"));

        ms = findViewById(R.id.switch10);
        ms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSwitchCheckedChanged(buttonView, isChecked);
            }
        });
        ms.setChecked(member.getFunctionValue("fnc_remind"));

        editTextName = findViewById(R.id.editTextName);
        editTextName.setText(member.getName());

        avatarView = findViewById(R.id.avatarView);
        // The avatar URL is built from the member's avatar value plus ".jpg". The placeholder face
        // shows until the image loads.
        Picasso.get().load("https://parental.example/images/kr/avatars/"+member.getAvatar()+".jpg")
                .placeholder(R.drawable.baseline_face_24)
                .into(avatarView);

        // Registers a photo picker activity launcher in single-select mode.
        ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
                registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                    // Callback is invoked after the user selects a media item or closes the
                    // photo picker.
                    if (uri != null) {
                        try {
                            // avatarUri is recorded here, but only avatarBytes, filled further
                            // down, is ever uploaded.
                            avatarUri = uri;
                            // The full image is decoded, then center-cropped and scaled to a
                            // 500x500 thumbnail. The large bitmap is recycled once the thumbnail
                            // exists.
                            Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                            Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(bm, 500, 500);
                            if(bm!=null) bm.recycle();
                            // A second stream is opened because EXIF orientation comes from the
                            // raw file data, not from the decoded bitmap.
                            InputStream in = getContentResolver().openInputStream(uri);
                            if(in != null) {
                                // A missing orientation tag defaults to ORIENTATION_NORMAL, which
                                // gives 0 degrees and no rotation. For example, ROTATE_90 gives 90
                                // and a rotated copy of the 500x500 thumbnail.
                                int deg = exifToDegrees(new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                                if (deg != 0) {
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(deg);
                                    ThumbImage = Bitmap.createBitmap(
                                            ThumbImage,
                                            0, 0, ThumbImage.getWidth(), ThumbImage.getHeight(),
                                            matrix, true);
                                }
                                // The stream is closed only on this normal path. An exception from
                                // the EXIF reader jumps straight to the catch block.
                                in.close();
                            }
                            avatarView.setImageBitmap(ThumbImage);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // JPEG quality 80 keeps the upload small. These bytes are exactly what
                            // the save request sends as the picture part.
                            ThumbImage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                            avatarBytes = baos.toByteArray();
                        } catch (IOException e) {
                            // On a read failure avatarBytes keeps its earlier value, null or the
                            // last good pick, so a save still sends that earlier picture or none.
                            e.printStackTrace();
                        }
                    }
                });

        // Tapping the avatar opens the system photo picker limited to images.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickMedia.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Besides inflating the menu, this fills the help overlay texts and wires its buttons.
        // These views exist only once the menu has been created.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        ((TextView) findViewById(R.id.contextHelpTitle)).setText(R.string.ht01);
        ((TextView) findViewById(R.id.contextHelpContent)).setText(R.string.ht02);
        ((Button) findViewById(R.id.btn_help_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button reuses the help-item branch of onOptionsItemSelected, so the
                // overlay visibility and the icon always change together.
                MenuItem item = menu.findItem(R.id.action_help);
                onOptionsItemSelected(item);
            }
        });
        // Kept for onBackPressed and onResume, which reset the help icon. It is null until the
        // menu has been created, hence the null check in onResume.
        actionHelp = menu.findItem(R.id.action_help);
        MenuItem supportItem = menu.findItem(R.id.action_support);
        // Both items have custom action views that take the tap themselves, so the clicks are
        // forwarded by hand to onOptionsItemSelected.
        supportItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(supportItem);
            }
        });
        MenuItem helpItem = menu.findItem(R.id.action_help);
        helpItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(helpItem);
            }
        });
        return true;
    }

    /**
     * Maps a switch id to its function key and stores 1 for checked or 0 for unchecked. An id not
     * listed here changes nothing.
     */
    private void onSwitchCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.switch1) {
            member.setFunction("fnc_app_blocker", isChecked?1:0);
        } else if (id == R.id.switch2) {
            member.setFunction("fnc_st_limit", isChecked?1:0);
        } else if (id == R.id.switch3) {
            member.setFunction("fnc_schedules", isChecked?1:0);
        } else if (id == R.id.switch4) {
            member.setFunction("fnc_geolocation", isChecked?1:0);
        } else if (id == R.id.switch5) {
            member.setFunction("fnc_mode", isChecked?1:0);
        } else if (id == R.id.switch7) {
            member.setFunction("fnc_web", isChecked?1:0);
        } else if (id == R.id.switch8) {
            member.setFunction("fnc_usage", isChecked?1:0);
        } else if (id == R.id.switch9) {
            member.setFunction("fnc_sos", isChecked?1:0);
        } else if (id == R.id.switch10) {
            member.setFunction("fnc_remind", isChecked?1:0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                // Toggles the help overlay and swaps the icon between help and close. This branch
                // returns directly without calling super.
                if(contextHelp.getVisibility()==View.VISIBLE) {
                    contextHelp.setVisibility(View.GONE);
                    item.setIcon(R.drawable.baseline_help_outline_24);
                } else {
                    contextHelp.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.baseline_close_24);
                }
                return true;
            case R.id.action_support:
                // After break, the support action still reaches the super call at the end.
                startActivity(new Intent(this, SupportActivity.class));
                break;
            case R.id.action_settings:
                // The save action refuses a blank or whitespace-only name. It marks the field with
                // an error and sends nothing.
                if(editTextName.getText().toString().trim().isEmpty()) {
                    editTextName.setError(getString(R.string.nn098));
                    editTextName.requestFocus();
                    return false;
                }
                // Stops a second save while one is in flight. showLoader sets the flag and both
                // callbacks clear it through hideLoader.
                if(isLoading) return false;
                showLoader();

                // The picture part is added only after an avatar was picked and read. Retrofit leaves out a
                // null part, so the existing avatar is kept.
                MultipartBody.Part body = null;
                if(avatarBytes != null)
                    body = MultipartBody.Part.createFormData("picture", "avatar.jpg", RequestBody.create(MediaType.parse("image/jpeg"), avatarBytes));
                // Every text field goes as a plain form part. The stored GUID comes from
                // SharedPrefManager.
                RequestBody guidBody = RequestBody.create(MultipartBody.FORM, SharedPrefManager.getInstance(getApplicationContext()).getGUID());
                RequestBody memberName = RequestBody.create(MultipartBody.FORM, editTextName.getText().toString().trim());
                // Role and id are sent as decimal strings, for example "1" and "0" for a new
                // member opened from the list.
                RequestBody memberRole = RequestBody.create(MultipartBody.FORM, String.valueOf(member.getRole()));
                RequestBody memberID = RequestBody.create(MultipartBody.FORM, Integer.toString(member.getId()));
                // The sync value is today's date on the device, formatted as year-month-day in the
                // default time zone, with ASCII digits.
                RequestBody memberSync = RequestBody.create(MultipartBody.FORM, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime()));
                // The function map is sent as the text that getFunctions().toString() produces,
                // after all switch edits.
                RequestBody functions = RequestBody.create(MultipartBody.FORM, member.getFunctions().toString());

                // The call is queued asynchronously, and Retrofit on Android delivers these
                // callbacks on the main thread, so they may touch views.
                RetrofitClient.getInstance().getApi().memberSave(guidBody, memberID, memberName, memberRole, functions, memberSync, body).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The loader is hidden before any other check, so every outcome re-enables
                        // saving. A non-200 status just ends here with no message.
                        hideLoader();
                        if (response.code() == 200) {
                            try {
                                String result = response.body().string();
                                if (result != null) {
                                    try {
                                        JSONObject jsonResult = new JSONObject(result);
                                        // In this reply a "code" of 0 means the save was refused.
                                        // An "rcode" of 100 shows a fixed message; any other rcode
                                        // shows the server's "message".
                                        if(jsonResult.getInt("code")==0) {
                                            if(jsonResult.getInt("rcode") == 100)
                                                Snackbar.make(avatarView, R.string.nn355, Snackbar.LENGTH_LONG).show();
                                            else
                                                Snackbar.make(avatarView, jsonResult.getString("message"), Snackbar.LENGTH_LONG).show();
                                        } else {
                                            // On success the whole "sync" object is cached. The
                                            // "sync_member" object is cached under "rcode", which
                                            // here serves as the member id.
                                            SharedPrefManager.getInstance(getApplicationContext()).setSyncCache(jsonResult.getJSONObject("sync").toString());
                                            SharedPrefManager.getInstance(getApplicationContext()).setMemberSyncCache(
                                                    jsonResult.getInt("rcode"),
                                                    jsonResult.getJSONObject("sync_member").toString()
                                            );
                                            Intent intent;
                                            if (activityDestination == null || activityDestination.equals("list"))
                                                intent = new Intent(MemberAdd.this, ParentActivity.class);
                                            else {
                                                // The dashboard opens on the saved kid.
                                                SharedPrefManager.getInstance(getApplicationContext()).setLastMemberID(jsonResult.getInt("rcode"));
                                                intent = new Intent(MemberAdd.this, MemberView.class);
                                            }
                                            startActivity(intent);
                                        }
                                    } catch (JSONException e) {
                                        // A missing key or malformed body is only logged. No
                                        // message appears, though the loader is already hidden.
                                        e.printStackTrace();
                                }
                                }
                            } catch (IOException e) {
                                // Failing to read the body shows the same generic error as a
                                // network failure.
                                Snackbar.make(avatarView, getString(R.string.nn374), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideLoader();
                        Snackbar.make(avatarView, getString(R.string.nn374), Snackbar.LENGTH_LONG).show();
                    }
                });
        }
        // Every case except help reaches super here, including save after its request has been
        // queued.
        return super.onOptionsItemSelected(item);
    }

    private void showLoader() {
        // The loader view is looked up on first use and then reused.
        if(loader == null) loader = findViewById(R.id.indeterminateBar);
        loader.setVisibility(View.VISIBLE);
        isLoading = true;
    }

    private void hideLoader() {
        isLoading = false;
        loader.setVisibility(View.GONE);
    }

    public void onBackPressed() {
        // Back closes an open help overlay first and resets its icon. Only a second press leaves
        // the screen.
        if(contextHelp.getVisibility()==View.VISIBLE) {
            contextHelp.setVisibility(View.GONE);
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
        }
        else super.onBackPressed();
    }


    public void onResume() {
        super.onResume();
        // The PIN screen opens only when PIN auth is on, a PIN is set, and more than 300000 ms
        // have passed since the stored stamp. For example, a resume at stamp+300001 ms asks for
        // the PIN.
        if (SharedPrefManager.getInstance(getApplicationContext()).getPINAuthFlag() &&
                !SharedPrefManager.getInstance(getApplicationContext()).getCurrentPIN().equals("") &&
                (new Date().getTime() > SharedPrefManager.getInstance(getApplicationContext()).getCheckPINStamp()+300000)) {

            Intent intent = new Intent(this, PINCheckActivity.class);
            // Pass intent extra to know where to return to
            intent.putExtra("callerActivity", this.getClass().getSimpleName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else SharedPrefManager.getInstance(getApplicationContext()).setCheckPINStamp((new Date().getTime()));
        // The help overlay is hidden on every resume. actionHelp is null before the menu is
        // created.
        contextHelp.setVisibility(View.GONE);
        if(actionHelp != null)
            actionHelp.setIcon(R.drawable.baseline_help_outline_24);
    }
    /**
     * Only the three pure rotation tags map to degrees. Mirrored, transposed and unknown values
     * all give 0, so those images are not rotated.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) { return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) { return 270; }
        return 0;
    }
}
