/*
 * Shows a tutorial screen with a skip button that opens MemberView and a button that plays a video
 * chosen by an Android API level passed in by the caller. The level arrives in the "apiLevel"
 * intent extra, is read once in onCreate and is kept in a field for the click handler. The video
 * opens in an app that handles the vnd.youtube scheme if one is installed, and otherwise as a web
 * page.
 */
package com.quarivex.parent;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class TutorialActivity extends AppCompatActivity {

    private int apiLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // A missing extra gives 0, which matches no case below, so the default video id is used.
        apiLevel = getIntent().getIntExtra("apiLevel", 0);

        final Button button = (Button) findViewById(R.id.btn_skip);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TutorialActivity.this, MemberView.class);
                // This activity is not finished, so pressing back from MemberView returns here.
                startActivity(intent);
            }
        });

        final Button tutorialButton = (Button) findViewById(R.id.btn_youtube);
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String vidId = "1xZd2BCYy5U";
                // Levels above O keep the default id.
                switch (apiLevel) {
                    // API levels 14 to 22 share one id, 23 has its own, 24 and 25 share one, and
                    // 26 has its own. For example, apiLevel 25 selects the N group's id.
                    case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
                    case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                    case Build.VERSION_CODES.JELLY_BEAN:
                    case Build.VERSION_CODES.JELLY_BEAN_MR1:
                    case Build.VERSION_CODES.JELLY_BEAN_MR2:
                    case Build.VERSION_CODES.KITKAT:
                    case Build.VERSION_CODES.KITKAT_WATCH:
                    case Build.VERSION_CODES.LOLLIPOP:
                    case Build.VERSION_CODES.LOLLIPOP_MR1:
                        vidId = "RMf2Pp_q82o";
                        break;
                    case Build.VERSION_CODES.M:
                        vidId = "EjLypmOmv4Y";
                        break;
                    case Build.VERSION_CODES.N:
                    case Build.VERSION_CODES.N_MR1:
                        vidId = "HY8eOG7waDY";
                        break;
                    case Build.VERSION_CODES.O:
                        vidId = "uhBgcne4noU";
                        break;
                }
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + vidId));
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + vidId));
                // startActivity throws ActivityNotFoundException when nothing handles the
                // vnd.youtube scheme, and the fallback opens the same id as a web page.
                try {
                    startActivity(appIntent);
                } catch (ActivityNotFoundException ex) {
                    startActivity(webIntent);
                }
            }
        });
    }
}
