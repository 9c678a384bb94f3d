/*
 * Shows one debit note voucher from the serialized "account_response" extra and lets the user
 * share it as a PDF. onCreate deserializes the extra, binds the screen's views and calls loadData.
 * loadData stores the voucher, creates the MobileReports helper, fills the header and binds the
 * voucher's DebitNotes rows to the list through populateList. Each share menu item goes through
 * shareReport, which depends on the voucher and helper set in loadData, renders the PDF for the
 * company's country code and sends the file by email or one of two WhatsApp routes. onDestroy
 * releases the helper when it exists.
 */
package activities;

import adapters.PartyLedgerAccountsAdapter;

import aloof.peddle.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import business.MobileCompanyFull;
import business.MobileReports;

import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileDebitNoteVoucher;

import java.io.File;
import java.text.ParseException;

import responses.DebitNoteVoucherResponse;

import utilities.LogHelper;
import utilities.Utility;

	public class DrillDebitNoteVoucher extends ActivityBase {

		/**
		 * Kept from loadData so each share can render the same voucher again.
		 */
		EMobileDebitNoteVoucher debitNoteVoucher;
		/**
		 * Created at the start of loadData and released in onDestroy. It is null only if loadData
		 * was never reached.
		 */
		MobileReports bal;

		TextView lblVoucherSeries;
		TextView lblDate;
		TextView lblVoucherNo;
		TextView lblPDCDate;
		TextView lblNarration;
		TextView lblTotalAmount;
		ListViewEx accountList;

		TextView VoucherSeries;
		TextView Date;
		TextView VoucherNo;
		TextView TotalAmount;
		TextView PDCDate;
		TextView Narration;
		TextView PartyName;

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
				// The three share ids all call shareReport, which picks the channel. Unmatched ids
				// are ignored, and the method still returns true.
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


			MobileCompanyFull mCompany = new MobileCompanyFull(this);
			// Company details are fetched on every share from the user id and the "SID" extra
			// parsed as a long. A missing or non-numeric SID throws, and onOptionsItemSelected
			// logs the error and shows it.
			long CID = Long.parseLong(getIntent().getStringExtra("SID"));
			EMobileCompanyFull companyInfo = mCompany.getCompany(cache.getUserId(), CID);
			String fpath = bal.createPdf(debitNoteVoucher, companyInfo.CountryCode);

			switch (itemId) {
				case R.id.email:
					// The email has no preset recipient, subject "DEBIT NOTE" and body "PFA", with
					// the PDF attached.
					sendEmail("", "DEBIT NOTE", "PFA", new File(fpath));
					break;
				case R.id.whatsapp:
					sendWhatsApp(new File(fpath));
					break;
				case R.id.whatsappb:
					sendWhatsAppB(new File(fpath));
					break;
			}
		}

		/**
		 * Failures here, such as a missing "SID" or an unreadable response, are logged and shown in
		 * a message box.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {

			try {
				super.onCreate(savedInstanceState, R.layout.drill_debitnote_voucher,false);

				Intent intent = getIntent();

				DebitNoteVoucherResponse resp = deserializeData(intent.getStringExtra("account_response"), DebitNoteVoucherResponse.class);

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

				loadData(resp);

			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}
		}

		private void loadData(DebitNoteVoucherResponse resp) {

			setTitle("Debit Note");
			// The helper and voucher are set before SID is read, so both exist even when the
			// company lookup below fails; the credit note screen does this in the other order.
			bal = new MobileReports(this);

			debitNoteVoucher = resp.DebitNoteVoucher;
			// Both the label and the value of the PDC date are hidden, so no empty row shows.
			lblPDCDate.setVisibility(View.GONE);
			PDCDate.setVisibility(View.GONE);

			MobileCompanyFull mCompany = new MobileCompanyFull(this);
			long CID = Long.parseLong(getIntent().getStringExtra("SID"));
			EMobileCompanyFull companyInfo = mCompany.getCompany(cache.getUserId(), CID);

			// The amount's formatting depends on the company's country code through
			// Utility.roundOff3Decimal.
			TotalAmount.setText(Utility.roundOff3Decimal(companyInfo.CountryCode, resp.DebitNoteVoucher.Amount));
			VoucherSeries.setText(resp.DebitNoteVoucher.SeriesName);

			try {
				// On a ParseException the trace is printed and the Date view keeps its layout
				// text; loading continues to the number, narration and list.
				Date.setText("" + Utility.convertDateToString(Utility.convertStringToDate(resp.DebitNoteVoucher.DateString, true)));
			} catch (ParseException e) {
				e.printStackTrace();
}
			// Without a number, the VoucherNo view is left as it was; otherwise the value is
			// trimmed before display.
			if (resp.DebitNoteVoucher.Number != null) {
				VoucherNo.setText(resp.DebitNoteVoucher.Number.trim());
			}
			Narration.setText(resp.DebitNoteVoucher.Narration);

			populateList(resp, companyInfo.CountryCode);
		}

		private void populateList(DebitNoteVoucherResponse data, int countryCode) {

			// There is one list row per entry in the voucher's DebitNotes, formatted with the same
			// country code as the total.
			PartyLedgerAccountsAdapter adapter = new PartyLedgerAccountsAdapter(this, data.DebitNoteVoucher.DebitNotes,countryCode);
			accountList.setAdapter(adapter);
		}

}
