/*
 * Shows the signed-in user's call allocations and lets them filter the list by date. On creation a
 * connection test runs against the primary data service, and against the secondary one if the
 * primary does not answer. If the test passes, the allocation list is requested from a fixed start
 * date up to today, handed to MobileCalls.saveCallInfo, and then read back locally through
 * getCallInfo to fill the list. The filter popup repeats the same test-then-fetch sequence with
 * the user's chosen dates. The all-calls checkbox and the refresh icon only query local storage.
 * Handlers pass state through the shared fields fromDate, toDate, filterDate and flag, so the
 * order in which they run decides which range is shown.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import business.Configuration;
import business.MobileCalls;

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
 * Owns the list screen and its three kinds of background work: the connection test, the server
 * fetch and the local reads. It also handles taps on list rows by opening the detail screen for
 * the tapped allocation.
 */
public class AllCallsActivity extends ActivityBase implements AdapterView.OnItemClickListener
{

    ImageView refresh;
    CheckBox allCallsCheck;
    TextView allCallsLbl;
    ListView allCallList;
    ImageView callFilter;
    TextView count;
    /**
     * Holds the adapter that was bound most recently. onItemClick resolves tapped rows through
     * this field, so it must always match what the list shows.
     */
    CallAllocationAdapter adapter;
    Configuration configuration;
    /**
     * Gives access to the locally stored allocations. saveCallInfo writes allocations from the
     * server, and getCallInfo reads them back by user and date range.
     */
    MobileCalls bal;
    /**
     * Starts false and becomes true only after the first connection test returns a usable service
     * key. Until then, refresh shows a configuration warning, and the filter's search button only
     * closes the popup.
     */
    boolean flag;

    /**
     * Holds the range strings passed to getCallInfo. Every handler overwrites them before it
     * queries, except the checkbox listener when the box is unchecked, which reuses whatever
     * values they last held.
     */
    String fromDate = null, toDate = null;
    /**
     * Stays null until the filter popup has loaded its default dates. Once it is non-null, refresh
     * takes its range from the two filter labels instead of the built-in defaults.
     */
    String filterDate;

    /**
     * Point at labels inside the filter popup and are only set once that popup has been opened.
     * The date pickers and the pending-fetch code read them as plain date text.
     */
    TextView fromFilterDate;
    TextView toFilterDate;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // The view lookups that follow rely on this call, since the layout id passed here
            // decides which view ids exist.
            super.onCreate(savedInstanceState, R.layout.crm_calls_screen, true);
            this.bal = new MobileCalls(this);
            this.refresh = (ImageView) findViewById(R.id.refresh);
            this.refresh.setOnClickListener(this.onRefreshClick);

            this.allCallsLbl = (TextView) findViewById(R.id.showCalls);
            this.count = (TextView) findViewById(R.id.count);

            this.allCallList = (ListView) findViewById(R.id.callsList);
            this.allCallList.setOnItemClickListener(this);

