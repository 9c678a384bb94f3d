/*
 * Shows the signed-in user's pending call allocations in a list, with a row count. On start, a
 * background task probes a primary data service and then a secondary one. When one of them
 * answers, it sets flag and starts a second task that downloads allocations. That task stores them
 * through Configuration and rebuilds the list by reading them back from it. The filter popup picks
 * a from and to date and repeats the same probe-then-download chain for that range. Refresh and
 * the all-calls check box call configuration.getPendingCallInfo directly and start no task. The
 * fields fromDate, toDate, filterDate, adapter and configuration carry state between these
 * handlers, and tapping a row opens AllocationReport for that allocation.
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
import android.view.WindowManager;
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
 * The activity registers itself as the list's item-click listener in onCreate, so row taps arrive
 * in onItemClick below.
 */
public class PendingCallsActivity extends  ActivityBase implements AdapterView.OnItemClickListener  {
    ListView pendingCallList;
    MobileReports mobileReports = new MobileReports(this);
    TextView allCallsLbl;
    ImageView callFilter,refresh;
    CheckBox allCallsCheck;
    TextView toFilterDate,fromFilterDate,count;
    /**
     * Holds the last from-date text written by LoadDate or the from-date picker. While it is null,
     * refresh ignores the popup labels and uses the fixed ranges chosen by the check box.
     */
    String filterDate;
    /**
     * Several handlers replace this with a fresh instance, and every list query and save goes
     * through whichever instance is current at that moment.
     */
    Configuration configuration;
    /**
     * Starts false and is set to true only in HttpAsyncTaskForCallAllocation.onPostExecute, after
     * a service answered. The filter icon and refresh check it and otherwise show "Configure
     * Company First".
     */
    boolean flag;
    /**
     * The adapter last attached to the list. onItemClick reads rows from it, so it has to be the
     * one the list is showing.
     */
    CallAllocationAdapter adapter;
    /**
     * Range strings passed to getPendingCallInfo and shared by the check box, refresh and report
     * handlers. Each handler overwrites them before querying, but some paths set only fromDate and
     * keep whatever toDate last held, which is null until some handler assigns it.
     */
    String fromDate=null,toDate=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.crm_calls_screen, true);
            callFilter=(ImageView)findViewById(R.id.callFilter);
            refresh=(ImageView)findViewById(R.id.refresh);
            count=(TextView)findViewById(R.id.count);
            // Refresh is wired before the probe finishes. Its handler checks flag, so a tap made
            // before a successful probe only shows the configuration message.
            refresh.setOnClickListener(onRefreshClick);
            allCallsLbl = (TextView) findViewById(R.id.showCalls);
            pendingCallList = (ListView) findViewById(R.id.callsList);
            pendingCallList.setOnItemClickListener(this);
            // Created here because refresh and the check box query through this field and do not
            // create their own instance.
            configuration=new Configuration(this);
            // The probe task gets the activity, which it also uses for its progress
            // dialog.
            HttpAsyncTaskForCallAllocation task = new HttpAsyncTaskForCallAllocation(PendingCallsActivity.this);
            // No parameters are passed; doInBackground builds its own request from configuration.
            task.execute(null, null, null);


        } catch (Exception e) {
            // A setup failure is only shown. The code after the catch still runs, so the check box
            // and filter listeners are attached even then.
            showMessageBox(e.toString());
        }
        allCallsCheck=(CheckBox)findViewById(R.id.allCallsCheck);
        // Each check or uncheck reloads the list from configuration without any network call.
        allCallsCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked uses the earliest fixed start and ends at the end of the current day.
                // Unchecked switches to the later fixed start and leaves toDate as it was.
                if (allCallsCheck.isChecked()) {
                    fromDate = "2000-01-01 00:00:00";
                    try {
                        // The end-of-day time is appended so the whole current day is included. If
                        // getCurrentDate throws, toDate keeps its previous value.
                        toDate = Utility.getCurrentDate().toString() + " 23:59:59";
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    fromDate = "2016-07-01 00:00:00";
                }
                List<EMobileCallAllocations> list = configuration.getPendingCallInfo(getApplicationContext(), cache.getUserId(), fromDate, toDate);
                // A null list counts as no results: the list is emptied and the count reset to 0,
                // so stale rows are not left on screen.
                if (list == null) {
                    showMessageBox("No Pending Calls");
                    pendingCallList.setAdapter(null);
                    count.setText("0");
                } else {
                    adapter = new CallAllocationAdapter(getApplicationContext(), list);
                    // The list is detached from the old adapter before the new one is attached.
                    // The count is read from the adapter so it matches the rows shown.
                    pendingCallList.setAdapter(null);
                    pendingCallList.setAdapter(adapter);
                    count.setText(String.valueOf(adapter.getCount()));
                }
            }
        });
            // The icon is looked up again here. Its click handler builds the filter popup each
            // time it is tapped.
            callFilter=(ImageView)findViewById(R.id.callFilter);
            callFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Every click creates a fresh Configuration, which replaces the instance
                    // shared with refresh and the check box.
                    configuration=new Configuration(PendingCallsActivity.this);

                    // The popup is offered only after a probe has set flag.
                    if(flag){
                        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                                .getSystemService(LAYOUT_INFLATER_SERVICE);
                        // Inflated with a null parent because this view becomes the popup's
                        // content, not part of the activity layout.
                        final View layout = inflater.inflate(R.layout.crm_call_filter_layout,
                                null);
                        // create a wrap-content sized PopupWindow
                        final PopupWindow pw = new PopupWindow(layout,WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        // Both labels are stored in fields so the picker listeners, refresh and
                        // the pending-report methods can read the chosen range after the popup
                        // closes.
                        toFilterDate=(TextView)layout.findViewById(R.id.lblToDate);
                        fromFilterDate=(TextView)layout.findViewById(R.id.lblFromDate);
                        // Made focusable so the popup's views can take focus and input while it is
                        // shown.
                        pw.setFocusable(true);


                        // Both labels must be filled before any picker opens, because the picker
                        // click handlers seed their dialogs by parsing the label text.
                        LoadDate();
                        toFilterDate.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                onToDateClick();
                            }
                        });
                        fromFilterDate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onFromDateClick();
                            }
                        });
                        // close the popup window on button click
                        Button close = (Button) layout.findViewById(R.id.buttonClose);
                        close.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                pw.dismiss();
                            }
                        });

                        // apply the filter and close the popup window on button click
                        Button btn = (Button) layout.findViewById(R.id.button);
                        btn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if(flag){
                                    if(allCallsCheck.isChecked()){
                                        // Unchecking fires the check box listener, which reloads
                                        // the list from configuration before the network task
                                        // below starts.
                                        allCallsCheck.setChecked(false);
                                    }
                                    // Starts the probe-then-download chain for the popup's range.
                                    // The range itself is read from the labels later, in
                                    // generateReportOnlineForPendingCallAllocation.
                                    HttpAsyncTaskForPendingCallAllocation task = new HttpAsyncTaskForPendingCallAllocation(PendingCallsActivity.this);
                                    task.execute(null, null, null);
                                }

                                // The popup closes at once while the task keeps running under its
                                // own progress dialog.
                                pw.dismiss();
                            }
                        });

                        // Shown centred in the window, using the popup's own root view as the
                        // anchor.
                        pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
                    }
                    else{
                        showMessageBox("Configure Company First");
                    }
                }

                // Sets the from label to three months before now and the to label to now, both
                // formatted by Utility.convertDateToString. This also makes filterDate non-null
                // unless the conversion throws, which switches refresh over to the label range.
                private void LoadDate() {
                    Calendar cal = Calendar.getInstance();
                    // Calendar.add rolls across year boundaries, so a date in February gives a
                    // from date in November of the previous year.
                    cal.add(Calendar.MONTH, -3);
                    Date date = cal.getTime();
                    // Reset first so that a failed conversion leaves it null and refresh falls
                    // back to the fixed ranges.
                    filterDate = null;
                    try {
                        filterDate = Utility.convertDateToString(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    fromFilterDate.setText(filterDate);

                    date = Calendar.getInstance().getTime();
                    String tDate = null;
                    try {
                        tDate = Utility.convertDateToString(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    toFilterDate.setText(tDate);
                }
            });
    }

    /**
     * Opens a date picker seeded from the current from label, so the label must hold text that
     * convertStringToDate accepts. If parsing fails, the error is logged and shown instead of
     * opening the picker.
     */
    private void onFromDateClick() {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(Utility.convertStringToDate(fromFilterDate.getText().toString()));
            int y = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, which is also what DatePickerDialog expects, so no
            // adjustment is needed here.
            int m = cal.get(Calendar.MONTH);
            int d = cal.get(Calendar.DATE);
            DatePickerDialog dpDialog = new DatePickerDialog(this, fromDatePickerListener, y, m, d);
            dpDialog.show();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }
    private DatePickerDialog.OnDateSetListener fromDatePickerListener = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            // The picker's month is zero-based, hence the +1. Choosing the third month gives
            // selectedMonth 2 and text such as "Y-3-d 23:59:59". SimpleDateFormat still parses
            // single-digit numeric fields, and convertDateToString then rewrites the date in the
            // form LoadDate uses.
            String selectedDate = String.format(Locale.getDefault(), "%d-%d-%d 23:59:59", selectedYear,
                    selectedMonth + 1, selectedDay);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
            String formatDate = null;
            try {
                formatDate = Utility.convertDateToString(f.parse(selectedDate));
            } catch (ParseException e) {
                LogHelper.writeLog(e);
                e.printStackTrace();
                // On parse failure the label is cleared, and filterDate becomes an empty string
                // rather than null, so refresh still takes the label path.
                formatDate = "";
            }
            // Only the from picker updates filterDate; the to picker changes its label alone.
            filterDate = formatDate;
            fromFilterDate.setText(formatDate);
        }
    };

    /**
     * Works like onFromDateClick, but is seeded from and writes back to the to label.
     */
    private void onToDateClick() {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(Utility.convertStringToDate(toFilterDate.getText().toString()));
            int y = cal.get(Calendar.YEAR);
            int m = cal.get(Calendar.MONTH);
            int d = cal.get(Calendar.DATE);
            DatePickerDialog dpDialog = new DatePickerDialog(this, toDatePickerListener, y, m, d);
            dpDialog.show();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }

    }

    private DatePickerDialog.OnDateSetListener toDatePickerListener = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed, below method will be called.
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            // Uses the same conversion as the from listener; a parse failure leaves the to label
            // empty.
            String selectedDate = String.format(Locale.getDefault(), "%d-%d-%d 23:59:59", selectedYear,
                    selectedMonth + 1, selectedDay);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String formatDate = null;
            try {
                formatDate = Utility.convertDateToString(f.parse(selectedDate));
            } catch (ParseException e) {
                LogHelper.writeLog(e);
                e.printStackTrace();
                formatDate = "";
            }
            // Only the label changes here; filterDate keeps the value set by LoadDate or the from
            // picker.
            toFilterDate.setText(formatDate);
        }
    };

    /**
     * Rereads the list from configuration without contacting a server. Once the filter popup has
     * been opened (filterDate non-null), the popup labels give the range; before that, the check
     * box chooses between the fixed ranges exactly as its listener does.
     */
    View.OnClickListener onRefreshClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if(flag){
              try {
                  if(filterDate!=null){
                      // Labels reading F and T give fromDate "F 00:00:00" and toDate "T 23:59:59",
                      // so both end days are fully included.
                      fromDate=fromFilterDate.getText().toString()+ " 00:00:00";
                      toDate=toFilterDate.getText().toString()+ " 23:59:59";
                      List<EMobileCallAllocations> callAllocationsList = configuration.getPendingCallInfo(getApplicationContext(),cache.getUserId(),fromDate,toDate);
                      if (callAllocationsList == null) {
                          showMessageBox("No Pending Calls");
                          pendingCallList.setAdapter(null);
                          count.setText("0");
                      } else {
                          adapter = new CallAllocationAdapter(getApplicationContext(), callAllocationsList);
                          pendingCallList.setAdapter(null);
                          pendingCallList.setAdapter(adapter);
                          count.setText(String.valueOf(adapter.getCount()));
                      }

                  }
                  else{
                      if (allCallsCheck.isChecked()) {
                          fromDate = "2000-01-01 00:00:00";
                          try {
                              toDate = Utility.getCurrentDate().toString() + " 23:59:59";
                          } catch (ParseException e) {
                              e.printStackTrace();
                          }
                      } else {
                          // As in the check box listener, toDate keeps its previous value on this
                          // path.
                          fromDate ="2016-07-01 00:00:00";

                      }
                      List<EMobileCallAllocations> callAllocationsList = configuration.getPendingCallInfo(getApplicationContext(), cache.getUserId(), fromDate, toDate);
                      if (callAllocationsList == null) {
                          showMessageBox("No Pending Calls");
                          pendingCallList.setAdapter(null);
                          count.setText("0");
                      } else {
                          adapter = new CallAllocationAdapter(getApplicationContext(), callAllocationsList);
                          pendingCallList.setAdapter(null);
                          pendingCallList.setAdapter(adapter);
                          count.setText(String.valueOf(adapter.getCount()));
                      }
                  }

              } catch (Exception e) {
                  // Any failure here, including a query that throws, is shown as a message, and
                  // the list keeps its previous rows.
                  showMessageBox(e.getMessage());

                  }
          }
            else{
              showMessageBox("Configure Company First");
          }

        }
    };


    //-----------Async Task Call Allocation----------------------------------
    class HttpAsyncTaskForCallAllocation extends AsyncTask<String, Void, EKeyValuePairEx> {
        /**
         * The activity passes itself; this context hosts the progress dialog and is used for the
         * Configuration lookups.
         */
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForCallAllocation(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // allocate progress dialog
            progressDialog = new ProgressDialog(this.context);

            // set progress dialog properties
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            // Non-cancelable means back cannot close the dialog; it is dismissed only in
            // onPostExecute.
            progressDialog.setCancelable(false);
            // show the progress dialog
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... urls) {
            // Probes the primary service's /Test first and falls back to the secondary service only
            // when the primary HTTP status is non-zero. An empty Key means no usable service. Value then
            // holds the HttpResult when the server answered with code 403 or 408, so onPostExecute
            // can show its message, and is null when nothing connected.
            EKeyValuePairEx keyValuePair = null;
            try {
                keyValuePair = new EKeyValuePairEx();

                TestConnectionRequest objRequest = new TestConnectionRequest();
                objRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                // The identifier request is serialized once and reused as the body for both
                // probes.
                String userData = serializeData(objRequest);

                String primaryService = Configuration.getDataService(PendingCallsActivity.this, true);
                // The timeout is looked up for the primary URL and reused for the secondary probe.
                int timeOut = Configuration.getTimeOut(this.context, primaryService + "/Test");
                // The array holds the URL, a credentials slot (null for the probe) and the body.
                // The report tasks pass the same three-part order through execute.
                HttpResult result1 = ServiceHelper.doHttpPost(context, timeOut, new String[]{primaryService + "/Test", null, userData});
                // A Status of 0 means the HTTP call itself worked; the body is then checked for
                // the two rejection codes.
                if (result1.Status == 0) {
                    try {
                        TestConnectionResponse objConResponse = deserializeData(result1.Message, TestConnectionResponse.class);
                        // An empty response is replaced by a default object so the Code comparison
                        // cannot throw; the default's Code then decides the branch.
                        if (objConResponse == null) objConResponse = new TestConnectionResponse();
                        if (objConResponse.Code == Constants.INVALID_IDENTIFIER_CODE || objConResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValuePair.Key = "";
                            keyValuePair.Value = result1;
                        } else {
                            keyValuePair.Key = primaryService;
                            keyValuePair.Value = result1;
                        }
                    } catch (JSONException e) {
                        // An unreadable primary response is treated as no usable service, without
                        // trying the secondary.
                        keyValuePair.Key = "";
                        keyValuePair.Value = null;
                    }
                } else {
                    String secondaryService = Configuration.getDataService(PendingCallsActivity.this, false);
                    HttpResult result2 = ServiceHelper.doHttpPost(context, timeOut, new String[]{secondaryService + "/Test", null, userData});
                    if (result2.Status == 0) {
                        //try secondary service
                        TestConnectionResponse objConResponse = deserializeData(result2.Message, TestConnectionResponse.class);
                        if (objConResponse == null) objConResponse = new TestConnectionResponse();
                        if (objConResponse.Code == Constants.INVALID_IDENTIFIER_CODE || objConResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValuePair.Key = "";
                            keyValuePair.Value = result2;
                        } else {
                            keyValuePair.Key = secondaryService;
                            keyValuePair.Value = result2;
                        }
                    } else {
                        keyValuePair.Key = "";
                        keyValuePair.Value = null;
                    }
                }
            } catch (Exception e) {
                // Any other failure, such as a throw from serializeData or the HTTP helper, ends
                // in the "could not connect" case.
                keyValuePair.Key = "";
                keyValuePair.Value = null;
            }

            return keyValuePair;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            // close the progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                // Dismissed before the result is examined so any message box is not covered by the
                // dialog.
                progressDialog.dismiss();
            }
            try {
                // initialize with result

                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult result1 = (HttpResult) result.Value;
                        // The stored HttpResult is deserialized again here to read the server's
                        // own Status and Message.
                        TestConnectionResponse objConResponse = deserializeData(result1.Message, TestConnectionResponse.class);
                        if (objConResponse == null) objConResponse = new TestConnectionResponse();
                        if (!objConResponse.Status && objConResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            // Throwing sends the server's message to the catch below, which logs
                            // and shows it. When Status is true, no message is shown at all.
                            throw new Exception(objConResponse.Message);
                        } else if (!objConResponse.Status && objConResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(objConResponse.Message);
                        }
                    }
                } else {
                    // Set before the download starts, so filter and refresh stay usable even if
                    // the download later fails.
                    flag = true;
                    // Key holds the base URL of whichever service answered, and it becomes the
                    // prefix for the list call.
                    generateReportOnlineForCallAllocation(result.Key);
                }
            }catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Builds the list request for the initial load and starts the download task. It runs on the UI
     * thread from onPostExecute, and a JSONException from serializeData propagates to that
     * caller's catch.
     */
    private void generateReportOnlineForCallAllocation(String service) throws JSONException {
        CallAllocationListRequest request=new CallAllocationListRequest();
        request.UserID=cache.getUserId();
        request.FromDateString ="Jun 01, 2016 00:00:00";
        try {
            // If getCurrentDate throws, ToDateString keeps whatever default the request object
            // has.
            request.ToDateString = Utility.getCurrentDate().toString() + " 23:59:59";
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // perform service call
        String serviceUrl = service + "/ListCallAllocation";
        // getUserInfo supplies the value placed in the credentials slot of the argument array.
        String strCred = cache.getUserInfo();
        String data = serializeData(request);
        HttpAsyncTaskForReportForCallAllocation task = new HttpAsyncTaskForReportForCallAllocation(this);
        // The three strings reach doInBackground as urls in the order URL, credentials, body, and
        // are handed unchanged to doHttpPost.
        task.execute(serviceUrl, strCred, data);
    }

    class HttpAsyncTaskForReportForCallAllocation extends AsyncTask<String, Void, TaskResult> {
        /**
         * The activity is passed in and hosts the "Generating the report" dialog.
         */
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForReportForCallAllocation(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // allocate progress dialog
            progressDialog = new ProgressDialog(this.context);
            // set progress dialog properties
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            // show the progress dialog
            progressDialog.show();

        }

        @Override

        protected TaskResult doInBackground(String... urls) {
            TaskResult result = null;
            try {
                result = new TaskResult();
                // The timeout is looked up for the exact list URL.
                int timeOut = Configuration.getTimeOut(context, urls[0]);
                HttpResult hr = ServiceHelper.doHttpPost(this.context, timeOut, urls);
                // On success, the body goes to Response and Message gets a fixed success text. On
                // failure, Message carries the HTTP helper's text and Response stays unset.
                if (hr.Status == 0) {
                    result.Status = hr.Status;
                    result.Response = hr.Message;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = hr.Status;
                    result.Message = hr.Message;
                }
            } catch (Exception e) {
                // Status 1 marks a local failure, so onPostExecute takes its error branch and
                // shows the exception message.
                result.Status = 1;
                result.Message = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            super.onPostExecute(result);

            try {
                // initialize with result
                if (result.Status == 0) {
                    // parse the JSON response
                    CallAllocationListResponse objResponse = deserializeData(result.Response, CallAllocationListResponse.class);

                    // ListAllocations is saved exactly as received, under the current user ID that
                    // later queries use.
                    List<EMobileCallAllocations> list =objResponse.ListAllocations;
                    configuration = new Configuration(PendingCallsActivity.this);
                    configuration.saveCallInfo(cache.getUserId(), list);
                    // The rows shown are read back from configuration rather than taken straight
                    // from the response, so the date range filter applies.
                    showReport();
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            } finally {
                // close the progress dialog
                if (progressDialog != null && progressDialog.isShowing()) {
                    // Dismissed in finally, after showReport has rebuilt the list, so the dialog
                    // also closes when parsing or saving throws.
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Lists the stored allocations from the later fixed start to the end of today, whatever the
     * check box state is. This matches the unchecked range.
     */
    private void showReport(){

        fromDate="2016-07-01 00:00:00";
        try {
            // getCurrentDate's result is turned into text by string concatenation, giving the same
            // result as the explicit toString used elsewhere.
            toDate = Utility.getCurrentDate()+ " 23:59:59";
        } catch (ParseException e) {
            e.printStackTrace();
        }


        List<EMobileCallAllocations> allocationList=configuration.getPendingCallInfo(this,cache.getUserId(),fromDate,toDate);
        // A null result empties the list and zeroes the count, the same as in the other handlers.
        if(allocationList==null){
            pendingCallList.setAdapter(null);
            showMessageBox("No Pending Calls");
            count.setText("0");
        }
        else{
            adapter = new CallAllocationAdapter(getApplicationContext(), allocationList);
            // Unlike the click handlers, this path attaches the new adapter without clearing the
            // list first.
            pendingCallList.setAdapter(adapter);
            count.setText(String.valueOf(adapter.getCount()));
        }
    }

    //--------------------------------------------------

    // Async Task for Pending Call Allocation------------------------------------------

    class HttpAsyncTaskForPendingCallAllocation extends AsyncTask<String, Void, EKeyValuePairEx> {
        /**
         * This task runs the same probe as HttpAsyncTaskForCallAllocation but is started from the
         * filter popup. Only what onPostExecute starts is different.
         */
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForPendingCallAllocation(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // allocate progress dialog
            progressDialog = new ProgressDialog(this.context);

            // set progress dialog properties
            progressDialog.setMessage("Connecting to server. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            // show the progress dialog
            progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... urls) {
            EKeyValuePairEx keyValuePair = null;
            try {
                keyValuePair = new EKeyValuePairEx();

                TestConnectionRequest objRequest = new TestConnectionRequest();
                objRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String userData = serializeData(objRequest);

                String primaryService = Configuration.getDataService(PendingCallsActivity.this, true);
                int timeOut = Configuration.getTimeOut(this.context, primaryService + "/Test");
                // Builds the same URL, credentials slot and body as the initial probe, with the
                // primary timeout reused for the secondary call.
                HttpResult result1 = ServiceHelper.doHttpPost(context, timeOut, new String[]{primaryService + "/Test", null, userData});
                if (result1.Status == 0) {
                    try {
                        TestConnectionResponse objConResponse = deserializeData(result1.Message, TestConnectionResponse.class);
                        // Returns the same Key and Value combinations as the initial probe, so
                        // onPostExecute can handle the result the same way.
                        if (objConResponse == null) objConResponse = new TestConnectionResponse();
                        if (objConResponse.Code == Constants.INVALID_IDENTIFIER_CODE || objConResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValuePair.Key = "";
                            keyValuePair.Value = result1;
                        } else {
                            keyValuePair.Key = primaryService;
                            keyValuePair.Value = result1;
                        }
                    } catch (JSONException e) {
                        keyValuePair.Key = "";
                        keyValuePair.Value = null;
                    }
                } else {
                    String secondaryService = Configuration.getDataService(PendingCallsActivity.this, false);
                    HttpResult result2 = ServiceHelper.doHttpPost(context, timeOut, new String[]{secondaryService + "/Test", null, userData});
                    if (result2.Status == 0) {
                        //try secondary service
                        TestConnectionResponse objConResponse = deserializeData(result2.Message, TestConnectionResponse.class);
                        if (objConResponse == null) objConResponse = new TestConnectionResponse();
                        if (objConResponse.Code == Constants.INVALID_IDENTIFIER_CODE || objConResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            keyValuePair.Key = "";
                            keyValuePair.Value = result2;
                        } else {
                            keyValuePair.Key = secondaryService;
                            keyValuePair.Value = result2;
                        }
                    } else {
                        keyValuePair.Key = "";
                        keyValuePair.Value = null;
                    }
                }
            } catch (Exception e) {
                keyValuePair.Key = "";
                keyValuePair.Value = null;
            }

            return keyValuePair;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result) {
            super.onPostExecute(result);

            // close the progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                // initialize with result

                if (result.Key.isEmpty()) {
                    if (result.Value == null) {
                        // No service answered, or the response could not be read.
                        showMessageBox("Could not connect to server.");
                    } else {
                        HttpResult result1 = (HttpResult) result.Value;
                        TestConnectionResponse objConResponse = deserializeData(result1.Message, TestConnectionResponse.class);
                        if (objConResponse == null) objConResponse = new TestConnectionResponse();
                        if (!objConResponse.Status && objConResponse.Code == Constants.INVALID_IDENTIFIER_CODE) {
                            // The server's rejection message is thrown so the catch below logs and
                            // shows it.
                            throw new Exception(objConResponse.Message);
                        } else if (!objConResponse.Status && objConResponse.Code == Constants.PROXY_TIMEOUT_CODE) {
                            throw new Exception(objConResponse.Message);
                        }
                    }
                } else {
                    // Does not set flag, which is already true whenever the popup could start this
                    // task.
                    generateReportOnlineForPendingCallAllocation(result.Key);
                }
            }catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Builds the request range from the popup labels as they read when the probe finishes, adding
     * start-of-day and end-of-day times.
     */
    private void generateReportOnlineForPendingCallAllocation(String service) throws JSONException {
        CallAllocationListRequest request=new CallAllocationListRequest();
        request.UserID=cache.getUserId();
        // The labels are fields set from the last popup and keep their text after it is dismissed.
        request.FromDateString =fromFilterDate.getText().toString()+ " 00:00:00";
        request.ToDateString =toFilterDate.getText().toString()+ " 23:59:59";

        // perform service call
        String serviceUrl = service + "/ListCallAllocation";
        String strCred = cache.getUserInfo();
        String data = serializeData(request);
        HttpAsyncTaskForReportForPendingCallAllocation task = new HttpAsyncTaskForReportForPendingCallAllocation(this);
        // Passes URL, credentials and body in the order the download task's doInBackground
        // forwards to doHttpPost.
        task.execute(serviceUrl, strCred, data);

    }
    class HttpAsyncTaskForReportForPendingCallAllocation extends AsyncTask<String, Void, TaskResult> {
        /**
         * The activity is passed in and hosts the progress dialog.
         */
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForReportForPendingCallAllocation (Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // allocate progress dialog
            progressDialog = new ProgressDialog(this.context);
            // set progress dialog properties
            progressDialog.setMessage("Generating the report. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            // show the progress dialog
            progressDialog.show();

        }

        @Override

        protected TaskResult doInBackground(String... urls) {
            TaskResult result = null;
            try {
                result = new TaskResult();
                int timeOut = Configuration.getTimeOut(context, urls[0]);
                // Success and failure are recorded in TaskResult in the same way as in the initial
                // download task.
                HttpResult hr = ServiceHelper.doHttpPost(this.context, timeOut, urls);
                if (hr.Status == 0) {
                    result.Status = hr.Status;
                    result.Response = hr.Message;
                    result.Message = "Report generated successfully.";
                } else {
                    result.Status = hr.Status;
                    result.Message = hr.Message;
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
                // initialize with result
                if (result.Status == 0) {
                    // parse the JSON response
                    CallAllocationListResponse objResponse = deserializeData(result.Response, CallAllocationListResponse.class);
                    List<EMobileCallAllocations> list =objResponse.ListAllocations;
                    configuration = new Configuration(PendingCallsActivity.this);
                    // Stored under the current user ID before the list is rebuilt, so the query in
                    // showReportPending can see the new rows.
                    configuration.saveCallInfo(cache.getUserId(), list);
                    // The response is passed only so its null check can run; the rows shown are
                    // read back from configuration.
                    showReportPending(objResponse);
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            } finally {
                // close the progress dialog
                if (progressDialog != null && progressDialog.isShowing()) {
                    // Dismissed in finally so the dialog closes whether the list was rebuilt, an
                    // error was shown, or an exception was caught.
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Returns silently when the response is null. Otherwise it queries configuration with the
     * popup label range, which is the same range that was sent to the server.
     */
    private void showReportPending(CallAllocationListResponse response){

        if(response==null) return;
        else{

                try {
                    // A new Configuration replaces the instance created in onPostExecute just
                    // before this call.
                    configuration=new Configuration(this);
                    fromDate =fromFilterDate.getText().toString()+ " 00:00:00";
                    toDate =toFilterDate.getText().toString()+ " 23:59:59";
                   List<EMobileCallAllocations> callAllocationList = configuration.getPendingCallInfo(PendingCallsActivity.this, cache.getUserId(), fromDate, toDate);
                    if(callAllocationList==null){
                        pendingCallList.setAdapter(null);
                        count.setText("0");
                        showMessageBox("No Pending Calls");
                    }
                    else{
                        // This adapter is built with the activity as its context, where the other
                        // handlers use the application context.
                        adapter = new CallAllocationAdapter(PendingCallsActivity.this, callAllocationList);
                        pendingCallList.setAdapter(adapter);
                        count.setText(String.valueOf(adapter.getCount()));
                    }
                } catch (Exception e) {
                    showMessageBox(e.getMessage());
                }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       // position indexes the adapter last attached, so a click is resolved against the rows
       // currently shown.
       EMobileCallAllocations obj=adapter.getItem(position);
        Intent i=new Intent(getApplicationContext(),AllocationReport.class);
        // The selected allocation is sent under "values", and "list" is set to "pending" for
        // AllocationReport to read.
        i.putExtra("values",obj);
        i.putExtra("list","pending");
        navigateFromRightToLeft(i,false);

    }
}
