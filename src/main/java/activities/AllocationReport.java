/*
 * Shows the details of one allocated call. The allocation object comes from the "values" extra,
 * and its CallNo is used to fetch full call info through Configuration.getReportData. The text
 * views are filled from both objects. The "list" extra decides whether the start button and
 * next-action views appear. The start button opens CallReport with values read back from the
 * displayed text views.
 */
package activities;

import aloof.peddle.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import business.Configuration;

import entities.EMobileCallAllocations;
import entities.EMobileCallInfo;

public class AllocationReport extends ActivityBase {
    TextView seriesName, dateTime, seriesCode, voucherCode, callNo, tranType, callStatus, allocationDate, actionDateTime, contactName,
             nextAction, executiveName, callReceiptRemarks, companyId, executiveCode, lblNextAction;
    Configuration configuration;
    TextView startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.crm_report_screen, true);
            Intent intent = getIntent();
            configuration = new Configuration(getApplicationContext());
            EMobileCallInfo callReceipt = new EMobileCallInfo();
            EMobileCallAllocations callAllocatedObj = (EMobileCallAllocations) intent.getSerializableExtra("values");
            // The call info fetched here supplies the series, executive, contact and date/time
            // fields. Voucher code, company id, call number and transaction type come from the
            // allocation object instead.
            callReceipt = configuration.getReportData(getApplicationContext(), cache.getUserId(), callAllocatedObj.CallNo);
            seriesName = findViewById(R.id.series);
            voucherCode = findViewById(R.id.voucherNo);
            callNo = findViewById(R.id.callNo);
            dateTime = findViewById(R.id.dateTime);
            seriesCode = findViewById(R.id.seriescode);
            lblNextAction = findViewById(R.id.lblNextAction);
            tranType = findViewById(R.id.tranType);
            companyId = findViewById(R.id.companyId);
            callStatus = findViewById(R.id.callStatus);
            allocationDate = findViewById(R.id.allocationDate);
            executiveCode = findViewById(R.id.executiveCode);
            actionDateTime = findViewById(R.id.actionDateTime);
            contactName = findViewById(R.id.contactName);
            nextAction = findViewById(R.id.nextAction);
            executiveName = findViewById(R.id.executiveName);
            callReceiptRemarks = findViewById(R.id.callReceiptRemarks);
            startButton = findViewById(R.id.startButton);

            String listName = intent.getStringExtra("list");

            seriesName.setText(callReceipt.SeriesName);
            executiveCode.setText(String.valueOf(callReceipt.ExecutiveCode));
            voucherCode.setText(String.valueOf(callAllocatedObj.VoucherCode));
            companyId.setText(String.valueOf(callAllocatedObj.CompanyID));
            callNo.setText(callAllocatedObj.CallNo);
            seriesCode.setText(String.valueOf(callReceipt.SeriesCode));
            // The status shown is taken straight from the "sub_status" extra, not from either data
            // object.
            callStatus.setText(intent.getStringExtra("sub_status"));
            tranType.setText(String.valueOf(callAllocatedObj.Trantype));

            // Only the exact value "closed" hides the start button and the next-action field and
            // label; any other value shows them.
            if (listName.equals("closed")) {
                startButton.setVisibility(View.GONE);
                nextAction.setVisibility(View.GONE);
                lblNextAction.setVisibility(View.GONE);
            } else {
                startButton.setVisibility(View.VISIBLE);
                nextAction.setVisibility(View.VISIBLE);
                lblNextAction.setVisibility(View.VISIBLE);
            }

            startButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent startReportIntent = new Intent(AllocationReport.this, CallReport.class);
                    // Values are read from the text views when the button is clicked, so the
                    // intent carries exactly what is displayed, as strings.
                    String voucherCode = AllocationReport.this.voucherCode.getText().toString();
                    String callNo = AllocationReport.this.callNo.getText().toString();
                    String companyId = AllocationReport.this.companyId.getText().toString();
                    String executiveCode = AllocationReport.this.executiveCode.getText().toString();
                    String tranType = AllocationReport.this.tranType.getText().toString();
                    String seriesCode = AllocationReport.this.seriesCode.getText().toString();

                    startReportIntent.putExtra("call_no", callNo);
                    startReportIntent.putExtra("voucherCode", voucherCode);
                    startReportIntent.putExtra("executive_code", executiveCode);
                    startReportIntent.putExtra("series_code", seriesCode);
                    startReportIntent.putExtra("tran_type", tranType);
                    startReportIntent.putExtra("comp_id", companyId);
                    startActivity(startReportIntent);
                }
            });

            // Joins a date and a time from separate strings: the time part is everything from
            // index 13 of the time string, and the date part is the first 12 characters of the
            // date string. For example, a 20-character time string contributes its last 7
            // characters. A time string shorter than 13 characters or a date string shorter than
            // 12 throws, which skips every view still unset below.
            String dateTimeString = callReceipt.CreationTimeString;
            String time = dateTimeString.substring(13, dateTimeString.length());
            dateTimeString = callReceipt.CreationDateString;
            String date = dateTimeString.substring(0, 12);
            dateTimeString = date + " " + time;
            dateTime.setText(dateTimeString);

            // Same 12-character date and index-13 time split, applied to the allocation date and
            // time.
            dateTimeString = callReceipt.AllocationTimeString;
            time = dateTimeString.substring(13, dateTimeString.length());
            dateTimeString = callReceipt.AllocationDateString;
            date = dateTimeString.substring(0, 12);
            dateTimeString = date + " " + time;
            allocationDate.setText(dateTimeString);

            // Same split, applied to the next action's date and time.
            dateTimeString = callReceipt.NextActionTimeString;
            time = dateTimeString.substring(13, dateTimeString.length());
            dateTimeString = callReceipt.NextActionDateString;
            date = dateTimeString.substring(0, 12);
            dateTimeString = date + " " + time;
            actionDateTime.setText(dateTimeString);

            contactName.setText(callReceipt.ContactOrPartyName);
            nextAction.setText(callReceipt.NextActionName);
            executiveName.setText(callReceipt.ExecutiveName);
            callReceiptRemarks.setText(callReceipt.ReceiptRemark);
        } catch (Exception e) {
            // Failures are only printed to the stack trace; no message is shown, and the screen
            // stays partly filled.
            e.printStackTrace();
        }
    }
}
