/*
 * Decides from stored state whether to show a subscription prompt on launch. getAppMode stores the
 * first-launch time on its first call; later calls return the launch mode and days-left values
 * kept by SharedPrefManager. appLunch checks three mode and countdown cases, and for each it shows
 * a prompt only once, guarded by a persisted flag. The prompt's subscribe button needs the Context
 * to be a MemberView.
 */
package com.quarivex.parent;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

class AppSubscription {

    /**
     * On first launch the reported countdown is one less than this, so 14 gives 13.
     */
    private static final int DAYS_TRIAL = 14;
    private static final int DAYS_GRACE = 30;

    @NonNull
    public static appMode getAppMode(@NonNull Context context) {
        // A stored value of 0 means no first launch has been recorded yet; this call records the
        // current time and returns mode 0 without reading the stored mode or days left.
        if (SharedPrefManager.getInstance(context).getFirstLaunch() == 0L) {
            Long firstLaunch = System.currentTimeMillis();
            SharedPrefManager.getInstance(context).setFirstLaunch(firstLaunch);
            return new appMode(0, DAYS_TRIAL - 1);
        }

        Integer launchMode = SharedPrefManager.getInstance(context).getLaunchMode();
        Integer countdown = SharedPrefManager.getInstance(context).getAppModeDaysLeft();

        return new appMode(launchMode, countdown);
    }

    public static void appLunch(@NonNull Context context) {
        appMode mode = getAppMode(context);
        // The flag is set to 1 before the dialog appears, so this prompt shows at most once, even
        // if the user closes it without acting.
        if (mode.getMode() == 0 && mode.getCountdownDays() == 1) {
            if (SharedPrefManager.getInstance(context).getLaunchFlag("before_end_trial") == 0) {
                SharedPrefManager.getInstance(context).setLaunchFlag("before_end_trial", 1);
                showSubscribeDialog(context, 0);
            }
        }
        // Unlike the other two cases this one has no countdown condition, so it fires on the first
        // launch that reports mode 3.
        if (mode.getMode() == 3) {
            if (SharedPrefManager.getInstance(context).getLaunchFlag("after_end_trial") == 0) {
                SharedPrefManager.getInstance(context).setLaunchFlag("after_end_trial", 1);
                showSubscribeDialog(context, 1);
            }
        }
        if (mode.getMode() == 2 && mode.getCountdownDays() == 1) {
            if (SharedPrefManager.getInstance(context).getLaunchFlag("before_end_grace") == 0) {
                SharedPrefManager.getInstance(context).setLaunchFlag("before_end_grace", 1);
                showSubscribeDialog(context, 2);
            }
        }
    }

    /**
     * The type picks the header and body strings: 0, 1 or 2. Any other value leaves both with the
     * layout's default text.
     */
    private static void showSubscribeDialog(final Context mContext, Integer type) {
        final Dialog dialog = new Dialog(mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the Dialog supplies its own container, which is why
        // the lint warning is suppressed.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_trial, null);
        TextView header = view.findViewById(R.id.textView);
        TextView body = view.findViewById(R.id.textView4);
        Button subscribeBtn = view.findViewById(R.id.button1);
        Button okBtn = view.findViewById(R.id.button2);
        Button contactBtn = view.findViewById(R.id.button3);
        switch (type) {
            case 0:
                header.setText(mContext.getString(R.string.nn285));
                body.setText(mContext.getString(R.string.nn286));
                break;
            case 1:
                header.setText(mContext.getString(R.string.nn289));
                body.setText(mContext.getString(R.string.nn290));
                break;
            case 2:
                header.setText(mContext.getString(R.string.nn291));
                body.setText(mContext.getString(R.string.nn292));
                break;
        }
        subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MemberView) mContext).getPremium();
                dialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays 0 when the package lookup fails, so the link is still built.
                int appVersionCode = 0;
                try {
                    appVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                // The user's GUID and the version code go into the query string of the contact
                // page URL.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://familyapp.example/customer-care/contact?guid="+ SharedPrefManager.getInstance(mContext).getGUID() +"&version="+appVersionCode));
                // If no activity can handle the link, nothing is started, and the dialog is still
                // dismissed.
                if (browserIntent.resolveActivity(mContext.getPackageManager()) != null)
                    mContext.startActivity(browserIntent);
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }
}
