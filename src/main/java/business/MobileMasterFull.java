/*
 * Serves one company's and year's master records from the local database as lists for screens and
 * voucher logic, mostly by forwarding to the dal field with a trailing true argument. Account
 * groups come back as one flat list. That list is read as a tree by matching each record's Group
 * to another record's Code. listChildGroups collects a subtree, and the private getParentGroup
 * climbs to an ancestor. The cash, bank, receipt and payment helpers build on those two walks,
 * while the key-value methods return fixed option lists without touching the database. Call
 * destroy when finished so the dal connection is closed.
 */
package business;

import android.content.Context;
import android.text.TextUtils;

import entities.EKeyValuePair;
import entities.EMobileMasterFull;

import java.util.ArrayList;
import java.util.List;

public class MobileMasterFull extends Base {
    /**
     * Database access used by every query and save in this class, and the object that destroy
     * closes.
     */
    database.MobileMasterFull dal;

    public MobileMasterFull(Context context)
    {
        // Base is handed its own DAL object; the separate one built on the next line is the one
        // this class queries.
        super(context, new database.MobileMasterFull(context));
        dal = new database.MobileMasterFull(context);
    }

    @Override
    public void destroy() {
        // Closes only the connection held by dal; the object given to Base is not touched in this
        // method.
        if (dal != null)
            dal.close();
    }

    public List<EMobileMasterFull> listSeries(long CompanyCode, long YearCode, int VoucherSubType){
        // Loads type-21 masters for the given sub-type and cuts the first two characters off each
        // Name in place, so the entity objects themselves are changed, e.g. a Name "ABSales"
        // becomes "Sales"; a null result is returned as is.
        List<EMobileMasterFull> data = listMasterByVoucher(CompanyCode,YearCode, 21, VoucherSubType);
        if (data != null){
            for(int i = 0; i < data.size(); i++){
                data.get(i).Name = data.get(i).Name.substring(2);
            }
        }
                return data;
    }

    public List<EMobileMasterFull> listAccountGroups(long CompanyCode, long YearCode){
        // Flat list of all type-1 masters; every group helper below starts from it and links
        // records through Code and Group.
        return listMasterByType(CompanyCode, YearCode, 1);
    }

    /**
     * Returns the group with GroupCode followed by all its descendant groups, depth first; an
     * empty list if no group has that code, and null when the group list itself is null.
     */
    public List<EMobileMasterFull> listAccountGroups(long CompanyCode, long YearCode, long GroupCode)
    {
        List<EMobileMasterFull> alldata = listAccountGroups(CompanyCode,YearCode);
        if(alldata == null)
            return null;
        List<EMobileMasterFull> data = new ArrayList<>();
        for(EMobileMasterFull masterFull : alldata){
            if(masterFull.Code == GroupCode){
                data.add(masterFull);
                listChildGroups(alldata,data,masterFull.Code);
                // Only the first group with the matching code is expanded.
                break;
            }
        }
        return data;
    }

    /**
     * Same walk as the three-argument listAccountGroups with the root fixed at 111, the code
     * isCashAccount and getReceiptBy test for.
     */
    public List<EMobileMasterFull> listCashAccountGroups(long CompanyCode, long YearCode)
    {
        List<EMobileMasterFull> alldata = listAccountGroups(CompanyCode,YearCode);
        if(alldata == null)
            return null;
        List<EMobileMasterFull> data = new ArrayList<>();
        for(EMobileMasterFull masterFull : alldata){
            if(masterFull.Code == 111L){
                data.add(masterFull);
                listChildGroups(alldata,data,masterFull.Code);
                break;
            }
        }
        return data;
    }

    /**
     * Root fixed at 112, the code isBankAccount tests for.
     */
    public List<EMobileMasterFull> listBankAccountGroups(long CompanyCode, long YearCode)
    {
        List<EMobileMasterFull> alldata = listAccountGroups(CompanyCode,YearCode);
        if(alldata == null)
            return null;
        List<EMobileMasterFull> data = new ArrayList<>();
        for(EMobileMasterFull masterFull : alldata){
            if(masterFull.Code == 112L){
                data.add(masterFull);
                listChildGroups(alldata,data,masterFull.Code);
                break;
            }
        }
        return data;
    }

