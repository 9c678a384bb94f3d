/*
 * Shows one sales voucher that arrives as JSON in the "response" intent extra, and lets the user
 * share it as a PDF by email or by either WhatsApp entry. onCreate looks up the views and passes
 * the deserialized response to loadData, which creates bal, keeps the voucher, fills the header
 * and amount views, and has populateList bind the item and tax lists. shareReport needs both bal
 * and salesVoucher from loadData, and onDestroy releases bal when it exists.
 */
package activities;

import adapters.PartyLedgerItemAdapter;
import adapters.PartyLedgerTaxAdapter;

import aloof.peddle.R;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import business.MobileCompanyFull;
import business.MobileReports;

import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileSalesVoucher;

import java.io.File;
import java.text.ParseException;

import responses.SaleVoucherResponse;

import utilities.LogHelper;
import utilities.Utility;

public class DrillSaleVoucher extends ActivityBase {

    /**
     * Created at the start of loadData, used by shareReport for the PDF and destroyed in
     * onDestroy.
     */
    MobileReports bal;
    /**
     * Kept so the share actions render the voucher currently shown.
     */
    EMobileSalesVoucher salesVoucher;
    /**
     * The lbl views are only looked up; the rest and totalAmount receive values in loadData.
     */
    TextView SeriesName, lblSeriesName, Date, lblDate, VoucherNo, lblVoucherNo, SaleType, lblSaleType, PartyName, lblPartyName,totalAmount;
    TextView Narration, lblNarration, lblItemsAmount;
    ListViewEx itemList, taxList;

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (bal != null)
                bal.destroy();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back uses the base class's close() rather than the default behaviour.
        super.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflate = getMenuInflater();
        menuInflate.inflate(R.menu.voucher_share_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Each share entry forwards its id to shareReport; other ids fall through and the
            // method still returns true.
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
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
        return true;
    }

    private void shareReport(int itemId) throws Exception {
        // Create PDF

        MobileCompanyFull mobileCompanyFull = new MobileCompanyFull(this);
        // A missing or non-numeric "SID" throws here; onOptionsItemSelected catches it, logs it
        // and shows the message.
        long companyID = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull eMobileCompanyFull = mobileCompanyFull.getCompany(cache.getUserId(), companyID);
        // Uses the voucher kept by loadData; the returned path is wrapped in a File for whichever
        // target is chosen.
        String dataFile = this.bal.createPdf(this.salesVoucher, eMobileCompanyFull.CountryCode);

        switch (itemId) {
            case R.id.email:
                // The subject "Sales Invoice" is what distinguishes this mail from the
                // sales-return screen's.
                sendEmail("", "Sales Invoice", "PFA", new File(dataFile));
                break;
            case R.id.whatsapp:
                sendWhatsApp(new File(dataFile));
                break;
            case R.id.whatsappb:
                sendWhatsAppB(new File(dataFile));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.drill_sale_voucher, false);

            // "response" must hold the JSON of a SaleVoucherResponse.
            String saleVoucherJSON = getIntent().getStringExtra("response");
            SaleVoucherResponse saleVoucherResponse = deserializeData(saleVoucherJSON, SaleVoucherResponse.class);

            lblSeriesName = (TextView) findViewById(R.id.lblSeriesName);
            lblDate = (TextView) findViewById(R.id.lblDate);
            lblVoucherNo = (TextView) findViewById(R.id.lblVoucherNo);
            lblSaleType = (TextView) findViewById(R.id.lblSaleType);
            lblPartyName = (TextView) findViewById(R.id.lblPartyName);
            lblNarration = (TextView) findViewById(R.id.lblNarration);
            // The items-amount view is found by the layout id textView7.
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

            // Runs after every view lookup, since loadData sets their text directly.
            loadData(saleVoucherResponse);
        } catch (Exception e) {
            // Failures are logged and shown; fields set before the failure stay on screen.
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadData(SaleVoucherResponse saleVoucher) {
        this.setTitle("Sales");
        // Parsed first, so a bad "SID" stops loadData before bal is created.
        long companyID = Long.parseLong(getIntent().getStringExtra("SID"));

        // Created before any voucher field is read, so bal exists for onDestroy even when a later
        // line fails.
        bal = new MobileReports(this);

        this.salesVoucher = saleVoucher.SalesVoucher;

        this.SeriesName.setText(saleVoucher.SalesVoucher.SeriesName);

        try {
            // A date that cannot be parsed only prints a stack trace; Date stays empty and loading
            // goes on.
            final String date = Utility.convertDateToString(Utility.convertStringToDate(saleVoucher.SalesVoucher.DateString, true));
            this.Date.setText("" + date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Number is trimmed only when present; null leaves the view untouched.
        if (saleVoucher.SalesVoucher.Number != null)
            this.VoucherNo.setText(saleVoucher.SalesVoucher.Number.trim());

        this.SaleType.setText(saleVoucher.SalesVoucher.SaleTypeName);
        this.PartyName.setText(saleVoucher.SalesVoucher.PartyName);
        this.Narration.setText(saleVoucher.SalesVoucher.Narration);

        MobileCompanyFull mobileCompanyFull = new MobileCompanyFull(this);
        EMobileCompanyFull eMobileCompanyFull = mobileCompanyFull.getCompany(cache.getUserId(), companyID);

        // SaleAmount and Amount are both rounded with the company's country code; the first result
        // is additionally passed through String.valueOf.
        this.lblItemsAmount.setText(String.valueOf(Utility.roundOff3Decimal(eMobileCompanyFull.CountryCode, saleVoucher.SalesVoucher.SaleAmount)));
        this.totalAmount.setText(Utility.roundOff3Decimal(eMobileCompanyFull.CountryCode, saleVoucher.SalesVoucher.Amount));
        populateList(saleVoucher,eMobileCompanyFull.CountryCode);
    }

    private void populateList(SaleVoucherResponse saleVoucher, int countryCode) {
        // Each list is sized right after its adapter is set, so the sizing sees the bound rows.
        PartyLedgerItemAdapter partyLedgerItemAdapter = new PartyLedgerItemAdapter(this, saleVoucher.SalesVoucher.Items, countryCode);
        itemList.setAdapter(partyLedgerItemAdapter);
        Utility.setListViewHeightBasedOnChildren(itemList);

        PartyLedgerTaxAdapter partyLedgerTaxAdapter = new PartyLedgerTaxAdapter(this, saleVoucher.SalesVoucher.Taxes, countryCode);
        taxList.setAdapter(partyLedgerTaxAdapter);
        Utility.setListViewHeightBasedOnChildren(taxList);
    }

}
