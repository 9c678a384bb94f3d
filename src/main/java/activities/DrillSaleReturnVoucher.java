/*
 * Shows one sales-return voucher that arrives as JSON in the "response" intent extra, and lets the
 * user share it as a PDF by email or by either WhatsApp entry. onCreate looks up the views and
 * then calls loadData, which fills them from the deserialized voucher, creates the MobileReports
 * instance in bal and keeps the voucher for sharing. populateList binds the item and tax lists.
 * shareReport relies on loadData having set both bal and salesreturnVoucher, and onDestroy
 * releases bal only if it was created.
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
import entities.EMobileSalesReturnVoucher;

import java.io.File;
import java.text.ParseException;

import responses.SaleReturnVoucherResponse;

import utilities.LogHelper;
import utilities.Utility;

public class DrillSaleReturnVoucher extends ActivityBase {

    /**
     * Created part-way through loadData, used by shareReport to build the PDF and destroyed in
     * onDestroy; stays null if loadData throws before reaching its creation.
     */
    MobileReports bal;
    /**
     * Kept from loadData so a later share action can render the same voucher.
     */
    EMobileSalesReturnVoucher salesreturnVoucher;
    /**
     * Only the non-lbl views and totalAmount receive voucher values in loadData; the lbl views are
     * just looked up.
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
        // Back goes through the base class's close() instead of the default back handling.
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
            // All three share entries pass their own id to shareReport, which picks the target;
            // any other id does nothing but still returns true.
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
        // "SID" must hold a numeric string; a missing or non-numeric value throws here, and
        // onOptionsItemSelected logs and shows the error.
        long companyID = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull eMobileCompanyFull = mobileCompanyFull.getCompany(cache.getUserId(), companyID);
        // createPdf returns the path of the generated file, which every branch below wraps in a
        // File.
        String dataFile = this.bal.createPdf(this.salesreturnVoucher, eMobileCompanyFull.CountryCode);

        switch (itemId) {
            case R.id.email:
                // Empty recipient, fixed subject and the body "PFA", with the PDF attached.
                sendEmail("", "Sales-return Invoice", "PFA", new File(dataFile));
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
            super.onCreate(savedInstanceState, R.layout.drill_salereturn_voucher, false);

            // The JSON is deserialized before any view is looked up, so malformed data aborts
            // onCreate with every view reference still null.
            String saleVoucherJSON = getIntent().getStringExtra("response");
            SaleReturnVoucherResponse salereturnVoucherResponse = deserializeData(saleVoucherJSON, SaleReturnVoucherResponse.class);

            lblSeriesName = (TextView) findViewById(R.id.lblSeriesName);
            lblDate = (TextView) findViewById(R.id.lblDate);
            lblVoucherNo = (TextView) findViewById(R.id.lblVoucherNo);
            lblSaleType = (TextView) findViewById(R.id.lblSaleType);
            lblPartyName = (TextView) findViewById(R.id.lblPartyName);
            lblNarration = (TextView) findViewById(R.id.lblNarration);
            // The items-amount view has the layout id textView7 and shows SaleAmount.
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

            // loadData writes straight into the views above, so it must run after they are found.
            loadData(salereturnVoucherResponse);
        } catch (Exception e) {
            // A failure here is logged and shown; the screen keeps whatever was filled before it.
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadData(SaleReturnVoucherResponse salereturnVoucher) {
        this.setTitle("Sales Return");
        // Parsed before any voucher field is shown, so a bad "SID" leaves only the title set.
        long companyID = Long.parseLong(getIntent().getStringExtra("SID"));

        this.SeriesName.setText(salereturnVoucher.SalesReturnVoucher.SeriesName);

        // Created after SeriesName is filled; a null SalesReturnVoucher throws on the line above,
        // so bal stays null and sharing cannot work.
        bal = new MobileReports(this);

        this.salesreturnVoucher = salereturnVoucher.SalesReturnVoucher;
        try {
            // The second argument of convertStringToDate is true; a ParseException only prints a
            // stack trace, leaves Date empty and lets the rest of loadData continue.
            final String date = Utility.convertDateToString(Utility.convertStringToDate(salereturnVoucher.SalesReturnVoucher.DateString, true));
            this.Date.setText("" + date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A null Number leaves the view unchanged; otherwise surrounding spaces are trimmed.
        if (salereturnVoucher.SalesReturnVoucher.Number != null)
            this.VoucherNo.setText(salereturnVoucher.SalesReturnVoucher.Number.trim());
        this.SaleType.setText(salereturnVoucher.SalesReturnVoucher.SaleTypeName);
        this.PartyName.setText(salereturnVoucher.SalesReturnVoucher.PartyName);
        this.Narration.setText(salereturnVoucher.SalesReturnVoucher.Narration);

        MobileCompanyFull mobileCompanyFull = new MobileCompanyFull(this);
        EMobileCompanyFull eMobileCompanyFull = mobileCompanyFull.getCompany(cache.getUserId(), companyID);

        // Both amounts go through roundOff3Decimal with the company's country code; SaleAmount
        // fills the items line and Amount fills the total.
        this.lblItemsAmount.setText(String.valueOf(Utility.roundOff3Decimal( eMobileCompanyFull.CountryCode,salereturnVoucher.SalesReturnVoucher.SaleAmount)));
        this.totalAmount.setText(Utility.roundOff3Decimal( eMobileCompanyFull.CountryCode,salereturnVoucher.SalesReturnVoucher.Amount));
        populateList(salereturnVoucher,  eMobileCompanyFull.CountryCode);
    }

    private void populateList(SaleReturnVoucherResponse salereturnVoucher, int countryCode) {
        // Both adapters also receive the country code, and each sizing call runs after its
        // setAdapter so it works from the rows just bound.
        PartyLedgerItemAdapter partyLedgerItemAdapter = new PartyLedgerItemAdapter(this, salereturnVoucher.SalesReturnVoucher.Items,countryCode);
        itemList.setAdapter(partyLedgerItemAdapter);
        Utility.setListViewHeightBasedOnChildren(itemList);

        PartyLedgerTaxAdapter partyLedgerTaxAdapter = new PartyLedgerTaxAdapter(this, salereturnVoucher.SalesReturnVoucher.Taxes,countryCode);
        taxList.setAdapter(partyLedgerTaxAdapter);
        Utility.setListViewHeightBasedOnChildren(taxList);
    }

}