    /**
     * Root fixed at 116.
     */
    public List<EMobileMasterFull> listSundryDebtorGroups(long CompanyCode, long YearCode)
    {
        List<EMobileMasterFull> alldata = listAccountGroups(CompanyCode,YearCode);
        if(alldata == null)
            return null;
        List<EMobileMasterFull> data = new ArrayList<>();
        for(EMobileMasterFull masterFull : alldata){
            if(masterFull.Code == 116L){
                data.add(masterFull);
                listChildGroups(alldata,data,masterFull.Code);
                break;
            }
        }
        return data;
    }

    /**
     * Collects the subtrees under both 116 and 117; with no break, every group carrying either
     * code adds its subtree, in the order of the flat list.
     */
    public List<EMobileMasterFull> listPartyGroups(long CompanyCode, long YearCode)
    {
        List<EMobileMasterFull> alldata = listAccountGroups(CompanyCode,YearCode);
        if(alldata == null)
            return null;
        List<EMobileMasterFull> data = new ArrayList<>();
        for(EMobileMasterFull masterFull : alldata){
            if(masterFull.Code == 116L || masterFull.Code == 117L ){
                data.add(masterFull);
                listChildGroups(alldata,data,masterFull.Code);
            }
        }
        return data;
    }

    /**
     * Pre-order depth-first walk that appends each child right before its own descendants.
     * Children are scanned in the flat list's order: with children 120 then 121 of the root, and
     * 130 under 121, the list grows 120, 121, 130. The Group links must not form a cycle, or the
     * recursion never ends.
     */
    private void listChildGroups(List<EMobileMasterFull> alldata, List<EMobileMasterFull> data, long GroupCode)
    {
        for (EMobileMasterFull masterFull : alldata) {
            if (masterFull.Group == GroupCode) {
                data.add(masterFull);
                listChildGroups(alldata, data, masterFull.Code);
            }
        }
    }

    /**
     * Non-strict form, which returns the top-level ancestor.
     */
    public EMobileMasterFull getParentGroup(long CompanyCode, long YearCode, long AccountCode){
        return getParentGroup(CompanyCode, YearCode, AccountCode, false);
    }

    /**
     * AccountCode is looked up among the type-1 group records only; a code not found there, or one
     * whose Group is zero or negative, yields null.
     */
    public EMobileMasterFull getParentGroup(long CompanyCode, long YearCode, long AccountCode, boolean StrictGroup){
        List<EMobileMasterFull> data = listAccountGroups(CompanyCode, YearCode);
        if(data == null)
            return null;

        EMobileMasterFull parentgroup = null;

        for (EMobileMasterFull masterFull : data) {
            if(masterFull.Code == AccountCode && masterFull.Group > 0) {
                parentgroup = getParentGroup(data, null, masterFull,StrictGroup);
                break;
            }
        }
        return parentgroup;
    }

    // Walks up the group chain; with StrictGroup the group directly below the top-level group is returned
    private EMobileMasterFull getParentGroup(List<EMobileMasterFull> data,EMobileMasterFull parentgroup, EMobileMasterFull accountGroup, boolean StrictGroup){
        // For a chain 130 under 121 under 116, where 116's Group matches no record, the deepest
        // call on 116 finds no parent and leaves topgroup null. Strict mode then returns 121, the
        // group that call came from, while non-strict returns 116. Each outer level passes that
        // result up unchanged. If the start group's own parent is missing, strict gives null and
        // non-strict gives the start group.
        EMobileMasterFull topgroup = null;
        for (EMobileMasterFull masterFull : data) {
            if(masterFull.Code == accountGroup.Group){
                topgroup = getParentGroup(data,accountGroup,masterFull,StrictGroup);
                parentgroup = accountGroup;
            }
        }
        if(topgroup == null){
            if(!StrictGroup){
                parentgroup = accountGroup;
            }
        }else{
            parentgroup = topgroup;
        }
        return parentgroup;
    }

    public boolean isCashAccount(long CompanyCode, long YearCode, long AccountCode)
    {
        // Strict mode compares the ancestor just below the top level, so the answer is true only
        // when that ancestor's code is 111.
        EMobileMasterFull parentgroup = getParentGroup(CompanyCode,YearCode,AccountCode,true);

        if(parentgroup == null)
            return false;
        else if(parentgroup.Code == 111L)
            return true;
        else
            return false;
    }

    public boolean isBankAccount(long CompanyCode, long YearCode, long AccountCode)
    {
        // Same test against 112.
        EMobileMasterFull parentgroup = getParentGroup(CompanyCode,YearCode,AccountCode,true);
        if(parentgroup == null)
            return false;
        else if(parentgroup.Code == 112L)
            return true;
        else
            return false;
    }

