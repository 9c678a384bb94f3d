/*
 * Shows a pending sale orders report read from a JSON file whose path arrives in the launching
 * intent, with two totals, an order count and a tappable list of orders. onCreate binds the views
 * and calls loadData, which deserializes the file and passes the result to populateReport.
 * populateReport fills in empty defaults, looks up the company by user id and the "SID" extra to
 * get a country code for rounding, and then binds the adapter. The report and the MobileReports
 * instance are kept in fields so the share menu can build a PDF from them later, and bal is
 * released in onDestroy. The "Mode" extra, read as a boolean, picks the menu layout and the
 * online/offline message.
 */
package activities;

import adapters.PendingSaleOrdersAdapter1;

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

import entities.EMobileCompanyFull;
import entities.EMobileOrder;
import entities.EMobilePendingSaleOrders;

import java.io.File;
import java.util.ArrayList;

import responses.PendingSaleOrdersResponse;

import utilities.LogHelper;
import utilities.Utility;

public class PendingSaleOrdersDataActivity1 extends ActivityBase {
    ListViewEx lstData;
    TextView lblTotalPendingQuantity, lblTotalPendingAmount, lblCount;
    MobileReports bal;
    PendingSaleOrdersAdapter1 adapter;
    EMobilePendingSaleOrders report;
    /**
     * Tapping a row opens ItemDetailsActivity with the tapped order and fixed "Type" and "Value"
     * extras; any failure is logged and shown in a message box instead of crashing the screen.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            try {
                EMobileOrder item = adapter.getItem(position);
                navigateFromRightToLeft(new Intent(PendingSaleOrdersDataActivity1.this, ItemDetailsActivity.class)
                        .putExtra("Type", String.valueOf(54))
                        .putExtra("Item", item)
                        .putExtra("Value", "First"), false);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // bal is only assigned in loadData, so it is still null if onCreate failed before
            // reaching that call.
            if (this.bal != null)
                this.bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Mode is passed as a string; parseBoolean gives true only for "true" in any letter case,
        // so a missing extra (null) selects the offline menu.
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
            // The online and offline items only tell the user which data source is shown; every
            // other item is handed to optionMenuClick.
            if (id == R.id.offline_menu || id == R.id.online_menu)
                showMessageBox(String.format("You are seeing %s report.", Boolean.parseBoolean(getIntent().getStringExtra("Mode")) ? "Online".toUpperCase() : "Offline".toUpperCase()));
            else
                optionMenuClick(item.getItemId());

            return true;
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
        // Reached only when the try block above threw, since its normal path returns true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_pending_sale_order_data_screen);
            this.loadAds(this.findViewById(R.id.adContainer), R.string.pending_sale_orders_screen_ad_unit_id, AdSize.SMART_BANNER);

            this.lblTotalPendingQuantity = (TextView) this.findViewById(R.id.lblTotalPendingQuantity);
            this.lblTotalPendingAmount = (TextView) this.findViewById(R.id.lblTotalPendingAmount);
            this.lblCount = (TextView) this.findViewById(R.id.lblCount);
            this.lstData = (ListViewEx) this.findViewById(R.id.lstData);

            this.loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * A missing or empty "FilePath" leaves response null, which populateReport turns into an empty
     * report rather than an error.
     */
    private void loadData() throws Exception {
        this.bal = new MobileReports(this);
        String filePath = getIntent().getStringExtra("FilePath");
        PendingSaleOrdersResponse response = null;
        if (filePath != null && !filePath.isEmpty()) {
            String json = this.bal.load(filePath);
            response = this.deserializeData(json, PendingSaleOrdersResponse.class);
        }
        this.populateReport(response);
    }

    private void populateReport(PendingSaleOrdersResponse response) {
        // These defaults guarantee report and report.Orders are non-null, so the adapter and the
        // later PDF export get an empty list instead of null.
        if (response == null)
            response = new PendingSaleOrdersResponse();
        if (response.PendingSaleOrders == null) response.PendingSaleOrders = new EMobilePendingSaleOrders();
        if (response.PendingSaleOrders.Orders == null) response.PendingSaleOrders.Orders = new ArrayList<>();
        this.report = response.PendingSaleOrders;

        MobileCompanyFull companyFull = new MobileCompanyFull(this);
        // Long.parseLong throws if "SID" is missing or not numeric; the exception reaches
        // onCreate's catch and is shown to the user.
        long sid = Long.parseLong(this.getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = companyFull.getCompany(this.cache.getUserId(), sid);

        // Negative totals are displayed as their absolute value, for example -12.5 shows as 12.5
        // after rounding to three decimals for the company's country code; both branches use the
        // same colour, so the sign is not visible on screen.
        if (this.report.TotalPendingQuantity < 0) {
            this.lblTotalPendingQuantity.setText(String.valueOf(Utility.roundOff3Decimal(company.CountryCode, this.report.TotalPendingQuantity * -1)));
            this.lblTotalPendingQuantity.setTextColor(this.getResourceColor(R.color.brown));
        } else {
            this.lblTotalPendingQuantity.setText(String.valueOf(Utility.roundOff3Decimal(company.CountryCode, this.report.TotalPendingQuantity)));
            this.lblTotalPendingQuantity.setTextColor(this.getResourceColor(R.color.brown));
        }

        if (this.report.TotalPendingAmount < 0) {
            this.lblTotalPendingAmount.setText(Utility.roundOff3Decimal(company.CountryCode, this.report.TotalPendingAmount * -1));
            this.lblTotalPendingAmount.setTextColor(this.getResourceColor(R.color.blue));
        } else {
            this.lblTotalPendingAmount.setText(Utility.roundOff3Decimal(company.CountryCode, this.report.TotalPendingAmount));
            this.lblTotalPendingAmount.setTextColor(this.getResourceColor(R.color.blue));
        }

        // The count comes from the response's OrderCount field, not from the size of the Orders
        // list.
        this.lblCount.setText(String.valueOf(this.report.OrderCount));
        this.adapter = new PendingSaleOrdersAdapter1(this, this.report.Orders, company.CountryCode);
        this.lstData.setAdapter(this.adapter);
        this.lstData.setOnItemClickListener(this.onItemClickListener);
    }

    /**
     * Print only shows a toast, the three share items go to shareReport, and any other id falls
     * through the switch and does nothing.
     */
    private void optionMenuClick(int id) {
        try {
            switch (id) {
                case R.id.print:
                    this.showMessageToast("Coming soon...");
                    break;
                case R.id.email:
                case R.id.whatsapp:
                case R.id.whatsappb:
                    this.shareReport(id);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void shareReport(int id) throws Exception {
        MobileCompanyFull companyFull = new MobileCompanyFull(this);
        long sid = Long.parseLong(this.getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = companyFull.getCompany(this.cache.getUserId(), sid);
        // The PDF is built from the report currently held in memory, so this relies on loadData
        // having set both bal and report.
        String path = this.bal.createPdf(this.report, true, company.CountryCode);
        File file = new File(path);
        switch (id) {
            case R.id.email:
                // The recipient is left empty, and the generated PDF file is attached.
                this.sendEmail("", "Pending Sale Orders", "PFA", file);
                break;
            case R.id.whatsapp:
                this.sendWhatsApp(file);
                break;
            case R.id.whatsappb:
                this.sendWhatsAppB(file);
                break;
        }
    }
}
