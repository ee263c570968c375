/*
 * Gets the user's screen-capture consent and passes it on to a capture service. onCreate reads the
 * service class name from the "CaptureService" extra, shows a 1x1 view and opens the system
 * consent dialog under request code 1. onActivityResult then starts that service with the consent
 * extras under "auth_bundle", or shows a toast if the user refused. The activity finishes in both
 * cases.
 */
package com.rd.sc.base.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

public class VerifyActivity extends Activity {

    private String captureServiceClass;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    // Entrance to video capture authorization
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ProjectionRecorder fills this with the class name of the Context that launched the
        // activity. It is resolved with Class.forName only after consent arrives.
        captureServiceClass = getIntent().getStringExtra("CaptureService");

        // No title and a 1x1 content view leave the activity with almost nothing to draw behind
        // the consent dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView view = new TextView(this);
        view.setWidth(1);
        view.setHeight(1);
        setContentView(view);

        MediaProjectionManager mediaProjectionManager
                = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Request code 1 must match the only case handled in onActivityResult; a result under any
        // other code is ignored.
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Any result other than RESULT_OK means the user declined capture.
                if (resultCode == RESULT_OK) {
                    Intent startIntent = null;
                    try {
                        startIntent = new Intent(this, Class.forName(captureServiceClass));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The consent result extras are forwarded so the service can rebuild the
                    // projection from them; without a known service nothing is started.
                    if (startIntent != null) {
                        startIntent.putExtra("auth_bundle", data.getExtras());
                        startService(startIntent);
                    }
                } else {
                    Toast.makeText(this, "如果需要录制视频，请授权!", Toast.LENGTH_SHORT).show();
                }
                // The activity finishes whether or not the service was started, so no screen of it
                // stays behind.
                finish();
                break;
        }

    }
}
