package activities;

import aloof.peddle.R;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;
import business.SyncData;
import controls.DropDownListEx;
import controls.SignatureView;

import entities.EKeyValuePair;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemTax;
import entities.EMobilePurchaseVoucher;
import entities.EMobileVoucherTax;

import enums.TextAlignment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import requests.SyncPurchaseVoucherRequest;

import utilities.BTPrintWrapper;
import utilities.LogHelper;
import utilities.Utility;

public class EditPurchaseVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    EMobilePurchaseVoucher voucherInfo;
    EMobileCompanyFull companyInfo;

    DropDownListEx ddlCompany;
    SignatureView svSignature;
    CheckBox chkIgnoreSignature;

    TextView lblCount, itemTotal, lblGrandTotal, lblClearSignature;
    BTPrintWrapper mBTWrapper;


    /**
     * Prints the voucher as a receipt on the Bluetooth printer. The item table uses 32-character
     * lines. Address, Mobile, GSTIN, DateString, Number, PartyName and Narration are called with
     * isEmpty() unchecked, so each must be non-null; only SID, HsnCode and Tax are null-checked.
     */
    private void printOn2Inch() throws IOException {
        EMobileCompanyFull oCompanyInfo = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        // With nothing selected in the company drop-down, the receipt falls back to the activity's
        // companyInfo.
        if(oCompanyInfo == null)
            oCompanyInfo = companyInfo;

        mBTWrapper.WriteStringToPrinter(oCompanyInfo.Print, (byte)4, TextAlignment.CENTER_ALLIGN, true);

        if(!oCompanyInfo.Address.isEmpty())
            mBTWrapper.WriteStringToPrinter(oCompanyInfo.Address, (byte)1, TextAlignment.CENTER_ALLIGN, true);

        if(!oCompanyInfo.Mobile.isEmpty())
            mBTWrapper.WriteStringToPrinter("Contact No: " + oCompanyInfo.Mobile, (byte)1, TextAlignment.CENTER_ALLIGN, true);

        if(!oCompanyInfo.GSTIN.isEmpty())
            mBTWrapper.WriteStringToPrinter("GSTIN: " + oCompanyInfo.GSTIN, (byte)2, TextAlignment.CENTER_ALLIGN, true);

        mBTWrapper.WriteSeparatorToPrinter();
        mBTWrapper.WriteStringToPrinter("TAX INVOICE", (byte)2, TextAlignment.CENTER_ALLIGN, true);
        mBTWrapper.WriteSeparatorToPrinter();

        if(!voucherInfo.DateString.isEmpty())
            mBTWrapper.WriteStringToPrinter("Date: " + voucherInfo.DateString, (byte)0, TextAlignment.LEFT_ALLIGN, true);

        if(!voucherInfo.Number.isEmpty()) {
            if(voucherInfo.SID != null && !voucherInfo.SID.isEmpty())
                mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number + " [" + voucherInfo.SID + "]", (byte)0, TextAlignment.LEFT_ALLIGN, true);
            else
                mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number, (byte)0, TextAlignment.LEFT_ALLIGN, true);
        }

        if(!voucherInfo.PartyName.isEmpty())
            mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_party_label) + " " + voucherInfo.PartyName, (byte)0, TextAlignment.LEFT_ALLIGN, true);

        // One blank line is written before the item table whether or not there is a narration.
        if(!voucherInfo.Narration.isEmpty()) {
            mBTWrapper.InsertEmptyLines(1);
            mBTWrapper.WriteStringToPrinter(voucherInfo.Narration, (byte)0, TextAlignment.LEFT_ALLIGN, true);
        }
        else
            mBTWrapper.InsertEmptyLines(1);

        mBTWrapper.getPaddedStringLength();
        mBTWrapper.getSecondLineStartPadding();
        int iCount = voucherInfo.Items.size();
        List<EMobileItemTax> taxes = new ArrayList<>();
        double totalGST = 0, totalSavings = 0;
        EMobileItemTax tax;
        boolean bExists = false;

        // With no items, no table is printed and the GST summary stays empty, so only totals and
        // the footer follow.
        if(iCount != 0) {
            mBTWrapper.WriteSeparatorToPrinter();

            // Each item takes three printed lines, and these header widths must match the per-item
            // widths below: 4+20+8 = 32, then 7+9+8 = 24, then 10+8+9 = 27.
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_Sno_label) + " ", 4), (byte)0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(getResources().getString(R.string.print_itemName_label), 20), (byte)0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_price_label), 8), (byte)0, TextAlignment.LEFT_ALLIGN, true);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Disc.", 7), (byte)0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_amount_label), 9), (byte)0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_quantity_label), 8), (byte)0, TextAlignment.LEFT_ALLIGN, true);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("HSN Code", 10), (byte)0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST(%)", 8), (byte)0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST Amt.", 9), (byte)0, TextAlignment.LEFT_ALLIGN, true);
            mBTWrapper.WriteSeparatorToPrinter();

            for (int i = 0; i < iCount; i++) {
                EMobileItem srii = voucherInfo.Items.get(i);

                String sno = Integer.toString(i+1);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(sno + ". ", 4), (byte)0, TextAlignment.LEFT_ALLIGN, false);

                String sItemPrintName = srii.ItemPrintName;
                mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(sItemPrintName, 20), (byte)0, TextAlignment.LEFT_ALLIGN, false);

                // Double.toString prints raw values, e.g. 100 as "100.0" and 12.5 as "12.5"; only
                // Amount and GST amounts go through roundOff3Decimal.
                String strSellPrice = Double.toString(srii.Price);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strSellPrice, 8), (byte)0, TextAlignment.LEFT_ALLIGN, true);

                if(srii.DiscountAmount > 0) {
                    String strDiscAmt = Double.toString(srii.DiscountAmount);
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strDiscAmt, 7), (byte)0, TextAlignment.LEFT_ALLIGN, false);
                }
                else
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 7), (byte)0, TextAlignment.LEFT_ALLIGN, false);

                String strAmount = Utility.roundOff3Decimal(oCompanyInfo.CountryCode, srii.Amount);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strAmount, 9), (byte)0, TextAlignment.LEFT_ALLIGN, false);

                String strQty = Double.toString(srii.Quantity);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strQty, 8), (byte)0, TextAlignment.LEFT_ALLIGN, true);

                if(srii.HsnCode != null)
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(srii.HsnCode, 10), (byte)0, TextAlignment.LEFT_ALLIGN, false);
                else
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 10), (byte)0, TextAlignment.LEFT_ALLIGN, false);

                if(srii.Tax != null) {
                    // IgstRate of 0 selects the CGST + SGST form, and the printed rate is their
                    // sum, e.g. 9 + 9 shows "18.0".
                    if(srii.Tax.IgstRate == 0) {
                        if(srii.Tax.CessRate > 0)
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString((Double.toString(srii.Tax.CgstRate + srii.Tax.SgstRate) + " + " + Double.toString(srii.Tax.CessRate)), 8), (byte)0, TextAlignment.RIGHT_ALLIGN, false);
                        else
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(srii.Tax.CgstRate + srii.Tax.SgstRate), 8), (byte)0, TextAlignment.RIGHT_ALLIGN, false);

                        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Utility.roundOff3Decimal(oCompanyInfo.CountryCode, srii.Tax.CgstAmount + srii.Tax.SgstAmount + srii.Tax.CessAmount), 9), (byte)0, TextAlignment.RIGHT_ALLIGN, true);
                    }
                    else {
                        if(srii.Tax.CessRate > 0)
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString((Double.toString(srii.Tax.IgstRate) + " + " + Double.toString(srii.Tax.CessRate)), 8), (byte)0, TextAlignment.RIGHT_ALLIGN, false);
                        else
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(srii.Tax.IgstRate), 8), (byte)0, TextAlignment.RIGHT_ALLIGN, false);

                        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Utility.roundOff3Decimal(oCompanyInfo.CountryCode, srii.Tax.IgstAmount + srii.Tax.CessAmount), 9), (byte)0, TextAlignment.RIGHT_ALLIGN, true);
                    }

                    // tax refers to the item's own Tax object, so the assignments below change the
                    // item's values too. The totalGST line at the end of the loop reads the
                    // TotalGstAmount set here, so it must stay after this block.
                    tax = srii.Tax;

                    // CgstRate is reused as the combined rate and becomes the summary's grouping
                    // key. For IGST items it takes IgstRate and CgstAmount takes IgstAmount, so
                    // CGST 9 + SGST 9 and IGST 18 both fall under key 18.0. The IGST amount then
                    // shows in the summary's CGST column.
                    if(srii.Tax.IgstRate == 0) {
                        tax.CgstRate += tax.SgstRate;
                        tax.TotalGstAmount = tax.CgstAmount + tax.SgstAmount + tax.CessAmount;
                    }
                    else {
                        tax.CgstRate = tax.IgstRate;
                        tax.TotalGstAmount = tax.IgstAmount + tax.CessAmount;
                        tax.CgstAmount = tax.IgstAmount;
                    }

                    bExists = false;

                    // accumulate into the summary row that has the same GST rate
                    for (EMobileItemTax taxAmount : taxes) {
                        // Rates are compared with exact double equality. Rows in taxes never share
                        // a rate, so at most one row matches.
                        if (taxAmount.CgstRate == tax.CgstRate) {
                            taxAmount.CessAmount = taxAmount.CessAmount + tax.CessAmount;
                            taxAmount.CgstAmount = taxAmount.CgstAmount + tax.CgstAmount;
                            taxAmount.SgstAmount = taxAmount.SgstAmount + tax.SgstAmount;
                            taxAmount.TotalGstAmount = taxAmount.TotalGstAmount + tax.TotalGstAmount;
                            bExists = true;
                        }
                    }

                    // The first item with a new rate becomes the summary row itself, and later
                    // items with that rate add into it. Rate 0 never gets a row, but its
                    // TotalGstAmount still counts in totalGST.
                    if (bExists == false && tax.CgstRate > 0)
                        taxes.add(tax);
                }
                else {
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 8), (byte)0, TextAlignment.LEFT_ALLIGN, false);
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 9), (byte)0, TextAlignment.LEFT_ALLIGN, true);
                }

                mBTWrapper.InsertEmptyLines(1);

                totalSavings += srii.DiscountAmount;
                if(srii.Tax != null)
                    totalGST += srii.Tax.TotalGstAmount;
            }

            mBTWrapper.WriteSeparatorToPrinter();
        }

        // Item count, net total and grand total are taken from the on-screen labels, not computed
        // here.
        String sCount = getResources().getString(R.string.print_item_count) + lblCount.getText().toString();
        mBTWrapper.WriteStringToPrinter(sCount, (byte)0, TextAlignment.LEFT_ALLIGN, true);

        int taxLength = 0;

        if(voucherInfo.Taxes != null)
            taxLength = voucherInfo.Taxes.size();
        else
            taxLength = 0;

        String grandTotal = "";

        // When bill sundries exist, the net total is printed, then one line per sundry, then the
        // grand-total label. Otherwise only the plain total label is used.
        if(taxLength != 0) {
            String net = "   " + getResources().getString(R.string.print_net_total_label) + itemTotal.getText().toString();
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(net, 32), (byte)2, TextAlignment.RIGHT_ALLIGN, true);

            grandTotal = "   " + getResources().getString(R.string.print_grand_total_label) + lblGrandTotal.getText().toString();

            String taxStr = "";

            for(int i = 0; i < taxLength; i++) {
                EMobileVoucherTax billTax = voucherInfo.Taxes.get(i);
                taxStr = billTax.BillSundryName + " @ " + Double.toString(billTax.Rate) + "% = " + Double.toString(billTax.Amount);

                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(taxStr, 32), (byte)0, TextAlignment.RIGHT_ALLIGN, true);
            }
        }
        else
            grandTotal = "   " + getResources().getString(R.string.print_total_label) + lblGrandTotal.getText().toString();

        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(grandTotal, 32), (byte)2, TextAlignment.RIGHT_ALLIGN, true);

        if(taxes.size() > 0) {
            mBTWrapper.WriteSeparatorToPrinter();

            // The summary line is 4+8+9+9+9+9 = 48 characters wide.
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 4), (byte)0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST %", 8), (byte)0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("CGST", 9), (byte)0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("SGST", 9), (byte)0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Cess", 9), (byte)0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Total GST", 9), (byte)0, TextAlignment.LEFT_ALLIGN, true);

            mBTWrapper.WriteSeparatorToPrinter();

            for (EMobileItemTax taxAmount : taxes) {
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 4), (byte)0, TextAlignment.LEFT_ALLIGN, false);

                if(taxAmount.CessRate > 0)
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString((Double.toString(taxAmount.CgstRate) + " + " + Double.toString(taxAmount.CessRate)), 8), (byte)0, TextAlignment.LEFT_ALLIGN, false);
                else
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxAmount.CgstRate), 8), (byte)0, TextAlignment.LEFT_ALLIGN, false);

                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxAmount.CgstAmount), 9), (byte)0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxAmount.SgstAmount), 9), (byte)0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxAmount.CessAmount), 9), (byte)0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxAmount.TotalGstAmount), 9), (byte)0, TextAlignment.LEFT_ALLIGN, true);
            }
        }

        mBTWrapper.WriteSeparatorToPrinter();

        // totalGST and totalSavings are the sums built in the item loop. totalSavings adds every
        // DiscountAmount, including ones left blank because they are not above zero.
        mBTWrapper.WriteStringToPrinter("Total GST      : " + Double.toString(totalGST), (byte)2, TextAlignment.LEFT_ALLIGN, true);
        mBTWrapper.WriteStringToPrinter("Total Savings  : " + Double.toString(totalSavings), (byte)2, TextAlignment.LEFT_ALLIGN, true);
        mBTWrapper.WriteStringToPrinter("Net Payable    : " + lblGrandTotal.getText().toString(), (byte)2, TextAlignment.LEFT_ALLIGN, true);
        mBTWrapper.WriteSeparatorToPrinter();

        mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.print_footer_String), (byte)0, TextAlignment.LEFT_ALLIGN, false);

        mBTWrapper.InsertEmptyLines(4);
    }


    /**
     * Uploads the voucher with this MID to the server. A progress dialog blocks the screen while
     * the request runs.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {
		Context context; ProgressDialog pDlg;

		public HttpAsyncTaskForSyncing(Context context) {
			this.context = context;
		}
		
		@Override
    protected void onPreExecute() {
      super.onPreExecute();
			pDlg = new ProgressDialog(context);		
			pDlg.setMessage("Syncing the data. Please wait...");
			pDlg.setIndeterminate(false);
			// Not cancelable, so the user cannot act on the voucher while it is being sent.
			pDlg.setCancelable(false);
			pDlg.show();    
    }

    @Override
    protected EKeyValuePair doInBackground(String... urls) {

    	SyncData data = new SyncData(EditPurchaseVoucherActivity.this);
        EKeyValuePair result = null;
        EMobilePurchaseVoucher pv = null;

        try {
            // The voucher is reloaded from local storage by MID rather than sent from the
            // in-memory voucherInfo, so unsaved screen edits are not sent.
            pv = (EMobilePurchaseVoucher) data.getVoucher(voucherInfo.MID);
            SyncPurchaseVoucherRequest request = new SyncPurchaseVoucherRequest();
            request.UserID = pv.UserID;
            request.PurchaseVoucher = pv;

            boolean state = sendDataToServer(urls[0] +"/SyncPurchaseVoucher", request);
            // Key is the MID as a string and Value is the Boolean outcome; onPostExecute relies on
            // both.
            result = new EKeyValuePair(String.valueOf(voucherInfo.MID), Boolean.valueOf(state));
        } catch (Exception e) {
            LogHelper.writeLog(e);
        }

        return result;
    }

    @Override
    protected void onPostExecute(EKeyValuePair result) {
        super.onPostExecute(result);

        // The dialog is dismissed before any message box so the two do not overlap.
        if(pDlg != null && pDlg.isShowing())
        	pDlg.dismiss();

        try {
            if(result == null)
                showMessageBox("Could not perform the operation.");
            else if((Boolean)result.Value) {
                showMessageBox(String.format("Purchase Voucher \"MID-%s\" synced successfully.", result.Key));
                // Status 2 is set only on success. The header and signature tabs are then
                // disabled, the signature controls hidden, and the options menu rebuilt.
                voucherInfo.Status = 2;
                enableDisableView(findViewById(R.id.header_tab), false);
                enableDisableView(findViewById(R.id.signature_tab), false);
                chkIgnoreSignature.setVisibility(View.GONE);
                lblClearSignature.setVisibility(View.GONE);
                svSignature.setEnabled(false);
                invalidateOptionsMenu();
            }
            else {
                showMessageBox(String.format("Purchase Voucher \"MID-%s\" could not be synced.", result.Key));
                // Status 1 is set when the server reports failure. A null result leaves Status
                // unchanged.
                voucherInfo.Status = 1;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }
	}
}
