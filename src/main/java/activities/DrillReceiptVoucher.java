/*
 * Shows one receipt voucher on a read-only screen and lets the user share it as a PDF by email or
 * WhatsApp. onCreate turns the "account_response" intent extra into a ReceiptVoucherResponse,
 * looks up the views and calls loadData. loadData fills the header fields, decides whether to show
 * the PDC date, and hands the voucher's Receipts to a list adapter. It also creates the
 * MobileReports helper and stores the voucher, which shareReport later uses to build the PDF. The
 * company found from the user id and the "SID" extra provides the country code for amount
 * formatting on screen and in the PDF.
 */
package activities;

import adapters.PartyLedgerAccountsAdapter;

import aloof.peddle.R;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import business.MobileCompanyFull;
import business.MobileReports;

import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileReceiptVoucher;

import java.io.File;
import java.text.ParseException;

import responses.ReceiptVoucherResponse;

import utilities.LogHelper;
import utilities.Utility;

public class DrillReceiptVoucher extends ActivityBase {

    ListViewEx accountList;

    TextView lblTotalAmount;

    TextView lblVoucherNo, lblDate, lblVoucherSeries, lblPDCDate;

    TextView VoucherNo, Date, VoucherSeries, PartyName, Narration, lblNarration, TotalAmount, PDCDate;

    /**
     * Created in loadData, used by shareReport to write the PDF and released in onDestroy. It is
     * null if onCreate fails before loadData creates it.
     */
    MobileReports bal;
    /**
     * Stored so the shared PDF contains the same receipt shown on screen.
     */
    EMobileReceiptVoucher receiptVoucher;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();

            // The check skips destroy when loading failed before the helper was created.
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
            // Every share item sends its own id to shareReport, which chooses the channel. Other
            // ids are ignored, and the result is true in all cases.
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
            // Errors from shareReport, such as a null bal after a failed load, are logged and
            // shown here.
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
        return true;
    }

    private void shareReport(int id) throws Exception {
        MobileCompanyFull mobileCompanyFull = new MobileCompanyFull(this);
        // SID is parsed again. A missing or non-numeric extra raises NumberFormatException, which
        // onOptionsItemSelected reports.
        long siteId = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull companyFull = mobileCompanyFull.getCompany(cache.getUserId(), siteId);

        // The returned path points to the PDF built from the stored receipt. It is wrapped in a
        // File for the chosen channel.
        String file = bal.createPdf(receiptVoucher, companyFull.CountryCode);
        switch (id) {
            case R.id.email:
                sendEmail("", "RECEIPT", "PFA", new File(file));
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
            super.onCreate(savedInstanceState, R.layout.drill_receipt_voucher, false);
            // Like the payment screen, this reads "account_response" rather than the "response"
            // extra used by the purchase screens.
            ReceiptVoucherResponse response = deserializeData(getIntent().getStringExtra("account_response"), ReceiptVoucherResponse.class);

            lblVoucherSeries = (TextView) findViewById(R.id.lblSeriesName);

            lblDate = (TextView) findViewById(R.id.lblDate);
            lblVoucherNo = (TextView) findViewById(R.id.lblVoucherNo);
            lblPDCDate = (TextView) findViewById(R.id.lblPDCDate);
            lblNarration = (TextView) findViewById(R.id.lblNarration);
            lblTotalAmount = (TextView) findViewById(R.id.lblTotalAmount);
            accountList = (ListViewEx) findViewById(R.id.accountList);

            VoucherSeries = (TextView) findViewById(R.id.SeriesName);
            VoucherNo = (TextView) findViewById(R.id.VoucherNo);
            Date = (TextView) findViewById(R.id.Date);
            Narration = (TextView) findViewById(R.id.Narration);
            TotalAmount = (TextView) findViewById(R.id.totalAmount);

            PDCDate = (TextView) findViewById(R.id.PDCDate);

            // Every findViewById above must run first, because loadData writes to those views
            // directly.
            loadData(response);

        } catch (Exception e) {
            // Any failure leaves the screen partly filled; the exception is logged and shown.
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadData(ReceiptVoucherResponse response) {
        setTitle("Receipt");

        bal = new MobileReports(this);
        receiptVoucher = response.ReceiptVoucher;

        // The PDC date is shown only when ChequeType is 1. Any other value, for example 2, hides
        // both the label and the value.
        if (response.ReceiptVoucher.ChequeType != 1) {
            lblPDCDate.setVisibility(View.GONE);
            PDCDate.setVisibility(View.GONE);
        } else {
            PDCDate.setVisibility(View.VISIBLE);
            PDCDate.setVisibility(View.VISIBLE);
            // An unparsable ChequeDateString is only printed, and the PDC view keeps its layout
            // text.
            try {
                PDCDate.setText(Utility.convertDateToString(
                        Utility.convertStringToDate(response.ReceiptVoucher.ChequeDateString, true)) + "");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        MobileCompanyFull mobileCompanyFull = new MobileCompanyFull(this);
        long siteId = Long.parseLong(getIntent().getStringExtra("SID"));
        // The company for this user and site provides CountryCode, which is used to round Amount
        // and is passed to the receipts adapter.
        EMobileCompanyFull companyFull = mobileCompanyFull.getCompany(cache.getUserId(), siteId);

        TotalAmount.setText(Utility.roundOff3Decimal(companyFull.CountryCode, response.ReceiptVoucher.Amount));
        VoucherSeries.setText(response.ReceiptVoucher.SeriesName);
        try {
            // DateString is parsed with the flag true and reformatted. A parse failure leaves Date
            // empty but loading continues.
            Date.setText(Utility.convertDateToString(
                    Utility.convertStringToDate(response.ReceiptVoucher.DateString, true)) + "");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Number may be null and is then left alone. Otherwise it is trimmed, so " 9 " shows as
        // "9".
        if (response.ReceiptVoucher.Number != null) {
            VoucherNo.setText(response.ReceiptVoucher.Number.trim());
        }
        Narration.setText(response.ReceiptVoucher.Narration);

        populateList(response, companyFull.CountryCode);
    }

    private void populateList(ReceiptVoucherResponse response, int countryCode) {

        // Each entry of Receipts becomes one row, formatted with the same country code as the
        // total.
        PartyLedgerAccountsAdapter adapter = new PartyLedgerAccountsAdapter(this,
                response.ReceiptVoucher.Receipts, countryCode);
        accountList.setAdapter(adapter);
    }
}
