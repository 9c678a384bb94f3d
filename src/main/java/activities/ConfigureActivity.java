/*
 * Downloads three kinds of data from a server and saves them into local stores: company metadata,
 * account masters and item masters. Each download button leads to a check task. The check task
 * posts a test request to a first data service and, if that post fails, to a second one. Its
 * onPostExecute then either marks the download as offline or starts the matching download task
 * with the chosen service URL. The account and item downloads loop over the companies already
 * saved by the metadata download, so metadata has to be downloaded first. Each task shows a
 * progress dialog while it runs and, when it finishes, updates the status and last-download-time
 * labels on screen. The ShowContinue intent extra decides whether a footer leading to the home
 * screen is shown and whether the back key closes this screen.
 */
package activities;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobileMasterSupport;
import business.MobileOtherConfiguration;
import business.MobileParameter;
import business.MobileVoucherConfiguration;

import entities.EKeyValuePairEx;
import entities.EMobileCompanyFull;
import entities.EMobileMasterConfigurations;
import entities.EMobileMasterFull;
import entities.EMobileOtherConfigurations;
import entities.EMobileParameter;
import entities.EMobileVoucherConfiguration;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.DownloadCompanyAccountRequest;
import requests.DownloadCompanyItemRequest;
import requests.DownloadCompanyMetadataRequest;
import requests.SaveMasterStampRequest;
import requests.TestConnectionRequest;

import responses.DownloadCompanyAccountResponse;
import responses.DownloadCompanyItemResponse;
import responses.DownloadCompanyMetadataResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.Utility;

/**
 * A screen for running downloads; its inner AsyncTask classes are non-static, so they call this
 * activity's save helpers, cache and labels directly.
 */
public class ConfigureActivity extends ActivityBase implements View.OnClickListener {

    /**
     * The status labels hold the outcome text of the last run of each download: green for success,
     * red for failure or no connection.
     */
    TextView lblDownloadCompanyMetadataStatus;
    TextView lblDownloadAccountsStatus;
    TextView lblDownloadItemsStatus;
    /**
     * The date-time labels show the stored last-download stamp for the current user, and are
     * refreshed after each successful download.
     */
    TextView lblDownloadCompanyMetadataDateTime;
    Button btnDownloadCompanyMetadata;
    TextView lblDownloadAccountsDateTime;
    Button btnDownloadAccounts;
    TextView lblDownloadItemsDateTime;
    Button btnDownloadItems;
    RelativeLayout pnlFooter;
    TextView lblContinue;

    /**
     * Set only from the ShowContinue intent extra in loadData; it stays false when the extra is
     * missing.
     */
    boolean showContinue;

    /**
     * While the continue footer is shown, the back key is ignored, so the only way off the screen
     * is the Continue label, which navigates to the home screen.
     */
    @Override
    public void onBackPressed() {
        if (!showContinue) {
            super.close();
        }
    }

