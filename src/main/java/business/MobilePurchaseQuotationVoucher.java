/*
 * Purchase quotation business object whose data calls, including tax nature and sundry name
 * lookups, go to the typed data object shared with MobileInventoryVoucher. createMessage builds
 * the text in four parts: the header, the item blocks closed by a net total, one row per voucher
 * tax, and a footer. The net total is summed here from item amounts with tax, while the grand
 * total in the footer is read from the voucher.
 */
package business;

import android.content.Context;

import entities.EMobileItem;
import entities.EMobilePurchaseQuotationVoucher;
import entities.EMobileVoucherTax;

import java.util.List;

public class MobilePurchaseQuotationVoucher extends MobileInventoryVoucher {
    database.MobilePurchaseQuotationVoucher dal;

    public MobilePurchaseQuotationVoucher(Context context) {
        super(context, new database.MobilePurchaseQuotationVoucher(context));
        // This is the same object as super.dal, cast to the quotation type, and destroy closes it.
        dal = (database.MobilePurchaseQuotationVoucher) super.dal;
    }

    @Override
    public void destroy(){
        if (dal != null){
            dal.close();
        }
    }

    public List<EMobilePurchaseQuotationVoucher> searchVoucher(long CompanyID, String SearchString){
        return dal.searchVoucher(CompanyID, SearchString);
    }

    public List<EMobilePurchaseQuotationVoucher> listVoucher(long CompanyID, byte VoucherType, String VoucherNo) {
        return dal.listVoucher(CompanyID, VoucherType, VoucherNo);
    }

    public EMobilePurchaseQuotationVoucher getVoucher(long CompanyID, long MID, boolean incPCS) {
        return dal.getVoucher(CompanyID, MID, incPCS);
    }

    public void saveVoucher(long CompanyID, EMobilePurchaseQuotationVoucher Item){
        dal.saveVoucher(CompanyID, Item);
    }

    public void deleteVoucher(long CompanyID, long MID, long VoucNature){
        dal.deleteVoucher(CompanyID, MID, VoucNature);
    }

    public String createMessage(long CompanyID, EMobilePurchaseQuotationVoucher voucher) {
        String message = String.format("          ***** PURCHASE QUOTATION *****       \n\nDear %s,\n\nThank you for showing interest. Please find below the purchase quotation transaction details for your reference.\n\nMID: %s\nNumber: %s\nDate: %s\n\nItems\n--------------------------------------------\n", getPrintName(voucher.PartyName, voucher.PartyPrint), voucher.MID, voucher.Number, voucher.DateString);
        String footer = String.format("--------------------------------------------\nGrand Total: %s\n--------------------------------------------\n\n%s", voucher.Amount, getPrintName(voucher.CompanyName, voucher.CompanyPrintName));
        // The boxed Double accumulator starts at zero, so an empty item list prints a net total of
        // 0.0.
        Double netTotal = 0.0;
        StringBuilder items = new StringBuilder();
        StringBuilder taxes = new StringBuilder();

        // Items must be non-null here, because size is called without a check.
        List<EMobileItem> items1 = voucher.Items;
        int length = items1.size();
        for (int i = 0; i < length; i++) {
            EMobileItem mobileItem = items1.get(i);
            // UnitType 1 selects the alternate quantity, unit and price, and other values use the
            // main ones. Amount is printed either way.
            if (mobileItem.UnitType == 1){
                items.append(String.format("%s\n%s %s    %s     %s\n\n", getPrintName(mobileItem.ItemName, mobileItem.ItemPrintName), mobileItem.AltQuantity, getPrintName(mobileItem.AltUnitName, mobileItem.AltUnitPrint), mobileItem.AltPrice, mobileItem.Amount));
            }
            else {
                items.append(String.format("%s\n%s %s    %s     %s\n\n", getPrintName(mobileItem.ItemName, mobileItem.ItemPrintName), mobileItem.Quantity, getPrintName(mobileItem.UnitName, mobileItem.UnitPrintName), mobileItem.Price, mobileItem.Amount));
            }
            // This sums AmountWithTax, not the printed Amount, e.g. lines of 118.0 and 59.0 give
            // Net Total: 177.0.
            netTotal += mobileItem.AmountWithTax;
        }
        // Rebuilds the item text so that the net total block follows the last item.
        items = new StringBuilder(String.format("%s--------------------------------------------\nNet Total: %s\n--------------------------------------------\n", items, netTotal));
        // Taxes may be null, and then the tax section is empty.
        if (voucher.Taxes != null){
            for (int i = 0; i < voucher.Taxes.size(); i++) {
                EMobileVoucherTax mobileVoucherTax = voucher.Taxes.get(i);
                // Each tax row joins name, rate, amount and narration with three spaces.
                taxes.append(String.format("%s   %s   %s   %s\n", mobileVoucherTax.BillSundryName, mobileVoucherTax.Rate, mobileVoucherTax.Amount, mobileVoucherTax.Narration));
            }
        }
        message = String.format("%s%s%s%s", message, items, taxes, footer);
        return message;
    }

    public int getTaxNature(long CompanyID, long MID){
        return dal.getTaxNature(CompanyID,MID);
    }

    public String getSundryName(final int SundryID, long CompanyID){
        return dal.getSundryName(SundryID, CompanyID);
    }
}