    /**
     * Maps the strict ancestor to 1 for 111, 2 for 112, and 0 otherwise, including when no
     * ancestor is found.
     */
    public byte getReceiptBy(long CompanyCode, long YearCode, long AccountCode)
    {
        EMobileMasterFull parentgroup = getParentGroup(CompanyCode,YearCode,AccountCode,true);

        byte ReceiptBy = 0;
        if(parentgroup == null)
            return ReceiptBy;

        if(parentgroup.Code == 111L)
            ReceiptBy = 1;
        else if(parentgroup.Code == 112L)
            ReceiptBy = 2;

        return ReceiptBy;
    }

    /**
     * Same mapping as getReceiptBy.
     */
    public byte getPaymentBy(long CompanyCode, long YearCode, long AccountCode)
    {
        EMobileMasterFull parentgroup = getParentGroup(CompanyCode,YearCode,AccountCode,true);
        byte PaymentBy = 0;
        if(parentgroup == null)
            return PaymentBy;

        if(parentgroup.Code == 111L)
            PaymentBy = 1;
        else if(parentgroup.Code == 112L)
            PaymentBy = 2;

        return PaymentBy;
    }

    public List<EMobileMasterFull> listAccounts(long CompanyCode, long YearCode){
        // Users with full account access for this company get every type-2 master; others get only
        // the accounts from the tagged-accounts query.
        MobileUserSecuritySettings objSettings = new MobileUserSecuritySettings(context);
        if(objSettings.hasFullAccountAccessPermission(CompanyCode))
            return listMasterByType(CompanyCode, YearCode, 2);
        else
            return ListTaggedAccounts(CompanyCode,YearCode);
    }

    private List<EMobileMasterFull> ListTaggedAccounts(long CompanyCode, long YearCode){
        return dal.listTaggedAccounts(CompanyCode,YearCode,true);
    }

    public List<EMobileMasterFull> listAccounts(long CompanyCode, long YearCode, long GroupCode) {
        // Goes through listMasterByGroup, which applies the same access check for type 2.
        return listMasterByGroup(CompanyCode, YearCode, 2, GroupCode);
    }

    public List<EMobileMasterFull> listPartyAccounts(long CompanyCode, long YearCode){
        // Party accounts come from a dedicated query with the fixed arguments 2 and 103.
        return dal.listPartyAccounts(CompanyCode, YearCode, 2,103,true);
    }

    public List<EMobileMasterFull> listReceiptAccounts(long CompanyCode, long YearCode){
        // Starts from the party accounts and appends every non-party account whose direct Group is
        // 101 or any group below 101. The appends go into the list returned by dal itself through
        // addAll.
        List<EMobileMasterFull> PartyAccounts = dal.listPartyAccounts(CompanyCode, YearCode,2,103,true);
        List<EMobileMasterFull> ParentGroupDebitors = listAccountGroups(CompanyCode,YearCode,101L);
        List<EMobileMasterFull> NonPartyAccounts = listNonPartyAccounts(CompanyCode,YearCode);
        List<EMobileMasterFull> PartyAccounts101 = new ArrayList<>();
        if(NonPartyAccounts != null) {
            for (EMobileMasterFull account : NonPartyAccounts) {
                // An account is added once for each group code in the subtree equal to its Group;
                // codes are expected to be unique, so normally once.
                for (EMobileMasterFull group : ParentGroupDebitors) {
                    if (account.Group == group.Code) {
                        PartyAccounts101.add(account);
                    }
                }
            }
        }
        if(PartyAccounts101.size() > 0)
            PartyAccounts.addAll(PartyAccounts101);

        return PartyAccounts;
    }

