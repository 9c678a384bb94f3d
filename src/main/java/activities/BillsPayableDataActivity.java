/*
 * Shows a bills payable report read from the file named by the "FilePath" intent extra: totals,
 * bill count and a list of bills, with amounts formatted by the country code of the company whose
 * id arrives as the "SID" extra. Tapping a bill opens ItemDetailsActivity for it, and the email
 * and WhatsApp menu items turn the displayed report into a PDF through MobileReports and share it.
 * The "Mode" extra picks which report menu is shown and which label the online and offline items
 * report.
 */
package activities;

import adapters.BillsPayableAdapter;

import aloof.peddle.R;

import android.content.Intent;
import android.graphics.Color;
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

import entities.EMobileBill;
import entities.EMobileBillsPayable;
import entities.EMobileCompanyFull;

import java.io.File;
import java.util.ArrayList;

import responses.BillsPayableResponse;

import utilities.LogHelper;
import utilities.Utility;

public class BillsPayableDataActivity extends ActivityBase {
    MobileReports bal;
    /**
     * Report currently shown; populateReport sets it and shareReport passes it to createPdf.
     */
    EMobileBillsPayable report;

    TextView lblTotalAmount;
    TextView lblPendingAmount;
    TextView lblCount;
    ListViewEx lstData;

    BillsPayableAdapter adapter;

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileBill bill = adapter.getItem(position);
                Intent intent = new Intent(BillsPayableDataActivity.this, ItemDetailsActivity.class);
                // "SID" must hold a number string; a missing or non-numeric extra makes parseLong
                // throw, which is logged and shown instead of navigating.
                long companyId = Long.parseLong(getIntent().getStringExtra("SID"));

                // Type and SID are passed as strings, with the tapped bill as the Item extra.
                intent.putExtra("Type", String.valueOf(2));
                intent.putExtra("Item", bill);
                intent.putExtra("SID", String.valueOf(companyId));
                navigateFromRightToLeft(intent, false);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (bal != null) bal.destroy();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed () { super.close(); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the report menu matching the mode; this adds items to the action bar if it is present.
        String strMode = getIntent().getStringExtra("Mode");
        // Boolean.parseBoolean yields true only for "true" in any letter case; a missing or other
        // value selects report_action_menu_1.
        boolean useCache = Boolean.parseBoolean(strMode);

        MenuInflater inflater = getMenuInflater();

        if (useCache) inflater.inflate(R.menu.report_action_menu, menu);
        else inflater.inflate(R.menu.report_action_menu_1, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            //noinspection SimplifiableIfStatement
            if (id == R.id.offline_menu || id == R.id.online_menu) {
                String strMode = getIntent().getStringExtra("Mode");
                boolean useCache = Boolean.parseBoolean(strMode);
                String msg = "You are seeing %s report.";

                // With Mode true the message names the ONLINE report, otherwise OFFLINE.
                if (useCache) showMessageBox(String.format(msg, "Online".toUpperCase()));
                else showMessageBox(String.format(msg, "Offline".toUpperCase()));
                return true;
            }
            // Every item other than the two mode items is passed on and reported as handled, so
            // the base class is reached only when an exception is caught.
            optionMenuClick(item.getItemId());
            return true;
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.acc_bills_payable_data_screen);
            super.loadAds(this.findViewById(R.id.adContainer), R.string.bills_payable_screen_ad_unit_id, AdSize.SMART_BANNER);
            lblTotalAmount = findViewById(R.id.lblTotalAmount);
            lblPendingAmount = findViewById(R.id.lblPendingAmount);
            lblCount = findViewById(R.id.lblCount);
            lstData = findViewById(R.id.lstData);

            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadData() throws Exception {
        // Created before loading and kept, since shareReport later uses it for createPdf;
        // onDestroy releases it.
        bal = new MobileReports(this);

        BillsPayableResponse response = null;

        String path = getIntent().getStringExtra("FilePath");
        // With no file path the response stays null and populateReport shows an empty report.
        if (path != null && !path.isEmpty()) {
            String data = bal.load(path);
            response = deserializeData(data, BillsPayableResponse.class);
        }

        populateReport(response);
    }

    private void populateReport(BillsPayableResponse response) {
        // Missing parts are filled with empty objects so the labels and adapter below never get a
        // null report or bill list; a file without a Bills list shows zero rows.
        if (response == null) response = new BillsPayableResponse();

        if (response.BillsPayable == null) response.BillsPayable = new EMobileBillsPayable();
        if (response.BillsPayable.Bills == null) response.BillsPayable.Bills = new ArrayList<>();

        report = response.BillsPayable;

        MobileCompanyFull companyBal = new MobileCompanyFull(this);
        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = companyBal.getCompany(cache.getUserId(), companyId);

        // Both amounts are shown as absolute values: a PendingAmount of -120 is negated to 120
        // before formatting. The pending text is blue in either case.
        if (report.PendingAmount < 0) {
            lblPendingAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.PendingAmount * -1));
            lblPendingAmount.setTextColor(Color.BLUE);
        } else {
            lblPendingAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.PendingAmount));
            lblPendingAmount.setTextColor(Color.BLUE);
        }

        if (report.TotalAmount < 0) lblTotalAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalAmount * -1));
        else lblTotalAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalAmount));

        // BillCount comes from the file as is, not from the size of Bills.
        lblCount.setText(String.valueOf(report.BillCount));

        // The adapter wraps report.Bills, and onItemClickListener uses its positions to pick the
        // tapped bill.
        adapter = new BillsPayableAdapter(this, report.Bills, company.CountryCode);
        lstData.setAdapter(adapter);

        lstData.setOnItemClickListener(onItemClickListener);
    }

    private void optionMenuClick(int id) {
        try {
            // Email and both WhatsApp items share a PDF, print only shows a toast, and any other
            // id does nothing.
            switch (id) {
                case R.id.email:
                    shareReport(id);
                    break;
                case R.id.print:
                    showMessageToast("Coming soon...");
                    break;
                case R.id.whatsapp:
                    shareReport(id);
                    break;
                case R.id.whatsappb:
                    shareReport(id);
                    break;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void shareReport(int id) throws Exception {
        MobileCompanyFull companyBal = new MobileCompanyFull(this);
        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        // The company is looked up again here for its country code, which is passed with the
        // report to createPdf.
        EMobileCompanyFull company = companyBal.getCompany(cache.getUserId(), companyId);

        // Builds the PDF from the report currently shown and returns its path, which is wrapped in
        // a File for the share helpers.
        String filePath = bal.createPdf(report, company.CountryCode);
        File file = new File(filePath);

        switch (id) {
            case R.id.whatsapp:
                sendWhatsApp(file);
                break;
            case R.id.whatsappb:
                sendWhatsAppB(file);
                break;
            case R.id.email:
                // Sent with an empty recipient, subject "Bills Payable", body "PFA" and the PDF
                // file.
                sendEmail("", "Bills Payable", "PFA", file);
                break;
        }
    }
}
