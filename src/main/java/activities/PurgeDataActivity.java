/*
 * Lets the user delete either all application data or only the data tied to a chosen date, after
 * checks, a confirmation and a password. Tapping Go runs validateData, then a confirm box, then a
 * password input box, and the entered text reaches purgeData. The radio group shows or hides the
 * date picker to match the chosen mode. The outcome is shown in lblStatus, and errors are also
 * logged and shown in a message box.
 */
package activities;

import aloof.peddle.R;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import business.Configuration;
import business.MobileUser;

import controls.DateTimePickerEx;
import controls.OnInputCompleteListener;

import main.MyApplication;

import utilities.LogHelper;
import utilities.Utility;

public class PurgeDataActivity extends ActivityBase {
    RadioButton rdoDeleteEntireData, rdoDeleteSpecificData;
    RadioGroup radioGroup;
    DateTimePickerEx dtpDate;
    TextView lblStatus;
    Button btnGo;


    @Override
    public void onBackPressed() {
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The layout must be set here before any findViewById call below can find its views.
            super.onCreate(savedInstanceState, R.layout.gen_purge_data_screen);

            radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
            // The listener is attached before loadData checks a radio button, so that first check
            // already sets the picker's visibility.
            radioGroup.setOnCheckedChangeListener(radioButtonCheckListener);

            rdoDeleteEntireData = (RadioButton) findViewById(R.id.rdoDeleteEntireData);
            rdoDeleteSpecificData = (RadioButton) findViewById(R.id.rdoDeleteSpecificData);

            dtpDate = (DateTimePickerEx) findViewById(R.id.dtpDate);
            lblStatus = (TextView) findViewById(R.id.lblStatus);

            btnGo = (Button) findViewById(R.id.btnGo);
            btnGo.setOnClickListener(btnPurgeClickListener);

            // Starts the screen in specific-date mode with an empty date.
            this.loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        this.rdoDeleteSpecificData.setChecked(true);
        this.dtpDate.setText("");
    }

    RadioGroup.OnCheckedChangeListener radioButtonCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            // Any other id leaves the picker's visibility unchanged.
            switch (id) {
                case R.id.rdoDeleteEntireData:
                    dtpDate.setVisibility(View.GONE);
                    break;
                case R.id.rdoDeleteSpecificData:
                    dtpDate.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    View.OnClickListener btnPurgeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stops before any dialog appears, so the user is never asked to confirm a request
            // that cannot run.
            if (!validateData()) return;

            showConfirmBox("Purged data can not be recovered. Are you sure to continue?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {

                                // The entered text goes to purgeData unchanged, and the password
                                // check happens there, not here.
                                showInputBox("Enter Password:", true,
                                        new OnInputCompleteListener() {
                                            @Override
                                            public void onInputComplete(String input) {
                                                purgeData(input);
                                            }
                                        });
                            } catch (Exception e) {
                                LogHelper.writeLog(e);
                                showMessageBox(e.getMessage());
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining only closes the dialog, and nothing is purged.
                            dialog.cancel();
                        }
                    });
        }
    };

    private void purgeData(String password) {
        MobileUser mu = null;
        try {

            // Opened before the password check and released in the finally block, whether the
            // purge succeeds or fails.
            mu = new MobileUser(this);

            // String.equals makes this an exact, case-sensitive match. A null input gives "Invalid
            // password", while a null stored password throws and ends in "Data purge failed".
            if (mu.getUser(cache.getUserId()).Password.equals(password)) {
                if (rdoDeleteEntireData.isChecked()) {
                    // Entire-data mode ignores the picker and then restarts the app at the login
                    // screen.
                    MyApplication.getInstance().clearApplicationData();

                    recycle(LoginActivity.class);
                } else {
                    // The picker holds a date alone; the purge reads a date and time.
                    String selectedDate = dtpDate.getDateString() + " 00:00:00";

                    // The database is purged first. If this throws, the external data below is
                    // left untouched.
                    Configuration.purgeDatabase(this, selectedDate);

                    // External data is cleared with the same cutoff, parsed from the same
                    // date-and-time string.
                    MyApplication.getInstance().clearExternalApplicationData(Utility.convertStringToDate(selectedDate, true));

                    lblStatus.setText("Data purged successfully.");
                    lblStatus.setTextColor(getResourceColor(R.color.green));
                }
            } else {
                lblStatus.setText("Invalid password.");
                lblStatus.setTextColor(getResourceColor(R.color.red));
            }

        } catch (Exception ex) {
            // Any failure, in the database or in the external data, ends with the same failure
            // status.
            LogHelper.writeLog(ex);

            lblStatus.setText("Data purge failed.");
            lblStatus.setTextColor(getResourceColor(R.color.red));
            showMessageBox(ex.getMessage());
        } finally {
            // mu is still null if the MobileUser constructor threw, so there is nothing to
            // release.
            if (mu != null) mu.destroy();
        }
    }

    private boolean validateData() {
        // Entire-data mode skips both checks and always passes.
        if (rdoDeleteSpecificData.isChecked()) {
            // The blank check runs first, so an empty field gets its own message instead of "Date
            // is not valid."
            if (dtpDate.getText().toString().trim().isEmpty()) {
                showMessageBox("Date is required.");
                return false;
            }

            if (!dtpDate.validateDate())  {
                showMessageBox("Date is not valid.");
                return false;
            }
        }
        return true;
    }

}
