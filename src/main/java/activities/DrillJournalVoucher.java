/*
 * Shows one journal voucher that arrives as JSON in the "account_response" extra. onCreate binds
 * the labels and value views, then loadData fills the header fields and hands the journal lines to
 * a list adapter. The company found by the cached user id and the "SID" extra supplies the country
 * code used both for formatting amounts and for building the PDF. The share menu entries build
 * that PDF through the MobileReports instance created in loadData, so sharing depends on loadData
 * having run, and onDestroy releases that instance.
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
import entities.EMobileJournalVoucher;

import java.io.File;
import java.text.ParseException;

import responses.JournalVoucherResponse;

import utilities.LogHelper;
import utilities.Utility;

public class DrillJournalVoucher extends ActivityBase
{
    ListViewEx accountList;
    TextView   lblDate, lblNarration, lblPDCDate, lblVoucherNo, lblTotalAmount, lblVoucherSeries;
    TextView   VoucherSeries, VoucherNo, Date, Narration, TotalAmount, PDCDate;

    /**
     * Created in loadData, used by shareReport to write the PDF, and destroyed in onDestroy; it
     * stays null if loadData never ran.
     */
    MobileReports bal;

    /**
     * Set from the deserialized response in loadData; shareReport passes it to createPdf.
     */
    EMobileJournalVoucher journalVoucher;

    @Override
    public void onDestroy()
    {
        try
        {
            // The base teardown runs first; an exception from destroy is logged and shown rather
            // than rethrown.
            super.onDestroy();

            if (bal != null)
            {
                bal.destroy();
            }
        } catch (Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back goes through the base close() instead of the default back handling.
        super.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.voucher_share_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            // All three share ids go to shareReport, which switches on the same id again; any
            // other id does nothing and still returns true.
            switch (item.getItemId())
            {
                case R.id.email:
                    shareReport(item.getItemId());
                    break;

                case R.id.whatsapp:
                    shareReport(item.getItemId());
                    break;

                case R.id.whatsappb:
                    shareReport(item.getItemId());
            }
        } catch (Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }

        return true;
    }

    private void shareReport(int id) throws Exception
    {
        // This local shadows the MobileReports field, so the PDF call below needs this.bal to
        // reach the field.
        MobileCompanyFull bal = new MobileCompanyFull(this);

        // A missing or non-numeric SID throws here, and onOptionsItemSelected logs and shows it,
        // so nothing is shared.
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull companyFull = bal.getCompany(cache.getUserId(), sid);

        String filePath = this.bal.createPdf(journalVoucher, companyFull.CountryCode);

        switch (id)
        {
            case R.id.email:
                // Sent with an empty recipient, subject "JOURNAL" and body "PFA", with the PDF
                // attached.
                this.sendEmail("", "JOURNAL", "PFA", new File(filePath));
                break;

            case R.id.whatsapp:
                this.sendWhatsApp(new File(filePath));
                break;

            case R.id.whatsappb:
                this.sendWhatsAppB(new File(filePath));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState, R.layout.drill_journal_voucher, false);
            String jsonStringData = this.getIntent().getStringExtra("account_response");
            JournalVoucherResponse journalVoucherResponse = this.deserializeData(jsonStringData, JournalVoucherResponse.class);

            //Label
            lblVoucherSeries = (TextView) findViewById(R.id.lblSeriesName);
            lblDate = (TextView) findViewById(R.id.lblDate);
            lblVoucherNo = (TextView) findViewById(R.id.lblVoucherNo);
            lblPDCDate = (TextView) findViewById(R.id.lblPDCDate);
            lblNarration = (TextView) findViewById(R.id.lblNarration);
            lblTotalAmount = (TextView) findViewById(R.id.lblTotalAmount);

            accountList = (ListViewEx) findViewById(R.id.accountList);
            //TextBox
            VoucherSeries = (TextView) findViewById(R.id.SeriesName);
            VoucherNo = (TextView) findViewById(R.id.VoucherNo);
            Date = (TextView) findViewById(R.id.Date);
            Narration = (TextView) findViewById(R.id.Narration);
            TotalAmount = (TextView) findViewById(R.id.totalAmount);
            PDCDate = (TextView) findViewById(R.id.PDCDate);

            // Any exception while reading the extras or loading data is logged and shown, and
            // leaves a partly filled screen.
            loadData(journalVoucherResponse);
        }
        catch (Exception e)
        {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void loadData(JournalVoucherResponse journalVoucherResponse)
    {
        setTitle("Journal");

        bal = new MobileReports(this);

        journalVoucher = journalVoucherResponse.JournalVoucher;

        // The PDC date row is hidden for every journal voucher.
        lblPDCDate.setVisibility(View.GONE);
        PDCDate.setVisibility(View.GONE);

        MobileCompanyFull company = new MobileCompanyFull(this);
        long sid = Long.parseLong(getIntent().getStringExtra("SID"));
        EMobileCompanyFull companyFull = company.getCompany(cache.getUserId(), sid);

        TotalAmount.setText(Utility.roundOff3Decimal(companyFull.CountryCode, journalVoucherResponse.JournalVoucher.Amount));
        VoucherSeries.setText(journalVoucherResponse.JournalVoucher.SeriesName);
        try
        {
            // The date string is parsed and then reformatted; a parse failure is only printed,
            // which leaves the date view as the layout set it.
            Date.setText("" + Utility.convertDateToString(Utility.convertStringToDate(journalVoucherResponse.JournalVoucher.DateString, true)));
        } catch (ParseException e)
        {
            e.printStackTrace();
        }

        // The number is trimmed only when present; a null number leaves the view unchanged.
        if (journalVoucherResponse.JournalVoucher.Number != null)
        {
            VoucherNo.setText(journalVoucherResponse.JournalVoucher.Number.trim());
        }

        Narration.setText(journalVoucherResponse.JournalVoucher.Narration);

        populateList(journalVoucherResponse, companyFull.CountryCode);
    }

    private void populateList(JournalVoucherResponse response, int countryCode)
    {
        // Each entry of Journals becomes one row, formatted with the company's country code.
        PartyLedgerAccountsAdapter adapter = new PartyLedgerAccountsAdapter(this, response.JournalVoucher.Journals, countryCode);
        accountList.setAdapter(adapter);
    }
}
