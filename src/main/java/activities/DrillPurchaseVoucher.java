/*
 * Shows one purchase voucher on a read-only screen with its items and taxes, and can share it as a
 * PDF by email or WhatsApp. onCreate turns the "response" intent extra into a
 * PurchaseVoucherResponse, looks up the views and calls loadData. loadData sets the header text
 * and the items and total amounts, then calls populateList to fill the item and tax lists. The
 * MobileReports helper and the voucher that loadData stores are what shareReport later turns into
 * a PDF. Amounts everywhere are formatted with the country code of the company found from the user
 * id and the "SID" extra.
 */
package activities;

import adapters.PartyLedgerItemAdapter;
import adapters.PartyLedgerTaxAdapter;

import aloof.peddle.R;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import business.MobileCompanyFull;
import business.MobileReports;

import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobilePurchaseVoucher;

import java.io.File;
import java.text.ParseException;

import responses.PurchaseVoucherResponse;

import utilities.LogHelper;
import utilities.Utility;

public class DrillPurchaseVoucher extends ActivityBase {

    ListViewEx itemList, taxList;
    TextView lblItemsAmount, totalAmount;
    TextView lblSeriesName, lblDate, lblVoucherNo, lblSaleType;
    TextView SeriesName, Date, VoucherNo, SaleType, PartyName, lblPartyName, Narration, lblNarration;
    /**
     * Created in loadData, used by shareReport to write the PDF and destroyed in onDestroy. It
     * remains null if loading fails early.
     */
    MobileReports bal;
    /**
     * Stored by loadData so the PDF is built from the same voucher the screen shows.
     */
    EMobilePurchaseVoucher purchaseVoucher;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // The helper exists only if loadData got far enough to create it, hence the null
            // check.
            if (bal != null)
                bal.destroy();
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    public void onBackPressed() {
        close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.voucher_share_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The three share items pass their own id on to shareReport. Any other id does
            // nothing, and true is returned on every path.
            switch (item.getItemId()) {
                case R.id.email:
                    shareReport(item.getItemId());
                    break;
                case R.id.whatsapp:
                    shareReport(item.getItemId());
                    break;
                case R.id.whatsappb:
                    shareReport(item.getItemId());
                    break;
            }
        } catch (Exception ex) {
            // Failures while building or sending the PDF are logged and shown, and the activity
            // stays open.
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
        return true;
    }

    private void shareReport(int id) throws Exception {
        MobileCompanyFull mobileCompanyFull = new MobileCompanyFull(this);
        // SID is parsed again here. A missing or non-numeric value throws NumberFormatException,
        // which the caller catches.
        long siteId = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull companyFull = mobileCompanyFull.getCompany(cache.getUserId(), siteId);

        // createPdf returns a path to the generated file, and that path is wrapped in a File for
        // the selected channel.
        String file = bal.createPdf(purchaseVoucher, companyFull.CountryCode);

        switch (id) {
            case R.id.email:
                sendEmail("", "Purchase Invoice", "PFA", new File(file));
                break;
            case R.id.whatsapp:
                sendWhatsApp(new File(file));
                break;
            case R.id.whatsappb:
                sendWhatsAppB(new File(file));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {

            super.onCreate(savedInstanceState, R.layout.drill_purchase_voucher, false);

            PurchaseVoucherResponse response = deserializeData(getIntent().getStringExtra("response"), PurchaseVoucherResponse.class);

            lblSeriesName = (TextView) findViewById(R.id.lblSeriesName);
            lblDate = (TextView) findViewById(R.id.lblDate);
            lblVoucherNo = (TextView) findViewById(R.id.lblVoucherNo);
            lblSaleType = (TextView) findViewById(R.id.lblSaleType);
            lblPartyName = (TextView) findViewById(R.id.lblPartyName);
            lblNarration = (TextView) findViewById(R.id.lblNarration);
            // The view with id textView7 serves as lblItemsAmount and later receives
            // PurchaseAmount.
            lblItemsAmount = (TextView) findViewById(R.id.textView7);
            totalAmount = (TextView) findViewById(R.id.totalamount);
            itemList = (ListViewEx) findViewById(R.id.ItemList);
            taxList = (ListViewEx) findViewById(R.id.taxList);

            SeriesName = (TextView) findViewById(R.id.SeriesName);
            Date = (TextView) findViewById(R.id.Date);
            VoucherNo = (TextView) findViewById(R.id.VoucherNo);
            SaleType = (TextView) findViewById(R.id.SaleType);
            PartyName = (TextView) findViewById(R.id.PartyName);
            Narration = (TextView) findViewById(R.id.Narration);

            // All views must be looked up before this call, since loadData sets their text
            // directly.
            loadData(response);

        } catch (Exception e) {
            // Any failure leaves the screen partly filled; the exception is logged and shown.
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadData(PurchaseVoucherResponse response) {
        setTitle("Purchase");

        // SID is parsed before any field except the title is set. A bad value throws at once,
        // leaves the screen empty, and is reported by onCreate's catch.
        long siteId = Long.parseLong(getIntent().getStringExtra("SID"));
        SeriesName.setText(response.PurchaseVoucher.SeriesName);
        // The helper and voucher are stored before the other fields are filled, so sharing does
        // not depend on those steps.
        bal = new MobileReports(this);
        purchaseVoucher = response.PurchaseVoucher;

        try {
            // DateString is parsed with the flag true and then formatted for display. A
            // ParseException is printed and only the date stays empty.
            Date.setText(Utility.convertDateToString(
                    Utility.convertStringToDate(response.PurchaseVoucher.DateString, true)) + "");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A null Number is skipped. Otherwise it is trimmed, so " 42 " displays as "42".
        if (response.PurchaseVoucher.Number != null) {
            VoucherNo.setText(response.PurchaseVoucher.Number.trim());
        }
        // PurchaseTypeName is shown in the view named SaleType.
        SaleType.setText(response.PurchaseVoucher.PurchaseTypeName);
        PartyName.setText(response.PurchaseVoucher.PartyName);
        Narration.setText(response.PurchaseVoucher.Narration);

        MobileCompanyFull mobileCompanyFull = new MobileCompanyFull(this);
        EMobileCompanyFull companyFull = mobileCompanyFull.getCompany(cache.getUserId(), siteId);

        // The items amount comes from PurchaseAmount and the total from Amount. Both are rounded
        // with the company's country code.
        lblItemsAmount.setText(String.valueOf(Utility.roundOff3Decimal(companyFull.CountryCode,
                response.PurchaseVoucher.PurchaseAmount)));

        totalAmount.setText(Utility.roundOff3Decimal(companyFull.CountryCode, response.PurchaseVoucher.Amount));

        populateList(response, companyFull.CountryCode);
    }

    /**
     * Items and Taxes get separate adapters that share one country code with the totals.
     */
    private void populateList(PurchaseVoucherResponse response, int countryCode) {
        PartyLedgerItemAdapter adapter = new PartyLedgerItemAdapter(this,
                response.PurchaseVoucher.Items, countryCode);
        itemList.setAdapter(adapter);
        // The height is set after setAdapter, so the adapter's rows exist when it runs. taxList
        // follows the same order.
        Utility.setListViewHeightBasedOnChildren(itemList);

        PartyLedgerTaxAdapter taxAdapter = new PartyLedgerTaxAdapter(this,
                response.PurchaseVoucher.Taxes, countryCode);
        taxList.setAdapter(taxAdapter);
        Utility.setListViewHeightBasedOnChildren(taxList);
    }
}
