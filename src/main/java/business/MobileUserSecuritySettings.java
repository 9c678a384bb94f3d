/*
 * Answers whether a user holds a given permission by loading that user's setting for a numeric
 * permission ID and checking it matches. Each public has...Permission method fixes one ID and
 * calls the private check, so adding a permission means adding one such method with its ID. IDs
 * used fall in four bands here: 100 to 119, 200 to 215, 300 to 321 and 402 to 405. The database
 * object kept in dal is a separate instance from the one given to Base, and destroy closes the
 * kept one.
 */
package business;

import android.content.Context;

import entities.EMobileUserSecuritySettings;

import java.util.List;

public class MobileUserSecuritySettings extends Base {

    database.MobileUserSecuritySettings dal;

    public MobileUserSecuritySettings(Context context) {
        super(context, new database.MobileUserSecuritySettings(context));
        dal = new database.MobileUserSecuritySettings(context);
    }

    @Override
    public void destroy() {
        if (dal != null) {
            dal.close();
        }
    }

    /**
     * Returns the raw setting record, or whatever the database layer gives when none exists;
     * hasPermission treats null as no permission.
     */
    public EMobileUserSecuritySettings getUserPermission(long uID, long permissionID) {
        return dal.getUserSecuritySettings(uID, permissionID);
    }

    /**
     * Batch save through the database layer's fast variant, keyed by user ID only.
     */
    public void saveUserSecuritySettings(long uID, List<EMobileUserSecuritySettings> items) {
        dal.saveUserSecuritySettingsFast(uID, items);
    }

    /**
     * True only when a record is found and its Permission.PermissionID equals the requested ID; a
     * null record gives false. A record whose Permission is null would throw here. The result is a
     * boxed Boolean, but it is never null.
     */
    private Boolean hasPermission(long uID, long permissionID) {
        EMobileUserSecuritySettings userSecuritySettings = getUserPermission(uID, permissionID);
        if (userSecuritySettings != null
                && userSecuritySettings.Permission.PermissionID == permissionID) {
            return true;
        }
        return  false;
    }

    /**
     * IDs 100 to 119 are checked by the methods from here to hasVisitPermission; 108, 112 and 113
     * have no method.
     */
    public Boolean hasPurgeDataPermission(long uID) {
        return hasPermission(uID, 100);
    }

    public Boolean hasShowStockQuantityPermission(long uID) {
        return hasPermission(uID, 101);
    }

    public Boolean hasStopUnitDefaultingPermission(long uID) {
        return hasPermission(uID, 102);
    }

    public Boolean hasStopUnitEditingPermission(long uID) {
        return hasPermission(uID, 103);
    }

    public Boolean hasShowPartyOutstandingPermission(long uID) {
        return hasPermission(uID, 104);
    }

    public Boolean hasShowItemMRPPermission(long uID) {
        return hasPermission(uID, 105);
    }

    public Boolean hasShowItemPurchasePricePermission(long uID) {
        return hasPermission(uID, 106);
    }

    public Boolean hasFullAccountAccessPermission(long uID) {
        return hasPermission(uID, 107);
    }

    /**
     * ID 109 follows 107 directly; the next method uses 110.
     */
    public Boolean hasEnforceSignatureEntryPermission(long uID) {
        return hasPermission(uID, 109);
    }

    public Boolean hasStopPriceDefaultingPermission(long uID) {
        return hasPermission(uID, 110);
    }

    public Boolean hasStopPriceEditingPermission(long uID) {
        return hasPermission(uID, 111);
    }

    public Boolean hasViewUsersLocationPermission(long uID) {
        return hasPermission(uID, 114);
    }

    public Boolean hasMasterApprovalPermission(long uID) {
        return hasPermission(uID, 115);
    }

    public Boolean hasVoucherApprovalPermission(long uID) {
        return hasPermission(uID, 116);
    }

    public Boolean hasStopBelowMinSalePricePermission(long uID) {
        return hasPermission(uID, 117);
    }

    public Boolean hasAttendencePermission(long uID) {
        return hasPermission(uID, 118);
    }

    public Boolean hasVisitPermission(long uID) {
        return hasPermission(uID, 119);
    }

    /**
     * From here to hasPurchaseQuotationPermission the IDs run 200 to 215, with 211 not used.
     */
    public Boolean hasSaleOrderPermission(long uID) {
        return hasPermission(uID, 200);
    }

