/*
 * Shows an accounts performance report read from a file whose path comes in the launching intent,
 * and fills a total label, an account count and a list. onCreate binds the views, then loadData
 * deserializes the file through the MobileReports instance kept in bal. populateReport puts empty
 * defaults in place of missing parts, so a missing file shows an empty report. The share menu
 * reuses the stored report and bal to build a PDF, which is sent by WhatsApp or email, and
 * onDestroy releases bal. The "Mode" extra picks the menu and the online/offline message, and
 * "SID" picks the company whose country code formats amounts.
 */
package activities;

import adapters.AccountsPerformanceAdapter;

import aloof.peddle.R;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import business.MobileCompanyFull;
import business.MobileReports;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EMobileAccountsPerformance;
import entities.EMobileCompanyFull;

import java.io.File;
import java.util.ArrayList;

import responses.AccountsPerformanceResponse;

import utilities.LogHelper;
import utilities.Utility;

public class AccountsPerformanceDataActivity extends ActivityBase {

    TextView lblCount;
    TextView lblTotalAmount;
    ListViewEx lstData;

    AccountsPerformanceAdapter adapter;
    MobileReports bal;
    /**
     * Holds the report last passed through populateReport; shareReport hands it to createPdf, so
     * sharing depends on loading having run first.
     */
    EMobileAccountsPerformance report;

    @Override
    public void onDestroy()
    {
        try {
            super.onDestroy();

            // bal stays null when onCreate fails before loadData creates it.
            if (bal != null) {
                bal.destroy();
            }
        }
        catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Boolean.parseBoolean gives false for a null extra or any text other than "true" in any
        // case, so a missing "Mode" selects the second menu.
        boolean isMode = Boolean.parseBoolean(getIntent().getStringExtra("Mode"));

        if (isMode) {
            inflater.inflate(R.menu.report_action_menu, menu);
        }
        else {
            inflater.inflate(R.menu.report_action_menu_1, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The mode items only tell which mode the screen was opened in; every other id goes on
            // to optionMenuClick.
            if (item.getItemId() == R.id.offline_menu || item.getItemId() == R.id.online_menu) {
                boolean isMode = Boolean.parseBoolean(getIntent().getStringExtra("Mode"));
                showMessageBox(String.format("You are seeing %s report.",
                        isMode ? "Online".toUpperCase() : "Offline".toUpperCase()));
            }
            else {
                optionMenuClick(item.getItemId());
            }

            return true;
        }
        catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.acc_account_performance_data_screen);

            super.loadAds(this.findViewById(R.id.adContainer), R.string.bills_payable_screen_ad_unit_id, AdSize.SMART_BANNER);

            // The views must be bound before loadData, because populateReport writes into them.
            lblTotalAmount = (TextView)findViewById(R.id.lblTotalAmount);
            lblCount = (TextView)findViewById(R.id.lblCount);
            lstData = (ListViewEx)findViewById(R.id.lstData);

            this.loadData();
        }
        catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadData() throws Exception {
        bal = new MobileReports(this);

        AccountsPerformanceResponse response = null;
        String filePath = getIntent().getStringExtra("FilePath");

        // With no path, response stays null and populateReport shows an empty report instead of
        // failing.
        if (filePath != null && !filePath.isEmpty()) {
            response  = this.deserializeData(bal.load(filePath), AccountsPerformanceResponse.class);
        }

        this.populateReport(response);
    }

    /**
     * Each missing level is replaced by an empty object, so later lines read TotalAmount and
     * Accounts without null checks; for example a null response gives a count of 0 and an empty
     * list.
     */
    private void populateReport(AccountsPerformanceResponse response) {
        if (response == null) {
            response = new AccountsPerformanceResponse();
        }

        if (response.AccountsPerformance == null) {
            response.AccountsPerformance = new EMobileAccountsPerformance();
        }

        if (response.AccountsPerformance.Accounts == null) {
            response.AccountsPerformance.Accounts = new ArrayList<>();
        }

        report = response.AccountsPerformance;

        // This local bal shadows the MobileReports field of the same name, which shareReport
        // reaches through this.bal.
        MobileCompanyFull bal = new MobileCompanyFull(this);
        // Long.parseLong throws NumberFormatException on a missing or non-numeric "SID"; onCreate
        // catches it and shows the message.
        long sessionId = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull emobileCompanyFull  = bal.getCompany(cache.getUserId(), sessionId);

        // The total is always shown as a positive amount
        if (report.TotalAmount < 0) {
            // A negative total such as -12.5 is flipped to 12.5 before it is formatted with the
            // company's country code.
            lblTotalAmount.setText(Utility.roundOff3Decimal(emobileCompanyFull.CountryCode, (report.TotalAmount * -1)));
        }
        else {
            lblTotalAmount.setText(Utility.roundOff3Decimal(emobileCompanyFull.CountryCode, report.TotalAmount));
        }
        lblCount.setText(String.valueOf(report.Accounts.size()));

        adapter = new AccountsPerformanceAdapter(this, report.Accounts, emobileCompanyFull.CountryCode);
        lstData.setAdapter(adapter);
    }

    private void optionMenuClick(int itemId) {
        try
        {
            // The three share ids all go to shareReport, which switches on the same id again;
            // print only shows a toast, and any other id is ignored.
            switch (itemId) {
                case R.id.whatsapp:
                    shareReport(itemId);
                    break;
                case R.id.whatsappb:
                    shareReport(itemId);
                    break;
                case R.id.email:
                    this.shareReport(itemId);
                    break;
                case R.id.print:
                    this.showMessageToast("Coming soon...");
                    break;
            }
        }
        catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void shareReport(int itemId) throws Exception {
        MobileCompanyFull bal = new MobileCompanyFull(this);
        long sessionId = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull emobileCompanyFull  = bal.getCompany(cache.getUserId(), sessionId);
        // The PDF is built before the switch, so it is created for each id passed in, using the
        // MobileReports field and not the local company object.
        String pdfPath = this.bal.createPdf(this.report, emobileCompanyFull.CountryCode);

        switch (itemId) {
            case R.id.whatsapp:
                sendWhatsApp(new File(pdfPath));
                break;
            case R.id.whatsappb:
                sendWhatsAppB(new File(pdfPath));
                break;
            case R.id.email:
                this.sendEmail("", "Accounts Performance", "PFA",
                        new File(pdfPath));
                break;
        }
    }
}
