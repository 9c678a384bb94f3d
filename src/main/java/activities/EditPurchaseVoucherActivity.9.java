package activities;
import adapters.PurchaseVoucherTaxAdapter;

import aloof.peddle.R;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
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
import entities.EMobilePurchaseVoucher;
import entities.EMobileVoucherTax;

import enums.TextAlignment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import utilities.BTPrintWrapper;
import utilities.LogHelper;

/**
 * Screen for editing a purchase voucher's tax lines. It also prints the voucher to a Bluetooth
 * printer, with the layout chosen by printer type.
 */
public class EditPurchaseVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    // region "Member Variables"
    EMobilePurchaseVoucher voucherInfo;
    /**
     * Fallback company, used wherever the company drop-down has no selection.
     */
    EMobileCompanyFull companyInfo;
    /**
     * Voucher tax rows shown in lstTaxes. The adapter is built over this list.
     */
    List<EMobileVoucherTax> taxInfo;
    /**
     * Replaced as a whole by each preserveItemTax call and never merged into.
     */
    EMobileItemTax itemTaxDetail;

    PurchaseVoucherTaxAdapter taxAdapter;

    DropDownListEx ddlCompany;
    TextView lblCount;
    TextView itemTotal;
    TextView taxTotal;
    TextView lblGrandTotal;

    ListViewEx lstTaxes;
    /**
     * Snapshot of the adapter's selected positions, taken when Delete is pressed.
     */
    SparseBooleanArray selected;

    EditText txtCGSTRate;
    EditText txtCGSTAmount;
    EditText txtSGSTRate;
    EditText txtSGSTAmount;
    EditText txtIGSTRate;
    EditText txtIGSTAmount;
    EditText txtCessRate;
    EditText txtCessAmount;

    BTPrintWrapper mBTWrapper;

    /**
     * Decimal places passed to roundOffDecimals when the tax total is redisplayed after a delete.
     */
    int amountDecimals;
    // endregion


    // region "Private Populate Methods"
    private void populateTaxList() {
        // Populate Tax List
        EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        // Use the stored company when nothing is selected, so CountryCode can still be read.
        if (companyInfo == null) {
            companyInfo = this.companyInfo;
        }

        taxAdapter = new PurchaseVoucherTaxAdapter(this, lstTaxes, taxInfo, companyInfo.CountryCode);
        lstTaxes.setAdapter(taxAdapter);
        // The modal multi-choice mode opens the contextual action bar once the first row is
        // checked.
        lstTaxes.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        lstTaxes.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Capture total checked items
                String lblTitle = lstTaxes.getCheckedItemCount() + " tax(es) selected";
                // Title shows the list's own checked count. The adapter's selection is toggled in
                // step below, and Delete reads that selection.
                mode.setTitle(lblTitle);
                taxAdapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.voucher_tax_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode actionMode, Menu menu) {
                // The menu inflated in onCreateActionMode never changes, so nothing is redrawn.
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode actionMode, MenuItem menuItem) {
                try {
                    switch (menuItem.getItemId()) {
                        case R.id.delete:
                            EMobileVoucherTax cur;
                            // Walk the selection from the highest index down. Each remove shifts
                            // the rows after it, so going from the end keeps the lower positions
                            // still valid for getItem.
                            selected = taxAdapter.getSelectedIds();

                            // Capture all selected ids with a loop and remove them one by one
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                // Entries may exist with a false value after a row was toggled
                                // off, so only true entries are removed.
                                if (selected.valueAt(i)) {
                                    cur = taxAdapter.getItem(selected.keyAt(i));
                                    taxAdapter.remove(cur);
                                }
                            }

                            // Populate Tax Total
                            EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                            if (companyInfo == null) {
                                companyInfo = EditPurchaseVoucherActivity.this.companyInfo;
                            }

                            // Re-read the company here, since the drop-down may have changed since
                            // the list was filled.
                            taxTotal.setText(utilities.Utility.roundOffDecimals(companyInfo.CountryCode, amountDecimals, adjustTaxTotal()));
                            adjustTaxTotal();

                            showMessageToast("Tax(es) deleted successfully.");
                            // Finishing the mode triggers onDestroyActionMode, which clears the
                            // adapter selection.
                            actionMode.finish();
                            return true;
                    }
                } catch (Exception ex) {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }

                // Reached for any menu item other than Delete, or after an exception was logged
                // and shown.
                return false;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode actionMode) {
                // Clear the selection so stale positions do not carry into the next action mode.
                taxAdapter.removeSelection();
            }
        });
    }


    /**
     * Builds a fresh item tax from the eight rate and amount boxes. The total is the sum of the
     * four amounts. For example, SGST 9, CGST 9, IGST 0 and Cess 1 give 19.
     */
    private void preserveItemTax() {
        // This local shadows the taxInfo list field. Only itemTaxDetail is written.
        EMobileItemTax taxInfo = new EMobileItemTax();

        taxInfo.SgstRate = utilities.Utility.parseDouble(txtSGSTRate.getText().toString());
        taxInfo.SgstAmount = utilities.Utility.parseDouble(txtSGSTAmount.getText().toString());
        taxInfo.CgstRate = utilities.Utility.parseDouble(txtCGSTRate.getText().toString());
        taxInfo.CgstAmount = utilities.Utility.parseDouble(txtCGSTAmount.getText().toString());
        taxInfo.IgstRate = utilities.Utility.parseDouble(txtIGSTRate.getText().toString());
        taxInfo.IgstAmount = utilities.Utility.parseDouble(txtIGSTAmount.getText().toString());
        taxInfo.CessRate = utilities.Utility.parseDouble(txtCessRate.getText().toString());
        taxInfo.CessAmount = utilities.Utility.parseDouble(txtCessAmount.getText().toString());
        taxInfo.TotalGstAmount = taxInfo.SgstAmount + taxInfo.CgstAmount + taxInfo.IgstAmount + taxInfo.CessAmount;

        this.itemTaxDetail = taxInfo;
    }
    // endregion

    private void printPurchaseVoucher() throws Exception {

        // The voucher is saved before anything is printed. If the save fails, nothing is printed.
        if (!saveVoucherInterim(false)) {
            showMessageToast("Some Error has occured.");
            return;
        }

        // The wrapper is created once and reused on later prints.
        if (mBTWrapper == null) {
            mBTWrapper = new BTPrintWrapper(EditPurchaseVoucherActivity.this);
        }

        // Stops before any write when no printer can be initialised.
        if (!mBTWrapper.initBluetoothPrintUtilWrapper()) {
            showMessageToast("Bluetooth Printer not available.");
            return;
        }

        printVoucher();
    }

    private void printVoucher() throws IOException
    {
        // Does nothing without a wrapper. The device is closed only after the chosen layout has
        // finished writing.
        if (mBTWrapper != null) {
            // Printer type 0 is the 2 inch printer
            if (mBTWrapper.getPrinterType() == 0) {
                printOn2Inch();
            } else {
                printOn3Inch();
            }

            mBTWrapper.CloseBluetoothDevice();
        }
    }

    /**
     * Prints the 3 inch layout. Each item takes two lines. Line one has widths 4 + 25 + 10 + 9 +
     * 12 = 60. Line two has secondLinePadding + 10 + 15 + 10 + 12. Header and row widths must stay
     * equal, or the columns drift apart.
     */
    private void printOn3Inch() throws IOException {
        EMobileCompanyFull companyInfo = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        if (companyInfo == null) {
            companyInfo = this.companyInfo;
        }

        mBTWrapper.WriteStringToPrinter(companyInfo.Print, (byte) 4, TextAlignment.CENTER_ALLIGN, true);

        if (!companyInfo.Address.isEmpty()) {
            mBTWrapper.WriteStringToPrinter(companyInfo.Address, (byte) 1, TextAlignment.CENTER_ALLIGN, true);
        }

        if (!companyInfo.Mobile.isEmpty()) {
            mBTWrapper.WriteStringToPrinter("Contact No: " + companyInfo.Mobile, (byte) 1, TextAlignment.CENTER_ALLIGN, true);
        }

        if (!companyInfo.GSTIN.isEmpty()) {
            mBTWrapper.WriteStringToPrinter("GSTIN: " + companyInfo.GSTIN, (byte) 2, TextAlignment.CENTER_ALLIGN, true);
        }


        mBTWrapper.WriteSeparatorToPrinter();
        mBTWrapper.WriteStringToPrinter("TAX INVOICE", (byte) 2, TextAlignment.CENTER_ALLIGN, true);
        mBTWrapper.WriteSeparatorToPrinter();

        if (!voucherInfo.DateString.isEmpty()) {
            mBTWrapper.WriteStringToPrinter("Date: " + voucherInfo.DateString, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
        }

        if (!voucherInfo.Number.isEmpty()) {
            // The SID is appended in brackets only when it is present and non-empty.
            if (voucherInfo.SID != null && !voucherInfo.SID.isEmpty()) {
                mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number + " [" + voucherInfo.SID + "]", (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            } else {
                mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            }
        }

        if (!voucherInfo.PartyName.isEmpty()) {
            mBTWrapper.WriteStringToPrinter(getResources().getString(R.string.voucher_party_label) + " " + voucherInfo.PartyName, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
        }

        // Exactly one blank line is printed before the item table, with or without a narration.
        if (!voucherInfo.Narration.isEmpty()) {
            mBTWrapper.InsertEmptyLines(1);
            mBTWrapper.WriteStringToPrinter(voucherInfo.Narration, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
        } else {
            mBTWrapper.InsertEmptyLines(1);
        }

        mBTWrapper.getPaddedStringLength();
        int secondLinePadding = mBTWrapper.getSecondLineStartPadding();
        int stringLength = 0;
        String printText = "";
        double totalGSTAmount = 0;
        double totalSavings = 0;

        int itemCount = voucherInfo.Items.size();
        List<EMobileItemTax> totalTaxes = new ArrayList<EMobileItemTax>();

        // With no items, the table and its separators are skipped. totalTaxes stays empty, and
        // both running totals stay 0.
        if (itemCount != 0)
        {
            mBTWrapper.WriteSeparatorToPrinter();
            printText = getResources().getString(R.string.print_Sno_label) + " ";
            stringLength = 4;
            printText = utilities.Utility.getRightPaddedString(printText, stringLength);
            mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);

            printText = getResources().getString(R.string.print_itemName_label);
            stringLength = 25;
            printText = utilities.Utility.getRightPaddedString(printText, stringLength);
            mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);

            printText = getResources().getString(R.string.print_price_label);
            stringLength = 10;
            printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
            mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

            printText = "Disc.";
            stringLength = 9;
            printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
            mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

            printText = getResources().getString(R.string.print_amount_label);
            stringLength = 12;
            printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
            mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

            // Blank lead-in that indents the second line of each item under its name.
            printText = " ";
            stringLength = secondLinePadding;
            printText = utilities.Utility.getRightPaddedString(printText, stringLength);
            mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);

            printText = getResources().getString(R.string.print_quantity_label);
            stringLength = 10;
            printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
            mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

            printText = "HSN Code";
            stringLength = 15;
            printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
            mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

            printText = "GST(%)";
            stringLength = 10;
            printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
            mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

            printText = "GST Amt.";
            stringLength = 12;
            printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
            mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

            mBTWrapper.WriteSeparatorToPrinter();

            for (int index = 0; index < itemCount; index++) {

                EMobileItem item = voucherInfo.Items.get(index);
                int slno = index + 1;
                printText = Integer.toString(slno);
                printText += ". ";
                stringLength = 4;

                printText = utilities.Utility.getRightPaddedString(printText, stringLength);
                mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                printText = item.ItemPrintName;
                stringLength = 25;
                printText = utilities.Utility.getRightPaddedString(printText, stringLength);
                mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                printText = Double.toString(item.Price);
                stringLength = 10;
                printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

                // A discount of zero or less prints as a blank column of the same width.
                if (item.DiscountAmount > 0) {
                    printText = Double.toString(item.DiscountAmount);
                    stringLength = 9;
                    printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                    mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                } else {
                    printText = " ";
                    stringLength = 9;
                    printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                    mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                }

                printText = utilities.Utility.roundOff3Decimal(companyInfo.CountryCode, item.Amount);
                stringLength = 12;
                printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

                printText = " ";
                stringLength = secondLinePadding;
                printText = utilities.Utility.getRightPaddedString(printText, stringLength);
                mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                printText = Double.toString(item.Quantity);
                stringLength = 10;
                printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

                // A null HSN code becomes a 15-wide blank, so the GST columns stay aligned.
                if (item.HsnCode != null) {
                    printText = item.HsnCode;
                    stringLength = 15;
                    printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                    mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                } else {
                    printText = " ";
                    stringLength = 15;
                    printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                    mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                }

                // An item without tax prints blank GST columns and is left out of the rate
                // summary.
                if (item.Tax != null) {
                    // IGST 0 means the CGST and SGST pair applies, and the two rates print as one
                    // combined rate. For example, 9 + 9 with cess 1 prints "18.0 + 1.0".
                    if (item.Tax.IgstRate == 0) {
                        if (item.Tax.CessRate > 0) {
                            printText = Double.toString((item.Tax.CgstRate + item.Tax.SgstRate)) + " + " + Double.toString(item.Tax.CessRate);
                        } else {
                            printText = Double.toString((item.Tax.CgstRate + item.Tax.SgstRate));
                        }
                        stringLength = 10;
                        printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                        mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

                        printText = utilities.Utility.roundOff3Decimal(companyInfo.CountryCode, item.Tax.CgstAmount + item.Tax.SgstAmount + item.Tax.CessAmount);
                        stringLength = 12;
                        printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                        mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
                    } else {
                        if (item.Tax.CessRate > 0) {
                            printText = Double.toString(item.Tax.IgstRate) + " + " + Double.toString(item.Tax.CessRate);
                        } else {
                            printText = Double.toString(item.Tax.IgstRate);
                        }
                        stringLength = 10;
                        printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                        mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

                        printText = utilities.Utility.roundOff3Decimal(companyInfo.CountryCode, item.Tax.IgstAmount + item.Tax.CessAmount);
                        stringLength = 12;
                        printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                        mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
                    }

                    // This aliases item.Tax, so the changes below rewrite the voucher item's tax
                    // in place. After this step, CgstRate holds the combined rate.
                    EMobileItemTax currentItemTax = item.Tax;

                    if (item.Tax.IgstRate == 0) {
                        currentItemTax.CgstRate += currentItemTax.SgstRate;
                        currentItemTax.TotalGstAmount = currentItemTax.CgstAmount + currentItemTax.SgstAmount + currentItemTax.CessAmount;
                    } else {
                        // IGST is folded into the CGST fields, so the summary can group every item
                        // by the single CgstRate field. In the summary, the CGST column then holds
                        // the IGST amount.
                        currentItemTax.CgstRate = currentItemTax.IgstRate;
                        currentItemTax.TotalGstAmount = currentItemTax.IgstAmount + currentItemTax.CessAmount;
                        currentItemTax.CgstAmount = currentItemTax.IgstAmount;
                    }

                    // Merge into the summary entry with the same GST rate, if any
                    boolean isTaxFilePresent = false;
                    // Rates are matched with exact double equality. The first entry for a rate is
                    // that item's own tax object, so merging also changes that earlier item's
                    // values.
                    for (EMobileItemTax iterate : totalTaxes) {
                        if (iterate.CgstRate == currentItemTax.CgstRate) {
                            iterate.CessAmount = iterate.CessAmount + currentItemTax.CessAmount;
                            iterate.CgstAmount = iterate.CgstAmount + currentItemTax.CgstAmount;
                            iterate.SgstAmount = iterate.SgstAmount + currentItemTax.SgstAmount;
                            iterate.TotalGstAmount = iterate.TotalGstAmount + currentItemTax.TotalGstAmount;
                            isTaxFilePresent = true;
                        }
                    }

                    // Rows with a zero combined rate are not summarised. A new row keeps its own
                    // CessRate, and later merges do not change it.
                    if (!isTaxFilePresent && currentItemTax.CgstRate > 0) {
                        totalTaxes.add(currentItemTax);
                    }

                }
                else    {
                    printText = " ";
                    stringLength = 10;
                    printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                    mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

                    printText = " ";
                    stringLength = 12;
                    printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                    mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
                }

                mBTWrapper.InsertEmptyLines(1);

                // Discounts are summed for every item, including non-positive ones.
                totalSavings += item.DiscountAmount;
                if (item.Tax != null) {
                    // This must come after TotalGstAmount is recomputed above, so it adds the
                    // combined IGST or CGST+SGST amount plus cess.
                    totalGSTAmount += item.Tax.TotalGstAmount;
                }
            }

            mBTWrapper.WriteSeparatorToPrinter();
        }

        // The count is read from the on-screen label, not from Items.size().
        printText = getResources().getString(R.string.print_item_count) + " " + lblCount.getText().toString();
        mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
        int taxCount = 0;

        if (voucherInfo.Taxes != null) {
            taxCount = voucherInfo.Taxes.size();
        }

        // With voucher taxes, the net total prints first, then one line per tax, then the grand
        // total. Without them, only the total prints.
        if (taxCount != 0)
        {
            printText = "   " + getResources().getString(R.string.print_net_total_label) + itemTotal.getText().toString();
            mBTWrapper.WriteStringToPrinter(printText, (byte) 2, TextAlignment.RIGHT_ALLIGN, true);
            // The grand total line is built here but written after the tax lines, by the shared
            // write below.
            printText = "   " + getResources().getString(R.string.print_grand_total_label) + lblGrandTotal.getText().toString();

            for (int i = 0; i < taxCount; i++) {
                EMobileVoucherTax ed = voucherInfo.Taxes.get(i);
                String taxLine = ed.BillSundryName + " @ " + Double.toString(ed.Rate) + "% = " + Double.toString(ed.Amount);
                mBTWrapper.WriteStringToPrinter(taxLine, (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

            }
        }
        else
        {
            printText = "   " + getResources().getString(R.string.print_total_label) + lblGrandTotal.getText().toString();

        }

        mBTWrapper.WriteStringToPrinter(printText, (byte) 2, TextAlignment.RIGHT_ALLIGN, true);

        int totalTaxCount = totalTaxes.size();

        if (totalTaxCount > 0)
        {
            mBTWrapper.WriteSeparatorToPrinter();

            // A 4-wide blank keeps the summary's first column under the S.No column.
            printText = " ";
            stringLength = 4;
            printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
            mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);

            printText = "GST %";
            stringLength = 10;
            printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
            mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);

            printText = "CGST";
            stringLength = 12;
            printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
            mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);

            printText = "SGST";
            stringLength = 12;
            printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
            mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);

            printText = "Cess";
            stringLength = 12;
            printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
            mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);

            printText = "Total GST";
            stringLength = 12;
            printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
            mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

            mBTWrapper.WriteSeparatorToPrinter();

            for (EMobileItemTax ti : totalTaxes) {

                printText = " ";
                stringLength = 4;
                printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                if (ti.CessRate > 0) {
                    printText = Double.toString(ti.CgstRate) + " + " + Double.toString(ti.CessRate);
                } else {
                    printText = Double.toString(ti.CgstRate);
                }
                stringLength = 10;
                printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                printText = Double.toString(ti.CgstAmount);
                stringLength = 12;
                printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                printText = Double.toString(ti.SgstAmount);
                stringLength = 12;
                printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                printText = Double.toString(ti.CessAmount);
                stringLength = 12;
                printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                printText = Double.toString(ti.TotalGstAmount);
                stringLength = 12;
                printText = utilities.Utility.getLeftPaddedString(printText, stringLength);
                mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            }
        }

        mBTWrapper.WriteSeparatorToPrinter();

        // These totals come from the item loop and are printed unrounded.
        printText = "Total GST      : " + Double.toString(totalGSTAmount);
        mBTWrapper.WriteStringToPrinter(printText, (byte) 2, TextAlignment.LEFT_ALLIGN, true);

        printText = "Total Savings  : " + Double.toString(totalSavings);
        mBTWrapper.WriteStringToPrinter(printText, (byte) 2, TextAlignment.LEFT_ALLIGN, true);

        printText = "Net Payable    : " + lblGrandTotal.getText().toString();
        mBTWrapper.WriteStringToPrinter(printText, (byte) 2, TextAlignment.LEFT_ALLIGN, true);

        mBTWrapper.WriteSeparatorToPrinter();
        printText = getResources().getString(R.string.print_footer_String);
        mBTWrapper.WriteStringToPrinter(printText, (byte) 0, TextAlignment.LEFT_ALLIGN, false);
        // Four trailing blank lines feed the paper past the footer.
        mBTWrapper.InsertEmptyLines(4);
    }

}
