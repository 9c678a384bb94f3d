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
import entities.EMobilePurchaseQuotationVoucher;
import entities.EMobileVoucherTax;

import enums.TextAlignment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import requests.SyncPurchaseQuotationVoucherRequest;

import utilities.BTPrintWrapper;
import utilities.LogHelper;
import utilities.Utility;

@SuppressWarnings("deprecation")
public class EditPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    EMobilePurchaseQuotationVoucher voucherInfo;
    EMobileCompanyFull companyInfo;
    DropDownListEx ddlCompany;
    TextView lblCount;
    TextView itemTotal;
    CheckBox chkIgnoreSignature;
    TextView lblGrandTotal;
    SignatureView svSignature;
    TextView lblClearSignature;
    BTPrintWrapper mBTWrapper;


    /**
     * Prints the voucher for a 2-inch printer. Item rows are padded to 32 columns, the same width
     * the footer lines are padded to. Every item takes three printed lines. The last argument of
     * each write ends the current line.
     */
    private void printOn2Inch() throws IOException {
        // Falls back to the user's own company when none is selected in the drop-down, so the rest
        // of the method can read company fields directly.
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // in case the company is not selected from the drop down then take the company details of the user
        if (company == null) company = companyInfo;

        //Print Company Details such as Company Name, Address, Number
        mBTWrapper.WriteStringToPrinter(company.Print, (byte) 4, TextAlignment.CENTER_ALLIGN, true);
        // Address, Mobile and GSTIN are dereferenced without a null check, so they must be
        // non-null (possibly empty).
        if (!company.Address.isEmpty())
            mBTWrapper.WriteStringToPrinter(company.Address, (byte) 1, TextAlignment.CENTER_ALLIGN, true);
        if (!company.Mobile.isEmpty())
            mBTWrapper.WriteStringToPrinter("Contact No: " + company.Mobile, (byte) 1, TextAlignment.CENTER_ALLIGN, true);
        if (!company.GSTIN.isEmpty())
            mBTWrapper.WriteStringToPrinter("GSTIN: " + company.GSTIN, (byte) 2, TextAlignment.CENTER_ALLIGN, true);

        mBTWrapper.WriteSeparatorToPrinter();
        //Voucher Name
        mBTWrapper.WriteStringToPrinter("PURCHASE QUOTATION", (byte) 2, TextAlignment.CENTER_ALLIGN, true);
        mBTWrapper.WriteSeparatorToPrinter();

        //Voucher Date
        if (!voucherInfo.DateString.isEmpty())
            mBTWrapper.WriteStringToPrinter("Date: " + voucherInfo.DateString, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

        //Voucher Number & Serial Number
        if (!voucherInfo.Number.isEmpty()) {
            // SID is the only voucher field here that is null-checked. DateString, Number,
            // PartyName and Narration must be non-null.
            if (voucherInfo.SID != null && !voucherInfo.SID.isEmpty()) {
                mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number + " [" + voucherInfo.SID + "]", (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            } else {
                mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            }
        }
        //Party Name
        if (!voucherInfo.PartyName.isEmpty())
            mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_party_label) + " " + voucherInfo.PartyName, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
        //Narration
        if (!voucherInfo.Narration.isEmpty()) {
            // A blank line is printed in both branches, so the table always starts after one empty
            // line.
            mBTWrapper.InsertEmptyLines(1);
            mBTWrapper.WriteStringToPrinter(voucherInfo.Narration, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
        } else {
            mBTWrapper.InsertEmptyLines(1);
        }

        mBTWrapper.getPaddedStringLength();
        mBTWrapper.getSecondLineStartPadding();

        //Table Header
        int itemCount = 1;
        double totalSavings = 0;
        double totalGst = 0;

        int itemSize = voucherInfo.Items.size();
        List<EMobileItemTax> taxList = new ArrayList<>();

        // With no items, no table is printed, taxList stays empty and both totals print as 0.0.
        if (itemSize != 0) {
            mBTWrapper.WriteSeparatorToPrinter();
            //Start Headings
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_Sno_label) + " ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(getResources().getString(R.string.print_itemName_label), 20), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_price_label), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            // Second header line: 7 + 9 + 8 columns. These widths must match the item row writes
            // below.
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Disc.", 7), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_amount_label), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_quantity_label), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

            // Third header line: 10 + 8 + 9 columns.
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("HSN Code", 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST(%)", 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST Amt.", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

            //End Headings
            mBTWrapper.WriteSeparatorToPrinter();

            //Start of Items List
            for (EMobileItem item : voucherInfo.Items) {

                String serialNo = Integer.toString(itemCount++);
                //serial number
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(serialNo + ". ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                //item print name
                mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(item.ItemPrintName, 20), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                //item price
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(item.Price), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

                //item discount amount
                if (item.DiscountAmount > 0) {
                    // A discount of zero or less prints as blank padding. It is still added to
                    // totalSavings below.
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(item.DiscountAmount), 7), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                } else {
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 7), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                }
                //item amount
                String amountString = Utility.roundOff3Decimal(company.CountryCode, item.Amount);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(amountString, 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                //item quantity
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(item.Quantity), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, true);


                //hsn code of the item
                if (item.HsnCode != null) {
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(item.HsnCode, 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                } else {
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                }

                //Tax of the item
                if (item.Tax != null) {
                    //IgstRate == 0 means CGST and SGST are applied instead of IGST.
                    if (item.Tax.IgstRate == 0) {
                        // With cess, the rate column shows the combined GST rate and the cess
                        // rate, e.g. CGST 9 + SGST 9 with cess 12 prints "18.0 + 12.0".
                        if (item.Tax.CessRate > 0) {
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString((Double.toString(item.Tax.CgstRate + item.Tax.SgstRate) + " + " + Double.toString(item.Tax.CessRate)), 8), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        } else {
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(item.Tax.CgstRate + item.Tax.SgstRate), 8), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        }
                        String itemTaxAmountString = Utility.roundOff3Decimal(company.CountryCode, item.Tax.CgstAmount + item.Tax.SgstAmount + item.Tax.CessAmount);
                        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(itemTaxAmountString, 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
                    } else {
                        if (item.Tax.CessRate > 0) {
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString((Double.toString(item.Tax.IgstRate) + " + " + Double.toString(item.Tax.CessRate)), 8), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        } else {
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(item.Tax.IgstRate), 8), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        }

                        String itemTaxAmountString = Utility.roundOff3Decimal(company.CountryCode, (item.Tax.IgstAmount + item.Tax.CessAmount));
                        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(itemTaxAmountString, 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
                    }

                    // item_taxInfo is the same object as item.Tax, not a copy. The lines below
                    // overwrite the item's own tax fields.
                    EMobileItemTax item_taxInfo = item.Tax;
                    if (item.Tax.IgstRate == 0) {
                        // From here on, CgstRate holds the combined rate, e.g. CGST 9 + SGST 9
                        // becomes CgstRate 18. For IGST items, CgstRate and CgstAmount take the
                        // IGST values, so both kinds merge by total rate.
                        item_taxInfo.CgstRate = item_taxInfo.CgstRate + item_taxInfo.SgstRate;
                        item_taxInfo.TotalGstAmount = item_taxInfo.CgstAmount + item_taxInfo.SgstAmount + item_taxInfo.CessAmount;
                    } else {
                        item_taxInfo.CgstRate = item_taxInfo.IgstRate;
                        item_taxInfo.TotalGstAmount = item_taxInfo.IgstAmount + item_taxInfo.CessAmount;
                        item_taxInfo.CgstAmount = item_taxInfo.IgstAmount;
                    }

                    // Groups taxes by combined rate only. Cess rate is not part of the key.
                    // Matching entries accumulate this item's amounts.
                    boolean taxAlreadyExists = false;
                    for (EMobileItemTax temp : taxList) {
                        if (temp.CgstRate == item_taxInfo.CgstRate) {
                            temp.CessAmount = temp.CessAmount + item_taxInfo.CessAmount;
                            temp.CgstAmount = temp.CgstAmount + item_taxInfo.CgstAmount;
                            temp.SgstAmount = temp.SgstAmount + item_taxInfo.SgstAmount;
                            temp.TotalGstAmount = temp.TotalGstAmount + item_taxInfo.TotalGstAmount;
                            taxAlreadyExists = true;
                        }
                    }

                    // A new rate adds this item's own tax object to the list, so later items with
                    // the same rate also add into that item's Tax. Rate 0 is never listed.
                    if (!taxAlreadyExists && item_taxInfo.CgstRate > 0) {
                        taxList.add(item_taxInfo);
                    }
                } else {
                    // Blank padding keeps the third line aligned when the item has no tax.
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

                }


                mBTWrapper.InsertEmptyLines(1);
                totalSavings = totalSavings + item.DiscountAmount;
                if (item.Tax != null) {
                    // Must follow the block above, because TotalGstAmount is only set there.
                    totalGst = totalGst + item.Tax.TotalGstAmount;
                }

            }
            mBTWrapper.WriteSeparatorToPrinter();
        }
        //End of Items List

        //Page Footer
        String temp = getResources().getString(R.string.print_item_count) + lblCount.getText().toString();
        mBTWrapper.WriteStringToPrinter(temp, (byte) 0, TextAlignment.LEFT_ALLIGN, true);


        // A null Taxes list is treated as empty.
        int billSundryListSize = voucherInfo.Taxes != null ? voucherInfo.Taxes.size() : 0;
        if (billSundryListSize != 0) {
            temp = "   " + getResources().getString(R.string.print_net_total_label) + itemTotal.getText().toString();
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(temp, 32), (byte) 2, TextAlignment.RIGHT_ALLIGN, true);
            // The grand total line is built here but printed after the bill sundry loop, so it
            // appears below them.
            temp = "   " + getResources().getString(R.string.print_grand_total_label) + lblGrandTotal.getText().toString();
            for (int i = 0; i < billSundryListSize; i++) {
                EMobileVoucherTax bs = voucherInfo.Taxes.get(i);
                String billSundryName = bs.BillSundryName;
                String billSundryRate = Double.toString(bs.Rate);
                String BillSundryAmount = Double.toString(bs.Amount);

                String billSundryString = billSundryName + " @ " + billSundryRate + "% = " + BillSundryAmount;
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(billSundryString, 32), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
            }
        } else {
            // Without bill sundries, only a plain total line is printed, with no net total.
            temp = "   " + getResources().getString(R.string.print_total_label) + lblGrandTotal.getText().toString();
        }

        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(temp, 32), (byte) 2, TextAlignment.RIGHT_ALLIGN, true);

        //Display the GST summary per rate if any taxed item was collected.
        if (taxList.size() > 0) {
            mBTWrapper.WriteSeparatorToPrinter();
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST %", 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("CGST", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("SGST", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Cess", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Total GST", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

            mBTWrapper.WriteSeparatorToPrinter();
            for (EMobileItemTax tempTax : taxList) {
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                if (tempTax.CessRate > 0) {
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tempTax.CgstRate) + " + " + Double.toString(tempTax.CessRate), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                } else {
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tempTax.CgstRate), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                }

                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tempTax.CgstAmount), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tempTax.SgstAmount), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tempTax.CessAmount), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tempTax.TotalGstAmount), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            }
        }

        // Display Total GST, Savings and Net Payable
        mBTWrapper.WriteSeparatorToPrinter();

        // Totals are printed as raw doubles, unlike item amounts, which go through
        // roundOff3Decimal.
        mBTWrapper.WriteStringToPrinter("Total GST      : " + Double.toString(totalGst), (byte) 2, TextAlignment.LEFT_ALLIGN, true);
        mBTWrapper.WriteStringToPrinter("Total Savings  : " + Double.toString(totalSavings), (byte) 2, TextAlignment.LEFT_ALLIGN, true);
        // Net Payable is the on-screen grand total, not a value computed here.
        mBTWrapper.WriteStringToPrinter("Net Payable    : " + lblGrandTotal.getText().toString(), (byte) 2, TextAlignment.LEFT_ALLIGN, true);

        mBTWrapper.WriteSeparatorToPrinter();
        mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.print_footer_String), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
        // Trailing blank lines feed the paper past the tear bar.
        mBTWrapper.InsertEmptyLines(4);
    }


    /**
     * Java infers T as an unchecked exception at the call site, so any Throwable, checked ones
     * included, can be thrown without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Inner class, so it reads voucherInfo and updates the activity's views directly.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {
        ProgressDialog pdia;
        Context context;

        public HttpAsyncTaskForSyncing(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(context);
            pdia.setMessage("Syncing the data. Please wait...");
            pdia.setIndeterminate(false);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            pdia.setCancelable(false);
            pdia.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... strings) {
            SyncData syncDataBusiness = new SyncData(EditPurchaseQuotationVoucherActivity.this);
            EKeyValuePair kv = null;
            try {
                // The voucher is reloaded from storage by MID, so only saved data is sent, not
                // unsaved edits in voucherInfo.
                EMobilePurchaseQuotationVoucher voucher = (EMobilePurchaseQuotationVoucher) syncDataBusiness.getVoucher(voucherInfo.MID);
                SyncPurchaseQuotationVoucherRequest request = new SyncPurchaseQuotationVoucherRequest();

                request.UserID = voucher.UserID;
                request.PurchaseQuotationVoucher = voucher;
                // strings[0] is the base address. The endpoint path is appended here.
                boolean returnValue = sendDataToServer(strings[0] + "/SyncPurchaseQuotationVoucher", request);
                kv = new EKeyValuePair(String.valueOf(voucherInfo.MID), Boolean.valueOf(returnValue));
            } catch (Exception e) {
                LogHelper.writeLog(e);
            }
            return kv;
        }

        @Override
        protected void onPostExecute(EKeyValuePair aBoolean) {
            super.onPostExecute(aBoolean);
            // The dialog is closed before any message box is shown.
            if (pdia != null && pdia.isShowing()) {
                pdia.dismiss();
            }
            try {
                if (aBoolean == null) {
                    showMessageBox("Could not perform the operation.");
                } else {
                    if ((Boolean) aBoolean.Value) {
                        showMessageBox(String.format("Purchase Quotation \"MID-%s\" synced successfully.", aBoolean.Key));
                        // After a successful sync, Status becomes 2 and the header and signature
                        // tabs are disabled, so the voucher can no longer be edited here.
                        // invalidateOptionsMenu makes the menu rebuild for the new status.
                        voucherInfo.Status = 2;
                        enableDisableView(findViewById(R.id.header_tab), false);
                        enableDisableView(findViewById(R.id.signature_tab), false);
                        chkIgnoreSignature.setVisibility(View.GONE);
                        lblClearSignature.setVisibility(View.GONE);
                        svSignature.setEnabled(false);
                        invalidateOptionsMenu();
                    } else {
                        showMessageBox(String.format("Purchase Quotation \"MID-%s\" could not be synced.", aBoolean.Key));
                        // A failed sync sets Status to 1 and leaves the screen editable.
                        voucherInfo.Status = 1;
                    }
                }
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }
}
