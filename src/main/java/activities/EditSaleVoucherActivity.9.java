package activities;
import adapters.SaleVoucherTaxAdapter;

import aloof.peddle.R;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import controls.DropDownListEx;
import controls.ListViewEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemTax;
import entities.EMobileSalesVoucher;
import entities.EMobileVoucherTax;

import enums.TextAlignment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import utilities.BTPrintWrapper;
import utilities.LogHelper;
import utilities.Utility;

public class EditSaleVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

// section: Instance fields
TextView lblGrandTotal;
EditText txtSGSTRate, txtSGSTAmount, txtCGSTRate, txtCGSTAmount, txtIGSTRate, txtIGSTAmount;
EditText txtCessRate, txtCessAmount;
DropDownListEx ddlCompany;
EMobileCompanyFull companyInfo;
EMobileSalesVoucher voucherInfo;
EMobileItemTax itemTaxDetail;
List<EMobileVoucherTax> taxInfo;
ListViewEx lstTaxes;
SaleVoucherTaxAdapter taxAdapter;
SparseBooleanArray selected;
int amountDecimals;
TextView itemTotal;
TextView taxTotal;
TextView lblCount;
BTPrintWrapper mBTWrapper = null;
// endsection: Instance fields

// section: Tax list builder
private void populateTaxList()
{
	// With no company selected in the drop-down, the activity's companyInfo supplies CountryCode.
	EMobileCompanyFull cf = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
	if (cf == null)
	{
		cf = this.companyInfo;
	}

	this.taxAdapter = new SaleVoucherTaxAdapter(this, this.lstTaxes, this.taxInfo, cf.CountryCode);
	this.lstTaxes.setAdapter(this.taxAdapter);
	this.lstTaxes.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

	this.lstTaxes.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
	{
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
		{
			final int checkedCount = lstTaxes.getCheckedItemCount();
			switch (checkedCount)
			{
				default:
					mode.setTitle(checkedCount + " tax(es) selected");
					break;
			}

			taxAdapter.toggleSelection(position);
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			taxAdapter.removeSelection();
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.voucher_tax_action_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// False tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			try
			{
				switch (item.getItemId())
				{
					case R.id.delete:

						// Keys are adapter positions and values say whether that row is still
						// checked.
						selected = taxAdapter.getSelectedIds();
						EMobileVoucherTax vt;

						// Keys are list positions in ascending order. Removing from the highest
						// position down keeps the lower positions still to be removed pointing at
						// the same rows.
						for (int i = (selected.size() - 1); i >= 0; i--)
						{
							if (selected.valueAt(i))
							{
								vt = taxAdapter.getItem(selected.keyAt(i));
								taxAdapter.remove(vt);
							}
						}

						// The same company fallback as in populateTaxList, so rounding uses the
						// right country.
						EMobileCompanyFull cf = (EMobileCompanyFull) ddlCompany.getSelectedItem();
						if (cf == null)
						{
							cf = companyInfo;
						}

						// The tax total label is refreshed only after all selected rows are
						// removed.
						taxTotal.setText(Utility.roundOffDecimals(cf.CountryCode, amountDecimals, adjustTaxTotal()));
						adjustTaxTotal();

						showMessageToast("Tax(es) deleted successfully.");
						// Finishing the mode triggers onDestroyActionMode, which clears the
						// adapter selection.
						mode.finish(); // Action picked, so close the CAB
						break;

					default:
						return false;
				}

				return true;
			}
			catch (Exception excp)
			{
				LogHelper.writeLog(excp);
				showMessageBox(excp.getMessage());
				// On failure the action mode stays open and the selection is kept.
				return false;
			}
		}
	});
}
// endsection: Tax list builder

