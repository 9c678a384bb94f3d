/*
 * Shows an amount-payable report read from the file named by the "FilePath" intent extra, with the
 * total as a positive number, the number of entries and a list of the entries. Tapping an entry
 * opens ItemDetailsActivity. onCreate binds the views and calls loadData, which reads the file
 * through a MobileReports object kept in the field bal. populateReport then fills in any missing
 * parts and builds the list adapter. The share menu actions turn the stored report into a PDF
 * through that same bal, and onDestroy releases it.
 */
package activities;

import adapters.AmountPayableAdapter;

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
import entities.EMobileAmountPayable;
import entities.EMobileCompanyFull;

import java.io.File;
import java.util.ArrayList;

import responses.AmountPayableResponse;

import utilities.LogHelper;
import utilities.Utility;

public class AmountPayableDataActivity extends ActivityBase {

    TextView lblTotalAmount;
    TextView lblCount;
    ListViewEx lstData;

    AmountPayableAdapter adapter;

    /**
     * Set by populateReport to the AmountPayable part of the response. shareReport builds its PDF
     * from it, so it stays null until populateReport has run.
     */
    EMobileAmountPayable report;

    /**
     * Created in loadData and reused by shareReport for createPdf. populateReport and shareReport
     * each declare a local bal of a different type that hides this field.
     */
    MobileReports bal;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // The check matters because onCreate can fail before loadData assigns bal.
            if (bal != null) bal.destroy();
        } catch (Exception e) {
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
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
        // other value selects report_action_menu_1.
        boolean mode = Boolean.parseBoolean(getIntent().getStringExtra("Mode"));
        if (mode) {
            inflater.inflate(R.menu.report_action_menu, menu);
        } else {
            inflater.inflate(R.menu.report_action_menu_1, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.offline_menu:
                case R.id.online_menu:
                    // Both mode items only report the current mode. For example, Mode "true" shows
                    // "You are seeing ONLINE report."
                    boolean mode = Boolean.parseBoolean(getIntent().getStringExtra("Mode"));
                    showMessageBox(String.format("You are seeing %s report.", mode ? "Online".toUpperCase() : "Offline".toUpperCase()));
                    break;
                default:
                    optionMenuClick(item.getItemId());
            }
            return true;
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
        // Reached only when handling the item threw an exception.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.acc_amount_payable_data_screen);
            super.loadAds(findViewById(R.id.adContainer), R.string.bills_payable_screen_ad_unit_id, AdSize.SMART_BANNER);

            lblTotalAmount = findViewById(R.id.lblTotalAmount);
            lblCount = findViewById(R.id.lblCount);
            lstData = findViewById(R.id.lstData);

            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadData() throws Exception {
        bal = new MobileReports(this);
        AmountPayableResponse rsponse;
        String filePath = getIntent().getStringExtra("FilePath");
        // A null or empty path skips loading. populateReport then receives null and shows an empty
        // report with a total of 0 and a count of 0.
        if (filePath != null && !filePath.isEmpty()) {
            rsponse = deserializeData(bal.load(filePath), AmountPayableResponse.class);
        } else {
            rsponse = null;
        }
        populateReport(rsponse);
    }

    private void populateReport(AmountPayableResponse rsponse) {
        // Each missing level is replaced with an empty object, so the code below never
        // dereferences null and report.Amounts is always a list.
        if (rsponse == null) rsponse = new AmountPayableResponse();
        if (rsponse.AmountPayable == null) rsponse.AmountPayable = new EMobileAmountPayable();
        if (rsponse.AmountPayable.Amounts == null) rsponse.AmountPayable.Amounts = new ArrayList<>();

        report = rsponse.AmountPayable;

        // This local MobileCompanyFull hides the MobileReports field, which keeps its value.
        MobileCompanyFull bal = new MobileCompanyFull(this);

        // Long.parseLong throws NumberFormatException when SID is missing or not numeric. The
        // catch in onCreate then shows the message.
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));

        EMobileCompanyFull company = bal.getCompany(cache.getUserId(), sid);

        // Payable totals are shown as a positive amount
        if (report.TotalAmount < 0) {
            // A total of -250.5 is negated to 250.5 before it is rounded and formatted for the
            // company's country code.
            lblTotalAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalAmount * -1));
        } else {
            lblTotalAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalAmount));
        }

        lblCount.setText(String.valueOf(report.Amounts.size()));

        // The adapter is given the same list object that report holds, not a copy made here.
        adapter = new AmountPayableAdapter(this, report.Amounts, company.CountryCode);
        lstData.setAdapter(adapter);

        lstData.setOnItemClickListener(onItemClickListener);
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                EMobileAmount1 tag = adapter.getItem(i);

                Intent intent = new Intent(AmountPayableDataActivity.this, ItemDetailsActivity.class);

                long sid = Long.parseLong(getIntent().getStringExtra("SID"));

                // The type, the tapped entry and the SID all go as extras. Type and SID are sent
                // as strings, the same form this screen uses for its own SID extra.
                intent.putExtra("Type", String.valueOf(4));
                intent.putExtra("Item", tag);
                // SID is parsed and then turned back into text, so a malformed SID fails here and
                // shows a message instead of being passed on.
                intent.putExtra("SID", String.valueOf(sid));

                navigateFromRightToLeft(intent, false);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    /**
     * Each case has its own try block, so a failure shows in a message box instead of reaching
     * onOptionsItemSelected. Print only shows a toast.
     */
    private void optionMenuClick(int id) {
        switch (id) {
            case R.id.print:
                try {
                    showMessageToast("Coming soon...");
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
            case R.id.email:
                try {
                    shareReport(id);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
            case R.id.whatsapp:
                try {
                    shareReport(id);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
            case R.id.whatsappb:
                try {
                    shareReport(id);
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the company to get its country code, builds a PDF of the current report, then hands
     * the file to the channel chosen by the menu id.
     */
    private void shareReport(int id) throws Exception {
        MobileCompanyFull bal = new MobileCompanyFull(this);
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));

        EMobileCompanyFull company = bal.getCompany(cache.getUserId(), sid);

        // this.bal is required because the local bal here is a MobileCompanyFull, while createPdf
        // belongs to the MobileReports field.
        String path = this.bal.createPdf(report, company.CountryCode);

        switch (id) {
            case R.id.whatsapp:
                sendWhatsApp(new File(path));
                break;
            case R.id.whatsappb:
                sendWhatsAppB(new File(path));
                break;
            case R.id.email:
                // Sent with an empty recipient, the subject "Amount Payable", the body "PFA" and
                // the PDF attached.
                sendEmail("", "Amount Payable", "PFA", new File(path));
                break;
            default:
                break;
        }
    }
}