    public List<EMobileMasterFull> listPaymentAccounts(long CompanyCode, long YearCode){
        // Like listReceiptAccounts, but the non-party accounts under three subtrees, 101, 124 and
        // 125, are appended, in that order. Each subtree is matched separately, so an account
        // whose group appears in more than one of them is appended more than once.
        List<EMobileMasterFull> PartyAccounts = dal.listPartyAccounts(CompanyCode, YearCode, 2,103,true);
        List<EMobileMasterFull> NonPartyAccounts = listNonPartyAccounts(CompanyCode,YearCode);
        List<EMobileMasterFull> PartyAccounts101 = new ArrayList<>();
        List<EMobileMasterFull> ParentGroupCreditors = listAccountGroups(CompanyCode,YearCode,101L);
        if(NonPartyAccounts != null) {
            for (EMobileMasterFull account : NonPartyAccounts) {
                for (EMobileMasterFull group : ParentGroupCreditors) {
                    if (account.Group == group.Code) {
                        PartyAccounts101.add(account);
                    }
                }
            }
        }

        List<EMobileMasterFull> ParentGroupBank = listAccountGroups(CompanyCode,YearCode,124L);
        if(NonPartyAccounts != null) {
            for (EMobileMasterFull account : NonPartyAccounts) {
                for (EMobileMasterFull group : ParentGroupBank) {
                    if (account.Group == group.Code) {
                        PartyAccounts101.add(account);
                    }
                }
            }
        }

        List<EMobileMasterFull> ParentGroupCash = listAccountGroups(CompanyCode,YearCode,125L);
        if(NonPartyAccounts != null) {
            for (EMobileMasterFull account : NonPartyAccounts) {
                for (EMobileMasterFull group : ParentGroupCash) {
                    if (account.Group == group.Code) {
                        PartyAccounts101.add(account);
                    }
                }
            }
        }

        if(PartyAccounts101.size() > 0)
            PartyAccounts.addAll(PartyAccounts101);

        return PartyAccounts;
    }

    public List<EMobileMasterFull> listNonPartyAccounts(long CompanyCode, long YearCode) {
        // Non-party accounts are the type-2 masters with sub-type 0.
        return listMasterBySubType(CompanyCode, YearCode, 2, 0);
    }

    public List<EMobileMasterFull> listCashAccounts(long CompanyCode, long YearCode) {
        // Non-party accounts whose direct Group is 111 or any group below it.
        List<EMobileMasterFull> ParentGroupCashIDs = listCashAccountGroups(CompanyCode,YearCode);
        List<EMobileMasterFull> NonPartyAccounts = listNonPartyAccounts(CompanyCode,YearCode);
        List<EMobileMasterFull> data = new ArrayList<>();
        if(NonPartyAccounts != null) {
            for (EMobileMasterFull account : NonPartyAccounts) {
                for (EMobileMasterFull group : ParentGroupCashIDs) {
                    if (account.Group == group.Code) {
                        data.add(account);
                    }
                }
            }
        }

        // Unlike the group lists, an empty result is returned as null.
        if(data.size() <= 0)
            return null;

        return data;
    }

    public List<EMobileMasterFull> listBankAccounts(long CompanyCode, long YearCode) {
        // Same as listCashAccounts with the 112 subtree, also giving null when nothing matches.
        List<EMobileMasterFull> ParentGroupBankIDs = listBankAccountGroups(CompanyCode,YearCode);

        List<EMobileMasterFull> NonPartyAccounts = listNonPartyAccounts(CompanyCode,YearCode);
        List<EMobileMasterFull> data = new ArrayList<>();
        if(NonPartyAccounts != null) {
            for (EMobileMasterFull account : NonPartyAccounts) {
                for (EMobileMasterFull group : ParentGroupBankIDs) {
                    if (account.Group == group.Code) {
                        data.add(account);
                    }
                }
            }
        }

        if(data.size() <= 0)
            return null;

        return data;
    }

    /**
     * This method and the list methods after it only fix the master type passed to
     * listMasterByType, so the rows come back exactly as dal returns them.
     */
    public List<EMobileMasterFull> listSaleTypes(long CompanyCode, long YearCode){
        return listMasterByType(CompanyCode, YearCode, 13);
    }

    public List<EMobileMasterFull> listPurchaseTypes(long CompanyCode, long YearCode){
        return listMasterByType(CompanyCode, YearCode, 14);
    }

    public List<EMobileMasterFull> listGodowns(long CompanyCode, long YearCode){
        return listMasterByType(CompanyCode, YearCode, 11);
    }

    public List<EMobileMasterFull> listItemGroups(long CompanyCode, long YearCode){
        return listMasterByType(CompanyCode, YearCode, 5);
    }

    public List<EMobileMasterFull> listItems(long CompanyCode, long YearCode){
        return listMasterByType(CompanyCode, YearCode, 6);
    }

    public List<EMobileMasterFull> listItems(long CompanyCode, long YearCode, long GroupCode) {
        // Items by group go through listMasterByGroup; type 6 skips the account permission check.
        return listMasterByGroup(CompanyCode, YearCode,6, GroupCode);
    }