// section: UI-state preserver
private void preserveItemTax()
{
	EMobileItemTax itTax = new EMobileItemTax();
	itTax.SgstRate = Utility.parseDouble(txtSGSTRate.getText().toString());
	itTax.SgstAmount = Utility.parseDouble(txtSGSTAmount.getText().toString());

	itTax.CgstRate = Utility.parseDouble(txtCGSTRate.getText().toString());
	itTax.CgstAmount = Utility.parseDouble(txtCGSTAmount.getText().toString());

	itTax.IgstRate = Utility.parseDouble(txtIGSTRate.getText().toString());
	itTax.IgstAmount = Utility.parseDouble(txtIGSTAmount.getText().toString());

	itTax.CessRate = Utility.parseDouble(txtCessRate.getText().toString());
	itTax.CessAmount = Utility.parseDouble(txtCessAmount.getText().toString());

	// Sums every component. Usually only CGST+SGST or only IGST is non-zero, e.g. 9 + 9 + 0 + 2 =
	// 20.
	itTax.TotalGstAmount = itTax.SgstAmount + itTax.CgstAmount + itTax.IgstAmount + itTax.CessAmount;

	this.itemTaxDetail = itTax;
}

// endsection: UI-state preserver

// section: Print voucher
private void printSaleVoucher() throws Exception
{
	// Saving first means a failed save stops printing before the printer is touched.
	if (!saveVoucherInterim(false))
	{
		showMessageToast("Some Error has occured.");
		return;
	}

	// The wrapper is created once and reused by later prints.
	if (this.mBTWrapper == null)
	{
		this.mBTWrapper = new BTPrintWrapper(this);
	}

	// If no printer can be initialised, nothing is printed and the device is not closed here.
	boolean success = this.mBTWrapper.initBluetoothPrintUtilWrapper();
	if (!success)
	{
		showMessageToast("Bluetooth Printer not available.");
		return;
	}

	this.printVoucher();
}

private void printVoucher() throws IOException
{
	if (this.mBTWrapper != null)
	{
		// printer type 0 is the 2 inch printer
		if (this.mBTWrapper.getPrinterType() == 0)
		{
			printOn2Inch();
		}
		else
		{
			printOn3Inch();
		}
		mBTWrapper.CloseBluetoothDevice();
	}
}

