package activities;

import aloof.peddle.R;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import controls.DropDownListEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemTax;
import entities.EMobilePurchaseQuotationVoucher;
import entities.EMobileVoucherTax;

import enums.TextAlignment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import utilities.BTPrintWrapper;
import utilities.Utility;

public class EditPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

	TextView lblCount,itemTotal,lblGrandTotal;
	DropDownListEx ddlCompany;

	EMobilePurchaseQuotationVoucher voucherInfo;
	EMobileCompanyFull companyInfo;
	EMobileItemTax itemTaxDetail;
	
	EditText txtSGSTRate, txtSGSTAmount, txtCGSTRate, txtCGSTAmount, txtIGSTRate, txtIGSTAmount, txtCessRate, txtCessAmount;

	BTPrintWrapper mBTWrapper;

	/**
	 * Builds a fresh tax record from the eight text fields. The total is the sum of all four
	 * amounts, e.g. SGST 9 + CGST 9 + IGST 0 + cess 2 gives 20.
	 */
	private void preserveItemTax() {
		EMobileItemTax itemTax = new EMobileItemTax();
		itemTax.SgstRate = Utility.parseDouble(txtSGSTRate.getText().toString());
		itemTax.SgstAmount = Utility.parseDouble(txtSGSTAmount.getText().toString());
		itemTax.CgstRate = Utility.parseDouble(txtCGSTRate.getText().toString());
		itemTax.CgstAmount = Utility.parseDouble(txtCGSTAmount.getText().toString());
		itemTax.IgstRate = Utility.parseDouble(txtIGSTRate.getText().toString());
		itemTax.IgstAmount = Utility.parseDouble(txtIGSTAmount.getText().toString());
		itemTax.CessRate = Utility.parseDouble(txtCessRate.getText().toString());
		itemTax.CessAmount = Utility.parseDouble(txtCessAmount.getText().toString());
		itemTax.TotalGstAmount = itemTax.SgstAmount + itemTax.CgstAmount + itemTax.IgstAmount + itemTax.CessAmount;

		itemTaxDetail = itemTax;
	}

	private void printPurchaseQuotation() throws Exception {
		// The voucher is saved first, and nothing is printed if saving fails.
		boolean done = saveVoucherInterim(false);
		if (!done) {
			showMessageToast("Some Error has occured.");
			return;
		}
		// The wrapper is created once and reused on later prints.
		if (mBTWrapper == null)
			mBTWrapper = new BTPrintWrapper(this);

		done = mBTWrapper.initBluetoothPrintUtilWrapper();

		if (!done)
			showMessageToast("Bluetooth Printer not available.");
		else
			printVoucher();
	}

	private void printVoucher() throws IOException {
		if (mBTWrapper != null) {
			// printer type 0 is the 2 inch printer
			if (mBTWrapper.getPrinterType() == 0)
				printOn2Inch();
			else
				printOn3Inch();

			// The device is closed after every print, so each print opens it again.
			mBTWrapper.CloseBluetoothDevice();
		}
	}

	private void printOn3Inch() throws IOException {
		// Falls back to companyInfo when no company is selected in the drop-down.
		EMobileCompanyFull cInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();
		if (cInfo == null)
			cInfo = companyInfo;

		mBTWrapper.WriteStringToPrinter(cInfo.Print, (byte) 4, TextAlignment.CENTER_ALLIGN, true);

		// Address, Mobile and GSTIN must be non-null here, because isEmpty is called on them
		// directly.
		if (!cInfo.Address.isEmpty())
			mBTWrapper.WriteStringToPrinter(cInfo.Address, (byte) 1, TextAlignment.CENTER_ALLIGN, true);
		
		if (!cInfo.Mobile.isEmpty())
			mBTWrapper.WriteStringToPrinter("Contact No: " + cInfo.Mobile, (byte) 1, TextAlignment.CENTER_ALLIGN, true);
		
		if (!cInfo.GSTIN.isEmpty())
			mBTWrapper.WriteStringToPrinter("GSTIN: " + cInfo.GSTIN, (byte) 2, TextAlignment.CENTER_ALLIGN, true);

		mBTWrapper.WriteSeparatorToPrinter();
		mBTWrapper.WriteStringToPrinter("PURCHASE QUOTATION", (byte) 2, TextAlignment.CENTER_ALLIGN, true);
		mBTWrapper.WriteSeparatorToPrinter();

		if (!voucherInfo.DateString.isEmpty())
			mBTWrapper.WriteStringToPrinter("Date: " + voucherInfo.DateString, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

		if (!voucherInfo.Number.isEmpty()) {
			String voucherNumber;
			// SID is the only field here that may be null, and it is shown in brackets after the
			// number.
			if (voucherInfo.SID != null && !voucherInfo.SID.isEmpty())
				voucherNumber = getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number +" [" + voucherInfo.SID + "]";
			else
				voucherNumber = getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number;

			mBTWrapper.WriteStringToPrinter(voucherNumber, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
		}

		if (!voucherInfo.PartyName.isEmpty()) {
			String voucherNumber;
			voucherNumber = getResources().getString(R.string.voucher_party_label) +" " + voucherInfo.PartyName;

			mBTWrapper.WriteStringToPrinter(voucherNumber, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
		}

		if(!voucherInfo.Narration.isEmpty()){
			mBTWrapper.InsertEmptyLines(1);
			mBTWrapper.WriteStringToPrinter(voucherInfo.Narration, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
		}
		else{
			mBTWrapper.InsertEmptyLines(1);
		}

		mBTWrapper.getPaddedStringLength();
		int secondPadding = mBTWrapper.getSecondLineStartPadding();

		int itemCount = voucherInfo.Items.size(), itemSerialNo;
		// Indents the second row of each item so its columns sit beside the first row's serial and
		// name columns.
		int thirdLinePadding = secondPadding;
		double totalGST=0,totalSavings=0;
		EMobileItemTax totalItemTax;
		List<EMobileItemTax> totalItemTaxes = new ArrayList<EMobileItemTax>();

		if (itemCount != 0) {
			mBTWrapper.WriteSeparatorToPrinter();

			// The header widths 4, 25, 10, 9 and 12 must match the item rows below, or the columns
			// drift.
			mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(getResources().getString(R.string.print_Sno_label) + " ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(getResources().getString(R.string.print_itemName_label), 25), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_price_label), 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Disc.", 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_amount_label), 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

			mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(" ", thirdLinePadding), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_quantity_label), 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("HSN Code", 15), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST(%)", 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST Amt.", 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

			mBTWrapper.WriteSeparatorToPrinter();

			for (int i = 0; i < itemCount; i++) {
				EMobileItem itemInfo = voucherInfo.Items.get(i);
				itemSerialNo = i + 1;
				String sl = Integer.toString(itemSerialNo);
				mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(sl + ". ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
				mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(itemInfo.ItemPrintName, 25), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
				String numStr = Double.toString(itemInfo.Price);
				mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

				// A discount of zero or less prints as a blank column.
				if (itemInfo.DiscountAmount > 0) {
					numStr = Double.toString(itemInfo.DiscountAmount);
					mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
				} else {
					numStr = " ";
					mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
				}

				numStr = Utility.roundOff3Decimal(cInfo.CountryCode, itemInfo.Amount);
				mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

				mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(" ", thirdLinePadding), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
				numStr = Double.toString(itemInfo.Quantity);
				mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

				if (itemInfo.HsnCode != null) {
					numStr = itemInfo.HsnCode;
					mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 15), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
				} else {
					numStr = " ";
					mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 15), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
				}

				if (itemInfo.Tax != null) {
					// A zero IGST rate means the rate shown is CGST + SGST, e.g. "18.0". When cess
					// is present it is appended, e.g. "18.0 + 1.0".
					if (itemInfo.Tax.IgstRate == 0) {
						if (itemInfo.Tax.CessRate > 0) {
							numStr = Double.toString(itemInfo.Tax.CgstRate + itemInfo.Tax.SgstRate) + " + " + Double.toString(itemInfo.Tax.CessRate);
							mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
						} else {
							numStr = Double.toString(itemInfo.Tax.CgstRate + itemInfo.Tax.SgstRate);
							mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
						}

						numStr = Utility.roundOff3Decimal(cInfo.CountryCode, itemInfo.Tax.CgstAmount + itemInfo.Tax.SgstAmount + itemInfo.Tax.CessAmount);

						mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
					} else {
						if (itemInfo.Tax.CessRate > 0) {
							numStr = Double.toString(itemInfo.Tax.IgstRate) + " + " + Double.toString(itemInfo.Tax.CessRate);
							mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
						} else {
							numStr = Double.toString(itemInfo.Tax.IgstRate);
							mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
						}

						numStr = Utility.roundOff3Decimal(cInfo.CountryCode, itemInfo.Tax.IgstAmount + itemInfo.Tax.CessAmount);

						mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

					}

					// This is the item's own tax object, not a copy, so the writes below change
					// itemInfo.Tax itself. The totalGST sum further down reads TotalGstAmount
					// after this recomputation.
					totalItemTax = itemInfo.Tax;

					if (totalItemTax.IgstRate == 0) {
						// For a split tax the combined rate goes into CgstRate, e.g. CGST 9 + SGST
						// 9 gives 18, and that is the key the summary groups on.
						totalItemTax.CgstRate = totalItemTax.CgstRate + totalItemTax.SgstRate;
						totalItemTax.TotalGstAmount = totalItemTax.CgstAmount + totalItemTax.SgstAmount + totalItemTax.CessAmount;
					} else {
						// With IGST, the IGST rate and amount take the CGST slots, so one summary
						// table serves both kinds of tax.
						totalItemTax.CgstRate = totalItemTax.IgstRate;
						totalItemTax.TotalGstAmount = totalItemTax.IgstAmount + totalItemTax.CessAmount;
						totalItemTax.CgstAmount = totalItemTax.IgstAmount;
					}

					// merge into the per-rate GST summary
					boolean present = false;

					// Rows are grouped by exact double equality of the combined rate. The first
					// item seen at a rate becomes the summary row, and later items at that rate
					// add their amounts into that same object.
					for (EMobileItemTax e : totalItemTaxes) {
						if (e.CgstRate == totalItemTax.CgstRate) {
							e.CessAmount += totalItemTax.CessAmount;
							e.CgstAmount += totalItemTax.CgstAmount;
							e.SgstAmount += totalItemTax.SgstAmount;
							e.TotalGstAmount += totalItemTax.TotalGstAmount;
							present = true;
						}
					}

					if (!present) {
						// Only a positive combined rate opens a summary row, so tax-free items
						// never appear in the GST table.
						if (totalItemTax.CgstRate > 0) {
							totalItemTaxes.add(totalItemTax);
						}
					}

				} else {
					// With no tax the two GST columns are padded blank, and the second one still
					// ends the line.
					numStr = " ";
					mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
					mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(numStr, 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
				}

				mBTWrapper.InsertEmptyLines(1);

				// Savings sum every item's DiscountAmount, while totalGST counts only items that
				// have a tax record.
				totalSavings +=itemInfo.DiscountAmount;
				if (itemInfo.Tax != null)
					totalGST += itemInfo.Tax.TotalGstAmount;
			}

			mBTWrapper.WriteSeparatorToPrinter();
		}

		String totalStr = getResources().getString(R.string.print_item_count) + " " + lblCount.getText().toString();
		mBTWrapper.WriteStringToPrinter(totalStr, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

		int totalTaxes = 0;
		
		if(voucherInfo.Taxes!=null)
			totalTaxes = voucherInfo.Taxes.size();
		
		// When bill sundries exist, the net total is printed before them and the grand total
		// after. Otherwise a single total line is printed.
		if (totalTaxes != 0) {
			totalStr = "   " + getResources().getString(R.string.print_net_total_label) + itemTotal.getText().toString();
			mBTWrapper.WriteStringToPrinter(totalStr, (byte) 2, TextAlignment.RIGHT_ALLIGN, true);

			// This grand total line is built now but written after the sundry lines.
			totalStr = "   " + getResources().getString(R.string.print_grand_total_label) + lblGrandTotal.getText().toString();

			for (int i = 0; i < totalTaxes; i++) {
				EMobileVoucherTax tax = voucherInfo.Taxes.get(i);
				String billSundryString = tax.BillSundryName + " @ " + Double.toString(tax.Rate) + "% = " + Double.toString(tax.Amount);
				mBTWrapper.WriteStringToPrinter(billSundryString, (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
			}
		} else {
			totalStr = "   " + getResources().getString(R.string.print_total_label) + lblGrandTotal.getText().toString();
		}

		mBTWrapper.WriteStringToPrinter(totalStr, (byte) 2, TextAlignment.RIGHT_ALLIGN, true);

		int uniqueTaxes = totalItemTaxes.size();

		if (uniqueTaxes > 0) {
			mBTWrapper.WriteSeparatorToPrinter();

			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST %", 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("CGST", 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("SGST", 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Cess", 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
			mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Total GST", 12), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

			mBTWrapper.WriteSeparatorToPrinter();

			for (EMobileItemTax e : totalItemTaxes) {
				mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);

				// The rate label uses the cess rate of the first item merged into this row. The
				// cess amounts are the sum over all items at the rate.
				if (e.CessRate > 0) {
					mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(e.CgstRate) + " + " + Double.toString(e.CessRate), 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
				} else {
					mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(e.CgstRate), 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
				}

				mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(e.CgstAmount), 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
				mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(e.SgstAmount), 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
				mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(e.CessAmount), 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
				mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(e.TotalGstAmount), 12), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

			}
		}
		mBTWrapper.WriteSeparatorToPrinter();

		// These totals are printed with Double.toString, unrounded, unlike the item amounts that
		// go through roundOff3Decimal.
		totalStr = "Total GST      : " + Double.toString(totalGST);
		mBTWrapper.WriteStringToPrinter(totalStr, (byte) 2, TextAlignment.LEFT_ALLIGN, true);

		totalStr = "Total Savings  : " + Double.toString(totalSavings);
		mBTWrapper.WriteStringToPrinter(totalStr, (byte) 2, TextAlignment.LEFT_ALLIGN, true);

		// Net Payable is taken from the on-screen grand total label, not recomputed from the
		// items.
		totalStr = "Net Payable    : " + lblGrandTotal.getText().toString();
		mBTWrapper.WriteStringToPrinter(totalStr, (byte) 2, TextAlignment.LEFT_ALLIGN, true);

		mBTWrapper.WriteSeparatorToPrinter();

		// The footer is written without a line break, so the empty lines that follow finish it.
		mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.print_footer_String), (byte) 0, TextAlignment.LEFT_ALLIGN, false);

		mBTWrapper.InsertEmptyLines(4);
	}
}
