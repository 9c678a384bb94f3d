/*
 * Shows an amount-receivable report: on creation it reads a serialized response from the file
 * named by the launching intent's "FilePath" extra, fills in defaults for missing parts, and binds
 * the amounts to a list view with a total and a count. The company's country code, looked up by
 * the cached user id and the "SID" profile id extra, sets number formatting for the total and the
 * adapter. Tapping a row opens a details screen. Menu items either announce the online/offline
 * mode from the "Mode" extra or build a PDF of the report for sharing by email or WhatsApp.
 */
package activities;

import adapters.AmountReceivableAdapter;

import aloof.peddle.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import business.MobileCompanyFull;
import business.MobileReports;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EMobileAmount1;
import entities.EMobileAmountReceivable;
import entities.EMobileCompanyFull;

import java.io.File;
import java.util.ArrayList;

import responses.AmountReceivableResponse;

import utilities.LogHelper;
import utilities.Utility;

public class AmountReceivableDataActivity extends ActivityBase {

    //region Fields
    EMobileAmountReceivable report;
    ListViewEx lstData;
    AmountReceivableAdapter adapter;
    TextView lblTotalAmount;
    TextView lblCount;

    /**
     * Reports helper created in loadData and reused by shareReport to build the PDF; it stays null
     * if onCreate fails before loadData runs.
     */
    MobileReports bal;
    //endregion

    //region Events
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // The null check covers an onCreate that threw before loadData assigned the helper.
            if (bal != null)
                bal.destroy();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            this.showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The "Mode" extra is parsed as a boolean, so a missing value or anything but "true" (any
        // case) picks the second menu; true means online here, matching the message in
        // onOptionsItemSelected.
        if (Boolean.parseBoolean(getIntent().getStringExtra("Mode")))
            inflater.inflate(R.menu.report_action_menu, menu);
        else
            inflater.inflate(R.menu.report_action_menu_1, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            // Mode items only report which mode is shown; every other id goes to optionMenuClick.
            if (id == R.id.offline_menu || id == R.id.online_menu)
                showMessageBox(String.format("You are seeing %s report.",
                        (Boolean.parseBoolean(getIntent().getStringExtra("Mode")) ? "Online".toUpperCase() : "Offline".toUpperCase())));
            else
                optionMenuClick(item.getItemId());
            return true;
        } catch (Exception e) {
            LogHelper.writeLog(e);
            this.showMessageBox(e.getMessage());
            // After a failure, the base class handles the item instead of returning true.
            return super.onOptionsItemSelected(item);
        }
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileAmount1 item = adapter.getItem(position);
                Intent intent = new Intent(AmountReceivableDataActivity.this, ItemDetailsActivity.class);
                // "SID" must parse as a long; a missing or non-numeric value throws, and the error
                // is logged and shown instead of navigating.
                long profileId = Long.parseLong(getIntent().getStringExtra("SID"));
                // Type and profile id are passed as strings, the same form this activity reads its
                // own extras in.
                intent.putExtra("Type", String.valueOf(3));
                intent.putExtra("Item", item);
                intent.putExtra("SID", String.valueOf(profileId));
                navigateFromRightToLeft(intent, false);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                AmountReceivableDataActivity.this.showMessageBox(e.getMessage());
            }
        }
    };
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The base onCreate sets the layout, so it must run before the findViewById calls
            // below.
            super.onCreate(savedInstanceState, R.layout.acc_amount_payable_data_screen);

            super.loadAds(findViewById(R.id.adContainer), R.string.bills_payable_screen_ad_unit_id, AdSize.SMART_BANNER);

            lblTotalAmount = findViewById(R.id.lblTotalAmount);
            lblCount = findViewById(R.id.lblCount);
            lstData = findViewById(R.id.lstData);

            // Loading comes after the views are found because populateReport writes to the labels
            // and the list.
            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            this.showMessageBox(e.getMessage());
        }
    }

    //region Helper Methods
    private void loadData() throws Exception {
        bal = new MobileReports(this);
        AmountReceivableResponse response = null;

        String filePath = getIntent().getStringExtra("FilePath");
        // With no file path the response stays null, and populateReport shows an empty report.
        if (filePath != null && !filePath.isEmpty())
            response = deserializeData(bal.load(filePath), AmountReceivableResponse.class);
        populateReport(response);
    }

    private void populateReport(AmountReceivableResponse response) {
        // These defaults guarantee that report and its Amounts list are non-null, so an empty or
        // partial file shows a count of 0 and an empty list rather than failing.
        if (response == null) response = new AmountReceivableResponse();
        if (response.AmountReceivable == null)
            response.AmountReceivable = new EMobileAmountReceivable();

        if (response.AmountReceivable.Amounts == null)
            response.AmountReceivable.Amounts = new ArrayList<>();

        report = response.AmountReceivable;

        // This local helper shadows the bal field; the field keeps the reports helper used for the
        // PDF.
        MobileCompanyFull bal = new MobileCompanyFull(this);
        long profileId = Long.parseLong(this.getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = bal.getCompany(cache.getUserId(), profileId);

        // A negative total is shown as its absolute value; for example, -120.5 is displayed as
        // 120.5, formatted by roundOff3Decimal for the company's country code.
        if (report.TotalAmount < 0)
            lblTotalAmount.setText(Utility.roundOff3Decimal(company.CountryCode, (report.TotalAmount * -1)));
        else
            lblTotalAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalAmount));
        lblCount.setText(String.valueOf(report.Amounts.size()));

        adapter = new AmountReceivableAdapter(this, report.Amounts, company.CountryCode);
        lstData.setAdapter(adapter);
        lstData.setOnItemClickListener(onItemClickListener);
    }

    private void optionMenuClick(int menuId) {
        try {
            // The share ids all go through shareReport, print only shows a toast, and unknown ids
            // do nothing.
            switch (menuId) {
                case R.id.whatsapp:
                case R.id.whatsappb:
                case R.id.email:
                    shareReport(menuId);
                    break;
                case R.id.print: {
                    showMessageToast("Coming soon...");
                }
                break;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            this.showMessageBox(e.getMessage());
        }
    }

    private void shareReport(int menuId) throws Exception {
        MobileCompanyFull mFull = new MobileCompanyFull(this);
        long profileId = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = mFull.getCompany(cache.getUserId(), profileId);

        // The PDF is built from the report populated at load time, with the same country code used
        // on screen.
        String path = bal.createPdf(report, company.CountryCode);
        switch (menuId) {
            case R.id.email:
                // The empty first argument leaves the recipient for the user to fill in.
                sendEmail("", "Amount Receivable", "PFA", new File(path));
                break;
            case R.id.whatsapp:
                sendWhatsApp(new File(path));
                break;
            case R.id.whatsappb:
                sendWhatsAppB(new File(path));
                break;
        }
    }
    //endregion
}
