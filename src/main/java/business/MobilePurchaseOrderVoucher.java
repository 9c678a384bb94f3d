/*
 * Purchase order business object whose data calls go to the typed data object shared with
 * MobileInventoryVoucher. Deletion also takes a VoucNature along with company and MID.
 * createMessage renders the voucher as a text notice, with one block per item line between a
 * header and a footer carrying the stored total.
 */
package business;

import android.content.Context;

import entities.EMobileItem;
import entities.EMobilePurchaseOrderVoucher;

import java.util.List;

public class MobilePurchaseOrderVoucher extends MobileInventoryVoucher {
    database.MobilePurchaseOrderVoucher dal;

    public MobilePurchaseOrderVoucher(Context context) {
        super(context, new database.MobilePurchaseOrderVoucher(context));
        // This is the same instance as super.dal under its purchase-order type, so destroy closes
        // the superclass's data object.
        dal = (database.MobilePurchaseOrderVoucher) super.dal;
    }

    @Override
    public void destroy(){
        if (dal != null){
            dal.close();
        }
    }

    public List<EMobilePurchaseOrderVoucher> searchVoucher(long CompanyID, String SearchString){
        return dal.searchVoucher(CompanyID, SearchString);
    }

    public List<EMobilePurchaseOrderVoucher> listVoucher(long CompanyID, byte VoucherType, String VoucherNo) {
        return dal.listVoucher(CompanyID, VoucherType, VoucherNo);
    }

    public EMobilePurchaseOrderVoucher getVoucher(long CompanyID, long MID, boolean incPCS) {
        return dal.getVoucher(CompanyID, MID, incPCS);
    }

    public void saveVoucher(long CompanyID, EMobilePurchaseOrderVoucher Item){
        dal.saveVoucher(CompanyID, Item);
    }

    public void deleteVoucher(long CompanyID, long MID, long VoucNature){
        dal.deleteVoucher(CompanyID, MID, VoucNature);
    }

    public String createMessage(long CompanyID, EMobilePurchaseOrderVoucher voucher) {
        String message = String.format("          ***** PURCHASE ORDER *****       \n\nDear %s,\n\nWe are happy to place a purchase order. Please find below the transaction details for your reference.\n\nMID: %s\nNumber: %s\nDate: %s\n\n", getPrintName(voucher.PartyName, voucher.PartyPrint), voucher.MID, voucher.Number, voucher.DateString);
        // The total is voucher.Amount as stored, not a sum over the item lines.
        String footer = String.format("--------------------------------------------\nTotal: %s\n--------------------------------------------\n\n%s", voucher.Amount, getPrintName(voucher.CompanyName, voucher.CompanyPrintName));
        StringBuilder items = new StringBuilder();

        // Items must be non-null. With an empty list the header runs straight into the footer.
        List<EMobileItem> items1 = voucher.Items;
        int length = items1.size();
        for (int i = 0; i < length; i++) {
            EMobileItem mobileItem = items1.get(i);
            // UnitType 1 prints the alternate quantity, unit and price, and any other value prints
            // the main ones. Amount appears in both cases, e.g. AltQuantity 2, AltPrice 50 and
            // Amount 100 give a second line of 2, the alternate unit, 50 and 100.
            if (mobileItem.UnitType == 1){
                items.append(String.format("%s\n%s %s    %s     %s\n\n", getPrintName(mobileItem.ItemName, mobileItem.ItemPrintName), mobileItem.AltQuantity, getPrintName(mobileItem.AltUnitName, mobileItem.AltUnitPrint), mobileItem.AltPrice, mobileItem.Amount));
            }
            else {
                items.append(String.format("%s\n%s %s    %s     %s\n\n", getPrintName(mobileItem.ItemName, mobileItem.ItemPrintName), mobileItem.Quantity, getPrintName(mobileItem.UnitName, mobileItem.UnitPrintName), mobileItem.Price, mobileItem.Amount));
            }
        }
        // The parts are joined as header, then item blocks, then footer.
        message = String.format("%s%s%s", message, items, footer);
        return message;
    }
}