    public Boolean hasReceiptPermission(long uID) {
        return hasPermission(uID, 201);
    }

    public Boolean hasPaymentPermission(long uID) {
        return hasPermission(uID, 202);
    }

    public Boolean hasPartyMasterPermission(long uID) {
        return hasPermission(uID, 203);
    }

    public Boolean hasItemMasterPermission(long uID) {
        return hasPermission(uID, 204);
    }

    public Boolean hasPurchaseOrderPermission(long uID) {
        return hasPermission(uID, 205);
    }

    public Boolean hasSalesPermission(long uID) {
        return hasPermission(uID, 206);
    }

    public Boolean hasJournalPermission(long uID) {
        return hasPermission(uID, 207);
    }

    public Boolean hasDebitNotePermission(long uID) {
        return hasPermission(uID, 208);
    }

    public Boolean hasCreditNotePermission(long uID) {
        return hasPermission(uID, 209);
    }

    public Boolean hasSalesReturnPermission(long uID) {
        return hasPermission(uID, 210);
    }

    /**
     * ID 212 follows 210, so nothing here checks 211.
     */
    public Boolean hasStockTransferPermission(long uID) {
        return hasPermission(uID, 212);
    }

    public Boolean hasPurchasePermission(long uID) {
        return hasPermission(uID, 213);
    }

    public Boolean hasSalesQuotationPermission(long uID) {
        return hasPermission(uID, 214);
    }

    public Boolean hasPurchaseQuotationPermission(long uID) {
        return hasPermission(uID, 215);
    }

    /**
     * Report permissions use IDs 300 to 321; 312 and 313 have no method.
     */
    public Boolean hasStockStatusPermission(long uID) {
        return hasPermission(uID, 300);
    }

    public Boolean hasStockAnalysisPermission(long uID) {
        return hasPermission(uID, 301);
    }

    public Boolean hasStockLedgerPermission(long uID) {
        return hasPermission(uID, 302);
    }

    public Boolean hasSaleAnalysisPermission(long uID) {
        return hasPermission(uID, 303);
    }

    public Boolean hasBillsReceivablePermission(long uID) {
        return hasPermission(uID, 304);
    }

    public Boolean hasBillsPayablePermission(long uID) {
        return hasPermission(uID, 305);
    }

    public Boolean hasAccountLedgerPermission(long uID) {
        return hasPermission(uID, 306);
    }

    public Boolean hasDayBookPermission(long uID) {
        return hasPermission(uID, 307);
    }

    public Boolean hasSaleRegisterPermission(long uID) {
        return hasPermission(uID, 308);
    }

    public Boolean hasPurchaseRegisterPermission(long uID) {
        return hasPermission(uID, 309);
    }

    public Boolean hasPendingSaleOrdersPermission(long uID) {
        return hasPermission(uID, 310);
    }

    public Boolean hasPendingPurchaseOrdersPermission(long uID) {
        return hasPermission(uID, 311);
    }

    /**
     * ID 314 follows 311, the last of the pending order checks.
     */
    public Boolean hasCRMDashboardPermission(long uID) {
        return hasPermission(uID, 314);
    }

    public Boolean hasAmountReceivablePermission(long uID) {
        return hasPermission(uID, 315);
    }

    public Boolean hasAmountPayablePermission(long uID) {
        return hasPermission(uID, 316);
    }

    public Boolean hasDashboardPermission(long uID) {
        return hasPermission(uID, 317);
    }

    public Boolean hasInactiveAccountsPermission(long uID) {
        return hasPermission(uID, 318);
    }

    public Boolean hasInactiveItemsPermission(long uID) {
        return hasPermission(uID, 319);
    }

    public Boolean hasAccountsPerformancePermission(long uID) {
        return hasPermission(uID, 320);
    }

    public Boolean hasItemsPerformancePermission(long uID) {
        return hasPermission(uID, 321);
    }

    /**
     * The last group uses 402 to 405; no method checks 400 or 401.
     */
    public Boolean hasPendingCallsPermission(long uID) {
        return hasPermission(uID, 402);
    }

    public Boolean hasAllAllocatedCallsPermission(long uID) {
        return hasPermission(uID, 403);
    }

    public Boolean hasClosedCallsPermission(long uID) {
        return hasPermission(uID, 404);
    }

    /**
     * ID 405 is the highest permission ID checked in this class.
     */
    public Boolean hasCallReportPermission(long uID) {
        return hasPermission(uID, 405);
    }
}