private void printOn3Inch() throws IOException
{
	EMobileCompanyFull cf = (EMobileCompanyFull) this.ddlCompany.getSelectedItem();
	if (cf == null)
	{
		cf = this.companyInfo;
	}

	this.mBTWrapper.WriteStringToPrinter(
			cf.Print,
			(byte) 4,
			TextAlignment.CENTER_ALLIGN,
			true);

	if (!cf.Address.isEmpty())
	{
		this.mBTWrapper.WriteStringToPrinter(
				cf.Address,
				(byte) 1,
				TextAlignment.CENTER_ALLIGN,
				true);
	}

	if (!cf.Mobile.isEmpty())
	{
		this.mBTWrapper.WriteStringToPrinter(
				"Contact No: " + cf.Mobile,
				(byte) 1,
				TextAlignment.CENTER_ALLIGN,
				true);
	}

	if (!cf.GSTIN.isEmpty())
	{
		this.mBTWrapper.WriteStringToPrinter(
				"GSTIN: " + cf.GSTIN,
				(byte) 2,
				TextAlignment.CENTER_ALLIGN,
				true);
	}

	this.mBTWrapper.WriteSeparatorToPrinter();

	this.mBTWrapper.WriteStringToPrinter(
			"TAX INVOICE",
			(byte) 2,
			TextAlignment.CENTER_ALLIGN,
			true);

	this.mBTWrapper.WriteSeparatorToPrinter();

	if (!voucherInfo.DateString.isEmpty())
	{
		this.mBTWrapper.WriteStringToPrinter(
				"Date: " + voucherInfo.DateString,
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				true);
	}

	if (!voucherInfo.Number.isEmpty())
	{
		// The SID is appended in brackets only when it is non-null and non-empty.
		if ((voucherInfo.SID != null) && (!voucherInfo.SID.isEmpty()))
		{
			this.mBTWrapper.WriteStringToPrinter(((getResources().getString(R.string.voucher_number_label))
					+ " " + voucherInfo.Number) + " ["
					+ voucherInfo.SID + "]",
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					true);
		}
		else
		{
			this.mBTWrapper.WriteStringToPrinter(
					((getResources().getString(R.string.voucher_number_label)) + " " + voucherInfo.Number),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					true);
		}
	}

	if (!voucherInfo.PartyName.isEmpty())
	{
		this.mBTWrapper.WriteStringToPrinter(
				((getResources().getString(R.string.voucher_party_label)) + " " + voucherInfo.PartyName),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				true);
	}

	if (!voucherInfo.Narration.isEmpty())
	{
		this.mBTWrapper.InsertEmptyLines(1);
		this.mBTWrapper.WriteStringToPrinter(
				voucherInfo.Narration,
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				true);
	}
	else
	{
		this.mBTWrapper.InsertEmptyLines(1);
	}


	mBTWrapper.getPaddedStringLength();
	// The second row of each item starts after this padding, so its 10/15/10/12 columns line up
	// under the first row. Header and data rows must use the same widths: 4/25/10/9/12 on the
	// first row and pad/10/15/10/12 on the second.
	int secondLineStartPadding = mBTWrapper.getSecondLineStartPadding();

	double totalDiscount = 0d;
	double totalGST = 0d;
	int index = 0;
	List<EMobileItemTax> gstItems = new ArrayList<>();

	if (voucherInfo.Items.size() != 0)
	{
		this.mBTWrapper.WriteSeparatorToPrinter();

		this.mBTWrapper.WriteStringToPrinter(
				Utility.getRightPaddedString((getResources().getString(R.string.print_Sno_label)) + " ", 4),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getRightPaddedString((getResources().getString(R.string.print_itemName_label)), 25),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString((getResources().getString(R.string.print_price_label)), 10),
				(byte) 0,
				TextAlignment.RIGHT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("Disc.", 9),
				(byte) 0,
				TextAlignment.RIGHT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString((getResources().getString(R.string.print_amount_label)), 12),
				(byte) 0,
				TextAlignment.RIGHT_ALLIGN,
				true);


		this.mBTWrapper.WriteStringToPrinter(
				Utility.getRightPaddedString(" ", secondLineStartPadding),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString((getResources().getString(R.string.print_quantity_label)), 10),
				(byte) 0,
				TextAlignment.RIGHT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("HSN Code", 15),
				(byte) 0,
				TextAlignment.RIGHT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("GST(%)", 10),
				(byte) 0,
				TextAlignment.RIGHT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("GST Amt.", 12),
				(byte) 0,
				TextAlignment.RIGHT_ALLIGN,
				true);


		this.mBTWrapper.WriteSeparatorToPrinter();

		double amount;
		String amountStr, gstStr;


		for (EMobileItem item : voucherInfo.Items)
		{
			index = index + 1;
			this.mBTWrapper.WriteStringToPrinter(
					Utility.getRightPaddedString(Integer.toString(index) + ". ", 4),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					false);

			String rightPaddedString = Utility.getRightPaddedString(item.ItemPrintName, 25);

			this.mBTWrapper.WriteStringToPrinter(
					rightPaddedString,
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					false);

			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(Double.toString(item.Price), 10),
					(byte) 0,
					TextAlignment.RIGHT_ALLIGN,
					false);

			// Zero or negative discounts print as blanks, but all of them still enter
			// totalDiscount below.
			if (item.DiscountAmount > 0)
			{
				this.mBTWrapper.WriteStringToPrinter(
						Utility.getLeftPaddedString(Double.toString(item.DiscountAmount), 9),
						(byte) 0,
						TextAlignment.RIGHT_ALLIGN,
						false);
			}
			else
			{
				this.mBTWrapper.WriteStringToPrinter(
						Utility.getLeftPaddedString(" ", 9),
						(byte) 0,
						TextAlignment.RIGHT_ALLIGN,
						false);
			}

			amount = item.Amount;

			// Only Amount and GST amounts go through country rounding. Price, discount, quantity
			// and rates print raw via Double.toString, so 100 appears as "100.0".
			amountStr = Utility.roundOff3Decimal(cf.CountryCode, amount);
			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(amountStr, 12),
					(byte) 0,
					TextAlignment.RIGHT_ALLIGN,
					true);

			this.mBTWrapper.WriteStringToPrinter(
					Utility.getRightPaddedString(" ", secondLineStartPadding),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					false);

			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(Double.toString(item.Quantity), 10),
					(byte) 0,
					TextAlignment.RIGHT_ALLIGN,
					false);

			if (item.HsnCode != null)
			{
				this.mBTWrapper.WriteStringToPrinter(
						Utility.getLeftPaddedString(item.HsnCode, 15),
						(byte) 0,
						TextAlignment.RIGHT_ALLIGN,
						false);
			}
			else
			{
				this.mBTWrapper.WriteStringToPrinter(
						Utility.getLeftPaddedString(" ", 15),
						(byte) 0,
						TextAlignment.RIGHT_ALLIGN,
						false);
			}

			// If IGST is 0, print CGST + SGST; otherwise print IGST (cess is added in both cases)
			if (item.Tax != null)
			{
				double totGSTRate, totgstAmount;

				// An IGST rate of exactly 0.0 selects the CGST+SGST layout. With CGST 9, SGST 9
				// and cess 1 the rate column reads "18.0 + 1.0".
				if (item.Tax.IgstRate == 0.0)
				{
					if (item.Tax.CessRate > 0.0)
					{
						totGSTRate = item.Tax.CgstRate + item.Tax.SgstRate;
						gstStr = Double.toString(totGSTRate) + " + " + Double.toString(item.Tax.CessRate);
					}
					else
					{
						totGSTRate = item.Tax.CgstRate + item.Tax.SgstRate;
						gstStr = Double.toString(totGSTRate);
					}
					this.mBTWrapper.WriteStringToPrinter(
							Utility.getLeftPaddedString(gstStr, 10),
							(byte) 0,
							TextAlignment.RIGHT_ALLIGN,
							false);

					totgstAmount = item.Tax.CgstAmount + item.Tax.SgstAmount + item.Tax.CessAmount;
					gstStr = Utility.roundOff3Decimal(cf.CountryCode, totgstAmount);
					this.mBTWrapper.WriteStringToPrinter(
							Utility.getLeftPaddedString(gstStr, 12),
							(byte) 0,
							TextAlignment.RIGHT_ALLIGN,
							true);
				}
				else
				{
					if (item.Tax.CessRate > 0.0)
					{
						totGSTRate = item.Tax.IgstRate;
						gstStr = Double.toString(totGSTRate) + " + " + Double.toString(item.Tax.CessRate);
					}
					else
					{
						totGSTRate = item.Tax.IgstRate;
						gstStr = Double.toString(totGSTRate);
					}
					this.mBTWrapper.WriteStringToPrinter(
							Utility.getLeftPaddedString(gstStr, 10),
							(byte) 0,
							TextAlignment.RIGHT_ALLIGN,
							false);

					totgstAmount = item.Tax.IgstAmount + item.Tax.CessAmount;
					gstStr = Utility.roundOff3Decimal(cf.CountryCode, totgstAmount);
					this.mBTWrapper.WriteStringToPrinter(
							Utility.getLeftPaddedString(gstStr, 12),
							(byte) 0,
							TextAlignment.RIGHT_ALLIGN,
							true);
				}

				EMobileItemTax gstObj;
				boolean taxFound = false;
				// objTax is the same object as item.Tax, not a copy, so the folding below rewrites
				// this item's own tax fields. Once it is added to gstItems, later items of the
				// same slab accumulate into it.
				EMobileItemTax objTax = item.Tax;

				// Fold the total GST rate into CgstRate so items can be grouped by slab;
				// IGST amounts are moved into CgstAmount.
				if (item.Tax.IgstRate == 0.0)
				{
					objTax.CgstRate = objTax.CgstRate + objTax.SgstRate;
					objTax.TotalGstAmount = objTax.CgstAmount + objTax.SgstAmount + objTax.CessAmount;
				}
				else
				{
					objTax.CgstRate = objTax.IgstRate;
					objTax.TotalGstAmount = objTax.IgstAmount + objTax.CessAmount;
					// For IGST items the IGST amount now sits in CgstAmount, so the summary's CGST
					// column shows it for these items. SgstAmount is left as stored.
					objTax.CgstAmount = objTax.IgstAmount;
				}

				for (EMobileItemTax itemTax : gstItems)
				{
					gstObj = itemTax;
					// The slab key is the folded rate compared with exact double equality. CGST 9
					// + SGST 9 folds to 18.0, and IGST 18 also gives 18.0, so intra- and
					// inter-state items share one slab row. Cess rate is not part of the key.
					if (gstObj.CgstRate == objTax.CgstRate)
					{
						taxFound = true;
						gstObj.CessAmount += objTax.CessAmount;
						gstObj.CgstAmount += objTax.CgstAmount;
						gstObj.SgstAmount += objTax.SgstAmount;

						gstObj.TotalGstAmount += objTax.TotalGstAmount;
					}
				}

				// The loop has no break, but each rate enters gstItems at most once, so at most
				// one entry matches. Zero-rate items never start a slab, so they never reach the
				// summary table.
				if (taxFound == false)
				{
					// zero gst rate item not required to print in the billing
					if (objTax.CgstRate > 0)
					{
						gstItems.add(objTax);
					}
				}
			}
			else
			{
				this.mBTWrapper.WriteStringToPrinter(
						Utility.getLeftPaddedString(" ", 10),
						(byte) 0,
						TextAlignment.RIGHT_ALLIGN,
						false);
				this.mBTWrapper.WriteStringToPrinter(
						Utility.getLeftPaddedString(" ", 12),
						(byte) 0,
						TextAlignment.RIGHT_ALLIGN,
						true);
			}
			
			this.mBTWrapper.InsertEmptyLines(1);
			totalDiscount += item.DiscountAmount;
			if (item.Tax != null)
			{
				// This reads TotalGstAmount after the fold above recomputed it, including cess.
				// Example: CGST 9.0 + SGST 9.0 + cess 1.5 adds 19.5.
				totalGST += item.Tax.TotalGstAmount;
			}
		}
		this.mBTWrapper.WriteSeparatorToPrinter();
	}

	String label, labelWithValue;

	label = (getResources().getString(R.string.print_item_count));
	// The item count comes from the on-screen label, not from Items.size().
	labelWithValue = label + " " + lblCount.getText().toString();

	this.mBTWrapper.WriteStringToPrinter(
			labelWithValue,
			(byte) 0,
			TextAlignment.LEFT_ALLIGN,
			true);

	int taxesCount = 0;
	// A null tax list is treated as no taxes.
	if (voucherInfo.Taxes != null)
	{
		taxesCount = voucherInfo.Taxes.size();
	}


	// With voucher taxes, the net total prints first, then one line per tax, then the grand total.
	// Without them, only the plain total label prints.
	if (taxesCount != 0)
	{

		label = (getResources().getString(R.string.print_net_total_label));
		labelWithValue = "   " + label + itemTotal.getText().toString();
		this.mBTWrapper.WriteStringToPrinter(
				labelWithValue,
				(byte) 2,
				TextAlignment.RIGHT_ALLIGN,
				true);

		// Built before the tax loop but printed after it, at the shared write below.
		labelWithValue = "   " + (getResources().getString(R.string.print_grand_total_label)) + lblGrandTotal.getText().toString();

		for (int i = 0; i < taxesCount; i++)
		{
			EMobileVoucherTax taxItem = voucherInfo.Taxes.get(i);
			// Rate 5.0 and Amount 12.5 give "<name> @ 5.0% = 12.5".
			String taxLine = taxItem.BillSundryName + " @ " + Double.toString(taxItem.Rate) + "% = " + Double.toString(taxItem.Amount);
			this.mBTWrapper.WriteStringToPrinter(
					taxLine,
					(byte) 0,
					TextAlignment.RIGHT_ALLIGN,
					true);
		}
	}
	else
	{
		labelWithValue = "   " + (getResources().getString(R.string.print_total_label)) + lblGrandTotal.getText().toString();
	}

	this.mBTWrapper.WriteStringToPrinter(
			labelWithValue,
			(byte) 2,
			TextAlignment.RIGHT_ALLIGN,
			true);

	String gstSlab;
	String cgst, sgst, cess, totalGst;
	// The slab table appears only when at least one item has a non-zero folded rate.
	if (gstItems.size() > 0)
	{

		this.mBTWrapper.WriteSeparatorToPrinter();
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString(" ", 4),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("GST %", 10),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("CGST", 12),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("SGST", 12),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("Cess", 12),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				false);
		this.mBTWrapper.WriteStringToPrinter(
				Utility.getLeftPaddedString("Total GST", 12),
				(byte) 0,
				TextAlignment.LEFT_ALLIGN,
				true);
		this.mBTWrapper.WriteSeparatorToPrinter();

		for (EMobileItemTax gstObj : gstItems)
		{
			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(" ", 4),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					false);

			if (gstObj.CessRate > 0.0)
			{
				// The slab label uses the CessRate of the first item that opened this slab, even
				// if later merged items carry a different cess rate.
				gstSlab = Double.toString(gstObj.CgstRate) + " + " + Double.toString(gstObj.CessRate);
			}
			else
			{
				gstSlab = Double.toString(gstObj.CgstRate);
			}
			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(gstSlab, 10),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					false);

			cgst = Double.toString(gstObj.CgstAmount);
			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(cgst, 12),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					false);

			sgst = Double.toString(gstObj.SgstAmount);
			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(sgst, 12),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					false);

			cess = Double.toString(gstObj.CessAmount);

			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(cess, 12),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					false);

			totalGst = Double.toString(gstObj.TotalGstAmount);
			this.mBTWrapper.WriteStringToPrinter(
					Utility.getLeftPaddedString(totalGst, 12),
					(byte) 0,
					TextAlignment.LEFT_ALLIGN,
					true);
		}
	}
	// The totals are printed unrounded via Double.toString, unlike the per-item amounts.
	String gst = Double.toString(totalGST);
	String discount = Double.toString(totalDiscount);
	// Net Payable repeats the on-screen grand-total text rather than a recomputed figure.
	String grandtotal = lblGrandTotal.getText().toString();

	this.mBTWrapper.WriteSeparatorToPrinter();
	labelWithValue = "Total GST      : " + gst;

	this.mBTWrapper.WriteStringToPrinter(
			labelWithValue,
			(byte) 2,
			TextAlignment.LEFT_ALLIGN,
			true);

	labelWithValue = "Total Savings  : " + discount;

	this.mBTWrapper.WriteStringToPrinter(
			labelWithValue,
			(byte) 2,
			TextAlignment.LEFT_ALLIGN,
			true);

	labelWithValue = "Net Payable    : " + grandtotal;

	this.mBTWrapper.WriteStringToPrinter(
			labelWithValue,
			(byte) 2,
			TextAlignment.LEFT_ALLIGN,
			true);

	this.mBTWrapper.WriteSeparatorToPrinter();

	// The footer ends without a newline. The blank lines after it end that line and feed the paper
	// on.
	label = getResources().getString(R.string.print_footer_String);

	this.mBTWrapper.WriteStringToPrinter(
			label,
			(byte) 0,
			TextAlignment.LEFT_ALLIGN,
			false);

	this.mBTWrapper.InsertEmptyLines(4);

}

// endsection: Print voucher

}
