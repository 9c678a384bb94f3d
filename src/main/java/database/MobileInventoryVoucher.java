package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import entities.EMobileAccount;
import entities.EMobileItem;
import entities.EMobileVoucherTax;

import java.util.List;

/**
 * 
 * SQLite Abstract class for acting with vouchers, which contains items {@link EMobileItem}
 * 
 */
public abstract class MobileInventoryVoucher extends MobileVoucher {

    /**
     * Constructor method   
     * 
     * @param context		Context activity instance
     */
    public MobileInventoryVoucher(Context context) {
        super(context);
    }

    /**
     * Method retrieving all items from giving voucher 
     * 
     * @param ds			Database instance
     * @param conexp		Voucher id
     * @param nuperi		Period id
     * @param nusubs		Subsidiary id
     * @return 				Item list
     */
    public List<EMobileItem> listItems(SQLiteDatabase ds, long conexp, long nuperi, long nusubs) {
    	
    	// Starts as null so the finally block can tell whether the constructor ran; if building
    	// the helper throws, there is nothing to close.
    	MobileItem oMobileItem = null;
        
    	try {
    		// The caller's database instance is passed on, so the work runs on that connection and
    		// not on one the helper opens for itself.
    		oMobileItem = new MobileItem(context);
    		// The return value is worked out before the finally block runs, so the list is fetched
    		// while the helper is still open and closed only afterwards.
    		return oMobileItem.listItem(ds, conexp, nuperi, nusubs);
    	}
        catch(Exception e) {
            // Any failure, checked or not, reaches callers as an SQLiteException built from the
            // message alone, so they only need to catch that one type.
            throw new SQLiteException(e.getMessage());
        }
    	finally {
    		// Closed on every path, whether the call succeeds or throws; each call opens and
    		// closes its own helper.
    		if(oMobileItem != null) oMobileItem.close();
    	}
        
    }
    
    /**
     * Method saving items for giving voucher 
     * 
     * @param ds			Database instance
     * @param conexp		Voucher id
     * @param loItems		Item list
     * @param nuperi		Period id
     * @param nusubs		Subsidiary id
     */
    public void saveItems(SQLiteDatabase ds, long conexp, List<EMobileItem> loItems, long nuperi, long nusubs) {
    	
        MobileItem oMobileItem = null;

        try {
        	oMobileItem = new MobileItem(context);
            oMobileItem.saveItem(ds, conexp, loItems, nuperi, nusubs);
        }
        catch(Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
    		if(oMobileItem != null) oMobileItem.close();
    	}
    	
    }

    /**
     * Method deleting items for giving voucher  
     * 
     * @param ds			Database instance
     * @param conexp		Voucher id
     * @param nuperi		Period id
     * @param nusubs		Subsidiary id
     */
    public void deleteItems(SQLiteDatabase ds, long conexp, long nuperi, long nusubs) {
    	
        MobileItem oMobileItem = null;

        try {
        	oMobileItem = new MobileItem(context);
            // Removes every item of the voucher that matches the same voucher, period and
            // subsidiary ids used by listItems and saveItems.
            oMobileItem.deleteItemByVoucher(ds, conexp, nuperi, nusubs);
        }
        catch(Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
    		if(oMobileItem != null) oMobileItem.close();
    	}
    	
    }
    
    /**
     * Method retrieving all taxes of item 
     * 
     * @param ds			Database instance
     * @param noitem 		Item id
     * @return 				Item tax list
     */
    public List<EMobileVoucherTax> listTaxes(SQLiteDatabase ds, long noitem) {
    	
        MobileItemTax oMobileItemTax = null;

        try {
        	oMobileItemTax = new MobileItemTax(context);
            // Taxes are looked up by item id only; period and subsidiary do not narrow them.
            return oMobileItemTax.listTaxes(ds, noitem);
        }
        catch(Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
    		if(oMobileItemTax != null) oMobileItemTax.close();
    	}
    	
    }
 
    /**
     * Method saving taxes of item 
     * 
     * @param ds			Database instance
     * @param noitem 		Item id
     * @param loVoucherTax 	Item tax list
     */
    public void saveTaxes(SQLiteDatabase ds, long noitem, List<EMobileVoucherTax> loVoucherTax) {
    	
        MobileItemTax oMobileItemTax = null;

        try {
        	oMobileItemTax = new MobileItemTax(context);
            oMobileItemTax.saveTaxes(ds, noitem, loVoucherTax);
        }
        catch(Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
    		if(oMobileItemTax != null) oMobileItemTax.close();
    	}
        
    }

    /**
     * Method deleting taxes of item
     * 
     * @param ds			Database instance
     * @param noitem 		Item id
     */
    public void deleteTaxes(SQLiteDatabase ds, long noitem) {
    	
        MobileItemTax oMobileItemTax = null;

        try {
        	oMobileItemTax = new MobileItemTax(context);
            oMobileItemTax.deleteTaxesByItem(ds, noitem);
        }
        catch(Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
    		if(oMobileItemTax != null) oMobileItemTax.close();
    	}
        
    }
    
    /**
     * Method saving accounts (DEBIT / CREDIT) of voucher
     * 
     * @param ds 			Database instance
     * @param noinve		voucher id
     * @param toAmount		Account list
     */
    public void saveAccounts(SQLiteDatabase ds, long noinve, List<EMobileAccount> toAmount) {
    	
        MobileAmount oMobileAmount = null;
        
        try {
        	oMobileAmount = new MobileAmount(context);
        	// Accounts are keyed by voucher id alone, unlike items, which also need period and
        	// subsidiary.
        	oMobileAmount.saveAmount(ds, noinve, toAmount);
        }
        catch(Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
    		if(oMobileAmount != null) oMobileAmount.close();
    	}
        
    }
    
    /**
     * Method retrieving accounts (DEBIT / CREDIT) of giving voucher
     * 
     * @param ds 			Database instance
     * @param noinve		Voucher id
     * @return 				Account list
     */
    public List<EMobileAccount> listAccounts(SQLiteDatabase ds, long noinve) {

        MobileAmount oMobileAmount = null;
        
        try {
        	oMobileAmount = new MobileAmount(context);
        	return oMobileAmount.listAmount(ds, noinve);
        }
        catch(Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
    		if(oMobileAmount != null) oMobileAmount.close();
    	}
        
    }
    
    /**
     * Method deleting accounts (DEBIT / CREDIT) of given voucher
     * 
     * @param ds 			Database instance
     * @param noinve		Voucher id
     */
    public void deleteAccounts(SQLiteDatabase ds, long noinve) {

        MobileAmount oMobileAmount = null;
        
        try {
        	oMobileAmount = new MobileAmount(context);
        	// Deletes all debit and credit rows for the voucher id, with no check on period or
        	// subsidiary.
        	oMobileAmount.deleteAmountByVoucher(ds, noinve);
        }
        catch(Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
    		if(oMobileAmount != null) oMobileAmount.close();
        }
        
    }
    
}
