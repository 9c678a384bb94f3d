/*
 * Shows a saved inactive-items report. onCreate binds the total and count labels and the list,
 * then loadData reads the file named by the "FilePath" extra through MobileReports, deserializes
 * it into an InactiveItemsResponse and passes it to populateReport, which fills the labels and the
 * adapter. The "Mode" extra decides which report menu is inflated and what the mode menu items
 * announce. The share actions turn the report held in the report field into a PDF through the same
 * MobileReports instance, so loadData must have run first. Tapping a row opens ItemDetailsActivity
 * for that item.
 */
package activities;

import adapters.InactiveItemAdapter;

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
import entities.EMobileInactiveitems;
import entities.EMobileItem1;

import java.io.File;
import java.util.ArrayList;

import responses.InactiveItemsResponse;

import utilities.LogHelper;
import utilities.Utility;

public class InactiveItemsDataActivity extends ActivityBase {

    /**
     * Created in loadData, reused by shareReport for createPdf and released in onDestroy.
     */
    MobileReports bal;
    /**
     * Set by populateReport and never null after it runs; shareReport renders this object, so the
     * PDF matches what is on screen.
     */
    EMobileInactiveitems report;

    InactiveItemAdapter adapter;
    ListViewEx lstData;
    TextView lblTotalPendingQuantity;
    TextView lblTotalPendingAmount;
    TextView lblCount;

    @Override
    public void onDestroy() {
        try {

            super.onDestroy();

            // bal stays null if onCreate threw before loadData created it.
            if (bal != null)
                bal.destroy();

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

        // parseBoolean gives true only for "true" in any case, so a missing "Mode" extra (null)
        // selects the offline menu.
        boolean isOnline = Boolean.parseBoolean(getIntent().getStringExtra("Mode"));

        if (isOnline)
            inflater.inflate(R.menu.report_action_menu, menu);
        else
            inflater.inflate(R.menu.report_action_menu_1, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {

            int id = item.getItemId();

            if (id == R.id.offline_menu || id == R.id.online_menu) {

                boolean isOnline = Boolean.parseBoolean(getIntent().getStringExtra("Mode"));

                // For example, Mode "true" shows "You are seeing ONLINE report."
                String type = (isOnline) ? "Online".toUpperCase() : "Offline".toUpperCase();

                showMessageBox(String.format("You are seeing %s report.", type));

                return true;
            }

            // Every other id is passed on and true is returned whether or not optionMenuClick
            // handles it.
            this.optionMenuClick(item.getItemId());

            return true;

        } catch (Exception ex) {

            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());

            // The base handling is reached only when an exception was caught.
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            super.onCreate(savedInstanceState, R.layout.inv_inactive_items_data_screen);

            super.loadAds(this.findViewById(R.id.adContainer),
                    R.string.pending_purchase_orders_screen_ad_unit_id, AdSize.SMART_BANNER);

            lblTotalPendingQuantity = findViewById(R.id.lblTotalPendingQuantity);
            lblTotalPendingAmount = findViewById(R.id.lblTotalPendingAmount);
            lblCount = findViewById(R.id.lblCount);
            lstData = findViewById(R.id.lstData);

            // Runs after the views are bound because populateReport writes into them; exceptions
            // from loading, parsing or the SID lookup end up in the catch below.
            this.loadData();

        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {

        bal = new MobileReports(this);

        InactiveItemsResponse res = null;

        String filePath = getIntent().getStringExtra("FilePath");

        // With no path, res stays null and populateReport builds an empty report instead.
        if (filePath != null && !filePath.isEmpty()) {
            String data = bal.load(filePath);
            res = deserializeData(data, InactiveItemsResponse.class);
        }

        this.populateReport(res);
    }

    private void populateReport(InactiveItemsResponse res) {

        // Each missing level is replaced with an empty object, so the code below and the adapter
        // can rely on a non-null report and Items list.
        if (res == null)
            res = new InactiveItemsResponse();

        if(res.InactiveItems == null)
            res.InactiveItems = new EMobileInactiveitems();

        if (res.InactiveItems.Items == null)
            res.InactiveItems.Items = new ArrayList<EMobileItem1>();

        report = res.InactiveItems;

        MobileCompanyFull balCompany = new MobileCompanyFull(this);

        // Long.parseLong throws NumberFormatException if the "SID" extra is missing or not
        // numeric.
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));

        EMobileCompanyFull company = balCompany.getCompany(cache.getUserId(), sid);

        // Totals are always displayed as positive values
        if (report.TotalQuanitity < 0)
            lblTotalPendingQuantity.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalQuanitity * -1));
        else
            lblTotalPendingQuantity.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalQuanitity));

        lblTotalPendingQuantity.setTextColor(getResourceColor(R.color.blue));

        // Negative totals are negated before formatting, so -12.5 is shown as roundOff3Decimal of
        // 12.5.
        if (report.TotalAmount < 0)
            lblTotalPendingAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalAmount * -1));
        else
            lblTotalPendingAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalAmount));

        lblTotalPendingAmount.setTextColor(getResourceColor(R.color.blue));

        // The count is the number of item rows, not the total quantity.
        lblCount.setText(String.valueOf(report.Items.size()));

        adapter = new InactiveItemAdapter(this, report.Items, company.CountryCode);
        lstData.setAdapter(adapter);

        // The listener field is already initialized here, because field initializers run before
        // onCreate.
        lstData.setOnItemClickListener(onItemClickListener);
    }

    private void optionMenuClick(int id) {

        try {

            switch (id) {

                case R.id.print:
                    showMessageToast("Coming soon...");
                    break;

                // Both WhatsApp ids and email go through the PDF share path; ids with no case do
                // nothing.
                case R.id.whatsapp:case R.id.whatsappb:
                case R.id.email:
                    shareReport(id);
                    break;
            }

        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void shareReport(int id) throws Exception {

        MobileCompanyFull balCompany = new MobileCompanyFull(this);

        // The company is looked up again here, with the same SID parsing rules as in
        // populateReport.
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));

        EMobileCompanyFull company = balCompany.getCompany(cache.getUserId(), sid);

        // The PDF is built from the report field, so sharing before populateReport has run would
        // pass a null report.
        String filePath = this.bal.createPdf(report, company.CountryCode);

        switch (id) {
            case R.id.email:
                // The recipient is left empty and the PDF is attached with a fixed subject and
                // body.
                sendEmail("", "Inactive Items", "PFA", new File(filePath));
                break;

            case R.id.whatsapp:
                sendWhatsApp(new File(filePath));
                break;

            case R.id.whatsappb:
                sendWhatsAppB(new File(filePath));
                break;
        }
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {

                // The list position indexes the adapter rows directly.
                EMobileItem1 selItem = adapter.getItem(position);

                Intent i = new Intent(InactiveItemsDataActivity.this, ItemDetailsActivity.class);

                // The type is sent as the string "12", not as an int extra, so the receiving
                // screen must read it as a string.
                i.putExtra("Type", String.valueOf(12));
                i.putExtra("Item", selItem);
                i.putExtra("Value", "First");

                navigateFromRightToLeft(i, false);

            } catch (Exception ex) {

                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };
}