    /**
     * Every view must be found and wired before loadData runs, because loadData writes into the
     * labels and the footer. Any exception is logged and shown in a message box instead of ending
     * the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.gen_configure_screen);

            //initialize the controls
            lblDownloadCompanyMetadataDateTime = (TextView) findViewById(R.id.lblDownloadCompanyMetadataDateTime);
            lblDownloadCompanyMetadataStatus = (TextView) findViewById(R.id.lblDownloadCompanyMetadataStatus);
            btnDownloadCompanyMetadata = (Button) findViewById(R.id.btnDownloadCompanyMetadata);
            btnDownloadCompanyMetadata.setOnClickListener(this);
            lblDownloadAccountsDateTime = (TextView) findViewById(R.id.lblDownloadAccountsDateTime);
            lblDownloadAccountsStatus = (TextView) findViewById(R.id.lblDownloadAccountsStatus);
            btnDownloadAccounts = (Button) findViewById(R.id.btnDownloadAccounts);
            btnDownloadAccounts.setOnClickListener(this);
            lblDownloadItemsDateTime = (TextView) findViewById(R.id.lblDownloadItemsDateTime);
            lblDownloadItemsStatus = (TextView) findViewById(R.id.lblDownloadItemsStatus);
            btnDownloadItems = (Button) findViewById(R.id.btnDownloadItems);
            btnDownloadItems.setOnClickListener(this);
            pnlFooter = (RelativeLayout) findViewById(R.id.pnlFooter);
            lblContinue = (TextView) findViewById(R.id.lblContinue);
            lblContinue.setOnClickListener(this);

            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        // Only the text "true" in any letter case turns the footer on; any other value gives
        // false, and a missing extra leaves the default false.
        String extra = getIntent().getStringExtra("ShowContinue");
        if (extra != null) {
            showContinue = extra.equalsIgnoreCase("true");
        }

        // The stamps are read per user id, so each user sees their own last-download times.
        lblDownloadCompanyMetadataDateTime.setText(Configuration.getCompanyMetadataDownloadDateTime(this, cache.getUserId()));
        lblDownloadAccountsDateTime.setText(Configuration.getCompanyAccountDownloadDateTime(this, cache.getUserId()));
        lblDownloadItemsDateTime.setText(Configuration.getCompanyItemDownloadDateTime(this, cache.getUserId()));

        //show or hide the continue panel
        if (showContinue) {
            pnlFooter.setVisibility(View.VISIBLE);
        } else {
            pnlFooter.setVisibility(View.GONE);
        }
    }

    /**
     * One listener serves all four clickable views and dispatches on the view id; a view whose id
     * is not listed here does nothing.
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btnDownloadCompanyMetadata:
                    onDownloadCompanyMetadataClick();
                    break;
                case R.id.btnDownloadAccounts:
                    onDownloadAccountsClick();
                    break;
                case R.id.btnDownloadItems:
                    onDownloadItemsClick();
                    break;
                case R.id.lblContinue:
                    onContinueClick();
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    public void onContinueClick() {
        try {
            //navigate to the home screen
            super.navigateFromRightToLeft(HomeActivity.class, true);
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Company metadata has no all-or-changed choice, so a plain yes/no box is enough before the
     * check task starts.
     */
    public void onDownloadCompanyMetadataClick() {
        try {
            showConfirmBox(String.format("Downloading %s takes time. Are you sure to continue?", "Company Metadata"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {          //yes clicked
                            // The three nulls are never read, because the check task builds its
                            // own test request from Configuration.
                            new HttpAsyncTaskCheckForCompanyMetadata(ConfigureActivity.this).execute(null, null, null);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {        //no clicked
                            dialog.cancel();
                        }
                    });
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Builds a dialog from gen_download_screen whose two radio options choose between a full
     * download and a smart download of account masters. The option chosen is passed to the check
     * task as its smartDownload flag: false for all, true for new and changed.
     */
    public void onDownloadAccountsClick() {
        try {
            //inflate layout for alert dialog
            LayoutInflater layoutInflater = getLayoutInflater();
            final View customLayout = layoutInflater.inflate(R.layout.gen_download_screen, null);

            //initialize the controls
            TextView lblMessage = (TextView) customLayout.findViewById(R.id.lblMessage);
            RadioGroup rdgMasters = (RadioGroup) customLayout.findViewById(R.id.rdgMasters);
            final RadioButton rbtnAllMasters = (RadioButton) customLayout.findViewById(R.id.rbtnAllMasters);
            final RadioButton rbtnChangedMasters = (RadioButton) customLayout.findViewById(R.id.rbtnChangedMasters);

            rbtnAllMasters.setText(String.format("Download All %s", "Account Masters"));
            rbtnChangedMasters.setText(String.format("Download New & Changed %s", "Account Masters"));
            // The group is cleared and one option is then checked, so exactly one option starts
            // selected. "New & changed" is preselected once a full account download has set the
            // downloaded flag; before that, "all" is preselected.
            rdgMasters.clearCheck();
            if (Configuration.getAccountDownloadedFlag(this, cache.getUserId())) {
                rbtnChangedMasters.setChecked(true);
            } else {
                rbtnAllMasters.setChecked(true);
            }

            //build alert dialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
            lblMessage.setText(String.format("Downloading %s takes time. Are you sure to continue?", "Account Masters"));
            dialogBuilder.setView(customLayout);
            dialogBuilder.setTitle("Smart Download");
            // This empty listener makes the builder create a Yes button. The real handler is
            // attached to that button after show(), and replacing the listener that way stops the
            // dialog from closing by itself, which is why the handler calls dismiss.
            dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {        //cancel dialog
                    dialog.cancel();
                }
            });
            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
            // getButton only returns the button after show() has been called, so these steps must
            // stay in this order.
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //positive button clicked
                    if (rbtnAllMasters.isChecked()) {
                        new HttpAsyncTaskCheckForCompanyAccounts(ConfigureActivity.this, false).execute(null, null, null);
                    } else if (rbtnChangedMasters.isChecked()) {
                        new HttpAsyncTaskCheckForCompanyAccounts(ConfigureActivity.this, true).execute(null, null, null);
                    }
                    alertDialog.dismiss();
                }
            });
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Works like the accounts dialog, but for item masters. The smart option is preselected from
     * the item downloaded flag, which the item download task sets after each page it saves
     * successfully.
     */
    public void onDownloadItemsClick() {
        try {
            //inflate layout for alert dialog
            LayoutInflater layoutInflater = getLayoutInflater();
            final View customLayout = layoutInflater.inflate(R.layout.gen_download_screen, null);

            //initialize the controls
            TextView lblMessage = (TextView) customLayout.findViewById(R.id.lblMessage);
            RadioGroup rdgMasters = (RadioGroup) customLayout.findViewById(R.id.rdgMasters);
            final RadioButton rbtnAllMasters = (RadioButton) customLayout.findViewById(R.id.rbtnAllMasters);
            final RadioButton rbtnChangedMasters = (RadioButton) customLayout.findViewById(R.id.rbtnChangedMasters);

            rbtnAllMasters.setText(String.format("Download All %s", "Item Masters"));
            rbtnChangedMasters.setText(String.format("Download New & Changed %s", "Item Masters"));
            rdgMasters.clearCheck();
            if (Configuration.getItemDownloadedFlag(this, cache.getUserId())) {
                rbtnChangedMasters.setChecked(true);
            } else {
                rbtnAllMasters.setChecked(true);
            }

            //build alert dialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
            lblMessage.setText(String.format("Downloading %s takes time. Are you sure to continue?", "Item Masters"));
            dialogBuilder.setView(customLayout);
            dialogBuilder.setTitle("Smart Download");
            dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {        //cancel dialog
                    dialog.cancel();
                }
            });
            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //positive button clicked
                    if (rbtnAllMasters.isChecked()) {
                        new HttpAsyncTaskCheckForCompanyItems(ConfigureActivity.this, false).execute(null, null, null);
                    } else if (rbtnChangedMasters.isChecked()) {
                        new HttpAsyncTaskCheckForCompanyItems(ConfigureActivity.this, true).execute(null, null, null);
                    }
                    alertDialog.dismiss();
                }
            });
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * The offline handlers only write a red status message; stored data and download stamps stay
     * as they are.
     */
    private void downloadCompanyMetadataOffline() {
        lblDownloadCompanyMetadataStatus.setText("Could not connect to server.");
        lblDownloadCompanyMetadataStatus.setTextColor(getResourceColor(R.color.red));
    }

    /**
     * Builds the three strings the download task passes to ServiceHelper.doHttpPost: the URL, the
     * authorization from the cache, and the serialized request body. For example, a data service
     * value of S gives the URL S/DownloadCompanyMetadata.
     */
    private void downloadCompanyMetadataOnline(String dataService) throws JSONException {
        DownloadCompanyMetadataRequest request = new DownloadCompanyMetadataRequest();
        request.UserID = cache.getUserId();

        String url = String.format("%s/DownloadCompanyMetadata", dataService);
        String authorization = cache.getUserInfo();
        String content = serializeData(request);

        new HttpAsyncTaskForCompanyMetadata(ConfigureActivity.this).execute(url, authorization, content);
    }

    private void downloadCompanyAccountsOffline() {
        lblDownloadAccountsStatus.setText("Could not connect to server.");
        lblDownloadAccountsStatus.setTextColor(getResourceColor(R.color.red));
    }

    /**
     * The body is passed as an empty string because the account task replaces params[2] with a
     * fresh request for each page. The service URL is also handed over so that the stamp calls go
     * to the same service that passed the test.
     */
    private void downloadCompanyAccountsOnline(String dataService, boolean smartDownload) throws JSONException {
        String url = String.format("%s/DownloadCompanyAccount", dataService);
        String authorization = cache.getUserInfo();

        new HttpAsyncTaskForCompanyAccounts(ConfigureActivity.this, dataService, smartDownload).execute(url, authorization, "");
    }

    private void downloadCompanyItemsOffline() {
        lblDownloadItemsStatus.setText("Could not connect to server.");
        lblDownloadItemsStatus.setTextColor(getResourceColor(R.color.red));
    }

    /**
     * Same shape as the account variant, but it uses the DownloadCompanyItem method and the item
     * download task.
     */
    private void downloadCompanyItemsOnline(String dataService, boolean smartDownload) throws JSONException {
        String url = String.format("%s/DownloadCompanyItem", dataService);
        String authorization = cache.getUserInfo();

        new HttpAsyncTaskForCompanyItems(ConfigureActivity.this, dataService, smartDownload).execute(url, authorization, "");
    }

    /**
     * Every store helper in this group is created for a single call and destroyed in finally, so
     * it is released even when the save throws. The catch rethrows the exception unchanged to the
     * calling task.
     */
    private void saveCompany(List<EMobileCompanyFull> data) throws Exception {
        MobileCompanyFull objMobileCompanyFull = null;
        try {
            objMobileCompanyFull = new MobileCompanyFull(this);
            objMobileCompanyFull.saveCompany(cache.getUserId(), data);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (objMobileCompanyFull != null) {
                objMobileCompanyFull.destroy();
            }
        }
    }

    /**
     * The download tasks loop over this list directly, so an empty list means zero iterations. In
     * that case the task keeps its default "No company found" result.
     */
    private List<EMobileCompanyFull> listStoredCompanies() throws Exception {
        MobileCompanyFull objMobileCompanyFull = null;
        try {
            objMobileCompanyFull = new MobileCompanyFull(this);
            List<EMobileCompanyFull> companies = objMobileCompanyFull.listCompany(cache.getUserId());
            // The store gives null, not an empty list, when no company is stored.
            return companies != null ? companies : new ArrayList<EMobileCompanyFull>();
        } finally {
            if (objMobileCompanyFull != null) {
                objMobileCompanyFull.destroy();
            }
        }
    }

    /**
     * Shared by the metadata, account and item downloads; each page or batch is saved under the
     * current user id.
     */
    private void saveMaster(List<EMobileMasterFull> data) throws Exception {
        MobileMasterFull objMobileMaster = null;
        try {
            objMobileMaster = new MobileMasterFull(this);
            objMobileMaster.saveMasterFast(cache.getUserId(), data);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (objMobileMaster != null) {
                objMobileMaster.destroy();
            }
        }
    }

    /**
     * The metadata download calls this with 0 just before saveMaster, so existing masters of that
     * type are removed before the new ones are written.
     */
    private void deleteMaster(int masterType) throws Exception {
        MobileMasterFull objMobileMaster = null;
        try {
            objMobileMaster = new MobileMasterFull(this);
            objMobileMaster.deleteMasterFast(cache.getUserId(), masterType);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (objMobileMaster != null) {
                objMobileMaster.destroy();
            }
        }
    }

    /**
     * Saves the master configuration list from the metadata response for the current user.
     */
    private void saveMasterSupport(List<EMobileMasterConfigurations> data) throws Exception {
        MobileMasterSupport objMobileMasterSupport = null;
        try {
            objMobileMasterSupport = new MobileMasterSupport(this);
            objMobileMasterSupport.saveMasterSupport(cache.getUserId(), data);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (objMobileMasterSupport != null) {
                objMobileMasterSupport.destroy();
            }
        }
    }

    /**
     * Saves the voucher configuration list from the metadata response for the current user.
     */
    private void saveVoucherConfiguration(List<EMobileVoucherConfiguration> data) throws Exception {
        MobileVoucherConfiguration objMobileVoucherConfiguration = null;
        try {
            objMobileVoucherConfiguration = new MobileVoucherConfiguration(this);
            objMobileVoucherConfiguration.saveVoucherConfigurations(cache.getUserId(), data);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (objMobileVoucherConfiguration != null) {
                objMobileVoucherConfiguration.destroy();
            }
        }
    }

    /**
     * Saves the other-configuration list from the metadata response for the current user.
     */
    private void saveOtherConfiguration(List<EMobileOtherConfigurations> data) throws Exception {
        MobileOtherConfiguration objMobileOtherConfiguration = null;
        try {
            objMobileOtherConfiguration = new MobileOtherConfiguration(this);
            objMobileOtherConfiguration.saveOtherConfiguration(cache.getUserId(), data);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (objMobileOtherConfiguration != null) {
                objMobileOtherConfiguration.destroy();
            }
        }
    }

    /**
     * Saves the parameter list from the metadata response; it is the last save in the metadata
     * download, before the stamp is written.
     */
    private void saveParameters(List<EMobileParameter> data) throws Exception {
        MobileParameter objMobileParameter = null;
        try {
            objMobileParameter = new MobileParameter(this);
            objMobileParameter.saveParameterFast(cache.getUserId(), data);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (objMobileParameter != null) {
                objMobileParameter.destroy();
            }
        }
    }

    /**
     * Finds a usable data service for the metadata download. The result's Key holds the service
     * URL when the test passed and is empty otherwise. Its Value holds the test HttpResult when
     * the server answered with a response code worth checking, or null when there was no usable
     * answer.
     */
    class HttpAsyncTaskCheckForCompanyMetadata extends AsyncTask<String, Void, EKeyValuePairEx> {

        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskCheckForCompanyMetadata(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so the user cannot start another action while the
            // test runs; onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx result = null;
            try {
                // The result is created first so that the outer catch can fill in the
                // no-connection values.
                result = new EKeyValuePairEx();

                //test the connection to the first data service
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String data = serializeData(request);
                // true asks Configuration for the first service and false, further down, for the
                // second one. The timeout is computed once from the first test URL and reused for
                // the second post.
                String dataService = Configuration.getDataService(ConfigureActivity.this, true);
                String method = dataService + "/Test";
                int timeOut = Configuration.getTimeOut(context, method);
                // The array holds the URL, a null authorization and the body; the test call sends
                // no authorization.
                HttpResult httpResultLocal = ServiceHelper.doHttpPost(context, timeOut, new String[]{method, null, data});
                // Status 0 means the post itself succeeded. When it did, the second service is
                // never tried, even if the response code is invalid identifier or proxy timeout.
                // Those two codes give an empty Key but keep the HttpResult, so that onPostExecute
                // can read the server's message.
                if (httpResultLocal.Status == 0) {                       //status ok
                    try {
                        TestConnectionResponse objResponse = deserializeData(httpResultLocal.Message, TestConnectionResponse.class);
                        if (objResponse == null) {
                            objResponse = new TestConnectionResponse();
                        }
                        if (objResponse.Code == Constants.INVALID_IDENTIFIER_CODE || objResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResultLocal;
                        } else {
                            result.Key = dataService;
                            result.Value = httpResultLocal;
                        }
                    } catch (JSONException jsonException) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    //fall back to the other data service
                    dataService = Configuration.getDataService(ConfigureActivity.this, false);
                    method = dataService + "/Test";
                    HttpResult httpResultCloud = ServiceHelper.doHttpPost(context, timeOut, new String[]{method, null, data});
                    if (httpResultCloud.Status == 0) {                       //status ok
                        TestConnectionResponse objResponse = deserializeData(httpResultCloud.Message, TestConnectionResponse.class);
                        if (objResponse == null) {
                            objResponse = new TestConnectionResponse();
                        }
                        if (objResponse.Code == Constants.INVALID_IDENTIFIER_CODE || objResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResultCloud;
                        } else {
                            result.Key = dataService;
                            result.Value = httpResultCloud;
                        }
                    } else {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch (Exception ex) {
                result.Key = "";
                result.Value = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            // The dialog is closed before any branch runs, so it is gone even when an exception
            // follows.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                if (result.Key.isEmpty()) {                             //url is blank which indicates connection error
                    if (result.Value == null) {
                        downloadCompanyMetadataOffline();
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;
                        //check whether service is up and running
                        TestConnectionResponse objResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (objResponse == null) {
                            objResponse = new TestConnectionResponse();
                        }
                        if (!objResponse.Status && objResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(objResponse.Message);
                        }
                        downloadCompanyMetadataOffline();
                    }
                } else {
                    downloadCompanyMetadataOnline(result.Key);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Downloads and saves the whole metadata set. The params array comes from
     * downloadCompanyMetadataOnline as URL, authorization and body.
     */
    class HttpAsyncTaskForCompanyMetadata extends AsyncTask<String, Void, HttpResult> {

        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForCompanyMetadata(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(String.format("Downloading %s. Please wait...", "Company Metadata"));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected HttpResult doInBackground(String... params) {
            HttpResult result = null;
            try {
                result = new HttpResult();
                //download the data
                int timeOut = Configuration.getTimeOut(context, params[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, params);
                if (httpResult.Status == 0) {                       //status ok
                    //deserialize json
                    DownloadCompanyMetadataResponse objResponse = deserializeData(httpResult.Message, DownloadCompanyMetadataResponse.class);
                    //save downloaded data
                    saveCompany(objResponse.Companies);
                    deleteMaster(0);
                    saveMaster(objResponse.Masters);
                    saveMasterSupport(objResponse.MasterConfigurations);
                    saveVoucherConfiguration(objResponse.VoucherConfigurations);
                    saveOtherConfiguration(objResponse.OtherConfigurations);
                    saveParameters(objResponse.Parameters);
                    //save download sync
                    Configuration.saveCompanyMetadataDownloadDateTime(context, cache.getUserId(), Utility.getCurrentDate(true));

                    result.Status = httpResult.Status;
                    result.Message = String.format("%s downloaded successfully.", "Company Metadata");
                } else {                //error
                    result.Status = httpResult.Status;
                    result.Message = httpResult.Message;
                }
            } catch (Exception ex) {
                // Any failure, whether network parsing or a store error, is turned into status 1
                // with the exception message, so onPostExecute always gets a result.
                result.Status = 1;
                result.Message = ex.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // On success the date label is read back from the stored stamp instead of using the
            // time computed in the background. A ParseException there is only logged, so the green
            // status still shows.
            if (result.Status == 0) {           //success
                lblDownloadCompanyMetadataStatus.setText(result.Message);
                lblDownloadCompanyMetadataStatus.setTextColor(getResourceColor(R.color.green));
                //set last updated time
                try {
                    lblDownloadCompanyMetadataDateTime.setText(Configuration.getCompanyMetadataDownloadDateTime(ConfigureActivity.this, cache.getUserId()));
                } catch (ParseException parseException) {
                    LogHelper.writeLog(parseException);
                }
            } else {                            //failed or offline
                // Failures are written to the log before being shown in red, so server messages
                // are kept even after the label changes.
                LogHelper.writeLog(result.Message, 2);
                lblDownloadCompanyMetadataStatus.setText(result.Message);
                lblDownloadCompanyMetadataStatus.setTextColor(getResourceColor(R.color.red));
            }
        }
    }

    /**
     * The same service test as the metadata check. The only difference is the smartDownload flag,
     * which is carried through unchanged to the account download task.
     */
    class HttpAsyncTaskCheckForCompanyAccounts extends AsyncTask<String, Void, EKeyValuePairEx> {

        ProgressDialog progressDialog;
        Context context;
        /**
         * Set from the chosen radio option: false for a full download, true for new and changed
         * only.
         */
        boolean smartDownload;

        public HttpAsyncTaskCheckForCompanyAccounts(Context context, boolean smartDownload) {
            this.context = context;
            this.smartDownload = smartDownload;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx result = null;
            try {
                result = new EKeyValuePairEx();

                //test the connection to the first data service
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String data = serializeData(request);
                String dataService = Configuration.getDataService(ConfigureActivity.this, true);
                String method = dataService + "/Test";
                // The timeout comes from the first test URL and is reused if the fallback service
                // has to be tried.
                int timeOut = Configuration.getTimeOut(context, method);
                HttpResult httpResultLocal = ServiceHelper.doHttpPost(context, timeOut, new String[]{method, null, data});
                if (httpResultLocal.Status == 0) {                       //status ok
                    try {
                        TestConnectionResponse objResponse = deserializeData(httpResultLocal.Message, TestConnectionResponse.class);
                        if (objResponse == null) {
                            objResponse = new TestConnectionResponse();
                        }
                        // Invalid identifier and proxy timeout keep the HttpResult with an empty
                        // Key, so onPostExecute can decide between a thrown message and the
                        // offline text.
                        if (objResponse.Code == Constants.INVALID_IDENTIFIER_CODE || objResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResultLocal;
                        } else {
                            result.Key = dataService;
                            result.Value = httpResultLocal;
                        }
                    } catch (JSONException jsonException) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    //fall back to the other data service
                    dataService = Configuration.getDataService(ConfigureActivity.this, false);
                    method = dataService + "/Test";
                    HttpResult httpResultCloud = ServiceHelper.doHttpPost(context, timeOut, new String[]{method, null, data});
                    if (httpResultCloud.Status == 0) {                       //status ok
                        TestConnectionResponse objResponse = deserializeData(httpResultCloud.Message, TestConnectionResponse.class);
                        if (objResponse == null) {
                            objResponse = new TestConnectionResponse();
                        }
                        if (objResponse.Code == Constants.INVALID_IDENTIFIER_CODE || objResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResultCloud;
                        } else {
                            result.Key = dataService;
                            result.Value = httpResultCloud;
                        }
                    } else {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch (Exception ex) {
                result.Key = "";
                result.Value = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // An empty Key means no usable service. Only a Status of false together with the
                // invalid identifier code raises the server message; every other empty-Key case
                // shows "Could not connect to server."
                if (result.Key.isEmpty()) {                             //url is blank which indicates connection error
                    if (result.Value == null) {
                        downloadCompanyAccountsOffline();
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;
                        //check whether service is up and running
                        TestConnectionResponse objResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (objResponse == null) {
                            objResponse = new TestConnectionResponse();
                        }
                        if (!objResponse.Status && objResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(objResponse.Message);
                        }
                        downloadCompanyAccountsOffline();
                    }
                } else {
                    downloadCompanyAccountsOnline(result.Key, smartDownload);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Downloads account masters for every stored company, one page at a time, and then posts a
     * download stamp for each company. The URL and authorization in params stay fixed, while
     * params[2] is rewritten for every page.
     */
    class HttpAsyncTaskForCompanyAccounts extends AsyncTask<String, Void, HttpResult> {

        ProgressDialog progressDialog;
        Context context;
        String dataService;
        boolean smartDownload;

        public HttpAsyncTaskForCompanyAccounts(Context context, String dataService, boolean smartDownload) {
            this.context = context;
            this.dataService = dataService;
            this.smartDownload = smartDownload;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(String.format("Downloading %s. Please wait...", "Account Masters"));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected HttpResult doInBackground(String... params) {
            // This default is returned only when no company is stored, because each page below
            // replaces result with a fresh object.
            HttpResult result = new HttpResult();
            result.Status = 1;
            result.Message = "No company found. Download Company Metadata first.";
            HttpResult failedResult = null;

            try {
                // Each company starts at page 0 with LastMasterCode 0. Every response supplies the
                // next page index and the last master code to send back, and the loop ends when
                // the server returns -1. For example, responses with NextPageIndex 1, 2 and then
                // -1 make three posts and three saveMaster calls for that company.
                List<EMobileCompanyFull> listCompany = listStoredCompanies();
                for (EMobileCompanyFull company : listCompany) {
                    int nextPageIndex = 0;
                    long lastMasterCode = 0;
                    while (nextPageIndex != -1) {
                        //download masters page by page
                        DownloadCompanyAccountRequest request = new DownloadCompanyAccountRequest();
                        request.UserID = cache.getUserId();
                        request.CompanyID = company.SID;
                        request.PageIndex = nextPageIndex;
                        request.LastMasterCode = lastMasterCode;
                        request.SmartDownload = smartDownload;

                        // The array given to execute is changed in place; only the body slot
                        // differs from page to page.
                        params[2] = serializeData(request);
                        //download the data
                        result = new HttpResult();

                        int timeOut = Configuration.getTimeOut(context, params[0]);
                        HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, params);
                        // The download time is saved after each successful page, so a later
                        // failure still leaves the time of the last page that was saved.
                        if (httpResult.Status == 0) {                       //status ok
                            //deserialize json
                            DownloadCompanyAccountResponse objResponse = deserializeData(httpResult.Message, DownloadCompanyAccountResponse.class);
                            //save downloaded data
                            saveMaster(objResponse.Accounts);

                            lastMasterCode = objResponse.LastMasterCode;
                            nextPageIndex = objResponse.NextPageIndex;

                            //save download sync
                            Configuration.saveCompanyAccountDownloadDateTime(context, cache.getUserId(), Utility.getCurrentDate(true));

                            result.Status = httpResult.Status;
                            result.Message = String.format("%s downloaded successfully.", "Account Masters");
                        } else {                //error
                            result.Status = httpResult.Status;
                            // A failure after a page that returned a positive LastMasterCode is
                            // reported as partial; otherwise the server's own message is used. The
                            // break ends only this company's pages, and the loop moves on to the
                            // next company.
                            if (lastMasterCode > 0) {
                                result.Message = "Accounts downloaded partially.";
                            } else {
                                result.Message = httpResult.Message;
                            }
                            break;
                        }
                    }
                    // Only the first failed company's result is kept, so a later success cannot
                    // hide it. For example, if company A fails and company B succeeds, the run
                    // reports A's failure.
                    if (result.Status != 0 && failedResult == null) {
                        failedResult = result;
                    }
                    //save account download api call stamp
                    SaveAccountDownloadStamp(dataService, params[1], cache.getUserId(), company.SID);
                }
                if (failedResult != null) {
                    result = failedResult;
                }
            } catch (Exception ex) {
                result.Status = 1;
                result.Message = ex.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Success here means every company finished without a failed page.
            if (result.Status == 0) {           //success
                lblDownloadAccountsStatus.setText(result.Message);
                lblDownloadAccountsStatus.setTextColor(getResourceColor(R.color.green));
                //set last updated time
                try {
                    lblDownloadAccountsDateTime.setText(Configuration.getCompanyAccountDownloadDateTime(ConfigureActivity.this, cache.getUserId()));
                } catch (ParseException parseException) {
                    LogHelper.writeLog(parseException);
                }
                // Both flags are set only after a fully successful run. The accounts downloaded
                // flag makes the next accounts dialog preselect "new & changed".
                Configuration.saveAppConfigurationFlag(ConfigureActivity.this, cache.getUserId(), true);
                Configuration.saveAccountDownloadedFlag(ConfigureActivity.this, cache.getUserId(), true);
            } else {                            //failed or offline
                LogHelper.writeLog(result.Message, 2);
                lblDownloadAccountsStatus.setText(result.Message);
                lblDownloadAccountsStatus.setTextColor(getResourceColor(R.color.red));
            }
        }

        /**
         * Posts the user and company ids to the SaveAccountDownloadStamp method. A non-zero status
         * is only logged, so a failed stamp never changes the download result; a serialization
         * error, however, is thrown to the caller's catch.
         */
        private void SaveAccountDownloadStamp(String dataService, String authorization, long userId, long companyId) throws JSONException {
            SaveMasterStampRequest request = new SaveMasterStampRequest();
            String url = String.format("%s/SaveAccountDownloadStamp", dataService);
            request.UserID = userId;
            request.CompanyID = companyId;

            String content = serializeData(request);
            int timeOut = Configuration.getTimeOut(context, url);
            HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{url, authorization, content});
            if (httpResult.Status != 0) {
                LogHelper.writeLog(httpResult.Message, 2);
            }
        }
    }

    /**
     * The same service test as the other checks, carrying the item smartDownload flag through to
     * HttpAsyncTaskForCompanyItems.
     */
    class HttpAsyncTaskCheckForCompanyItems extends AsyncTask<String, Void, EKeyValuePairEx> {

        ProgressDialog progressDialog;
        Context context;
        boolean smartDownload;

        public HttpAsyncTaskCheckForCompanyItems(Context context, boolean smartDownload) {
            this.context = context;
            this.smartDownload = smartDownload;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params) {
            EKeyValuePairEx result = null;
            try {
                result = new EKeyValuePairEx();

                //test the connection to the first data service
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String data = serializeData(request);
                String dataService = Configuration.getDataService(ConfigureActivity.this, true);
                String method = dataService + "/Test";
                // The timeout comes from the first test URL and is reused for the fallback post.
                int timeOut = Configuration.getTimeOut(context, method);
                HttpResult httpResultLocal = ServiceHelper.doHttpPost(context, timeOut, new String[]{method, null, data});
                if (httpResultLocal.Status == 0) {                       //status ok
                    try {
                        TestConnectionResponse objResponse = deserializeData(httpResultLocal.Message, TestConnectionResponse.class);
                        if (objResponse == null) {
                            objResponse = new TestConnectionResponse();
                        }
                        // Invalid identifier and proxy timeout keep the HttpResult so that
                        // onPostExecute can inspect the server's message.
                        if (objResponse.Code == Constants.INVALID_IDENTIFIER_CODE || objResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResultLocal;
                        } else {
                            result.Key = dataService;
                            result.Value = httpResultLocal;
                        }
                    } catch (JSONException jsonException) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    //fall back to the other data service
                    dataService = Configuration.getDataService(ConfigureActivity.this, false);
                    method = dataService + "/Test";
                    HttpResult httpResultCloud = ServiceHelper.doHttpPost(context, timeOut, new String[]{method, null, data});
                    if (httpResultCloud.Status == 0) {                       //status ok
                        TestConnectionResponse objResponse = deserializeData(httpResultCloud.Message, TestConnectionResponse.class);
                        if (objResponse == null) {
                            objResponse = new TestConnectionResponse();
                        }
                        if (objResponse.Code == Constants.INVALID_IDENTIFIER_CODE || objResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = "";
                            result.Value = httpResultCloud;
                        } else {
                            result.Key = dataService;
                            result.Value = httpResultCloud;
                        }
                    } else {
                        result.Key = "";
                        result.Value = null;
                    }
                }
            } catch (Exception ex) {
                result.Key = "";
                result.Value = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // Follows the same decision as the account check: only Status false with the
                // invalid identifier code throws; every other empty-Key case shows the offline
                // text.
                if (result.Key.isEmpty()) {                             //url is blank which indicates connection error
                    if (result.Value == null) {
                        downloadCompanyItemsOffline();
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;
                        //check whether service is up and running
                        TestConnectionResponse objResponse = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (objResponse == null) {
                            objResponse = new TestConnectionResponse();
                        }
                        if (!objResponse.Status && objResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(objResponse.Message);
                        }
                        downloadCompanyItemsOffline();
                    }
                } else {
                    downloadCompanyItemsOnline(result.Key, smartDownload);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Downloads item masters per stored company, page by page, then posts an item download stamp
     * for each company. It runs the same loop as the account task.
     */
    class HttpAsyncTaskForCompanyItems extends AsyncTask<String, Void, HttpResult> {

        ProgressDialog progressDialog;
        Context context;
        String dataService;
        boolean smartDownload;

        public HttpAsyncTaskForCompanyItems(Context context, String dataService, boolean smartDownload) {
            this.context = context;
            this.dataService = dataService;
            this.smartDownload = smartDownload;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(String.format("Downloading %s. Please wait...", "Item Masters"));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected HttpResult doInBackground(String... params) {
            // This result is returned only when the stored company list is empty, because every
            // page below replaces it.
            HttpResult result = new HttpResult();
            result.Status = 1;
            result.Message = "No company found. Download Company Metadata first.";
            HttpResult failedResult = null;

            try {
                // Pages run from 0 until the server returns NextPageIndex -1, with each response's
                // LastMasterCode sent in the next request.
                List<EMobileCompanyFull> listCompany = listStoredCompanies();
                for (EMobileCompanyFull company : listCompany) {
                    int nextPageIndex = 0;
                    long lastMasterCode = 0;
                    while (nextPageIndex != -1) {
                        //download masters page by page
                        DownloadCompanyItemRequest request = new DownloadCompanyItemRequest();
                        request.UserID = cache.getUserId();
                        request.CompanyID = company.SID;
                        request.PageIndex = nextPageIndex;
                        request.LastMasterCode = lastMasterCode;
                        request.SmartDownload = smartDownload;

                        // Only the body slot of the execute array is replaced; the URL and
                        // authorization stay as given.
                        params[2] = serializeData(request);
                        //download the data
                        result = new HttpResult();

                        int timeOut = Configuration.getTimeOut(context, params[0]);
                        HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, params);
                        if (httpResult.Status == 0) {                       //status ok
                            //deserialize json
                            DownloadCompanyItemResponse objResponse = deserializeData(httpResult.Message, DownloadCompanyItemResponse.class);
                            //save downloaded data
                            saveMaster(objResponse.Items);

                            lastMasterCode = objResponse.LastMasterCode;
                            nextPageIndex = objResponse.NextPageIndex;

                            //save download sync
                            Configuration.saveCompanyItemDownloadDateTime(context, cache.getUserId(), Utility.getCurrentDate(true));
                            // Unlike the account flag, the item downloaded flag is set on the
                            // background thread after each saved page, so it is already set if a
                            // later page or company fails.
                            Configuration.saveItemDownloadedFlag(ConfigureActivity.this, cache.getUserId(), true);

                            result.Status = httpResult.Status;
                            result.Message = String.format("%s downloaded successfully.", "Item Masters");
                        } else {                //error
                            result.Status = httpResult.Status;
                            // A positive LastMasterCode from an earlier page turns the failure
                            // message into "Items downloaded partially."; otherwise the server's
                            // message is shown.
                            if (lastMasterCode > 0) {
                                result.Message = "Items downloaded partially.";
                            } else {
                                result.Message = httpResult.Message;
                            }
                            break;
                        }
                    }
                    // The first failing company's result is kept and returned at the end, even if
                    // later companies succeed.
                    if (result.Status != 0 && failedResult == null) {
                        failedResult = result;
                    }
                    //save item download api call stamp
                    SaveItemDownloadStamp(dataService, params[1], cache.getUserId(), company.SID);
                }
                if (failedResult != null) {
                    result = failedResult;
                }
            } catch (Exception ex) {
                result.Status = 1;
                result.Message = ex.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // On success only the status and date labels change; the item flag was already stored
            // during the download.
            if (result.Status == 0) {           //success
                lblDownloadItemsStatus.setText(result.Message);
                lblDownloadItemsStatus.setTextColor(getResourceColor(R.color.green));
                //set last updated time
                try {
                    lblDownloadItemsDateTime.setText(Configuration.getCompanyItemDownloadDateTime(ConfigureActivity.this, cache.getUserId()));
                } catch (ParseException parseException) {
                    LogHelper.writeLog(parseException);
                }
            } else {                            //failed or offline
                LogHelper.writeLog(result.Message, 2);
                lblDownloadItemsStatus.setText(result.Message);
                lblDownloadItemsStatus.setTextColor(getResourceColor(R.color.red));
            }
        }

        /**
         * Posts the user and company ids to the SaveItemDownloadStamp method. A non-zero status is
         * only logged; a JSONException from serializing is thrown and ends the remaining companies
         * in the caller.
         */
        private void SaveItemDownloadStamp(String dataService, String authorization, long userId, long companyId) throws JSONException {
            SaveMasterStampRequest request = new SaveMasterStampRequest();
            String url = String.format("%s/SaveItemDownloadStamp", dataService);
            request.UserID = userId;
            request.CompanyID = companyId;

            String content = serializeData(request);
            int timeOut = Configuration.getTimeOut(context, url);
            HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{url, authorization, content});
            if (httpResult.Status != 0) {
                LogHelper.writeLog(httpResult.Message, 2);
            }
        }
    }
}
