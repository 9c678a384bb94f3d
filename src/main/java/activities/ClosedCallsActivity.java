/*
 * Shows the signed-in user's closed call allocations in a list by downloading them from a data
 * service, saving them locally and reading them back by date range. On start a connection test
 * tries the primary service and then a secondary one. Only a reachable service with an accepted
 * test code sets flag and starts the list download, whose result is saved through Configuration
 * and then re-read with getClosedCallInfo for display. The filter popup reruns the same
 * test-then-download chain with user-picked dates, while the all-calls checkbox and the refresh
 * button only re-query the local store. The fields fromDate, toDate and filterDate carry the
 * current range between these handlers, and tapping a row opens AllocationReport for that item.
 */
package activities;

import adapters.CallAllocationAdapter;

import aloof.peddle.R;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import business.Configuration;
import business.MobileReports;

import entities.EKeyValuePairEx;
import entities.EMobileCallAllocations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import requests.CallAllocationListRequest;
import requests.TestConnectionRequest;

import responses.CallAllocationListResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.TaskResult;
import utilities.Utility;

/**
 * Registers itself as the list's item-click listener in onCreate, so onItemClick at the end of the
 * class handles row taps.
 */
public class ClosedCallsActivity extends ActivityBase implements AdapterView.OnItemClickListener {

