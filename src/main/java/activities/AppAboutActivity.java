package activities;

import aloof.peddle.R;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import utilities.LogHelper;

public class AppAboutActivity extends ActivityBase
{
    TextView lblVersion;
    TextView lblCopyright;
    EditText txtEnquiry;
    EditText txtSupport;

    @Override
    public void onBackPressed()
    {
        super.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState, R.layout.gen_app_about_screen);

            lblVersion = (TextView)findViewById(R.id.lblVersion);
            lblCopyright = (TextView)findViewById(R.id.lblCopyright);
            txtEnquiry = (EditText)findViewById(R.id.txtEnquiry);
            // A null key listener stops typing into the field while its text still shows.
            txtEnquiry.setKeyListener(null);
            txtSupport = (EditText)findViewById(R.id.txtSupport);
            txtSupport.setKeyListener(null);

            loadData();
        }
        catch (Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    /**
     * Puts the app version and the current calendar year into the resource format strings; a
     * missing package error goes to onCreate's catch.
     */
    private void loadData() throws PackageManager.NameNotFoundException
    {
        lblVersion.setText(String.format(getResourceString(R.string.app_version), getAppVersion()));

        Calendar calender = Calendar.getInstance();
        lblCopyright.setText(String.format(getResourceString(R.string.app_copyright), calender.get(Calendar.YEAR)));
    }
}
