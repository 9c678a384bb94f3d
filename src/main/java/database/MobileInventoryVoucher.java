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
     * @param db			Database instance
     * @param voucherId		Voucher id
     * @param userId		User id
     * @param companyId	Company id
     * @return 				Item list
     */
    public List<EMobileItem> listItems(SQLiteDatabase db, long voucherId, long userId, long companyId) {
    	
    	// Starts as null so the finally block can tell whether the constructor ran; if building
    	// the helper throws, there is nothing to close.
    	MobileItem oMobileItem = null;
        
    	try {
    		// The caller's database instance is passed on, so the work runs on that connection and
    		// not on one the helper opens for itself.
    		oMobileItem = new MobileItem(context);
    		// The return value is worked out before the finally block runs, so the list is fetched
    		// while the helper is still open and closed only afterwards.
    		return oMobileItem.listItem(db, voucherId, userId, companyId);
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
     * @param db			Database instance
     * @param voucherId		Voucher id
     * @param items		Item list
     * @param userId		User id
     * @param companyId	Company id
     */
    public void saveItems(SQLiteDatabase db, long voucherId, List<EMobileItem> items, long userId, long companyId) {
    	
        MobileItem oMobileItem = null;

        try {
        	oMobileItem = new MobileItem(context);
            oMobileItem.saveItem(db, voucherId, items, userId, companyId);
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
     * @param db			Database instance
     * @param voucherId		Voucher id
     * @param userId		User id
     * @param companyId	Company id
     */
    public void deleteItems(SQLiteDatabase db, long voucherId, long userId, long companyId) {
    	
        MobileItem oMobileItem = null;

        try {
        	oMobileItem = new MobileItem(context);
            // Removes every item of the voucher that matches the same voucher, user and
            // company ids used by listItems and saveItems.
            oMobileItem.deleteItemByVoucher(db, voucherId, userId, companyId);
        }
        catch(Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
    		if(oMobileItem != null) oMobileItem.close();
    	}
    	
    }
    
    /**
     * Method retrieving all taxes of voucher 
     * 
     * @param db			Database instance
     * @param voucherId 	Voucher id
     * @return 				Item tax list
     */
    public List<EMobileVoucherTax> listTaxes(SQLiteDatabase db, long voucherId) {
    	
        MobileItemTax oMobileItemTax = null;

        try {
        	oMobileItemTax = new MobileItemTax(context);
            // Taxes are looked up by voucher id only; user and company do not narrow them.
            return oMobileItemTax.listTaxes(db, voucherId);
        }
        catch(Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
    		if(oMobileItemTax != null) oMobileItemTax.close();
    	}
    	
    }
 
    /**
     * Method saving taxes of voucher 
     * 
     * @param db			Database instance
     * @param voucherId 	Voucher id
     * @param taxes 		Item tax list
     */
    public void saveTaxes(SQLiteDatabase db, long voucherId, List<EMobileVoucherTax> taxes) {
    	
        MobileItemTax oMobileItemTax = null;

        try {
        	oMobileItemTax = new MobileItemTax(context);
            oMobileItemTax.saveTaxes(db, voucherId, taxes);
        }
        catch(Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
    		if(oMobileItemTax != null) oMobileItemTax.close();
    	}
        
    }

    /**
     * Method deleting taxes of voucher
     * 
     * @param db			Database instance
     * @param voucherId 	Voucher id
     */
    public void deleteTaxes(SQLiteDatabase db, long voucherId) {
    	
        MobileItemTax oMobileItemTax = null;

        try {
        	oMobileItemTax = new MobileItemTax(context);
            oMobileItemTax.deleteTaxesByItem(db, voucherId);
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
     * @param db 			Database instance
     * @param voucherId		voucher id
     * @param toAmount		Account list
     */
    public void saveAccounts(SQLiteDatabase db, long voucherId, List<EMobileAccount> toAmount) {
    	
        MobileAmount oMobileAmount = null;
        
        try {
        	oMobileAmount = new MobileAmount(context);
        	// Accounts are keyed by voucher id alone, unlike items, which also need user and
        	// company.
        	oMobileAmount.saveAmount(db, voucherId, toAmount);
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
     * @param db 			Database instance
     * @param voucherId		Voucher id
     * @return 				Account list
     */
    public List<EMobileAccount> listAccounts(SQLiteDatabase db, long voucherId) {

        MobileAmount oMobileAmount = null;
        
        try {
        	oMobileAmount = new MobileAmount(context);
        	return oMobileAmount.listAmount(db, voucherId);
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
     * @param db 			Database instance
     * @param voucherId		Voucher id
     */
    public void deleteAccounts(SQLiteDatabase db, long voucherId) {

        MobileAmount oMobileAmount = null;
        
        try {
        	oMobileAmount = new MobileAmount(context);
        	// Deletes all debit and credit rows for the voucher id, with no check on period or
        	// subsidiary.
        	oMobileAmount.deleteAmountByVoucher(db, voucherId);
        }
        catch(Exception e) {
            throw new SQLiteException(e.getMessage());
        }
        finally {
    		if(oMobileAmount != null) oMobileAmount.close();
        }
        
    }
    
}
