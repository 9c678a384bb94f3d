/*
 * Purchase voucher business object whose data calls, including tax nature and sundry name lookups,
 * go to the typed data object shared with MobileInventoryVoucher. createMessage builds a purchase
 * notice from the header, the item blocks ending in a locally summed net total, and the tax rows.
 * A footer then adds the grand total and company name. The grand total comes from voucher.Amount,
 * independent of the net total computed here.
 */
package business;

import android.content.Context;

import entities.EMobileItem;
import entities.EMobilePurchaseVoucher;
import entities.EMobileVoucherTax;

import java.util.List;

public class MobilePurchaseVoucher extends MobileInventoryVoucher {
    database.MobilePurchaseVoucher dal;

    public MobilePurchaseVoucher(Context context) {
        super(context, new database.MobilePurchaseVoucher(context));
        // This is the same object as super.dal under its purchase type, and destroy closes it.
        dal = (database.MobilePurchaseVoucher) super.dal;
    }

    @Override
    public void destroy(){
        if (dal != null){
            dal.close();
        }
    }

    public List<EMobilePurchaseVoucher> searchVoucher(long CompanyID, String SearchString){
        return dal.searchVoucher(CompanyID, SearchString);
    }

    public List<EMobilePurchaseVoucher> listVoucher(long CompanyID, byte VoucherType, String VoucherNo) {
        return dal.listVoucher(CompanyID, VoucherType, VoucherNo);
    }

    public EMobilePurchaseVoucher getVoucher(long CompanyID, long MID, boolean incPCS) {
        return dal.getVoucher(CompanyID, MID,incPCS);
    }

    public void saveVoucher(long CompanyID, EMobilePurchaseVoucher Item){
        dal.saveVoucher(CompanyID, Item);
    }

    public void deleteVoucher(long CompanyID, long MID, long VoucNature){
        dal.deleteVoucher(CompanyID, MID, VoucNature);
    }

    public String createMessage(long CompanyID, EMobilePurchaseVoucher voucher) {
        // Unlike the other vouchers, the party name here is built from PartyName and
        // PartyPrintName. The header ends with the Items divider.
        String message = String.format("          ***** PURCHASE *****       \n\nDear %s,\n\nThank you for purchasing. Please find below the transaction details for your reference.\n\nMID: %s\nNumber: %s\nDate: %s\n\nItems\n--------------------------------------------\n", getPrintName(voucher.PartyName, voucher.PartyPrintName), voucher.MID, voucher.Number, voucher.DateString);
        String footer = String.format("--------------------------------------------\nGrand Total: %s\n--------------------------------------------\n\n%s", voucher.Amount, getPrintName(voucher.CompanyName, voucher.CompanyPrintName));
        // The accumulator starts at 0.0, which is what an empty item list prints as the net total.
        Double netTotal = 0.0;
        StringBuilder items = new StringBuilder();
        StringBuilder taxes = new StringBuilder();

        // Items must be non-null, since size is called on it directly.
        List<EMobileItem> items1 = voucher.Items;
        int length = items1.size();
        for (int i = 0; i < length; i++) {
            EMobileItem mobileItem = items1.get(i);
            // UnitType 1 prints the alternate quantity, unit and price, and other values print the
            // main ones. The Amount column is shared by both branches.
            if (mobileItem.UnitType == 1){
                items.append(String.format("%s\n%s %s    %s     %s\n\n", getPrintName(mobileItem.ItemName, mobileItem.ItemPrintName), mobileItem.AltQuantity, getPrintName(mobileItem.AltUnitName, mobileItem.AltUnitPrint), mobileItem.AltPrice, mobileItem.Amount));
            }
            else {
                items.append(String.format("%s\n%s %s    %s     %s\n\n", getPrintName(mobileItem.ItemName, mobileItem.ItemPrintName), mobileItem.Quantity, getPrintName(mobileItem.UnitName, mobileItem.UnitPrintName), mobileItem.Price, mobileItem.Amount));
            }
            // Each item adds its AmountWithTax, e.g. 100.0 and 50.0 make a net total of 150.0,
            // even though the lines show Amount.
            netTotal += mobileItem.AmountWithTax;
        }
        // Wraps the item text with a divider, the net total and a closing divider.
        items = new StringBuilder(String.format("%s--------------------------------------------\nNet Total: %s\n--------------------------------------------\n", items, netTotal));
        // A null Taxes list is skipped, so the tax section is empty.
        if (voucher.Taxes != null){
            for (int i = 0; i < voucher.Taxes.size(); i++) {
                EMobileVoucherTax mobileVoucherTax = voucher.Taxes.get(i);
                taxes.append(String.format("%s   %s   %s   %s\n", mobileVoucherTax.BillSundryName, mobileVoucherTax.Rate, mobileVoucherTax.Amount, mobileVoucherTax.Narration));
            }
        }
        // The parts are joined as header, then items with net total, then taxes, then footer.
        message = String.format("%s%s%s%s", message, items, taxes, footer);
        return message;
        }

    public int getTaxNature(long CompanyID, long MID){
        return dal.getTaxNature(CompanyID,MID);
    }

    public String getSundryName(final int SundryID, long CompanyID){
        return dal.getSundryName(SundryID,CompanyID);
    }
}