            // Starts the connection test at once. The task ignores its parameters, so nulls are
            // passed, and on success it chains into the full server fetch.
            HttpAsyncTaskForCallAllocation task = new HttpAsyncTaskForCallAllocation(this);
            task.execute(null, null, null);


        } catch (Exception ex)
        {
            this.showMessageBox(ex.toString());
        }

        // These listeners are attached outside the try block, so the checkbox and filter icon
        // still work even if setting up the initial task throws.
        this.allCallsCheck = (CheckBox) findViewById(R.id.allCallsCheck);
        this.allCallsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // When the box is checked, the range is widened from a fixed early start to the
                // end of today. When unchecked, nothing is reset, so the previous fromDate and
                // toDate are used again.
                if (allCallsCheck.isChecked()) {
                    fromDate = "2000-01-01 00:00:00";
                    try {
                        toDate = Utility.getCurrentDate().toString() + " 23:59:59";
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Reads from local storage only, with no network call. A null result counts as "no
                // calls", while an empty non-null list just shows a count of 0 with no message.
                List<EMobileCallAllocations> callAllocations = bal.getCallInfo(getApplicationContext(), cache.getUserId(), fromDate, toDate);

                if (callAllocations == null) {
                    showMessageBox("No Allocated Calls");
                    allCallList.setAdapter(null);
                    count.setText("0");
                } else {
                    adapter = new CallAllocationAdapter(AllCallsActivity.this, callAllocations);
                    allCallList.setAdapter(null);
                    allCallList.setAdapter(adapter);
                    count.setText(String.valueOf(adapter.getCount()));
                }

            }
        });

        this.callFilter = (ImageView) findViewById(R.id.callFilter);
        this.callFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LayoutInflater inflater = (LayoutInflater)
                        getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                View callFilterpopup = inflater.inflate(R.layout.crm_call_filter_layout, null);
                // The popup is sized to its content. A fresh popup and fresh label references are
                // created on every tap of the filter icon.
                final PopupWindow popupWindow = new PopupWindow(callFilterpopup, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                toFilterDate = (TextView) callFilterpopup.findViewById(R.id.lblToDate);
                fromFilterDate = (TextView) callFilterpopup.findViewById(R.id.lblFromDate);
                // Focusable lets the popup take input focus, so the back key can dismiss it.
                popupWindow.setFocusable(true);
                // This must run after the two labels are looked up, because it writes the default
                // range into them.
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

                Button buttonClose = (Button) callFilterpopup.findViewById(R.id.buttonClose);
                buttonClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                    }
                });

                Button button = (Button) callFilterpopup.findViewById(R.id.button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A server fetch is started only after a successful connection test.
                        // Otherwise the button just closes the popup.
                        if (flag) {
                            // Unchecking the box fires its change listener. That listener
                            // immediately re-runs a local query with the current fromDate and
                            // toDate, before the server task starts.
                            if (allCallsCheck.isChecked()) {
                                allCallsCheck.setChecked(false);
                            }
                            // Repeats the connection test. On success, it fetches the allocations
                            // between the dates shown in the filter labels.
                            HttpAsyncTaskForPendingCallAllocation task = new HttpAsyncTaskForPendingCallAllocation(AllCallsActivity.this);
                            task.execute(null, null, null);
                        }
                        popupWindow.dismiss();
                    }
                });

                popupWindow.showAtLocation(callFilterpopup, Gravity.CENTER, 0, 0);

            }

            // Fills the popup with a default range that runs from three months ago to today. It
            // resets filterDate first, so if the conversion fails, filterDate stays null and
            // refresh keeps using its non-filter branch.
            private void LoadDate() {

                Calendar now = Calendar.getInstance();
                // Calendar clamps overflowing days. For example, day 31 becomes day 30 when the
                // month three months earlier has only 30 days.
                now.add(Calendar.MONTH, -3);
                Date threeMonthsBack = now.getTime();
                filterDate = null;
                try {
                    filterDate = Utility.convertDateToString(threeMonthsBack);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                fromFilterDate.setText(filterDate);

                Calendar today = Calendar.getInstance();
                Date current = today.getTime();
                String currentDate = null;
                try {
                    currentDate = Utility.convertDateToString(current);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                toFilterDate.setText(currentDate);
            }
        });

    }

    /**
     * Rebuilds the list from local storage only. It uses the filter labels' range if they have
     * been loaded, and otherwise falls back to fixed default ranges.
     */
    View.OnClickListener onRefreshClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (flag) {
                try {

                    // filterDate is set by LoadDate and by the from-date picker. So once the popup
                    // has been opened, refresh follows whatever the labels currently show.
                    if (filterDate != null) {
                        // Pads the bare dates to whole days: from the start of the from-day to the
                        // last second of the to-day.
                        fromDate = fromFilterDate.getText().toString() + " 00:00:00";
                        toDate = toFilterDate.getText().toString() + " 23:59:59";

                        List<EMobileCallAllocations> callAllocations = bal.getCallInfo(getApplicationContext(), cache.getUserId(), fromDate, toDate);

                        if (callAllocations == null) {
                            showMessageBox("No Allocated Calls");
                            allCallList.setAdapter(null);
                            count.setText("0");
                        } else {
                            adapter = new CallAllocationAdapter(getApplicationContext(), callAllocations);
                            allCallList.setAdapter(null);
                            allCallList.setAdapter(adapter);
                            count.setText(String.valueOf(adapter.getCount()));
                        }

                    } else {
                        // Same widening as the checkbox listener. When the box is unchecked, only
                        // the start is fixed, and toDate keeps its last value, such as the one set
                        // by showReport.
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
                        List<EMobileCallAllocations> callAllocations = bal.getCallInfo(getApplicationContext(), cache.getUserId(), fromDate, toDate);

                        if (callAllocations == null) {
                            showMessageBox("No Allocated Calls");
                            allCallList.setAdapter(null);
                            count.setText("0");
                        } else {
                            adapter = new CallAllocationAdapter(getApplicationContext(), callAllocations);
                            allCallList.setAdapter(null);
                            allCallList.setAdapter(adapter);
                            count.setText(String.valueOf(adapter.getCount()));
                        }
                    }
                } catch (Exception ex) {
                    showMessageBox(ex.getMessage());
                }
            } else {
                // This is reached before any connection test has succeeded, because flag is still
                // false.
                showMessageBox("Configure Company First");
            }
        }
    };

    /**
     * Opens a date picker set to the date currently in the from label. If that text cannot be
     * parsed, the exception is logged and shown, and no picker appears.
     */
    private void onFromDateClick () {

        Calendar cnd = null;
        int year, month, day;
        try {
            cnd = Calendar.getInstance();
            cnd.setTime(Utility.convertStringToDate(fromFilterDate.getText().toString()));
            year = cnd.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so the value
            // is passed on without adjustment.
            month = cnd.get(Calendar.MONTH);
            day = cnd.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dialog = new DatePickerDialog(this, fromDatePickerListener, year, month, day);
            dialog.show();



        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Receives the picked date, turns it into the app's display format and stores it both in the
     * label and in filterDate, which switches refresh onto the filter branch.
     */
    private DatePickerDialog.OnDateSetListener fromDatePickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The picker's month is zero-based, so one is added. Picking the third month gives
            // monthOfYear 2 and month 3 in the string. The fields are not zero-padded, which the
            // parse pattern below accepts.
            String selectedDate = String.format(Locale.getDefault(), "%d-%d-%d 23:59:59", year, monthOfYear+1, dayOfMonth);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String date = "";
            try {
                // If parsing fails, date stays as the empty string, and that empty text is what
                // ends up in the label and in filterDate.
                date = Utility.convertDateToString(sdf.parse(selectedDate));
            } catch (ParseException e) {
                LogHelper.writeLog(e);
                e.printStackTrace();
            }
            filterDate = date;
            fromFilterDate.setText(date);
        }
    };

    /**
     * Works the same way as onFromDateClick, but uses the to label and its listener.
     */
    private void onToDateClick() {

        Calendar cnd = null;
        int year, month, day;
        try {
            cnd = Calendar.getInstance();
            cnd.setTime(Utility.convertStringToDate(toFilterDate.getText().toString()));
            year = cnd.get(Calendar.YEAR);
            month = cnd.get(Calendar.MONTH);
            day = cnd.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dialog = new DatePickerDialog(this, toDatePickerListener, year, month, day);
            dialog.show();


        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Unlike the from listener, this one updates only the label and leaves filterDate alone.
     */
    private DatePickerDialog.OnDateSetListener toDatePickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String selectedDate = String.format(Locale.getDefault(), "%d-%d-%d 23:59:59", year, monthOfYear+1, dayOfMonth);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String date = "";
            try {
                date = Utility.convertDateToString(sdf.parse(selectedDate));
            } catch (ParseException e) {
                LogHelper.writeLog(e);
                e.printStackTrace();
            }

            toFilterDate.setText(date);
        }
    };

    /**
     * Builds the initial server request. It starts from a fixed early date written in month-name
     * form, ends at the end of today, and is posted to the ListCallAllocation action of the
     * service key that passed the connection test.
     */
    private void generateReportOnlineForCallAllocation(String key) throws JSONException {
        CallAllocationListRequest request = new CallAllocationListRequest();
        request.UserID = cache.getUserId();
        request.FromDateString = "Jul 01, 2016 00:00:00";
        try {
            request.ToDateString = Utility.getCurrentDate().toString() + " 23:59:59";
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The task passes these three values on to doHttpPost as its parameter array: action URL,
        // auth string, request body.
        String actionURL = key + "/ListCallAllocation";
        String auth = cache.getUserInfo();
        String requestData = serializeData(request);
        HttpAsyncTaskForReportForCallAllocation task = new HttpAsyncTaskForReportForCallAllocation(this);
        task.execute(actionURL, auth, requestData);
    }

    /**
     * Posts the list request off the main thread. On success it stores the returned allocations
     * locally and then redraws the list from local storage.
     */
    class HttpAsyncTaskForReportForCallAllocation extends AsyncTask<String, Void, TaskResult>
    {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForReportForCallAllocation(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The dialog is not cancelable, so it blocks the screen until onPostExecute dismisses
            // it in its finally block.
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Generating the report. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params)
        {
            HttpResult httpResult = null;
            TaskResult taskResult = null;
            try
            {
                taskResult = new TaskResult();
                // The timeout is looked up per action URL, which is the first parameter.
                int timeOut = Configuration.getTimeOut(this.context, params[0]);
                httpResult = ServiceHelper.doHttpPost(this.context, timeOut, params);
                // Both branches copy the same fields. Status 0 means success, and any other status
                // is carried through together with its message.
                if (httpResult.Status == 0)
                {
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                } else
                {
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                }

            } catch (Exception ex)
            {
                // Any exception becomes status 1, and its message is shown later by onPostExecute.
                taskResult.Status = 1;
                taskResult.Message = ex.getMessage();
            }
            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult result)
        {
            super.onPostExecute(result);

            try
            {
                // On success, Message holds the response body, which is parsed into the list
                // response.
                if (result.Status == 0)
                {
                    CallAllocationListResponse resp = deserializeData(result.Message, CallAllocationListResponse.class);
                    List<EMobileCallAllocations> mobAction = resp.ListAllocations;

                    // Saves to local storage before redrawing, because showReport reads back from
                    // that storage instead of from the response.
                    bal.saveCallInfo(cache.getUserId(), mobAction);

                    showReport(resp);
                } else
                {
                    // Failed posts are logged at level 2 and their message is shown to the user.
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally
            {
                // Runs whether or not an exception occurred, so the dialog never stays on screen.
                if (this.progressDialog != null && this.progressDialog.isShowing())
                {
                    this.progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Redraws the list from local storage using the default range. The response is only checked
     * for null, and its contents are not shown directly. This means entries saved earlier that
     * fall inside the range also appear.
     */
    private void showReport(CallAllocationListResponse resp) {
        if (resp == null) return;

        try {
            // Resets the shared range, so a later unchecked-box query or refresh without a filter
            // reuses this end date.
            fromDate = "2016-07-01 00:00:00";
            try {
                toDate = Utility.getCurrentDate() + " 23:59:59";
            } catch (ParseException e) {
                e.printStackTrace();
            }
            List<EMobileCallAllocations> allocations = null;
            allocations = bal.getCallInfo(this, cache.getUserId(), fromDate, toDate);
            if (allocations == null) {
                allCallList.setAdapter(null);
                showMessageBox("No Allocated Calls");
                count.setText("0");
            } else {
                adapter = new CallAllocationAdapter(this, allocations);
                allCallList.setAdapter(adapter);
                count.setText(String.valueOf(adapter.getCount()));

            }
        } catch (Exception ex) {
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Builds the same list request as the initial fetch, but takes its range from the popup labels
     * and pads it to whole days.
     */
    private void generateReportOnlineForPendingCallAllocation(String key) throws JSONException {
        CallAllocationListRequest request = new CallAllocationListRequest();
        request.UserID = cache.getUserId();
        request.FromDateString = fromFilterDate.getText().toString() + " 00:00:00";
        request.ToDateString = toFilterDate.getText().toString() + " 23:59:59";

        String actionURL = key + "/ListCallAllocation";
        String auth = cache.getUserInfo();
        String requestData = serializeData(request);
        HttpAsyncTaskForReportForPendingCallAllocation task = new HttpAsyncTaskForReportForPendingCallAllocation(this);
        task.execute(actionURL, auth, requestData);
    }

    /**
     * Mirrors the initial report task, but redraws the list with the popup's range once the
     * response has been saved.
     */
    class HttpAsyncTaskForReportForPendingCallAllocation extends AsyncTask<String, Void, TaskResult>
    {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForReportForPendingCallAllocation(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Generating the report. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected TaskResult doInBackground(String... params)
        {
            HttpResult httpResult = null;
            TaskResult taskResult = null;
            try
            {
                taskResult = new TaskResult();
                int timeOut = Configuration.getTimeOut(this.context, params[0]);
                httpResult = ServiceHelper.doHttpPost(this.context, timeOut, params);
                if (httpResult.Status == 0)
                {
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                } else
                {
                    taskResult.Status = httpResult.Status;
                    taskResult.Message = httpResult.Message;
                }

            } catch (Exception ex)
            {
                taskResult.Status = 1;
                taskResult.Message = ex.getMessage();
            }
            return taskResult;
        }

        @Override
        protected void onPostExecute(TaskResult result)
        {
            super.onPostExecute(result);

            try
            {
                if (result.Status == 0)
                {
                    CallAllocationListResponse resp = deserializeData(result.Message, CallAllocationListResponse.class);
                    List<EMobileCallAllocations> mobAction = resp.ListAllocations;

                    // Saving first is required, since showReportPending reads back from local
                    // storage.
                    bal.saveCallInfo(cache.getUserId(), mobAction);

                    showReportPending(resp);
                } else
                {
                    LogHelper.writeLog(result.Message, 2);
                    showMessageBox(result.Message);
                }
            } catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            } finally
            {
                if (this.progressDialog != null && this.progressDialog.isShowing())
                {
                    this.progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Copies the popup labels into fromDate and toDate, so later refreshes and checkbox toggles
     * start from this range. It then redraws the list from local storage.
     */
    private void showReportPending(CallAllocationListResponse resp) {

        if (resp == null) return;

        try {

            fromDate = fromFilterDate.getText().toString() + " 00:00:00";
            toDate = toFilterDate.getText().toString() + " 23:59:59";

            List<EMobileCallAllocations> allocations = bal.getCallInfo(this, cache.getUserId(), fromDate, toDate);
            if (allocations == null) {
                allCallList.setAdapter(null);
                count.setText("0");
                showMessageBox("No Allocated Calls");
            } else {
                adapter = new CallAllocationAdapter(this, allocations);
                allCallList.setAdapter(adapter);
                count.setText(String.valueOf(adapter.getCount()));
            }

        } catch (Exception ex) {
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * Opens the detail screen for the tapped row. It uses the adapter bound most recently, and
     * marks where the call came from with the "AllCalls" list tag.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        Intent intent = new Intent(this, AllocationReport.class);
        intent.putExtra("values", this.adapter.getItem(i));
        intent.putExtra("list", "AllCalls");
        navigateFromRightToLeft(intent, false);

    }

    /**
     * Checks which data service is reachable and accepts this console. It returns the result as a
     * pair: a non-empty Key is the usable service base URL. An empty Key with a null Value means
     * no usable reply. An empty Key with an HttpResult Value means the server rejected the
     * identifier or reported a proxy timeout.
     */
    class HttpAsyncTaskForCallAllocation extends AsyncTask<String, Void, EKeyValuePairEx>
    {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForCallAllocation(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Connecting to server. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params)
        {
            HttpResult httpResult = null;
            String key = "";
            EKeyValuePairEx pair = null;
            try
            {
                pair = new EKeyValuePairEx();

                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                // The connection test sends only the console identifier. Its POST passes a null
                // auth string as the second element.
                String requestData = serializeData(request);

                // The second argument selects the primary service (true) or the secondary one
                // (false).
                key = Configuration.getDataService(AllCallsActivity.this, true);
                String actionURL = key + "/Test";
                int timeOutInSeconds = Configuration.getTimeOut(this.context, actionURL);
                httpResult = ServiceHelper.doHttpPost(this.context, timeOutInSeconds, new String[]{key + "/Test", null, requestData});
                if (httpResult.Status == 0)
                {
                    try
                    {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        // A null parse result is replaced with an empty response object, so the
                        // code checks below do not fail on null.
                        if (response == null) response = new TestConnectionResponse();
                        // These two codes mean the server answered but cannot be used. The raw
                        // reply is kept so onPostExecute can show the server's own message.
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE
                                || response.Code == Constants.PROXY_TIMEOUT_CODE)
                        {
                            pair.Key = "";
                            pair.Value = httpResult;
                        } else
                        {
                            pair.Key = key;
                            pair.Value = httpResult;
                        }
                    } catch (JSONException ex)
                    {
                        // A reply that cannot be parsed is treated the same as no reply.
                        pair.Key = "";
                        pair.Value = null;
                    }
                } else
                {
                    // Primary service unreachable, try the secondary one
                    key = Configuration.getDataService(AllCallsActivity.this, false);
                    // Uses the timeout computed for the primary URL. A parse failure here is not
                    // caught locally, so it falls through to the outer catch, which gives the same
                    // empty result.
                    HttpResult httpResult1 = ServiceHelper.doHttpPost(this.context, timeOutInSeconds, new String[]{key + "/Test", null, requestData});
                    if (httpResult1.Status == 0)
                    {
                        TestConnectionResponse response = deserializeData(httpResult1.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE
                                || response.Code == Constants.PROXY_TIMEOUT_CODE)
                        {
                            pair.Key = "";
                            pair.Value = httpResult1;
                        } else
                        {
                            pair.Key = key;
                            pair.Value = httpResult1;
                        }
                    } else
                    {
                        pair.Key = "";
                        pair.Value = null;
                    }
                }
            } catch (Exception ex)
            {
                // Any other failure, including in setup, ends as "could not connect".
                pair.Key = "";
                pair.Value = null;
            }
            return pair;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result)
        {
            super.onPostExecute(result);

            // The dialog is dismissed before any follow-up work, because the report task started
            // below shows its own dialog.
            if (this.progressDialog != null && this.progressDialog.isShowing())
            {
                this.progressDialog.dismiss();
            }

            try
            {
                if (result.Key.isEmpty())
                {
                    if (result.Value == null)
                    {
                        showMessageBox("Could not connect to server.");
                    } else
                    {
                        HttpResult httpResult = (HttpResult) result.Value;
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        // Throwing the server's message sends it to the catch below, where it is
                        // logged and shown. An empty key with any other status or code shows
                        // nothing.
                        if (response.Status == false && response.Code == Constants.INVALID_IDENTIFIER_CODE)
                        {
                            throw new Exception(response.Message);
                        } else if (response.Status == false && response.Code == Constants.PROXY_TIMEOUT_CODE)
                        {
                            throw new Exception(response.Message);
                        }
                    }
                } else
                {
                    // flag is set only here. This is what unlocks refresh and the filter search.
                    flag = true;
                    generateReportOnlineForCallAllocation(result.Key);
                }
            } catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }

    /**
     * Runs the same connection test as HttpAsyncTaskForCallAllocation, with the same result
     * encoding. On success it chains into the filtered fetch and leaves flag unchanged.
     */
    class HttpAsyncTaskForPendingCallAllocation extends AsyncTask<String, Void, EKeyValuePairEx>
    {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForPendingCallAllocation(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("Connecting to server. Please wait...");
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected EKeyValuePairEx doInBackground(String... params)
        {
            HttpResult httpResult = null;
            String key = "";
            EKeyValuePairEx pair = null;
            try
            {
                pair = new EKeyValuePairEx();

                TestConnectionRequest request = new TestConnectionRequest();
                request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this.context);
                String requestData = serializeData(request);

                key = Configuration.getDataService(AllCallsActivity.this, true);
                String actionURL = key + "/Test";
                int timeOutInSeconds = Configuration.getTimeOut(this.context, actionURL);
                httpResult = ServiceHelper.doHttpPost(this.context, timeOutInSeconds, new String[]{key + "/Test", null, requestData});
                if (httpResult.Status == 0)
                {
                    try
                    {
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE
                                || response.Code == Constants.PROXY_TIMEOUT_CODE)
                        {
                            pair.Key = "";
                            pair.Value = httpResult;
                        } else
                        {
                            pair.Key = key;
                            pair.Value = httpResult;
                        }
                    } catch (JSONException ex)
                    {
                        pair.Key = "";
                        pair.Value = null;
                    }
                } else
                {
                    // Primary service unreachable, try the secondary one
                    key = Configuration.getDataService(AllCallsActivity.this, false);
                    HttpResult httpResult1 = ServiceHelper.doHttpPost(this.context, timeOutInSeconds, new String[]{key + "/Test", null, requestData});
                    if (httpResult1.Status == 0)
                    {
                        TestConnectionResponse response = deserializeData(httpResult1.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        if (response.Code == Constants.INVALID_IDENTIFIER_CODE
                                || response.Code == Constants.PROXY_TIMEOUT_CODE)
                        {
                            pair.Key = "";
                            pair.Value = httpResult1;
                        } else
                        {
                            pair.Key = key;
                            pair.Value = httpResult1;
                        }
                    } else
                    {
                        pair.Key = "";
                        pair.Value = null;
                    }
                }
            } catch (Exception ex)
            {
                pair.Key = "";
                pair.Value = null;
            }
            return pair;
        }

        @Override
        protected void onPostExecute(EKeyValuePairEx result)
        {
            super.onPostExecute(result);

            if (this.progressDialog != null && this.progressDialog.isShowing())
            {
                this.progressDialog.dismiss();
            }

            try
            {
                if (result.Key.isEmpty())
                {
                    if (result.Value == null)
                    {
                        showMessageBox("Could not connect to server.");
                    } else
                    {
                        HttpResult httpResult = (HttpResult) result.Value;
                        TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
                        if (response == null) response = new TestConnectionResponse();
                        if (response.Status == false && response.Code == Constants.INVALID_IDENTIFIER_CODE)
                        {
                            throw new Exception(response.Message);
                        } else if (response.Status == false && response.Code == Constants.PROXY_TIMEOUT_CODE)
                        {
                            throw new Exception(response.Message);
                        }
                    }
                } else
                {
                    // This is only reached from the popup's search button when flag is already
                    // true, so the popup labels it reads are set.
                    generateReportOnlineForPendingCallAllocation(result.Key);
                }
            } catch (Exception ex)
            {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    }
}
