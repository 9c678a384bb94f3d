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
import entities.EMobileSaleQuotationVoucher;
import entities.EMobileVoucherTax;

import enums.TextAlignment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import requests.SyncSaleQuotationVoucherRequest;

import utilities.BTPrintWrapper;
import utilities.LogHelper;
import utilities.Utility;

/**
 * Edits a sale quotation voucher, prints it on a 2-inch Bluetooth printer and syncs it to the
 * server.
 */
public class EditSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    EMobileSaleQuotationVoucher voucherInfo;
    EMobileCompanyFull companyInfo;

    BTPrintWrapper mBTWrapper;
    
    DropDownListEx ddlCompany;
    TextView lblClearSignature;
    CheckBox chkIgnoreSignature;
    SignatureView svSignature;
    TextView lblCount;
    TextView itemTotal;
    TextView lblGrandTotal;

    /**
     * Writes the whole voucher in print order: company header, voucher details, item table,
     * totals, GST summary, then the footer. Any printer write error is passed on to the caller.
     */
    private void printOn2Inch() throws IOException {
        // Uses the company chosen in the drop-down, falling back to companyInfo when nothing is
        // selected.
        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company == null) {
            company = companyInfo;
        }

        byte fontSizeSmall = (byte) 4;
        byte fontSizeNormal = (byte) 0;
        byte fontSizeMedium = (byte) 2;

        TextAlignment centerAlignment = TextAlignment.CENTER_ALLIGN;
        TextAlignment leftAlignment = TextAlignment.LEFT_ALLIGN;
        TextAlignment rightAlignment = TextAlignment.RIGHT_ALLIGN;

        // Print heading
        String heading = company.Print;
        mBTWrapper.WriteStringToPrinter(heading, fontSizeSmall, centerAlignment,true);

        // Address, Mobile, GSTIN, DateString, Number, PartyName and Narration must be non-null.
        // Only empty values are skipped.
        String address = company.Address;
        if (!address.isEmpty()) {
            mBTWrapper.WriteStringToPrinter(address, (byte) 1, centerAlignment,true);
        }

        String mobile = company.Mobile;
        if (!mobile.isEmpty()) {
            mBTWrapper.WriteStringToPrinter("Contact No: " + mobile, (byte) 1, centerAlignment,true);
        }

        // GSTIN
        String gstIn = company.GSTIN;
        if (!gstIn.isEmpty()) {
            mBTWrapper.WriteStringToPrinter("GSTIN: " + gstIn, (byte) 2, centerAlignment,true);
        }

        // Separator
        mBTWrapper.WriteSeparatorToPrinter();

        // Voucher Type
        mBTWrapper.WriteStringToPrinter("SALE QUOTATION", (byte) 2, centerAlignment,true);

        // Separator
        mBTWrapper.WriteSeparatorToPrinter();

        // Date
        String Date = voucherInfo.DateString;
        if (!Date.isEmpty()) {
            mBTWrapper.WriteStringToPrinter("Date: " + Date, (byte) 0, leftAlignment ,true);
        }

        // Number
        String number = voucherInfo.Number;
        if (!number.isEmpty()) {
            String SID = voucherInfo.SID;
            // SID is optional. When it is present, it is appended in brackets after the number.
            if ((SID != null) && !SID.isEmpty()) {
                mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_number_label) + " " + number + " [" + SID + "]", (byte) 0, leftAlignment ,true);
            } else {
                mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_number_label) + " " + number, (byte) 0, leftAlignment ,true);
            }
        }

        String partyName = voucherInfo.PartyName;
        if (!partyName.isEmpty()) {
            mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_party_label) + " " + partyName, (byte) 0, leftAlignment ,true);
        }

        String narration = voucherInfo.Narration;
        // One empty line is inserted whether or not there is a narration, so the item table always
        // starts after a gap.
        if (!narration.isEmpty()) {
            mBTWrapper.InsertEmptyLines(1);
            mBTWrapper.WriteStringToPrinter(narration, (byte) 0, leftAlignment ,true);
        } else {
            mBTWrapper.InsertEmptyLines(1);
        }

        mBTWrapper.getPaddedStringLength();
        mBTWrapper.getSecondLineStartPadding();


        int itemsCount = 0;
        double totalGst = 0.0;
        double totalSavings = 0.0;
        List<EMobileItemTax> items = new ArrayList<>();
        String text;

        if (voucherInfo.Items.size() != 0) {

            mBTWrapper.WriteSeparatorToPrinter();

            String SNo = getResources().getString(R.string.print_Sno_label);
            // Each printed row is built from fixed-width cells that only break the line when the
            // last argument is true. Row one is 4 + 20 + 8 = 32 characters, row two 7 + 9 + 8 =
            // 24, and row three 10 + 8 + 9 = 27. Item rows below must use the same widths to stay
            // aligned.
            text = Utility.getLeftPaddedString(SNo + " ", 4);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

            text = getResources().getString(R.string.print_itemName_label);
            text = Utility.getRightPaddedString(text, 20);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

            text = getResources().getString(R.string.print_price_label);
            text = Utility.getLeftPaddedString(text, 8);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);

            text = Utility.getLeftPaddedString("Disc.", 7);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

            text = getResources().getString(R.string.print_amount_label);
            text = Utility.getLeftPaddedString(text, 9);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

            text = getResources().getString(R.string.print_quantity_label);
            text = Utility.getLeftPaddedString(text, 8);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);


            text = Utility.getLeftPaddedString("HSN Code", 10);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

            text = Utility.getLeftPaddedString("GST(%)", 8);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

            text = Utility.getLeftPaddedString("GST Amt.", 9);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);

            mBTWrapper.WriteSeparatorToPrinter();

            for (EMobileItem item : voucherInfo.Items) {

                itemsCount++;


                String number2 = Integer.toString(itemsCount);
                text = Utility.getLeftPaddedString(number2 + ". ", 4);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

                text = Utility.getRightPaddedString(item.ItemPrintName, 20);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

                text = Double.toString(item.Price);
                text = Utility.getLeftPaddedString(text, 8);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);

                // Zero or negative discounts print as a blank cell of the same width.
                if (item.DiscountAmount > 0) {
                    text = Double.toString(item.DiscountAmount);
                    text = Utility.getLeftPaddedString(text, 7);
                } else {
                    text = Utility.getLeftPaddedString(" ", 7);
                }

                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);


                // The amount is rounded according to the company's country code before padding.
                text = Utility.roundOff3Decimal(company.CountryCode, item.Amount);
                text = Utility.getLeftPaddedString(text, 9);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

                text = Double.toString(item.Quantity);
                text = Utility.getLeftPaddedString(text, 8);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);

                if (item.HsnCode != null) {
                    text = Utility.getLeftPaddedString(item.HsnCode, 10);
                    mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);
                } else {
                    // A null HSN code still prints a 10-wide blank so the GST cells keep their
                    // positions.
                    mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 10), fontSizeNormal, leftAlignment, false);
                }

                if (item.Tax != null) {
                    double taxableAmount = 0.0;

                    if (item.Tax.IgstRate == 0.0) {
                        if (item.Tax.CessRate > 0.0) {
                            text = Double.toString(item.Tax.CgstRate + item.Tax.SgstRate) + " + " + Double.toString(item.Tax.CessRate);
                            text = Utility.getLeftPaddedString(text, 8);
                            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, rightAlignment, false);
                        } else {
                            text = Double.toString(item.Tax.CgstRate + item.Tax.SgstRate);
                            text = Utility.getLeftPaddedString(text, 8);
                            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, rightAlignment, false);
                        }

                        taxableAmount = item.Tax.CgstAmount + item.Tax.SgstAmount + item.Tax.CessAmount;

                        text = Utility.roundOff3Decimal(company.CountryCode, taxableAmount);
                        text = Utility.getLeftPaddedString(text, 9);
                        mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, rightAlignment, true);

                    } else {
                        if (item.Tax.CessRate > 0.0) {
                            text = Double.toString(item.Tax.IgstRate) + " + " + Double.toString(item.Tax.CessRate);
                            text = Utility.getLeftPaddedString(text, 8);
                            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, rightAlignment, false);
                        } else {
                            text = Double.toString(item.Tax.IgstRate);
                            text = Utility.getLeftPaddedString(text, 8);
                            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, rightAlignment, false);
                        }

                        taxableAmount = item.Tax.IgstAmount + item.Tax.CessAmount;

                        text = Utility.roundOff3Decimal(company.CountryCode, taxableAmount);
                        text = Utility.getLeftPaddedString(text, 9);
                        mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, rightAlignment, true);
                    }

                    // This aliases item.Tax, so the folding below changes the voucher's own tax
                    // object. Afterwards CgstRate holds the combined rate, and for IGST items
                    // CgstAmount holds the IGST amount.
                    EMobileItemTax taxItem = item.Tax;

                    // Fold the tax into one rate for the GST summary table
                    if (item.Tax.IgstRate == 0.0) {
                        taxItem.CgstRate = taxItem.CgstRate + taxItem.SgstRate;
                        taxItem.TotalGstAmount = taxItem.CgstAmount + taxItem.SgstAmount + taxItem.CessAmount;
                    } else {
                        taxItem.CgstRate = taxItem.IgstRate;
                        taxItem.TotalGstAmount = taxItem.IgstAmount + taxItem.CessAmount;
                        // With IGST, the IGST amount is shown in the summary's CGST column, and
                        // SgstAmount is added as-is.
                        taxItem.CgstAmount = taxItem.IgstAmount;
                    }

                    boolean newRateFound = true;

                    // Groups summary rows by the folded rate, using exact double equality. The
                    // first item's Tax object becomes the row, and later items with the same rate
                    // add their amounts into it. Its printed per-item figures were already
                    // written, so only the summary shows the sums.
                    for (EMobileItemTax solt : items) {
                        if (solt.CgstRate == taxItem.CgstRate) {
                            newRateFound = false;
                            solt.CessAmount += taxItem.CessAmount;
                            solt.CgstAmount += taxItem.CgstAmount;
                            solt.SgstAmount += taxItem.SgstAmount;
                            solt.TotalGstAmount += taxItem.TotalGstAmount;
                        }

                    }


                    // Zero-rate taxes are kept out of the summary table, but their amounts still
                    // reach totalGst.
                    if (newRateFound && (taxItem.CgstRate > 0.0)) {
                        items.add(taxItem);
                    }


                } else {
                    // With no tax, blank 8- and 9-wide cells fill the GST columns and end the row,
                    // keeping the next item aligned.
                    text = Utility.getLeftPaddedString(" ", 8);
                    mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

                    text = Utility.getLeftPaddedString(" ", 9);
                    mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);
                }
                
                mBTWrapper.InsertEmptyLines(1);

                totalSavings += item.DiscountAmount;
                if (item.Tax != null) {
                    // This must run after the folding above, which sets TotalGstAmount. It must
                    // also run before any later item adds into this object, or the running total
                    // would count grouped amounts twice.
                    totalGst += item.Tax.TotalGstAmount;
                }

            }

            mBTWrapper.WriteSeparatorToPrinter();
        }

        // No of line items
        text = getResources().getString(R.string.print_item_count) + lblCount.getText().toString();
        mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);

        int taxCount = 0;

        if (voucherInfo.Taxes != null) {
            taxCount = voucherInfo.Taxes.size();
        }

        if (taxCount != 0) {
            // Total
            text = "   " + getResources().getString(R.string.print_net_total_label) + itemTotal.getText().toString();
            mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(text, 32), fontSizeMedium, rightAlignment, true);

            //Grand Total
            text = "   " + getResources().getString(R.string.print_grand_total_label) + lblGrandTotal.getText().toString();


            EMobileVoucherTax voucherTax;
            for (int i = 0; i < taxCount; i++) {

                voucherTax = voucherInfo.Taxes.get(i);
                String taxText = voucherTax.BillSundryName + " @ " + Double.toString(voucherTax.Rate) + "% = " + Double.toString(voucherTax.Amount);

                mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(taxText, 32), fontSizeNormal, rightAlignment, true);

            }
        } else {
            text = "   " + getResources().getString(R.string.print_total_label) + lblGrandTotal.getText().toString();
        }

        // Prints either the grand total with taxes or the plain total. Left padding to 32
        // right-aligns it on the 32-character line used by the item rows.
        mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(text, 32), fontSizeMedium, rightAlignment, true);

        if (items.size() > 0) {
            mBTWrapper.WriteSeparatorToPrinter();

            text = Utility.getLeftPaddedString(" ", 4);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);
            text = Utility.getLeftPaddedString("GST %", 8);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);
            text = Utility.getLeftPaddedString("CGST", 9);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);
            text = Utility.getLeftPaddedString("SGST", 9);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);
            text = Utility.getLeftPaddedString("Cess", 9);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);
            text = Utility.getLeftPaddedString("Total GST", 9);
            mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);

            mBTWrapper.WriteSeparatorToPrinter();

            for (EMobileItemTax item : items) {

                text = Utility.getLeftPaddedString(" ", 4);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

                if (item.CessRate > 0.0) {
                    text = Double.toString(item.CgstRate) + " + " + Double.toString(item.CessRate);
                    text = Utility.getLeftPaddedString(text, 8);
                    mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);
                } else {
                    text = Utility.getLeftPaddedString(Double.toString(item.CgstRate), 8);
                    mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);
                }


                text = Utility.getLeftPaddedString(Double.toString(item.CgstAmount), 9);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

                text = Utility.getLeftPaddedString(Double.toString(item.SgstAmount), 9);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

                text = Utility.getLeftPaddedString(Double.toString(item.CessAmount), 9);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, false);

                text = Utility.getLeftPaddedString(Double.toString(item.TotalGstAmount), 9);
                mBTWrapper.WriteStringToPrinter(text, fontSizeNormal, leftAlignment, true);

            }

        }

        mBTWrapper.WriteSeparatorToPrinter();

        // Both totals are raw sums of doubles, printed without rounding.
        text = "Total GST      : " + Double.toString(totalGst);
        mBTWrapper.WriteStringToPrinter(text, fontSizeMedium, leftAlignment, true);

        text = "Total Savings  : " + Double.toString(totalSavings);
        mBTWrapper.WriteStringToPrinter(text, fontSizeMedium, leftAlignment, true);

        text = "Net Payable    : " + lblGrandTotal.getText().toString();
        mBTWrapper.WriteStringToPrinter(text, fontSizeMedium, leftAlignment, true);
        mBTWrapper.WriteSeparatorToPrinter();

        // Print Footer Text
        String footerString = getResources().getString(R.string.print_footer_String);
        // The footer does not end its own line, so the empty lines that follow close it and feed
        // the paper.
        mBTWrapper.WriteStringToPrinter(footerString, fontSizeNormal, leftAlignment, false);

        mBTWrapper.InsertEmptyLines(4);

    }


    /**
     * Sends the current voucher to the server off the UI thread, then updates the screen with the
     * outcome.
     */
    class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair> {

        ProgressDialog progressDialog;
        Context context;

        public HttpAsyncTaskForSyncing(Context parentContext) {
            super();              
            context = parentContext;          
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();         
                        
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Syncing the data. Please wait...");
            progressDialog.setIndeterminate(false);
            // The dialog cannot be dismissed by the user, which blocks input until the sync
            // finishes.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected EKeyValuePair doInBackground(String... params) {

            EKeyValuePair result;

            SyncData sd = new SyncData(EditSaleQuotationVoucherActivity.this);

            try {

                // Reloads the voucher by MID from local storage rather than sending the in-memory
                // copy. The local variable shadows the activity field.
                EMobileSaleQuotationVoucher voucherInfo = (EMobileSaleQuotationVoucher) sd.getVoucher(EditSaleQuotationVoucherActivity.this.voucherInfo.MID);
                SyncSaleQuotationVoucherRequest request = new SyncSaleQuotationVoucherRequest();

                request.UserID = voucherInfo.UserID;
                request.SaleQuotationVoucher = voucherInfo;

                // params[0] is the server base URL, and the endpoint name is appended to it.
                String url = params[0] + "/SyncSaleQuotationVoucher";

                boolean success = sendDataToServer(url, request);

                // The key is the voucher MID and the value is whether the server accepted the
                // data.
                result = new EKeyValuePair(String.valueOf(EditSaleQuotationVoucherActivity.this.voucherInfo.MID), Boolean.valueOf(success));

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                // Any failure, including the reload, returns null, which onPostExecute reports as
                // a generic error.
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(EKeyValuePair result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {

                if (result == null) {

                    showMessageBox("Could not perform the operation.");

                } else {

                    // Value always holds a Boolean, because doInBackground builds it that way.
                    boolean success = (Boolean) result.Value;

                    if (success) {

                        showMessageBox(String.format("Sale Quotation \"MID-%s\" synced successfully.", result.Key));
                        // After a successful sync, the header and signature tabs are locked so the
                        // voucher can no longer be edited here.
                        voucherInfo.Status = 2;

                        enableDisableView(findViewById(R.id.header_tab), false);
                        enableDisableView(findViewById(R.id.signature_tab), false);

                        chkIgnoreSignature.setVisibility(View.GONE);
                        lblClearSignature.setVisibility(View.GONE);
                        svSignature.setEnabled(false);

                        // Asks Android to rebuild the options menu after the status change.
                        invalidateOptionsMenu();

                    } else {

                        showMessageBox(String.format("Sale Quotation \"MID-%s\" could not be synced.", result.Key));
                        // A failed sync sets Status to 1 and leaves the views editable.
                        voucherInfo.Status = 1;

                    }

                }

            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }

        }

    }

}
