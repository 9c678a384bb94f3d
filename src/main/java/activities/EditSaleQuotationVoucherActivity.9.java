package activities;

import aloof.peddle.R;
import android.widget.TabHost;
import android.widget.TextView;
import controls.DropDownListEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemTax;
import entities.EMobileSaleQuotationVoucher;
import entities.EMobileVoucherTax;

import enums.TextAlignment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import utilities.BTPrintWrapper;
import utilities.Utility;

/**
 * Activity for editing a sale quotation voucher. It also prints the voucher through a Bluetooth
 * printer wrapper.
 */
public class EditSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

    BTPrintWrapper mBTWrapper;
    DropDownListEx ddlCompany;
    TextView itemTotal, lblCount, lblGrandTotal;


    EMobileCompanyFull companyInfo;
    EMobileSaleQuotationVoucher voucherInfo;

    /**
     * Writes the quotation to the printer in a fixed order: company header, voucher details, item
     * table, totals, GST summary and footer. Writer failures surface as IOException.
     */
    private void printOn3Inch() throws IOException {

        // Falls back to the activity's company when nothing is selected in the dropdown.
        EMobileCompanyFull companyInfoToUse = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (companyInfoToUse == null) {
            companyInfoToUse = companyInfo;
        }

        // Address, Mobile, GSTIN, DateString, Number, PartyName and Narration are called with
        // isEmpty() directly and must be non-null. Only SID is null-checked.
        this.mBTWrapper.WriteStringToPrinter(companyInfoToUse.Print, (byte) 4, TextAlignment.CENTER_ALLIGN, true);
        if (!companyInfoToUse.Address.isEmpty())
            this.mBTWrapper.WriteStringToPrinter(companyInfoToUse.Address, (byte) 1, TextAlignment.CENTER_ALLIGN, true);
        if (!companyInfoToUse.Mobile.isEmpty())
            this.mBTWrapper.WriteStringToPrinter("Contact No: " + companyInfoToUse.Mobile, (byte) 1, TextAlignment.CENTER_ALLIGN, true);
        if (!companyInfoToUse.GSTIN.isEmpty())
            this.mBTWrapper.WriteStringToPrinter("GSTIN: " + companyInfoToUse.GSTIN, (byte) 2, TextAlignment.CENTER_ALLIGN, true);

        this.mBTWrapper.WriteSeparatorToPrinter();

        this.mBTWrapper.WriteStringToPrinter("SALE QUOTATION", (byte) 2, TextAlignment.CENTER_ALLIGN, true);
        this.mBTWrapper.WriteSeparatorToPrinter();

        if (!voucherInfo.DateString.isEmpty())
            this.mBTWrapper.WriteStringToPrinter("Date: " + voucherInfo.DateString, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

        if (!voucherInfo.Number.isEmpty()) {
            if (voucherInfo.SID != null && !voucherInfo.SID.isEmpty()) {
                this.mBTWrapper.WriteStringToPrinter(this.getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number + " [" + voucherInfo.SID + "]", (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            } else {
                this.mBTWrapper.WriteStringToPrinter(this.getResources().getString(R.string.voucher_number_label) + " " + voucherInfo.Number, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            }
        }

        if (!voucherInfo.PartyName.isEmpty())
            this.mBTWrapper.WriteStringToPrinter(this.getResources().getString(R.string.voucher_party_label) + " " + voucherInfo.PartyName, (byte) 0, TextAlignment.LEFT_ALLIGN, true);

        // A blank line is inserted in both branches, so the layout is the same with or without
        // narration.
        if (!voucherInfo.Narration.isEmpty()) {
            this.mBTWrapper.InsertEmptyLines(1);
            this.mBTWrapper.WriteStringToPrinter(voucherInfo.Narration, (byte) 0, TextAlignment.LEFT_ALLIGN, true);
        } else {
            this.mBTWrapper.InsertEmptyLines(1);
        }

        this.mBTWrapper.getPaddedStringLength();
        int secondLineStartPadding = this.mBTWrapper.getSecondLineStartPadding();
        int numItems = this.voucherInfo.Items.size();

        List<EMobileItemTax> gstTaxes = new ArrayList<>();

        String strItemInfo;
        double total_gst_amount = 0;
        double total_savings_amount = 0;

        // With no items, the table and its separators are skipped entirely. The count, totals and
        // summary still print.
        if (numItems != 0) {

            this.mBTWrapper.WriteSeparatorToPrinter();

            // Header widths 4+25+10+9+12 must match the widths used for each item's first line.
            // The second line uses the same pad plus 10+15+10+12. Change both together.
            this.mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(this.getResources().getString(R.string.print_Sno_label) + " ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(this.getResources().getString(R.string.print_itemName_label), 25), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(this.getResources().getString(R.string.print_price_label), 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Disc." , 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(this.getResources().getString(R.string.print_amount_label), 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

            // Indents the second header line so quantity, HSN and GST sit under the name area.
            this.mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(" ", secondLineStartPadding), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(this.getResources().getString(R.string.print_quantity_label), 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("HSN Code", 15), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST(%)", 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST Amt." , 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

            this.mBTWrapper.WriteSeparatorToPrinter();

            EMobileItem item;

            for (int i = 0; i < numItems; i++) {

                item = this.voucherInfo.Items.get(i);

                strItemInfo = Integer.toString(i + 1);
                this.mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(strItemInfo + ". ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                strItemInfo = item.ItemPrintName;
                this.mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(strItemInfo, 25), (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                strItemInfo = Double.toString(item.Price);
                this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

                // A discount of zero or less prints as blank padding, but the savings total still
                // adds it.
                if (item.DiscountAmount > 0) {
                    strItemInfo = Double.toString(item.DiscountAmount);
                    this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                } else {
                    this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 9), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                }

                strItemInfo = Utility.roundOff3Decimal(companyInfoToUse.CountryCode, item.Amount);
                this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

                this.mBTWrapper.WriteStringToPrinter(Utility.getRightPaddedString(" ", secondLineStartPadding), (byte) 0, TextAlignment.LEFT_ALLIGN, false);

                strItemInfo = Double.toString(item.Quantity);
                this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);

                // A null HSN code prints as blank padding so the GST cells stay in their columns.
                if (item.HsnCode != null) {
                    strItemInfo = item.HsnCode;
                    this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 15), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                } else {
                    this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 15), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                }

                if (item.Tax != null) {

                    // An IGST rate of 0 means the CGST+SGST pair is printed as one combined rate.
                    // Either way the amount printed beside it includes cess.
                    if (item.Tax.IgstRate == 0) {

                        if (item.Tax.CessRate > 0) {
                            strItemInfo = Double.toString(item.Tax.CgstRate + item.Tax.SgstRate) + " + " + Double.toString(item.Tax.CessRate);
                            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        } else {
                            strItemInfo = Double.toString(item.Tax.CgstRate + item.Tax.SgstRate);
                            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        }

                        strItemInfo = Utility.roundOff3Decimal(companyInfoToUse.CountryCode, item.Tax.CgstAmount + item.Tax.SgstAmount + item.Tax.CessAmount);
                        this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

                    } else {
                        if (item.Tax.CessRate > 0) {
                            strItemInfo = Double.toString(item.Tax.IgstRate) + " + " + Double.toString(item.Tax.CessRate);
                            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        } else {
                            strItemInfo = Double.toString(item.Tax.IgstRate);
                            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                        }

                        strItemInfo = Utility.roundOff3Decimal(companyInfoToUse.CountryCode, item.Tax.IgstAmount + item.Tax.CessAmount);
                        this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(strItemInfo, 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);

                    }

                    //save the tax information...
                    EMobileItemTax taxInfo = item.Tax;
                    if (item.Tax.IgstRate == 0) {
                        taxInfo.CgstRate = taxInfo.CgstRate + taxInfo.SgstRate;
                        taxInfo.TotalGstAmount = taxInfo.CgstAmount + taxInfo.SgstAmount + taxInfo.CessAmount;
                    } else {
                        taxInfo.CgstRate = taxInfo.IgstRate;
                        taxInfo.TotalGstAmount = taxInfo.IgstAmount + taxInfo.CessAmount;
                        // For IGST items, the IGST amount goes in the CGST column and SGST keeps
                        // whatever the item carried, so the summary's CGST column mixes both
                        // kinds.
                        taxInfo.CgstAmount = taxInfo.IgstAmount;
                    }

                    // Summary rows are grouped by the combined rate alone, by exact double
                    // equality. CGST 9 + SGST 9 and IGST 18 both become key 18.0 and share one
                    // row. Cess rate is not part of the key, so a row shows the CessRate of the
                    // first item that created it.
                    boolean first_item_tax = true;
                    for (EMobileItemTax taxInfoLoop : gstTaxes) {
                        if (taxInfoLoop.CgstRate == taxInfo.CgstRate) {
                            taxInfoLoop.CessAmount += taxInfo.CessAmount;
                            taxInfoLoop.CgstAmount += taxInfo.CgstAmount;
                            taxInfoLoop.SgstAmount += taxInfo.SgstAmount;
                            taxInfoLoop.TotalGstAmount += taxInfo.TotalGstAmount;
                            first_item_tax = false;
                        }
                    }

                    // A combined rate of 0 never starts a row, so no row with key 0 exists and
                    // zero-rate items never reach the summary.
                    if (first_item_tax && taxInfo.CgstRate > 0) {
                        gstTaxes.add(taxInfo);
                    }

                } else {
                    // Blank cells keep the row's width. The last one is written with true, like
                    // the final cell of every printed line.
                    this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 10), (byte) 0, TextAlignment.RIGHT_ALLIGN, false);
                    this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 12), (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
                }

                this.mBTWrapper.InsertEmptyLines(1);

                total_savings_amount += item.DiscountAmount;
                // TotalGstAmount must be read after it is set at the grouping step above. Items
                // without Tax add nothing.
                if (item.Tax != null)
                    total_gst_amount += item.Tax.TotalGstAmount;
            }

            this.mBTWrapper.WriteSeparatorToPrinter();
        }

        // The count and all totals come from the on-screen labels, not from voucherInfo, so the
        // print matches what the screen shows.
        this.mBTWrapper.WriteStringToPrinter(this.getResources().getString(R.string.print_item_count) + " " + lblCount.getText().toString(), (byte) 0, TextAlignment.LEFT_ALLIGN, true);

        int numTaxes = 0;
        // Null Taxes is treated the same as an empty list.
        if (this.voucherInfo.Taxes != null)
            numTaxes = this.voucherInfo.Taxes.size();

        EMobileVoucherTax tax;

        String strTotal;
        // When bill sundries exist, the net total is printed first and each sundry follows. The
        // grand total is built here but written only after the loop.
        if (numTaxes != 0) {
            strTotal = "   " + this.getResources().getString(R.string.print_net_total_label) + itemTotal.getText().toString();
            this.mBTWrapper.WriteStringToPrinter(strTotal, (byte) 2, TextAlignment.RIGHT_ALLIGN, true);
            strTotal = "   " + this.getResources().getString(R.string.print_grand_total_label) + lblGrandTotal.getText().toString();

            for (int i = 0; i < numTaxes; i++) {
                tax = this.voucherInfo.Taxes.get(i);
                strItemInfo = tax.BillSundryName + " @ " + Double.toString(tax.Rate) + "% = " + Double.toString(tax.Amount);
                this.mBTWrapper.WriteStringToPrinter(strItemInfo, (byte) 0, TextAlignment.RIGHT_ALLIGN, true);
            }
        } else {
            strTotal = "   " + this.getResources().getString(R.string.print_total_label) + lblGrandTotal.getText().toString();
        }


        this.mBTWrapper.WriteStringToPrinter(strTotal, (byte) 2, TextAlignment.RIGHT_ALLIGN, true);

        //gst summary...
        if (gstTaxes.size() > 0) {

            this.mBTWrapper.WriteSeparatorToPrinter();
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("GST %", 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("CGST", 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("SGST", 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Cess", 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
            this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString("Total GST", 12), (byte) 0, TextAlignment.LEFT_ALLIGN, true);
            this.mBTWrapper.WriteSeparatorToPrinter();

            for (EMobileItemTax taxInfo : gstTaxes) {
                this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(" ", 4), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                if (taxInfo.CessRate > 0) {
                    this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxInfo.CgstRate) + " + " + Double.toString(taxInfo.CessRate), 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                } else {
                    this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxInfo.CgstRate), 10), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                }

                this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxInfo.CgstAmount), 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxInfo.SgstAmount), 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxInfo.CessAmount), 12), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
                this.mBTWrapper.WriteStringToPrinter(Utility.getLeftPaddedString(Double.toString(taxInfo.TotalGstAmount), 12), (byte) 0, TextAlignment.LEFT_ALLIGN, true);


            }

        }


        this.mBTWrapper.WriteSeparatorToPrinter();

        // These sums are printed with Double.toString, unlike item amounts, which go through
        // roundOff3Decimal.
        this.mBTWrapper.WriteStringToPrinter("Total GST      : " + Double.toString(total_gst_amount), (byte) 2, TextAlignment.LEFT_ALLIGN, true);
        this.mBTWrapper.WriteStringToPrinter("Total Savings  : " + Double.toString(total_savings_amount), (byte) 2, TextAlignment.LEFT_ALLIGN, true);
        this.mBTWrapper.WriteStringToPrinter("Net Payable    : " + lblGrandTotal.getText().toString(), (byte) 2, TextAlignment.LEFT_ALLIGN, true);

        this.mBTWrapper.WriteSeparatorToPrinter();

        this.mBTWrapper.WriteStringToPrinter(this.getResources().getString(R.string.print_footer_String), (byte) 0, TextAlignment.LEFT_ALLIGN, false);
        this.mBTWrapper.InsertEmptyLines(4);
    }
}
