/*
 * Wraps sale quotation vouchers: searching, listing, loading, saving, deleting and tax lookups are
 * passed straight to a quotation database object, and createMessage turns one quotation into a
 * plain-text message. The constructor builds that database object once and hands it to
 * MobileInventoryVoucher, then keeps a typed copy for its own calls. destroy closes that object,
 * so it should be called once the wrapper is no longer needed. createMessage works only on the
 * voucher it is given: header, item lines, a net total, tax lines and a footer with the grand
 * total.
 */
package business;

import android.content.Context;

import entities.EMobileItem;
import entities.EMobileSaleQuotationVoucher;
import entities.EMobileVoucherTax;

import java.util.List;

public class MobileSaleQuotationVoucher extends MobileInventoryVoucher {

    /**
     * Typed handle used by every forwarding method below; it hides the base class field of the
     * same name, which is why the constructor reads super.dal to fill it.
     */
    database.MobileSaleQuotationVoucher dal;

    public MobileSaleQuotationVoucher(Context context) {
        // One database object is made here: it goes to the base class and is also kept in dal
        // for the quotation queries below.
        super(context, new database.MobileSaleQuotationVoucher(context));
        dal = (database.MobileSaleQuotationVoucher) super.dal;
    }

    /**
     * Closes the typed handle only and does not call super.destroy().
     */
    @Override
    public void destroy() {
        if (dal != null) {
            dal.close();
        }
    }

    public  List<EMobileSaleQuotationVoucher> searchVoucher(long companyID, String text) {
        return  (dal.searchVoucher(companyID,text));
    }

    public List<EMobileSaleQuotationVoucher> listVoucher(long companyID, byte status, String text) {
        return dal.listVoucher(companyID, status, text);
    }

    /**
     * isSaleOrder is passed through unchanged; the database layer decides what it changes in the
     * load.
     */
    public EMobileSaleQuotationVoucher getVoucher(long companyID, long MID, boolean isSaleOrder) {
        return dal.getVoucher(companyID, MID, isSaleOrder);
    }

    public void saveVoucher(long companyID, EMobileSaleQuotationVoucher voucher) {
        dal.saveVoucher(companyID, voucher);
    }

    public void deleteVoucher(long companyID, long MID, long pid) {
        dal.deleteVoucher(companyID, MID, pid);
    }

    /**
     * voucher.Items must not be null, since its size is read, but voucher.Taxes may be null and
     * then no tax lines are printed. Every value is inserted with %s, so numbers print with Java's
     * default text form, e.g. a NetTotal of 1500 shows as "1500.0".
     */
    public String createMessage(long companyID, EMobileSaleQuotationVoucher voucher) {
        StringBuilder header = new StringBuilder();
        header.append(String.format("          ***** SALE QUOTATION *****       \n" +
                        "\nDear %s,\n\n" +
                        "Thank you for showing interest. Please find below" +
                        " the sales quotation transaction details for your reference.\n\n" +
                        "MID: %s\n" +
                        "Number: %s\n" +
                        "Date: %s\n\n" +
                        "Items\n" +
                        "--------------------------------------------\n",

                getPrintName(voucher.PartyName, voucher.PartyPrint), voucher.MID,
                voucher.Number, voucher.DateString));

        StringBuilder footer = new StringBuilder();
        footer.append(String.format("--------------------------------------------\n" +
                        "Grand Total: %s\n" +
                        "--------------------------------------------\n\n%s",

                voucher.Amount,
                getPrintName(voucher.CompanyName,
                        voucher.CompanyPrintName)));

        StringBuilder items = new StringBuilder();
        StringBuilder taxes = new StringBuilder();
        double NetTotal = 0;
        List<EMobileItem> itemList = voucher.Items;
        // An item with UnitType 1 prints its alternate quantity, unit and price; any other
        // UnitType prints the main quantity, unit and price, e.g. UnitType 0 with Quantity 2,
        // Price 50 and Amount 100 gives "2 <unit>    50     100". The line Amount is the same
        // field in both branches.
        for (int i = 0, listSize = itemList.size(); i < listSize; i++) {
            EMobileItem item = itemList.get(i);
            if (item.UnitType == 1) {
                items.append(String.format("%s\n%s %s    %s     %s\n\n",
                        getPrintName(item.ItemName, item.ItemPrintName),
                        item.AltQuantity,
                        getPrintName(item.AltUnitName, item.AltUnitPrint),
                        item.AltPrice,
                        item.Amount
                ));
            } else {
                items.append(String.format("%s\n%s %s    %s     %s\n\n",
                        getPrintName(item.ItemName, item.ItemPrintName),
                        item.Quantity,
                        getPrintName(item.UnitName, item.UnitPrintName),
                        item.Price,
                        item.Amount
                ));
            }
            // Net Total adds AmountWithTax, not the Amount printed on each line, so it can exceed
            // the sum of the printed lines; items with AmountWithTax 118.0 and 59.0 give "Net
            // Total: 177.0".
            NetTotal += item.AmountWithTax;
        }
        // A null tax list is skipped; an empty one simply adds nothing.
        if (voucher.Taxes != null) {
            for (int i = 0; i < voucher.Taxes.size(); i++) {
                EMobileVoucherTax tax = voucher.Taxes.get(i);
                taxes.append(String.format("%s   %s   %s   %s\n",
                        tax.BillSundryName,
                        tax.Rate,
                        tax.Amount,
                        tax.Narration
                ));
            }
        }
        // Sections are joined in a fixed order, so tax lines appear between the Net Total block
        // and the footer's Grand Total. Grand Total is voucher.Amount as stored, not recomputed
        // here.
        return String.format("%s%s%s%s%s", header,
                items,
                String.format("--------------------------------------------\n" +
                                "Net Total: %s\n" +
                                "--------------------------------------------\n",
                        NetTotal),
                taxes,
                footer);
    }

    /**
     * Tax nature and sundry name lookups are answered by the database layer with no checks here.
     */
    public int getTaxNature(long companyID, long taxID) {
        return dal.getTaxNature(companyID, taxID);
    }

    public String getSundryName(int type, long companyID) {
        return dal.getSundryName(type, companyID);
    }
}
