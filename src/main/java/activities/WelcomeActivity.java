/*
 * Welcome screen whose title shows the app title and version. Tapping the continue label opens
 * ConfigureActivity, with the "ShowContinue" extra set to "true", using the base class slide
 * transition.
 */
package activities;

import aloof.peddle.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import utilities.LogHelper;

public class WelcomeActivity extends ActivityBase {

    TextView lblContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.welcome_screen);

            // The title is the app title and version joined by one space, both taken from the base
            // class.
            super.setTitle(String.format("%s %s", super.getAppTitle(), super.getAppVersion()));

            lblContinue = findViewById(R.id.lblContinue);
            lblContinue.setOnClickListener(continueClickListener);
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    TextView.OnClickListener continueClickListener = new TextView.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent objIntent = new Intent(WelcomeActivity.this, ConfigureActivity.class);
                objIntent.putExtra("ShowContinue", "true");
                // Passes true where the voucher filter screen passes false when it opens its data
                // screen.
                navigateFromRightToLeft(objIntent, true);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };
}