    /**
     * Looks up the item, then follows its CM1, CM2 and CM10 codes, in that order. CM1 is added
     * when positive. CM2 is added when positive and different from CM1. CM10 is added only when
     * IncludeDenominator is set and it is positive and different from CM1. For example, CM1=40,
     * CM2=40 and CM10=41 give [40, 41] with the flag and [40] without. CM10 is not compared with
     * CM2, so equal codes there add the same unit twice. The result is null when the item is
     * missing and empty when all three codes are zero.
     */
    public List<EMobileMasterFull> listUnits(long CompanyCode, long YearCode,long ItemCode,boolean IncludeDenominator){
        EMobileMasterFull master = dal.getMaster(CompanyCode,YearCode,ItemCode);
        if(master == null)
            return null;
        List<EMobileMasterFull> data = new ArrayList<>();
        if(master.CM1 > 0)
            data.add(dal.getMaster(CompanyCode, YearCode, master.CM1));
        if(master.CM2 > 0 && master.CM2 != master.CM1)
            data.add(dal.getMaster(CompanyCode, YearCode, master.CM2));
        if(master.CM10 > 0 && master.CM10 != master.CM1 && IncludeDenominator)
            data.add(dal.getMaster(CompanyCode, YearCode, master.CM10));
        return data;
    }

    public List<EMobileMasterFull> listBillSundry(long CompanyCode, long YearCode){
        return listMasterByType(CompanyCode, YearCode, 9);
    }

