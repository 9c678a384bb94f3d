/*
 * Shows one contra voucher passed in as JSON in the "account_response" intent extra, for the
 * company whose ID arrives as a string in the "SID" extra. onCreate binds the views, then loadData
 * fills the header fields and populateList shows the per-ledger amounts. The MobileReports helper
 * made in loadData is kept for building the voucher PDF when a share menu item is picked, and is
 * released in onDestroy.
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
import entities.EMobileContraVoucher;

import java.io.File;
import java.text.ParseException;

import responses.ContraVoucherResponse;

import utilities.LogHelper;
import utilities.Utility;

public class DrillContraVoucher extends ActivityBase {

    TextView Date, VoucherNo, VoucherSeries, TotalAmount, Narration, PartyName, PDCDate;
    TextView lblDate, lblVoucherNo, lblVoucherSeries, lblTotalAmount, lblNarration, lblPDCDate;
    ListViewEx accountList;
    MobileReports bal;
    EMobileContraVoucher contraVoucher;

    /**
     * bal stays null when onCreate failed before loadData, hence the null check; errors here are
     * logged and shown rather than rethrown.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (bal != null)
                bal.destroy();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            this.showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the base class close() instead of the default back handling.
        super.close();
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
            LogHelper.writeLog(ex);
            this.showMessageBox(ex.getMessage());
        }
        return true;
    }

    /**
     * Re-reads the company for its country code and builds a new PDF on every share, then sends
     * that file by email (no recipient, fixed subject and body) or by one of the two WhatsApp
     * senders.
     */
    private void shareReport(int id) throws Exception {
        MobileCompanyFull companyBO = new MobileCompanyFull(this);
        // Long.parseLong throws NumberFormatException when "SID" is missing or not numeric;
        // onOptionsItemSelected catches it and shows the message.
        long companyID = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull companyFull = companyBO.getCompany(cache.getUserId(), companyID);
        String fileName = bal.createPdf(contraVoucher, companyFull.CountryCode);
        switch (id) {
            case R.id.email:
                sendEmail("", "CONTRA", "PFA", new File(fileName));
                break;
            case R.id.whatsapp:
                sendWhatsApp(new File(fileName));
                break;
            case R.id.whatsappb:
                sendWhatsAppB(new File(fileName));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.drill_contra_voucher, false);


            String jsonString = getIntent().getStringExtra("account_response");
            // Deserializing comes before any view lookup, so bad JSON leaves every view unbound
            // and only the error message is shown.
            ContraVoucherResponse response = deserializeData(jsonString, ContraVoucherResponse.class);

            lblVoucherSeries = (TextView) findViewById(R.id.lblSeriesName);
            lblDate = (TextView) findViewById(R.id.lblDate);
            lblVoucherNo = (TextView) findViewById(R.id.lblVoucherNo);
            lblPDCDate = (TextView) findViewById(R.id.lblPDCDate);
            lblNarration = (TextView) findViewById(R.id.lblNarration);
            lblTotalAmount = (TextView) findViewById(R.id.lblTotalAmount);
            accountList = (ListViewEx) findViewById(R.id.accountList);
            VoucherSeries = (TextView)findViewById(R.id.SeriesName);
            VoucherNo = (TextView)findViewById(R.id.VoucherNo);
            Date = (TextView)findViewById(R.id.Date);
            Narration = (TextView)findViewById(R.id.Narration);
            TotalAmount = (TextView)findViewById(R.id.totalAmount);
            PDCDate = (TextView)findViewById(R.id.PDCDate);

            // loadData needs all views above bound first, since it writes to them directly.
            loadData(response);

        }
        catch (Exception ex){
            LogHelper.writeLog(ex);
            this.showMessageBox(ex.getMessage());
        }
    }

    private void loadData(ContraVoucherResponse response) {
        this.setTitle("Contra");
        bal = new MobileReports(this);
        contraVoucher = response.ContraVoucher;
        // The post-dated-cheque date row is always hidden on this screen.
        lblPDCDate.setVisibility(View.GONE);
        PDCDate.setVisibility(View.GONE);
        MobileCompanyFull companyBO = new MobileCompanyFull(this);
        long companyID = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull companyFull = companyBO.getCompany(cache.getUserId(), companyID);
        // The amount is formatted for the company's country code, the same code later passed to
        // the list adapter and to PDF creation.
        TotalAmount.setText(Utility.roundOff3Decimal(companyFull.CountryCode, response.ContraVoucher.Amount));
        VoucherSeries.setText(response.ContraVoucher.SeriesName);
        try {
            // DateString is parsed with the true flag and reformatted; a ParseException only
            // prints a stack trace and leaves the date blank while the rest still loads.
            Date.setText(""+Utility.convertDateToString(Utility.convertStringToDate(response.ContraVoucher.DateString, true)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A null voucher number leaves the field empty; otherwise surrounding whitespace is
        // trimmed.
        if(response.ContraVoucher.Number != null)
            VoucherNo.setText(response.ContraVoucher.Number.trim());

        Narration.setText(response.ContraVoucher.Narration);

        populateList(response,companyFull.CountryCode);
    }

    private void populateList(ContraVoucherResponse response, int countryCode) {

        // Each entry of the voucher's Amounts list becomes one row, formatted with the country
        // code.
        PartyLedgerAccountsAdapter accountsAdapter = new PartyLedgerAccountsAdapter(this, response.ContraVoucher.Amounts, countryCode);
        accountList.setAdapter(accountsAdapter);
    }

}