    ListView closedCallList;
    TextView count;
    MobileReports mobileReports = new MobileReports(this);
    /**
     * Replaced on every reload; onItemClick reads the tapped row from whichever adapter was bound
     * last.
     */
    CallAllocationAdapter adapter;
    /**
     * Range strings shared by the checkbox, refresh and report handlers; each load overwrites them
     * before calling getClosedCallInfo.
     */
    String fromDate = null;
    String toDate = null;
    ImageView refresh;
    ImageView callFilter;
    TextView toFilterDate, fromFilterDate;
    /**
     * Stays null until the filter popup has been opened, and becomes non-null after that. Refresh
     * uses it to choose between the popup's labels and the fixed ranges.
     */
    String filterDate;
    Configuration configuration;
    CheckBox allCallsCheck;
    TextView allCallsLbl;
    /**
     * Set to true only after a successful connection test in HttpAsyncTaskForCallAllocation; the
     * filter popup and refresh refuse to work and show a configure message while it is false.
     */
    boolean flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState, R.layout.crm_calls_screen, true);

            callFilter = (ImageView) findViewById(R.id.callFilter);
            refresh = (ImageView) findViewById(R.id.refresh);
            refresh.setOnClickListener(onRefreshClick);
            allCallsLbl = (TextView) findViewById(R.id.showCalls);
            count = (TextView) findViewById(R.id.count);
            closedCallList = (ListView) findViewById(R.id.callsList);
            closedCallList.setOnItemClickListener(this);
            configuration = new Configuration(getApplicationContext());

            // The three nulls are never read, because this task's doInBackground builds its own
            // request and URL.
            HttpAsyncTaskForCallAllocation httpAsyncTaskForCallAllocation = new HttpAsyncTaskForCallAllocation(ClosedCallsActivity.this);
            httpAsyncTaskForCallAllocation.execute(new String[]{null, null, null});

        } catch (Exception ex) {
            // A failure anywhere above skips straight to this message, but the checkbox and filter
            // wiring below sits outside the try and still runs.
            showMessageBox(ex.toString());
        }

        // This handler reads only the local store and does not check flag, so it works even before
        // the connection test has succeeded.
        allCallsCheck = (CheckBox) findViewById(R.id.allCallsCheck);
        allCallsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checked means everything from a far-back start up to the end of today. If
                // getCurrentDate fails, toDate keeps its earlier value.
                if (allCallsCheck.isChecked()) {
                    fromDate = "2000-01-01 00:00:00";
                    try {
                        toDate = Utility.getCurrentDate().toString() + " 23:59:59";
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The unchecked branch changes only the start; toDate keeps whatever the last
                    // load set, which may still be null if nothing has set it yet.
                    fromDate = "2016-07-01 00:00:00";
                }
                List<EMobileCallAllocations> allocationsList = configuration.getClosedCallInfo(getApplicationContext(), cache.getUserId(), fromDate, toDate);

                // A null list is reported as no closed calls, with the list and the count cleared.
                if (allocationsList == null) {
                    showMessageBox("No Closed Calls");
                    closedCallList.setAdapter(null);
                    count.setText("0");
                } else {
                    adapter = new CallAllocationAdapter(getApplicationContext(), allocationsList);
                    // Clearing the adapter first makes the ListView drop its old rows before the
                    // new adapter is bound.
                    closedCallList.setAdapter(null);
                    closedCallList.setAdapter(adapter);
                    count.setText(String.valueOf(adapter.getCount()));
                }
            }
        });

        // Looks the view up again and attaches the popup-opening click handler.
        callFilter = (ImageView) findViewById(R.id.callFilter);
        callFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh Configuration bound to the activity replaces the one created in
                // onCreate.
                configuration = new Configuration(ClosedCallsActivity.this);

                // The popup is only built after a successful connection, because its apply button
                // leads to the network chain.
                if (flag == true) {
                    LayoutInflater inflater = (LayoutInflater) getBaseContext()
                            .getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.crm_call_filter_layout,
                            null);
                    final PopupWindow popup = new PopupWindow(layout,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    toFilterDate = (TextView) layout.findViewById(R.id.lblToDate);
                    fromFilterDate = (TextView) layout.findViewById(R.id.lblFromDate);

                    // Focusable lets the popup take key and touch focus while it is shown.
                    popup.setFocusable(true);

                    // Fills the two labels with a default range before the click handlers read
                    // them.
                    LoadDate();

                    toFilterDate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onToDateClick();
                        }
                    });
                    fromFilterDate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onFromDateClick();
                        }
                    });

                    Button buttonclose = (Button) layout.findViewById(R.id.buttonClose);
                    buttonclose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                    /* set the popup view invisible*/
                            popup.dismiss();
                        }
                    });

                    Button button = (Button) layout.findViewById(R.id.button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // flag cannot change while the popup is open, so this check repeats
                            // the outer one.
                            if (flag == true) {
                                if (allCallsCheck.isChecked()) {
                                    // setChecked fires the checkbox listener when the state
                                    // changes, so unchecking also reloads the local list with the
                                    // fixed start before the network request starts.
                                    allCallsCheck.setChecked(false);
                                }
                                // Starts the connection test again; its success path sends the
                                // labels' range instead of the fixed one.
                                HttpAsyncTaskForPendingCallAllocation httpAsyncTaskForPendingCallAllocation = new HttpAsyncTaskForPendingCallAllocation(ClosedCallsActivity.this);
                                httpAsyncTaskForPendingCallAllocation.execute(new String[]{null, null, null});
                            }
                            popup.dismiss();
                        }
                    });
                    popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
                } else {
                    showMessageBox("Configure Company First");
                }

            }

            // Sets the from label to three months before now and the to label to now. Calendar.add
            // carries across years, so month index 1 minus 3 becomes month index 10 of the
            // previous year.
            private void LoadDate() {

                Calendar now = Calendar.getInstance();
                now.add(Calendar.MONTH, -3);
                Date date = now.getTime();
                String toDateString = null;
                // filterDate is reset first, so it stays null if the conversion fails. Refresh
                // then falls back to the fixed ranges.
                filterDate = null;
                try {
                    filterDate = Utility.convertDateToString(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                fromFilterDate.setText(filterDate);

                Date productionDate = Calendar.getInstance().getTime();
                try {
                    toDateString = Utility.convertDateToString(productionDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                toFilterDate.setText(toDateString);
            }
        });

    }

    /**
     * Opens a date picker seeded from the from label's current text. If the text cannot be parsed,
     * the error is logged and shown, and no picker opens.
     */
    private void onFromDateClick() {
        try {
            Calendar newCalendar = Calendar.getInstance();
            newCalendar.setTime(Utility.convertStringToDate(fromFilterDate.getText().toString()));

            int year = newCalendar.get(Calendar.YEAR);
            // Calendar months are zero-based, which is the same convention DatePickerDialog
            // expects, so the value is passed as-is.
            int month = newCalendar.get(Calendar.MONTH);
            int day = newCalendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog fromDatePickerDialog = new DatePickerDialog(ClosedCallsActivity.this, fromDatePickerListener, year, month, day);
            fromDatePickerDialog.show();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void onToDateClick() {
        try {
            Calendar newCalendar = Calendar.getInstance();
            newCalendar.setTime(Utility.convertStringToDate(toFilterDate.getText().toString()));

            int year = newCalendar.get(Calendar.YEAR);
            int month = newCalendar.get(Calendar.MONTH);
            int day = newCalendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog toDatePickerDialog = new DatePickerDialog(ClosedCallsActivity.this, toDatePickerListener, year, month, day);
            toDatePickerDialog.show();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Handles the from picker's result. It parses the chosen day and writes it back in Utility's
     * string form, and also updates filterDate so refresh uses the popup range.
     */
    private DatePickerDialog.OnDateSetListener fromDatePickerListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, hence the +1, and %d gives no zero padding. Month index 2
            // and day 5 become "-3-5", which still parses against MM and dd because the dashes
            // separate the fields.
            String dateString = String.format(Locale.getDefault(), "%d-%d-%d 23:59:59", year, monthOfYear + 1, dayOfMonth);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date;
            // If parsing fails, the empty default is what lands in the label and in filterDate.
            String convertedDate = "";
            try {
                date = format.parse(dateString);
                convertedDate = Utility.convertDateToString(date);
            } catch (ParseException e) {
                LogHelper.writeLog(e);
                e.printStackTrace();
            }
            filterDate = convertedDate;
            fromFilterDate.setText(convertedDate);
        }
    };

    /**
     * Same conversion as the from listener, but it only updates the to label and leaves filterDate
     * alone.
     */
    private DatePickerDialog.OnDateSetListener toDatePickerListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String dateString = String.format(Locale.getDefault(), "%d-%d-%d 23:59:59", year, monthOfYear + 1, dayOfMonth);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date;
            String convertedDate = "";
            try {
                date = format.parse(dateString);
                convertedDate = Utility.convertDateToString(date);
            } catch (ParseException e) {
                LogHelper.writeLog(e);
                e.printStackTrace();
            }
            toFilterDate.setText(convertedDate);
        }
    };

    /**
     * Builds the default list request for the user, covering a fixed start up to the end of today.
     * It then hands the URL, token and body to the report task.
     */
    private void generateReportOnlineForCallAllocation(String serviceUrl) throws JSONException {
        CallAllocationListRequest request = new CallAllocationListRequest();
        request.UserID = cache.getUserId();

        // This start is sent in a different text form from the one the pending request builds out
        // of the labels.
        request.FromDateString = "Jun 01, 2016 00:00:00";
        try {
            // If getCurrentDate fails, ToDateString stays unset and the request is still sent.
            request.ToDateString = (Utility.getCurrentDate()).toString() + " 23:59:59";
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Only the local copy changes; the caller's URL is the bare service base returned by the
        // connection test.
        serviceUrl = serviceUrl + "/ListCallAllocation";
        String token = cache.getUserInfo();
        String data = serializeData(request);
        HttpAsyncTaskForReportForCallAllocation httpAsyncTaskForReport = new HttpAsyncTaskForReportForCallAllocation(this);
        // The array order is URL, token, body; doInBackground reads params[0] for the timeout and
        // passes the whole array to doHttpPost.
        httpAsyncTaskForReport.execute(new String[]{serviceUrl, token, data});

    }

    /**
     * The response is used only as a null guard. The rows shown come from the local store, which
     * onPostExecute has just filled with saveCallInfo.
     */
    private void showReport(CallAllocationListResponse response) {
        if (response == null) return;

        // The local query range is fixed and ends at the end of today, independent of the popup
        // labels.
        fromDate = "2016-07-01 00:00:00";
        try {
            toDate = Utility.getCurrentDate() + " 23:59:59";
        } catch (ParseException e) {
            e.printStackTrace();
        }

        List<EMobileCallAllocations> allocationsList = configuration.getClosedCallInfo(this, cache.getUserId(), fromDate, toDate);

        if (allocationsList == null) {
            closedCallList.setAdapter(null);
            showMessageBox("No Closed Calls");
            count.setText("0");
        } else {
            adapter = new CallAllocationAdapter(getApplicationContext(), allocationsList);
            closedCallList.setAdapter(adapter);
            count.setText(String.valueOf(adapter.getCount()));
        }
    }

    /**
     * Refresh re-reads the local store only and makes no network call. It uses the popup's range
     * once filterDate is set, and otherwise the same ranges as the checkbox.
     */
    View.OnClickListener onRefreshClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (flag == true) {
                try {
                    // A non-null filterDate means the popup was opened, so both labels exist and
                    // hold dates to which the times are appended here.
                    if (filterDate != null) {
                        fromDate = fromFilterDate.getText().toString() + " 00:00:00";
                        toDate = toFilterDate.getText().toString() + " 23:59:59";

                        List<EMobileCallAllocations> allocationsList = configuration.getClosedCallInfo(getApplicationContext(), cache.getUserId(), fromDate, toDate);

                        if (allocationsList == null) {
                            showMessageBox("No Closed Calls");
                            closedCallList.setAdapter(null);
                            count.setText("0");
                        } else {
                            adapter = new CallAllocationAdapter(getApplicationContext(), allocationsList);
                            closedCallList.setAdapter(null);
                            closedCallList.setAdapter(adapter);
                            count.setText(String.valueOf(adapter.getCount()));
                        }
                    } else {
                        // Mirrors the checkbox handler; in the unchecked case toDate again keeps
                        // its previous value.
                        if (allCallsCheck.isChecked()) {
                            fromDate = "2000-01-01 00:00:00";
                            try {
                                toDate = Utility.getCurrentDate().toString() + " 23:59:59";
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            fromDate = "2016-07-01 00:00:00";
                        }
                        List<EMobileCallAllocations> allocationsList = configuration.getClosedCallInfo(getApplicationContext(), cache.getUserId(), fromDate, toDate);
                        if (allocationsList == null) {
                            showMessageBox("No Closed Calls");
                            closedCallList.setAdapter(null);
                            count.setText("0");
                        } else {
                            adapter = new CallAllocationAdapter(getApplicationContext(), allocationsList);
                            closedCallList.setAdapter(null);
                            closedCallList.setAdapter(adapter);
                            count.setText(String.valueOf(adapter.getCount()));
                        }
                    }

                } catch (Exception ex) {
                    showMessageBox(ex.getMessage());
                }
            } else {
                showMessageBox("Configure Company First");
            }
        }
    };


    /**
     * Posts the default list request and, on success, stores the returned allocations and
     * redisplays them. It is only started by generateReportOnlineForCallAllocation.
     */
    class HttpAsyncTaskForReportForCallAllocation extends AsyncTask<String, Void, TaskResult> {

        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForReportForCallAllocation(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult result = null;
            try {
                result = new TaskResult();
                // The timeout is looked up for the target URL, params[0], so different endpoints
                // may get different limits.
                int timeout = Configuration.getTimeOut(this.context, params[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(this.context, timeout, params);
                // Status 0 is success, and only then is the body copied into Response for
                // deserialization. Other statuses carry the service's message instead.
                if (httpResult.Status == 0) {
                    result.Status = httpResult.Status;
                    result.Response = httpResult.Message;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = httpResult.Status;
                    result.Message = httpResult.Message;
                }
            } catch (Exception ex) {
                // Any exception is turned into status 1 with its message, so onPostExecute takes
                // the error branch.
                result.Status = 1;
                result.Message = ex.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            try {
                // On success the list is saved before showReport runs, because showReport reads
                // from the local store and not from the response.
                if (result.Status == 0) {
                    CallAllocationListResponse response = deserializeData(result.Response, CallAllocationListResponse.class);
                    List<EMobileCallAllocations> allocationList = response.ListAllocations;

                    configuration = new Configuration(ClosedCallsActivity.this);
                    configuration.saveCallInfo(cache.getUserId(), allocationList);
                    showReport(response);
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                // The finally block dismisses the dialog on success, on error status and on any
                // exception while handling the result.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }


    /**
     * Tests the data service and reports which base URL works: Key holds that URL on success and
     * is empty otherwise. Value holds the raw test reply, or null when no usable reply arrived.
     */
    class HttpAsyncTaskForCallAllocation extends AsyncTask<String, Void, EKeyValuePairEx> {

        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForCallAllocation(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.context);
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
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);

                String data = serializeData(request);
                String url = Configuration.getDataService(ClosedCallsActivity.this, true);
                int timeout = Configuration.getTimeOut(this.context, url + "/Test");
                // The test call sends no token, only the serialized console identifier, to the
                // /Test path.
                HttpResult httpResult = ServiceHelper.doHttpPost(this.context, timeout, new String[]{url + "/Test", null, data});
                if (httpResult.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        // Any code other than the two rejection codes counts as a working service,
                        // including the default code of an empty response object.
                        if (response.Code != Constants.INVALID_IDENTIFIER_CODE && response.Code != Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = url;
                            result.Value = httpResult;

                        } else {
                            // Keeping the reply while clearing Key lets onPostExecute show the
                            // service's own rejection message.
                            result.Key = "";
                            result.Value = httpResult;
                        }
                    } catch (JSONException ex) {
                        // An unparseable reply from the primary is treated as no connection, and
                        // the secondary is not tried.
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    // Primary service unreachable, try the secondary one
                    url = Configuration.getDataService(ClosedCallsActivity.this, false);
                    // The secondary is tried only when the primary's HTTP status is non-zero,
                    // reusing the timeout looked up for the primary URL.
                    httpResult = ServiceHelper.doHttpPost(this.context, timeout, new String[]{url + "/Test", null, data});
                    if (httpResult.Status == 0) {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        if (response.Code != Constants.INVALID_IDENTIFIER_CODE && response.Code != Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = url;
                            result.Value = httpResult;
                        } else {
                            result.Key = "";
                            result.Value = httpResult;
                        }
                    } else {
                        // Both services failed at the HTTP level, so onPostExecute will show the
                        // generic could-not-connect message.
                        result.Key = "";
                        result.Value = null;
                    }
                }

            } catch (Exception ex) {
                // Any other exception, including a parse failure on the secondary reply, is
                // treated as no connection.
                result.Key = "";
                result.Value = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the result is handled, because the download that may
            // follow shows its own dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                // An empty Key with null Value means no connection. An empty Key with a reply
                // means the service rejected the test.
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        // Throwing here just routes the service's message into the catch, which
                        // logs it and shows it. A rejection with Status true shows nothing.
                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // This is the only place flag becomes true, which unlocks the filter popup and
                    // refresh for the rest of the activity's life.
                    flag = true;
                    generateReportOnlineForCallAllocation(result.Key);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Like the default request, but both ends come from the popup labels with start-of-day and
     * end-of-day times appended. It is reached only through the apply button's connection test.
     */
    private void generateReportOnlineForPendingCallAllocation(String serviceUrl) throws JSONException {
        CallAllocationListRequest request = new CallAllocationListRequest();
        request.UserID = cache.getUserId();
        request.FromDateString = fromFilterDate.getText().toString() + " 00:00:00";
        request.ToDateString = toFilterDate.getText().toString() + " 23:59:59";

        serviceUrl = serviceUrl + "/ListCallAllocation";
        String token = cache.getUserInfo();
        String data = serializeData(request);
        HttpAsyncTaskForReportForPendingCallAllocation httpAsyncTaskForPendingCallAllocation = new HttpAsyncTaskForReportForPendingCallAllocation(this);
        httpAsyncTaskForPendingCallAllocation.execute(new String[]{serviceUrl, token, data});
    }

    /**
     * Same post-and-save sequence as the default report task, except that success displays the
     * result through showReportPending using the label range.
     */
    class HttpAsyncTaskForReportForPendingCallAllocation extends AsyncTask<String, Void, TaskResult> {

        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForReportForPendingCallAllocation(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult result = null;
            try {
                result = new TaskResult();
                int timeout = Configuration.getTimeOut(this.context, params[0]);
                HttpResult httpResult = ServiceHelper.doHttpPost(this.context, timeout, params);
                if (httpResult.Status == 0) {
                    result.Status = httpResult.Status;
                    result.Response = httpResult.Message;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = httpResult.Status;
                    result.Message = httpResult.Message;
                }
            } catch (Exception ex) {
                result.Status = 1;
                result.Message = ex.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);
            try {
                // Saving comes first for the same reason as in the default task: showReportPending
                // reads the freshly stored rows back by date.
                if (result.Status == 0) {
                    CallAllocationListResponse response = deserializeData(result.Response, CallAllocationListResponse.class);
                    List<EMobileCallAllocations> allocationList = response.ListAllocations;
                    configuration = new Configuration(ClosedCallsActivity.this);
                    configuration.saveCallInfo(cache.getUserId(), allocationList);
                    showReportPending(response);
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Re-reads the local store for the popup's range; any failure, including unreadable labels,
     * ends in a message box.
     */
    private void showReportPending(CallAllocationListResponse response) {
        if (response == null) return;
        try {
            configuration = new Configuration(this);
            fromDate = fromFilterDate.getText().toString() + " 00:00:00";
            toDate = toFilterDate.getText().toString() + " 23:59:59";
            List<EMobileCallAllocations> allocationsList = configuration.getClosedCallInfo(this, cache.getUserId(), fromDate, toDate);
            if (allocationsList == null) {
                closedCallList.setAdapter(null);
                count.setText("0");
                showMessageBox("No Closed Calls");
            } else {
                adapter = new CallAllocationAdapter(this, allocationsList);
                closedCallList.setAdapter(adapter);
                count.setText(String.valueOf(adapter.getCount()));
            }
        } catch (Exception ex) {
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Repeats the default connection test, including the fallback to the secondary service; it
     * differs only in what runs after success.
     */
    class HttpAsyncTaskForPendingCallAllocation extends AsyncTask<String, Void, EKeyValuePairEx> {

        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForPendingCallAllocation(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(this.context);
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
                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);

                String data = serializeData(request);
                String url = Configuration.getDataService(ClosedCallsActivity.this, true);
                int timeout = Configuration.getTimeOut(this.context, url + "/Test");
                HttpResult httpResult = ServiceHelper.doHttpPost(this.context, timeout, new String[]{url + "/Test", null, data});
                if (httpResult.Status == 0) {
                    try {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        if (response.Code != Constants.INVALID_IDENTIFIER_CODE && response.Code != Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = url;
                            result.Value = httpResult;

                        } else {
                            result.Key = "";
                            result.Value = httpResult;
                        }
                    } catch (JSONException ex) {
                        result.Key = "";
                        result.Value = null;
                    }
                } else {
                    // Primary service unreachable, try the secondary one
                    url = Configuration.getDataService(ClosedCallsActivity.this, false);
                    httpResult = ServiceHelper.doHttpPost(this.context, timeout, new String[]{url + "/Test", null, data});
                    if (httpResult.Status == 0) {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();

                        if (response.Code != Constants.INVALID_IDENTIFIER_CODE && response.Code != Constants.PROXY_TIMEOUT_CODE) {
                            result.Key = url;
                            result.Value = httpResult;
                        } else {
                            result.Key = "";
                            result.Value = httpResult;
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
                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult httpResult = (HttpResult) result.Value;
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        if (!response.Status && response.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            throw new Exception(response.Message);
                        } else if (!response.Status && response.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(response.Message);
                        }
                    }
                } else {
                    // Success leads to the label-range download. flag is not touched here because
                    // it was already true for the popup to open.
                    generateReportOnlineForPendingCallAllocation(result.Key);
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Sends the tapped allocation and a "closed" marker to AllocationReport, so that screen knows
     * which list the item came from.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent closedCallReportIntent = new Intent(getApplicationContext(), AllocationReport.class);
        // position indexes into the adapter bound by the most recent load, which is the one the
        // ListView is showing.
        closedCallReportIntent.putExtra("values", adapter.getItem(position));
        closedCallReportIntent.putExtra("list", "closed");
        navigateFromRightToLeft(closedCallReportIntent, false);
    }

}
