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
import entities.EMobileSalesVoucher;
import entities.EMobileVoucherTax;

import enums.TextAlignment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import requests.SyncSaleVoucherRequest;

import utilities.BTPrintWrapper;
import utilities.LogHelper;
import utilities.Utility;

public class EditSaleVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
    // Controls.
    DropDownListEx ddlCompany;
    CheckBox chkIgnoreSignature;
    SignatureView svSignature;
    TextView lblClearSignature;
    TextView lblCount;
    TextView lblGrandTotal;
    TextView itemTotal;

    // BT stuff.
    BTPrintWrapper mBTWrapper;

    // Data objects.
    EMobileCompanyFull companyInfo;
    EMobileSalesVoucher voucherInfo;
    private void printOn2Inch() throws IOException {
        // Get the company.
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        // When no company is selected in the drop-down, the one loaded with the voucher is used.
        if(company == null)
            company = companyInfo;

        // Print header.
        mBTWrapper.WriteStringToPrinter(company.Print, (byte) 4, TextAlignment.CENTER_ALLIGN, true);

        // Only emptiness is checked, so Address, Mobile and GSTIN must be non-null.
        if(! company.Address.isEmpty())
            mBTWrapper.WriteStringToPrinter(company.Address, (byte) 1, TextAlignment.CENTER_ALLIGN, true);

        if(! company.Mobile.isEmpty())
            mBTWrapper.WriteStringToPrinter("Contact No: " + company.Mobile, (byte) 1, TextAlignment.CENTER_ALLIGN, true);

        if(! company.GSTIN.isEmpty())
            mBTWrapper.WriteStringToPrinter("GSTIN: " + company.GSTIN, (byte) 2, TextAlignment.CENTER_ALLIGN, true);

        // Tax Invoice.
        mBTWrapper.WriteSeparatorToPrinter();
        mBTWrapper.WriteStringToPrinter("TAX INVOICE", (byte) 2, TextAlignment.CENTER_ALLIGN, true);
        mBTWrapper.WriteSeparatorToPrinter();

        // Voucher date and number.
        if(! voucherInfo.DateString.isEmpty())
            mBTWrapper.WriteStringToPrinter("Date: " + voucherInfo.DateString, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

        if(! voucherInfo.Number.isEmpty()) {
            // SID is the only header field checked for null; when present it is printed in
            // brackets after the number.
            if (voucherInfo.SID != null && !voucherInfo.SID.isEmpty())
                mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number + " [" + voucherInfo.SID + "]", (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            else
                mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
        }

        // Voucher party.
        if(! voucherInfo.PartyName.isEmpty())
            mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_party_label) + " " + voucherInfo.PartyName, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

        // Narration.
        if(! voucherInfo.Narration.isEmpty()) {
            // A blank line is inserted either way; the narration, when present, follows it.
            mBTWrapper.InsertEmptyLines(1);
            mBTWrapper.WriteStringToPrinter(voucherInfo.Narration, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
        }
        else
            mBTWrapper.InsertEmptyLines(1);

        // Padding values are queried but the layout below uses fixed widths.
        mBTWrapper.getPaddedStringLength();
        mBTWrapper.getSecondLineStartPadding();

        // Items.
        double totalGst = 0;
        double totalSavings = 0;

        int itemCount = voucherInfo.Items.size();
        List<EMobileItemTax> taxes = new ArrayList<EMobileItemTax>();
        if(itemCount != 0) {
            // Write the table header.
            mBTWrapper.WriteSeparatorToPrinter();
            // Header widths are 4/20/8, then 7/9/8, then 10/8/9. Each item row below must use the
            // same widths so its values sit under their headings.
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_Sno_label) + " ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(getResources().getString(R.string.print_itemName_label), 20), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_price_label), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Disc.", 7), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_amount_label), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(getResources().getString(R.string.print_quantity_label), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("HSN Code", 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST(%)", 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST Amt.", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

            mBTWrapper.WriteSeparatorToPrinter();

            for (int i = 0; i < itemCount; i++)
            {
                // get the item.
                EMobileItem itemInfo = voucherInfo.Items.get(i);
                String sno = Integer.toString(i + 1);

                // set the serial and item name.
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(sno + ". ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(itemInfo.ItemPrintName, 20), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(itemInfo.Price), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

                // determine if discount data.
                if(itemInfo.DiscountAmount > 0)
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(itemInfo.DiscountAmount), 7), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                else
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 7), (byte) 0, TextAlignment.LEFT_ALLIGN, false);


                // Amounts are rounded by the company's country code; the price and quantity
                // columns print raw Double.toString text.
                String roundedAmount = Utility.roundOff3Decimal(company.CountryCode, itemInfo.Amount);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(roundedAmount, 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(itemInfo.Quantity), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

                // print the HSN code and tax rate if any.
                if(itemInfo.HsnCode != null)
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(itemInfo.HsnCode, 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                else
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                if(itemInfo.Tax != null) {

                    // An IgstRate of exactly 0 selects the CGST + SGST layout; any other value
                    // prints the IGST rate.
                    if (itemInfo.Tax.IgstRate == 0) {
                        if(itemInfo.Tax.CessRate > 0)
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(itemInfo.Tax.CgstRate + itemInfo.Tax.SgstRate) + " + " + Double.toString(itemInfo.Tax.CessRate), 8), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        else
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(itemInfo.Tax.CgstRate + itemInfo.Tax.SgstRate), 8), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

                        roundedAmount = Utility.roundOff3Decimal(company.CountryCode, itemInfo.Tax.CgstAmount + itemInfo.Tax.SgstAmount + itemInfo.Tax.CessAmount);
                        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(roundedAmount, 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
                    } else {
                        if(itemInfo.Tax.CessRate > 0)
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(itemInfo.Tax.IgstRate) + " + " + Double.toString(itemInfo.Tax.CessRate), 8), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        else
                            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(itemInfo.Tax.IgstRate), 8), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

                        roundedAmount = Utility.roundOff3Decimal(company.CountryCode, itemInfo.Tax.IgstAmount + itemInfo.Tax.CessAmount);
                        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(roundedAmount, 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
                    }

                    // tax summary data collection.
                    EMobileItemTax itemTax = itemInfo.Tax;
                    if(itemInfo.Tax.IgstRate == 0)
                    {
                        // itemTax is the same object as itemInfo.Tax, so this overwrites the
                        // item's own tax fields. The item's GST columns must be printed above
                        // this, before the overwrite. CgstRate now holds the combined rate, e.g.
                        // CGST 9 + SGST 9 becomes 18.0.
                        itemTax.CgstRate = itemTax.CgstRate + itemTax.SgstRate;
                        itemTax.TotalGstAmount = itemTax.CgstAmount + itemTax.SgstAmount + itemTax.CessAmount;
                    }
                    else
                    {
                        // Inter-state items are folded into the same shape, so an IGST 18 item
                        // lands in the same 18.0 bucket as a 9 + 9 item.
                        itemTax.CgstRate = itemTax.IgstRate;
                        itemTax.TotalGstAmount = itemTax.IgstAmount + itemTax.CessAmount;
                        itemTax.CgstAmount = itemTax.IgstAmount;
                    }

                    boolean exists = false;
                    for(EMobileItemTax oldTax : taxes)
                    {
                        // Buckets are keyed on the combined rate by exact double equality.
                        // CessRate plays no part, so items that differ only in cess share one
                        // summary row.
                        if(oldTax.CgstRate == itemTax.CgstRate)
                        {
                            exists = true;
                            oldTax.CessAmount = oldTax.CessAmount + itemTax.CessAmount;
                            oldTax.CgstAmount = oldTax.CgstAmount + itemTax.CgstAmount;
                            // IGST items keep their own SgstAmount here, while their IGST amount
                            // has already been moved into CgstAmount.
                            oldTax.SgstAmount = oldTax.SgstAmount + itemTax.SgstAmount;
                            oldTax.TotalGstAmount = oldTax.TotalGstAmount + itemTax.TotalGstAmount;
                        }
                    }

                    // The first item at a rate is stored by reference, so later items at that rate
                    // add their sums into that item's Tax object. Zero-rate items never get a
                    // summary row.
                    if(!exists && itemTax.CgstRate > 0)
                        taxes.add(itemTax);
                }
                else
                {
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
                }

                // A blank line separates each item block.
                mBTWrapper.InsertEmptyLines(1);

                // Every discount is summed, even when it is zero or below and its column is
                // printed blank.
                totalSavings += itemInfo.DiscountAmount;
                if(itemInfo.Tax != null)
                    totalGst += itemInfo.Tax.TotalGstAmount;
            }

            mBTWrapper.WriteSeparatorToPrinter();
        }

        // Set the total.
        String totalDescription = getResources().getString(R.string.print_item_count) + this.lblCount.getText().toString();
        mBTWrapper.WriteStringToPrinter(totalDescription, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

        // get the taxes in the voucher.
        int taxLength = 0;
        if(voucherInfo.Taxes != null)
            taxLength = voucherInfo.Taxes.size();

        // Display total.
        if(taxLength != 0)
        {
            totalDescription = "   " + getResources().getString(R.string.print_net_total_label) + this.itemTotal.getText().toString();
            // Total lines are padded to 32 characters.
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(totalDescription, 32), (byte) 2, TextAlignment.RIGHT_ALLIGN, true);

            totalDescription = "   " + getResources().getString(R.string.print_grand_total_label) + this.lblGrandTotal.getText().toString();

            for (int t = 0; t < taxLength; t++) {
                EMobileVoucherTax tax = voucherInfo.Taxes.get(t);
                String taxDescription = tax.BillSundryName + " @ " + Double.toString(tax.Rate) + "% = " + Double.toString(tax.Amount);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(taxDescription, 32), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
            }
        }
        else {
            // Without voucher taxes, only a single total line is printed from the grand total
            // label.
            totalDescription = "   " + getResources().getString(R.string.print_total_label) + this.lblGrandTotal.getText().toString();
        }

        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(totalDescription, 32), (byte) 2, TextAlignment.RIGHT_ALLIGN, true);

        // Tax Summary.
        if(taxes.size() > 0)
        {
            mBTWrapper.WriteSeparatorToPrinter();
            // This blank leading column matches the 4-character serial column of the item rows.
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" " , 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST %" , 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("CGST" , 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("SGST", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Cess", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Total GST", 9), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            mBTWrapper.WriteSeparatorToPrinter();

            for(EMobileItemTax tax : taxes)
            {
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                if(tax.CessRate > 0)
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tax.CgstRate) + " + " + Double.toString(tax.CessRate), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                else
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tax.CgstRate), 8), (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tax.CgstAmount) , 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tax.SgstAmount), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tax.CessAmount), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(tax.TotalGstAmount), 9), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            }
        }

        mBTWrapper.WriteSeparatorToPrinter();
        // totalGst is printed as raw Double.toString text, with no country-based rounding.
        mBTWrapper.WriteStringToPrinter("Total GST      : " + Double.toString(totalGst) , (byte) 2, TextAlignment.LEFT_ALLIGN, true);
        mBTWrapper.WriteStringToPrinter("Total Savings  : " + Double.toString(totalSavings) , (byte) 2, TextAlignment.LEFT_ALLIGN, true);
        mBTWrapper.WriteStringToPrinter("Net Payable    : " + this.lblGrandTotal.getText().toString()  , (byte) 2, TextAlignment.LEFT_ALLIGN, true);

        mBTWrapper.WriteSeparatorToPrinter();
        mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.print_footer_String), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
        // Trailing blank lines are fed after the footer.
        mBTWrapper.InsertEmptyLines(4);
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Generic types are erased, so this cast is never checked at run time. Any throwable
        // passes out without being declared as checked.
        throw (T) thrown;
    }

    /**
     * Syncs the current voucher to the server. onPreExecute and onPostExecute run on the UI
     * thread, and doInBackground runs on a worker thread.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {
        Context context;
        ProgressDialog progressDialog;

        public HttpAsyncTaskForSyncing(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            // The dialog cannot be dismissed, which keeps the user on this screen until the sync
            // ends.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected EKeyValuePair  doInBackground(String... urls) {

            // Stays null if anything below throws, including a null voucher from getVoucher.
            // onPostExecute then shows the generic failure message.
            EKeyValuePair result = null;
            SyncData syncData = new SyncData(EditSaleVoucherActivity.this);
            EMobileSalesVoucher salesVoucher = null;
            try {
                // The voucher is reloaded by MID rather than sent from voucherInfo, so the data
                // sent is what getVoucher returns.
                salesVoucher = (EMobileSalesVoucher) syncData.getVoucher(voucherInfo.MID);

                SyncSaleVoucherRequest request = new SyncSaleVoucherRequest();
                request.UserID = salesVoucher.UserID;
                request.SaleVoucher = salesVoucher;

                // urls[0] is the base address; the endpoint name is appended here.
                boolean reply = sendDataToServer(urls[0] + "/SyncSaleVoucher", request);
                // The key is the MID as text and the value is the Boolean reply, which
                // onPostExecute casts back.
                result = new EKeyValuePair(String.valueOf(voucherInfo.MID), reply);
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
            }

            return result;
        }
        @Override
        protected void onPostExecute(EKeyValuePair result) {

            super.onPostExecute(result);

            // The dialog is closed before any message box is shown.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                if(result == null)
                    showMessageBox("Could not perform the operation.");
                else if((Boolean)result.Value)
                {
                    showMessageBox(String.format("Sales Voucher \"MID-%s\" synced successfully.", result.Key));
                    // Status 2 marks the voucher as synced; the header and signature inputs are
                    // then locked against edits.
                    voucherInfo.Status = 2;
                    enableDisableView(findViewById(R.id.header_tab), false);
                    enableDisableView(findViewById(R.id.signature_tab), false);
                    chkIgnoreSignature.setVisibility(View.GONE);
                    lblClearSignature.setVisibility(View.GONE);
                    svSignature.setEnabled(false);
                    // This makes Android rebuild the options menu so it reflects the new status.
                    invalidateOptionsMenu();
                }
                else
                {
                    showMessageBox(String.format("Sales \"MID-%s\" could not be synced.", result.Key));
                    // A failed reply sets Status to 1. An exception sets no status and only logs
                    // and shows its message.
                    voucherInfo.Status = 1;
                }
            }
            catch(Exception v)
            {
                LogHelper.writeLog(v);
                showMessageBox(v.getMessage());
            }
        }
    }
}
