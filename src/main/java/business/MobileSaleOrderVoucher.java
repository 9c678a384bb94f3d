/*
 * Sales order business object whose data calls, including tax nature and sundry name lookups, go
 * to the typed data object shared with MobileInventoryVoucher. createMessage assembles the order
 * text from four parts: the header, the item blocks closed by a net total, the voucher tax rows,
 * and a footer. The net total is accumulated here from each item's amount with tax, while the
 * grand total shown is voucher.Amount as stored.
 */
package business;

import android.content.Context;

import entities.EMobileItem;
import entities.EMobileSaleOrderVoucher;
import entities.EMobileVoucherTax;

import java.util.List;

public class MobileSaleOrderVoucher extends MobileInventoryVoucher {
    database.MobileSaleOrderVoucher dal;

    public MobileSaleOrderVoucher(Context context) {
        super(context, new database.MobileSaleOrderVoucher(context));
        // This is the same object as super.dal under the sales-order type, so destroy closes the
        // superclass's data object.
        dal = (database.MobileSaleOrderVoucher) super.dal;
    }

    @Override
    public void destroy(){
        if (dal != null){
            dal.close();
        }
    }

    public List<EMobileSaleOrderVoucher> searchVoucher(long CompanyID, String SearchString){
        return dal.searchVoucher(CompanyID, SearchString);
    }

    public List<EMobileSaleOrderVoucher> listVoucher(long CompanyID, byte VoucherType, String VoucherNo) {
        return dal.listVoucher(CompanyID, VoucherType, VoucherNo);
    }

    public EMobileSaleOrderVoucher getVoucher(long CompanyID, long MID, boolean incPCS) {
        return dal.getVoucher(CompanyID, MID, incPCS);
    }

    public void saveVoucher(long CompanyID, EMobileSaleOrderVoucher Item){
            dal.saveVoucher(CompanyID, Item);
    }

    public void deleteVoucher(long CompanyID, long MID, long VoucNature){
        dal.deleteVoucher(CompanyID, MID, VoucNature);
    }

    public String createMessage(long CompanyID, EMobileSaleOrderVoucher voucher) {
        // The header ends with the Items divider, so the item blocks follow it directly.
        String message = String.format("          ***** SALES ORDER *****       \n\nDear %s,\n\nThank you for placing the order. Please find below the transaction details for your reference.\n\nMID: %s\nNumber: %s\nDate: %s\n\nItems\n--------------------------------------------\n", getPrintName(voucher.PartyName, voucher.PartyPrint), voucher.MID, voucher.Number, voucher.DateString);
        String footer = String.format("--------------------------------------------\nGrand Total: %s\n--------------------------------------------\n\n%s", voucher.Amount, getPrintName(voucher.CompanyName, voucher.CompanyPrintName));
        // The accumulator starts at zero, so a voucher with no items shows Net Total: 0.0.
        Double netTotal = 0.0;
        StringBuilder items = new StringBuilder();
        StringBuilder taxes = new StringBuilder();

        // Items must be non-null, because size is called without a check.
        List<EMobileItem> items1 = voucher.Items;
        int length = items1.size();
        for (int i = 0; i < length; i++) {
            EMobileItem mobileItem = items1.get(i);
            // UnitType 1 uses the alternate quantity, unit and price, and other values use the
            // main ones. Amount is printed in both branches.
            if (mobileItem.UnitType == 1){
                items.append(String.format("%s\n%s %s    %s     %s\n\n", getPrintName(mobileItem.ItemName, mobileItem.ItemPrintName), mobileItem.AltQuantity, getPrintName(mobileItem.AltUnitName, mobileItem.AltUnitPrint), mobileItem.AltPrice, mobileItem.Amount));
            }
            else {
               items.append(String.format("%s\n%s %s    %s     %s\n\n", getPrintName(mobileItem.ItemName, mobileItem.ItemPrintName), mobileItem.Quantity, getPrintName(mobileItem.UnitName, mobileItem.UnitPrintName), mobileItem.Price, mobileItem.Amount));
            }
            // This adds AmountWithTax rather than the printed Amount, e.g. items of 236.0 and 64.0
            // give a net total of 300.0.
            netTotal += mobileItem.AmountWithTax;
        }
        // Replaces the builder with the item text followed by the net total between dividers.
        items = new StringBuilder(String.format("%s--------------------------------------------\nNet Total: %s\n--------------------------------------------\n", items, netTotal));
        // When Taxes is null, no tax rows are written.
        if (voucher.Taxes != null){
            for (int i = 0; i < voucher.Taxes.size(); i++) {
                EMobileVoucherTax mobileVoucherTax = voucher.Taxes.get(i);
                // Each tax row lists name, rate, amount and narration separated by three spaces.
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
        return dal.getSundryName(SundryID, CompanyID);
    }
}