    /**
     * Each of these fixed option lists returns null unless both CompanyCode and YearCode are
     * positive, and its keys are the decimal text of the numeric codes, e.g. "1" for Regular.
     */
    public List<EKeyValuePair> listChequeTypes(long CompanyCode, long YearCode){
        List<EKeyValuePair> data = null;
        if(CompanyCode > 0 && YearCode > 0){
            data = new ArrayList<>();
            EKeyValuePair item = new EKeyValuePair(String.valueOf(1),"Regular");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(2),"Post Dated");
            data.add(item);
        }
        return data;
    }

    public List<EKeyValuePair> listUnitTypes(long CompanyCode, long YearCode){
        List<EKeyValuePair> data = null;
        if(CompanyCode > 0 && YearCode > 0){
            data = new ArrayList<>();
            EKeyValuePair item = new EKeyValuePair(String.valueOf(0),"Main");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(1),"Alternate");
            data.add(item);
        }
        return data;
    }

    public List<EKeyValuePair> listMasterTypes(long CompanyCode, long YearCode){
        List<EKeyValuePair> data = null;
        if(CompanyCode > 0 && YearCode > 0){
            data = new ArrayList<>();
            EKeyValuePair item = new EKeyValuePair(String.valueOf(2),"Account");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(6),"Item");
            data.add(item);
        }
        return data;
    }

    public List<EKeyValuePair> listStockQuantities(long CompanyCode, long YearCode){
        List<EKeyValuePair> data = null;
        if(CompanyCode > 0 && YearCode > 0){
            data = new ArrayList<>();
            EKeyValuePair item = new EKeyValuePair(String.valueOf(0),"Greater Than Zero");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(1),"Equals To Zero");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(2),"Less Than Zero");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(3),"All");
            data.add(item);
        }
        return data;
    }

    public List<EKeyValuePair> listStockModes(long CompanyCode, long YearCode){
        List<EKeyValuePair> data = null;
        if(CompanyCode > 0 && YearCode > 0){
            data = new ArrayList<>();
            EKeyValuePair item = new EKeyValuePair(String.valueOf(0),"Group");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(1),"Item");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(2),"All Items");
            data.add(item);
        }
        return data;
    }

    public List<EKeyValuePair> listBillStatuses(long CompanyCode, long YearCode){
        List<EKeyValuePair> data = null;
        if(CompanyCode > 0 && YearCode > 0){
            data = new ArrayList<>();
            EKeyValuePair item = new EKeyValuePair(String.valueOf(0),"Pending");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(1),"Due");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(2),"Cleared");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(3),"All");
            data.add(item);
        }
        return data;
    }

    public List<EKeyValuePair> listOrderStatuses(long CompanyCode, long YearCode){
        List<EKeyValuePair> data = null;
        if(CompanyCode > 0 && YearCode > 0){
            data = new ArrayList<>();
            EKeyValuePair item = new EKeyValuePair(String.valueOf(0), "Pending");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(1), "Due");
            data.add(item);
        }
        return data;
    }

    public List<EMobileMasterFull> listCountries(long CompanyCode, long YearCode){
        return listMasterByType(CompanyCode,YearCode, 55);
    }

    public List<EMobileMasterFull> listStates(long CompanyCode, long YearCode, String Country){
        // States are returned only when Country equals "India" ignoring case, as type 56 masters;
        // any other country gives null.
        if(Country.equalsIgnoreCase("India")) {
            return listMasterByType(CompanyCode, YearCode, 56);
        }else{
            return null;
        }
    }

    public List<EMobileMasterFull> listMasterByType(long CompanyCode, long YearCode, int MasterType){
        return dal.listMasterByType(CompanyCode,YearCode,MasterType, true);
    }

    public List<EMobileMasterFull> listMasterBySubType(long CompanyCode, long YearCode, int MasterType,int MasterSubtype){
        return dal.listMasterBySubType(CompanyCode,YearCode,MasterType,MasterSubtype, true);
    }

    public List<EMobileMasterFull> listMasterByGroup(long CompanyCode, long YearCode, int MasterType,long GroupCode){
        // Type 2 applies the per-company account permission. Full access runs a plain group query;
        // otherwise the tagged-accounts query runs, with the group passed as a comma-joined
        // string.
        if(MasterType == 2){
            MobileUserSecuritySettings objSettings = new MobileUserSecuritySettings(context);
            if(objSettings.hasFullAccountAccessPermission(CompanyCode))
                return dal.listMasterByGroup(CompanyCode,YearCode,MasterType,GroupCode,true);
            else{
                // With a single element, the joined GroupList is just the code's decimal text,
                // e.g. "101".
                List<String> groups = new ArrayList<String>();
                groups.add(String.valueOf(GroupCode));
                String GroupList = TextUtils.join(",",groups);
                return dal.listTaggedAccounts(CompanyCode, YearCode,MasterType,GroupList,true);
            }
        }else {
            return dal.listMasterByGroup(CompanyCode, YearCode, MasterType, GroupCode, true);
        }
    }

    public List<EMobileMasterFull> listMasterByVoucher(long CompanyCode, long YearCode, int MasterType,int VoucherType){
        return dal.listMasterByVoucher(CompanyCode,YearCode,MasterType,VoucherType, true);
    }

    public EMobileMasterFull getMaster(long CompanyCode, long YearCode, long Code){
        return dal.getMaster(CompanyCode,YearCode,Code);
    }

    /**
     * Bulk save and delete for one company are forwarded to dal unchanged.
     */
    public void saveMasterFast(long CompanyCode, List<EMobileMasterFull> data){
        dal.saveMasterFast(CompanyCode, data);
    }

    public void deleteMasterFast(long CompanyCode, int MasterType) {
        dal.deleteMasterFast(CompanyCode, MasterType);
    }

    /**
     * Only CompanyCode is checked in this method and the three call-option lists after it. A
     * positive company gets the list, and zero or negative gets null. Their keys are long codes
     * such as 1201 stored as strings.
     */
    public List<EKeyValuePair> LoadCallStatus(long CompanyCode) {
        List<EKeyValuePair> data = null;
        if(CompanyCode > 0){
            data = new ArrayList<>();
            EKeyValuePair item = new EKeyValuePair(String.valueOf(0),"Open");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(1),"Closed");
            data.add(item);
        }
        return data;
    }

    public List<EKeyValuePair> LoadCallSubStatusForClosedCall(long CompanyCode) {
        List<EKeyValuePair> data = null;
        if(CompanyCode > 0){
            data = new ArrayList<>();
            EKeyValuePair item = new EKeyValuePair(String.valueOf(1201L),"Cancelled");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(308L),"Successful");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(1200L),"Unsuccessful");
            data.add(item);
        }
        return data;
    }

    public List<EKeyValuePair> LoadCallSubStatusForOpenCall(long CompanyCode) {
        List<EKeyValuePair> data = null;
        if(CompanyCode > 0){
            data = new ArrayList<>();
            EKeyValuePair item = new EKeyValuePair(String.valueOf(309L),"Active");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(1202L),"Hold");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(1203L),"Under Process");
            data.add(item);
        }
        return data;
    }

    public List<EKeyValuePair> LoadCallNextAction(long CompanyCode) {
        List<EKeyValuePair> data = null;
        if(CompanyCode > 0){
            data = new ArrayList<>();
            EKeyValuePair item = new EKeyValuePair(String.valueOf(1209L),"Call");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(1211L),"E-Mail");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(1210L),"SMS");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(351L),"Specify Later");
            data.add(item);
            item = new EKeyValuePair(String.valueOf(1212L),"Visit");
            data.add(item);
        }
        return data;
    }
}
