package activities;

import aloof.peddle.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import business.Configuration;

import entities.EMobileAccountFullEx;
import entities.EMobileApprovalInfo;

import java.text.ParseException;

import org.json.JSONException;

import requests.ApproveRequest;
import requests.TestConnectionRequest;

import responses.ApproveResponse;

import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

public class AccountApprovalActivity extends ActivityBase {

    TextView txtName;
    TextView txtAlias;
    TextView txtPrint;
    TextView txtGroup;
    TextView txtOpeningBalance;
    TextView txtCreditDaysForSale;
    TextView txtCreditDaysForPurc;
    TextView txtTransport;
    TextView txtStation;
    TextView txtAddress1;
    TextView txtAddress2;
    TextView txtAddress3;
    TextView txtAddress4;
    TextView txtState;
    TextView txtTelNo;
    TextView txtFax;
    TextView txtMobile;
    TextView txtEmail;
    TextView txtContactPerson;
    TextView txtITPAN;
    TextView txtWard;
    TextView txtLST;
    TextView txtCST;
    TextView txtTIN;
    ImageView btnSave;
    EMobileAccountFullEx mobileAccountFullEx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.acc_modify_account_master);
            txtName = (TextView) findViewById(R.id.txtName);
            txtAlias = (TextView) findViewById(R.id.txtAlias);
            txtPrint = (TextView) findViewById(R.id.txtPrint);
            txtGroup = (TextView) findViewById(R.id.txtGroup);
            txtOpeningBalance = (TextView) findViewById(R.id.txtOpeningBalance);
            txtCreditDaysForSale = (TextView) findViewById(R.id.txtCreditDaysForSale);
            txtCreditDaysForPurc = (TextView) findViewById(R.id.txtCreditDaysForPurc);
            txtTransport = (TextView) findViewById(R.id.txtTransport);
            txtStation = (TextView) findViewById(R.id.txtStation);
            txtAddress1 = (TextView) findViewById(R.id.txtAddress1);
            txtAddress2 = (TextView) findViewById(R.id.txtAddress2);
            txtAddress3 = (TextView) findViewById(R.id.txtAddress3);
            txtAddress4 = (TextView) findViewById(R.id.txtAddress4);
            txtState = (TextView) findViewById(R.id.txtState);
            txtTelNo = (TextView) findViewById(R.id.txtTelNo);
            txtFax = (TextView) findViewById(R.id.txtFax);
            txtMobile = (TextView) findViewById(R.id.txtMobile);
            txtEmail = (TextView) findViewById(R.id.txtEmail);
            txtContactPerson = (TextView) findViewById(R.id.txtContactPerson);
            txtITPAN = (TextView) findViewById(R.id.txtITPAN);
            txtWard = (TextView) findViewById(R.id.txtWard);
            txtLST = (TextView) findViewById(R.id.txtLST);
            txtCST = (TextView) findViewById(R.id.txtCST);
            txtTIN = (TextView) findViewById(R.id.txtTIN);
            btnSave = (ImageView) findViewById(R.id.btnSave);

            // The listener must be set before loadData, so the save button is wired even when
            // loading the data fails.
            btnSave.setOnClickListener(btnSaveClickListener);
            loadData();

        } catch (Exception e) {
            // Any failure during setup, including a missing view or missing intent data, is
            // reported in a message box rather than closing the screen.
            showMessageBox(e.getMessage());
        }
    }

    private void loadData() {
        // The intent must carry an EMobileAccountFullEx under "Data". If it is absent, the first
        // setText throws and onCreate shows the exception message instead of the form.
        mobileAccountFullEx = (EMobileAccountFullEx) getIntent().getSerializableExtra("Data");
        txtName.setText(mobileAccountFullEx.Name);
        txtAlias.setText(mobileAccountFullEx.Alias);
        txtPrint.setText(mobileAccountFullEx.PrintName);
        txtGroup.setText(mobileAccountFullEx.GroupName);
        // Numeric fields go through String.valueOf because setText with an int would be read as a
        // string resource id.
        txtOpeningBalance.setText(String.valueOf(mobileAccountFullEx.D1));
        txtCreditDaysForSale.setText(String.valueOf(mobileAccountFullEx.I1));
        txtCreditDaysForPurc.setText(String.valueOf(mobileAccountFullEx.I2));
        txtTransport.setText(mobileAccountFullEx.Transport);
        txtStation.setText(mobileAccountFullEx.Station);
        txtAddress1.setText(mobileAccountFullEx.Address1);
        txtAddress2.setText(mobileAccountFullEx.Address2);
        txtAddress3.setText(mobileAccountFullEx.Address3);
        txtAddress4.setText(mobileAccountFullEx.Address4);
        txtState.setText(mobileAccountFullEx.StateName);
        txtTelNo.setText(mobileAccountFullEx.TelePhoneNo);
        txtFax.setText(mobileAccountFullEx.Fax);
        txtMobile.setText(mobileAccountFullEx.Mobile);
        txtEmail.setText(mobileAccountFullEx.Email);
        txtContactPerson.setText(mobileAccountFullEx.ContactPerson);
        txtITPAN.setText(mobileAccountFullEx.ITPan);
        txtWard.setText(mobileAccountFullEx.ITWard);
        txtLST.setText(mobileAccountFullEx.Lst);
        txtCST.setText(mobileAccountFullEx.Cst);
        txtTIN.setText(mobileAccountFullEx.TinNo);
    }

    View.OnClickListener btnSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Approval is a two-step chain: this task only finds a reachable data service, and its
            // onPostExecute starts the approval post. The three nulls are ignored by
            // doInBackground.
            new HttpAsyncTaskForModifyAccountMaster(AccountApprovalActivity.this).execute(new String[]{null, null, null});
        }
    };

    private void generateReportOnline(String serviceUrl) throws JSONException, ParseException {
        ApproveRequest request = new ApproveRequest();
        EMobileApprovalInfo info = new EMobileApprovalInfo();
        request.UserID = cache.getUserId();
        info.UserName = cache.getUserName();
        // A missing "SID" extra sends CompanyID 0 instead of failing.
        info.CompanyID = getIntent().getLongExtra("SID", 0);
        info.Approved = true;
        // mobileAccountFullEx is set by loadData in onCreate, so approval always targets the
        // account that was displayed.
        info.Code = mobileAccountFullEx.Code;
        info.Type = 2;
        info.UserName = cache.getUserName();
        info.ActionTimeString = Utility.getCurrentDate(true);
        request.ApprovalInfo = info;
        String url = serviceUrl + "/ApproveMaster";
        String userToken = cache.getUserInfo();
        // The body is serialized here on the UI thread; only the post runs in the background.
        new HttpAsyncTaskForReport(this).execute(new String[]{url, userToken, serializeData(request)});
    }

    class HttpAsyncTaskForReport extends AsyncTask<String, Void, TaskResult> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForReport(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            // Non-cancelable so the user cannot dismiss it and send a second approval while one is
            // pending.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult result = null;
            // result is created first inside the try so the catch can still fill in Status 1 and
            // the message.
            try {
                result = new TaskResult();
                int timeOut = Configuration.getTimeOut(context, params[0]);
                // params are {url, userToken, body} in that order; the body is always the last
                // element.
                HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, params);
                // Status 0 means the post succeeded. Any other value is passed through with the
                // helper's message.
                if (httpResult.Status == 0) {
                    result.Request = params[params.length - 1];
                    result.Response = httpResult.Message;
                    result.Status = httpResult.Status;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = httpResult.Status;
                    result.Message = httpResult.Message;
                }
            } catch (Exception e) {
                result.Status = 1;
                result.Message = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            try {
                // A successful HTTP result can still hold a refused approval, so ApprovalStatus is
                // checked separately.
                if (result.Status == 0) {
                    ApproveResponse response = deserializeData(result.Response, ApproveResponse.class);
                    if (response.ApprovalStatus) {
                        showMessageBox("Account Master approved successfully");
                    } else {
                        showMessageBox("Error approving Account Master");
                    }
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            } finally {
                // This runs in finally so the non-cancelable dialog is closed even when
                // deserializing the response throws.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    class HttpAsyncTaskForModifyAccountMaster extends AsyncTask<String, Void, String> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForModifyAccountMaster(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // Non-cancelable so the connection test cannot be interrupted or started twice by
            // repeated taps.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            //Default URL is empty. If it cannot connect to any service URL then it will be empty...
            String serviceUrl = "";
            try {
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
                String content = serializeData(request);
                //Test the first data service and fall back to the second one if the test fails...
                serviceUrl = Configuration.getDataService(AccountApprovalActivity.this, true);
                int timeOut = Configuration.getTimeOut(context, serviceUrl + "/Test");
                HttpResult result = ServiceHelper.doHttpPost(context, timeOut, new String[]{serviceUrl + "/Test", null, content});
                if (result.Status != 0) {
                    serviceUrl = Configuration.getDataService(AccountApprovalActivity.this, false);
                    result = ServiceHelper.doHttpPost(context, timeOut, new String[]{serviceUrl + "/Test", null, content});
                    if (result.Status != 0) {
                        // An empty URL is the only signal of failure to onPostExecute. Both
                        // services failing, or any exception, ends here.
                        serviceUrl = "";
                    }
                }
            } catch (Exception ex) {
                serviceUrl = "";
            }
            return serviceUrl;
        }

        @Override
        protected void onPostExecute(String serviceUrl) {
            super.onPostExecute(serviceUrl);
            // The dialog is closed before the approval starts because generateReportOnline opens
            // its own progress dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                // serviceUrl is never null here, since doInBackground starts from "" and resets to
                // "" on every failure path.
                if (serviceUrl.isEmpty()) {
                    showMessageBox("Could not connect to server.");
                } else {
                    generateReportOnline(serviceUrl);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }
}
