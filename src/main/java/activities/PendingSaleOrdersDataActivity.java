/*
 * Displays a pending sale orders report loaded from the file named in the "FilePath" extra:
 * totals, the order count and a list of orders. The list uses the country code of the company from
 * the "SID" extra. A missing path or a partly empty response is padded with empty objects, so the
 * screen still opens. The report kept by populateReport is later rendered to a PDF by the share
 * menu items. The MobileReports instance created in loadData is released in onDestroy.
 */
package activities;

import adapters.PendingSaleOrdersAdapter;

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

public class PendingSaleOrdersDataActivity extends ActivityBase {
    /**
     * Created in loadData; it both loads the report file and builds the PDF for sharing.
     */
    MobileReports bal;
    TextView lblTotalPendingQuantity;
    TextView lblTotalPendingAmount;
    TextView lblCount;
    ListViewEx lstData;
    PendingSaleOrdersAdapter adapter;

    /**
     * Set by populateReport; shareReport renders it, so sharing relies on the screen having
     * loaded.
     */
    EMobilePendingSaleOrders report;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // bal stays null if onCreate failed before loadData ran.
            if (bal != null) {
                bal.destroy();
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves through the base class's close() instead of the default back handling.
        super.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mnuInflater = getMenuInflater();

        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
        // unexpected "Mode" extra selects the offline menu.
        Boolean isOnlineMode = Boolean.parseBoolean(getIntent().getStringExtra("Mode"));
        if (isOnlineMode) {
            mnuInflater.inflate(R.menu.report_action_menu, menu);
        } else {
            mnuInflater.inflate(R.menu.report_action_menu_1, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int itemId = item.getItemId();
            // The mode items only report which mode is active, e.g. "You are seeing ONLINE
            // report."; every other item is passed to optionMenuClick.
            if (itemId == R.id.offline_menu || itemId == R.id.online_menu) {
                Boolean isOnlineMode = Boolean.parseBoolean(getIntent().getStringExtra("Mode"));
                showMessageBox(String.format("You are seeing %s report.", isOnlineMode ? "Online".toUpperCase() : "Offline".toUpperCase()));
            } else {
                optionMenuClick(item.getItemId());
            }
            return true;
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.inv_pending_sale_order_data_screen);
            super.loadAds(findViewById(R.id.adContainer),R.string.pending_sale_orders_screen_ad_unit_id, AdSize.SMART_BANNER);

            lblTotalPendingQuantity = (TextView) findViewById(R.id.lblTotalPendingQuantity);
            lblTotalPendingAmount = (TextView) findViewById(R.id.lblTotalPendingAmount);
            lblCount = (TextView) findViewById(R.id.lblCount);
            lstData = (ListViewEx) findViewById(R.id.lstData);

            loadData();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void loadData() throws Exception {
        bal = new MobileReports(this);

        PendingSaleOrdersResponse result = null;
        // This local String shadows the report field. It first holds the path, then the file
        // contents returned by bal.load.
        String report = getIntent().getStringExtra("FilePath");
        if (report != null && !report.isEmpty()) {
            report = bal.load(report);
            result = deserializeData(report, PendingSaleOrdersResponse.class);
        }
        // A null result, from a missing or empty path, is replaced by empty objects in
        // populateReport.
        populateReport(result);
    }

    private void populateReport(PendingSaleOrdersResponse data) {
        // Each missing level is created, so the code below can read the totals and Orders without
        // null checks. An empty report shows the new objects' default totals and no rows.
        if (data == null) {
            data = new PendingSaleOrdersResponse();
        }
        if (data.PendingSaleOrders == null) {
            data.PendingSaleOrders = new EMobilePendingSaleOrders();
        }
        if (data.PendingSaleOrders.Orders == null) {
            data.PendingSaleOrders.Orders = new ArrayList<>();
        }

        report = data.PendingSaleOrders;

        MobileCompanyFull bal = new MobileCompanyFull(this);
        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = bal.getCompany(cache.getUserId(), companyId);

        // Totals are shown as magnitudes in the same colour for either sign. For example, -4.5 and
        // 4.5 both reach roundOff3Decimal as 4.5, together with the company's country code.
        if(report.TotalPendingQuantity<0.0){
            lblTotalPendingQuantity.setText(String.valueOf(Utility.roundOff3Decimal(company.CountryCode, report.TotalPendingQuantity * -1.0)));
            lblTotalPendingQuantity.setTextColor(getResourceColor(R.color.brown));
        }else {
            lblTotalPendingQuantity.setText(String.valueOf(Utility.roundOff3Decimal(company.CountryCode, report.TotalPendingQuantity)));
            lblTotalPendingQuantity.setTextColor(getResourceColor(R.color.brown));
        }
        if(report.TotalPendingAmount<0.0){
            lblTotalPendingAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalPendingAmount * -1.0));
            lblTotalPendingAmount.setTextColor(getResourceColor(R.color.blue));
        }else {
            lblTotalPendingAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalPendingAmount));
            lblTotalPendingAmount.setTextColor(getResourceColor(R.color.blue));
        }
        lblCount.setText(String.valueOf(report.OrderCount));

        adapter = new PendingSaleOrdersAdapter(this, report.Orders, company.CountryCode);
        lstData.setAdapter(adapter);
        lstData.setOnItemClickListener(onItemClickListener);
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            try {
                EMobileOrder entity = adapter.getItem(pos);
                Intent intent = new Intent(PendingSaleOrdersDataActivity.this, ItemDetailsActivity.class);
                // The type is sent as the string "54", not as an int. The order entity is put as
                // an extra, so it must be Serializable or Parcelable.
                intent.putExtra("Type", String.valueOf(54));
                intent.putExtra("Item", entity);
                intent.putExtra("Value", "First");
                navigateFromRightToLeft(intent, false);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    private void optionMenuClick(int menuItemId) {
        try {
            // The three share items go through shareReport; print only shows a toast, and other
            // ids are ignored.
            switch (menuItemId) {
                case R.id.print:
                    showMessageToast("Coming soon...");
                    break;
                case R.id.whatsapp:
                    shareReport(menuItemId);
                    break;
                case R.id.whatsappb:
                    shareReport(menuItemId);
                    break;
                case R.id.email:
                    shareReport(menuItemId);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    /**
     * The local bal is a MobileCompanyFull, so the MobileReports field has to be reached as
     * this.bal. The PDF is built from the stored report before the channel is chosen, and each
     * channel sends that one file.
     */
    private void shareReport(int menuItemId) throws Exception {
        MobileCompanyFull bal = new MobileCompanyFull(this);
        long companyId = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull company = bal.getCompany(cache.getUserId(), companyId);

        final String path = this.bal.createPdf(report, false, company.CountryCode);
        switch (menuItemId) {
            case R.id.whatsapp:
                File secondFile = new File(path);
                sendWhatsApp(secondFile);
                break;
            case R.id.whatsappb:
                File secondFileB = new File(path);
                sendWhatsAppB(secondFileB);
                break;
            case R.id.email:
                sendEmail("", "Pending Sale Orders", "PFA",
                        new File(path));
                break;
        }
    }
}
