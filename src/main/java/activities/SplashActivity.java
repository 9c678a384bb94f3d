/*
 * Shows the app version on a splash layout, prepares the configuration database, then after a
 * three-second delay moves to LoginActivity. Startup failures are logged and shown in a message
 * box.
 */
package activities;

import aloof.peddle.R;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import business.Configuration;

import utilities.LogHelper;

public class SplashActivity extends ActivityBase {

    TextView lblVersion;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.splash_screen);

            lblVersion = (TextView) findViewById(R.id.lblVersion);
            lblVersion.setText(getAppVersion());

            //Prepare the configuration database
            Configuration.prepareDatabase(this);

            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() {
        // Kept in a field so onDestroy can cancel the pending navigation.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigateFromRightToLeft(LoginActivity.class, true);
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Passing null removes every pending callback, so leaving the splash early does not
            // open LoginActivity afterwards.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
