package database;

/**
 * Holds the SQL text the database classes run against the tables created by the
 * DatabaseScriptForUpgrade_N.db assets. Callers fill the %d and %s placeholders with
 * String.format in the order each method documents, or bind the ? placeholders of the insert and
 * update statements by position. A literal percent sign is written %% because every text passes
 * through String.format.
 *
 * Downloaded masters (MasterFull) and most downloaded configuration rows are keyed by UserID and
 * CompanyID, the company being the SID of the Company row. Local rows (MasterLocal, VoucherLocal
 * and their child tables) are keyed by MID. Status 0 is new, 1 failed and 2 synced.
 */
public class QueryHelper {

    //region . Purge .

    /** %s: SQLite date time; removes the local party masters dated on or before it. */
    public static String deleteMasters() {
        return "DELETE FROM MasterLocal WHERE Date <= '%s'";
    }

    /** %s: SQLite date time; removes the item parameters of the vouchers dated on or before it. */
    public static String deleteParameters() {
        return "DELETE FROM ItemParameterLocal WHERE ItemID IN (SELECT i.MID FROM ItemLocal i INNER JOIN VoucherLocal v ON v.MID = i.VoucherID WHERE v.Date <= '%s')";
    }

    /** %s: SQLite date time; removes the items of the vouchers dated on or before it. */
    public static String deleteItems() {
        return "DELETE FROM ItemLocal WHERE VoucherID IN (SELECT MID FROM VoucherLocal WHERE Date <= '%s')";
    }

    /** %s: SQLite date time; removes the amounts of the vouchers dated on or before it. */
    public static String deleteAmounts() {
        return "DELETE FROM AmountLocal WHERE VoucherID IN (SELECT MID FROM VoucherLocal WHERE Date <= '%s')";
    }

    /** %s: SQLite date time; removes the vouchers dated on or before it. */
    public static String deleteVouchers() {
        return "DELETE FROM VoucherLocal WHERE Date <= '%s'";
    }

    /** %s: SQLite date time; removes the offline report rows dated on or before it. */
    public static String deleteReports() {
        return "DELETE FROM ReportLocal WHERE Date <= '%s'";
    }

    //endregion Purge .

    //region . Configuration .

    /** %s: key. Columns Value and Desc. */
    public static String getSystemConfiguration() {
        return "SELECT [Value], [Desc] FROM SystemConfiguration WHERE [Key] = '%s'";
    }

    /** %d: user id, %s: key. Column Value. */
    public static String getUserConfiguration() {
        return "SELECT [Value] FROM UserConfiguration WHERE UserID = %d AND [Key] = '%s'";
    }

    /** %d: user id, %s: key. */
    public static String isUserConfigurationExists() {
        return "SELECT MID FROM UserConfiguration WHERE UserID = %d AND [Key] = '%s'";
    }

    //endregion Configuration .

    //region . Calls .

    private static final String OPEN_CALL = "CallStatus NOT IN (308, 1200, 1201)";
    private static final String CLOSED_CALL = "CallStatus IN (308, 1200, 1201)";

    /** %d: user id, %s and %s: from and to SQLite date times. */
    public static String listCalls() {
        return "SELECT * FROM CallInfo WHERE UserID = %d AND Date BETWEEN '%s' AND '%s' ORDER BY Date DESC, MID DESC";
    }

    /** %d: user id, %s: SQLite date. Calls whose status is not one of the closed ones. */
    public static String listPendingCalls() {
        return "SELECT * FROM CallInfo WHERE UserID = %d AND date(Date) = date('%s') AND " + OPEN_CALL + " ORDER BY Date DESC, MID DESC";
    }

    /** %d: user id, %s and %s: from and to SQLite date times. */
    public static String listPendingCallsDateWise() {
        return "SELECT * FROM CallInfo WHERE UserID = %d AND Date BETWEEN '%s' AND '%s' AND " + OPEN_CALL + " ORDER BY Date DESC, MID DESC";
    }

    /** %d: user id, %s: SQLite date. Calls closed as successful (308), unsuccessful (1200) or cancelled (1201). */
    public static String listClosedCalls() {
        return "SELECT * FROM CallInfo WHERE UserID = %d AND date(Date) = date('%s') AND " + CLOSED_CALL + " ORDER BY Date DESC, MID DESC";
    }

    /** %d: user id, %s and %s: from and to SQLite date times. */
    public static String listClosedCallsDateWise() {
        return "SELECT * FROM CallInfo WHERE UserID = %d AND Date BETWEEN '%s' AND '%s' AND " + CLOSED_CALL + " ORDER BY Date DESC, MID DESC";
    }

    /** %s: call number, %d: user id, %d: voucher code. */
    public static String isCallExists() {
        return "SELECT MID FROM CallInfo WHERE CallNo = '%s' AND UserID = %d AND VoucherCode = %d";
    }

    /** %s: call number, %d: user id, %d: voucher code. */
    public static String isCallDetailsExists() {
        return "SELECT MID FROM CallDetail WHERE CallNo = '%s' AND UserID = %d AND VoucherCode = %d";
    }

    /** %d: user id, %s: call number. The call detail row. */
    public static String getReportData() {
        return "SELECT * FROM CallDetail WHERE UserID = %d AND CallNo = '%s'";
    }

    /** %s: call number, %d: user id, %d: report code. */
    public static String isReportExists() {
        return "SELECT MID FROM CallReport WHERE ReportCallNo = '%s' AND UserID = %d AND Code = %d";
    }

    //endregion Calls .

    //region . Company .

    /** %d: user id, %d: company SID. */
    public static String getCompany() {
        return "SELECT * FROM Company WHERE UserID = %d AND SID = %d";
    }

    /** %d: user id. */
    public static String listCompany() {
        return "SELECT * FROM Company WHERE UserID = %d ORDER BY Name";
    }

    /** %d: user id, %d: company SID. */
    public static String isCompanyExists() {
        return "SELECT MID FROM Company WHERE UserID = %d AND SID = %d";
    }

    /** %d: user id. Version of the first company saved for the user. */
    public static String getCompanyVersion() {
        return "SELECT Version FROM Company WHERE UserID = %d ORDER BY MID LIMIT 1";
    }

    //endregion Company .

    //region . Master full .

    private static final String MASTER_FULL = "SELECT * FROM MasterFull WHERE UserID = %d AND CompanyID = %d";

    /** %d: user id, %d: company id, %d: enabled 1 or 0. */
    public static String listMasterFull() {
        return MASTER_FULL + " AND Enabled = %d ORDER BY Name";
    }

    /**
     * %d: user id, %d: company id, %d: master type, %d: enabled 1 or 0. Lists the tagged masters;
     * tags, when not empty, is a comma-joined list of group codes the masters must belong to.
     */
    public static String listMasterTagged(String tags) {
        String groups = (tags == null || tags.trim().isEmpty()) ? "" : " AND [Group] IN (" + tags + ")";
        return MASTER_FULL + " AND Type = %d AND TaggedMaster = 1 AND Enabled = %d" + groups + " ORDER BY Name";
    }

    /** %d: user id, %d: company id, %d: master type, %d: enabled 1 or 0. */
    public static String listMasterFullByType() {
        return MASTER_FULL + " AND Type = %d AND Enabled = %d ORDER BY Name";
    }

    /** %d: user id, %d: company id, %d: master type, %d: sub type, %d: enabled 1 or 0. */
    public static String listMasterFullBySubType() {
        return MASTER_FULL + " AND Type = %d AND SubType = %d AND Enabled = %d ORDER BY Name";
    }

    /** %d: user id, %d: company id, %d: master type, %d: group code, %d: enabled 1 or 0. */
    public static String listMasterFullByGroup() {
        return MASTER_FULL + " AND Type = %d AND [Group] = %d AND Enabled = %d ORDER BY Name";
    }

    /**
     * %d: user id, %d: company id, %d: master type, %d: voucher type, %d: enabled 1 or 0. Series
     * (type 21) carry the voucher type they belong to in SubType.
     */
    public static String listMasterFullByVoucher() {
        return MASTER_FULL + " AND Type = %d AND SubType = %d AND Enabled = %d ORDER BY Name";
    }

    /**
     * %d: user id, %d: company id, %d: master type, then the same three again, %d: enabled 1 or 0.
     * Local party masters not yet among the downloaded ones. A local master that is not synced
     * yet is known by its MID, which is what vouchers store as its code until the sync gives it
     * one. Local masters count as enabled.
     */
    public static String listLocalPartyMasters() {
        return "SELECT CASE WHEN Status = 2 AND Code > 0 THEN Code ELSE MID END AS Code, Type, 103 AS SubType, Name, Alias, Print, GroupCode AS [Group], Mobile"
                + " FROM MasterLocal WHERE UserID = %d AND CompanyID = %d AND Type = %d"
                + " AND Code NOT IN (SELECT Code FROM MasterFull WHERE UserID = %d AND CompanyID = %d AND Type = %d)"
                + " AND %d = 1 ORDER BY Name";
    }

    /** %d: user id, %d: company id, %d: code. */
    public static String getMasterFull() {
        return MASTER_FULL + " AND Code = %d";
    }

    /** %d: user id, %d: company id, %d: code. */
    public static String isMasterFullExists() {
        return "SELECT MID FROM MasterFull WHERE UserID = %d AND CompanyID = %d AND Code = %d";
    }

    /** %d: user id, %d: master type. A type of 0 or less removes every master of the user. */
    public static String deleteMasterFull(int type) {
        return "DELETE FROM MasterFull WHERE UserID = %d" + (type > 0 ? " AND Type = %d" : "");
    }

    /** %d: user id, %d: company id, %d: code. */
    public static String deleteMaster() {
        return "DELETE FROM MasterFull WHERE UserID = %d AND CompanyID = %d AND Code = %d";
    }

    /** 73 bound values in the order MobileMasterFull.insertMasterFast binds them. */
    public static String insertMasterFull() {
        return "INSERT INTO MasterFull (UserID, CompanyID, Code, Type, SubType, Date, Name, Alias, Print, [Group], Enabled,"
                + " B2, B3, B6, B9, B11, B12, B13, B16, B20, B22, B23, B25, C1, C2, C3,"
                + " CM1, CM2, CM3, CM4, CM7, CM8, CM10, CM11,"
                + " D1, D2, D3, D4, D8, D10, D16, D21, D22, D24, D25, D26,"
                + " I1, I2, I3, I5, I6, I7, I8, I13, HSNCode, M1,"
                + " PB1, PB2, PB3, PD1, PD2, PD3, PI1, PI2, PI3, PL1, PS1, PS2, PS3, TaggedMaster, Stamp, CM5, CM6)"
                + " VALUES (" + placeholders(73) + ")";
    }

    //endregion Master full .

    //region . Master lite .

    /**
     * Bound: enabled, balance, credit limit, mobile, email, then user id, company id, code and
     * type of the row. The balance is PD1, the credit limit D1, the mobile PS1 and the e-mail PS2.
     */
    public static String updateMasterLite2() {
        return "UPDATE MasterFull SET Enabled = ?, PD1 = ?, D1 = ?, PS1 = ?, PS2 = ? WHERE UserID = ? AND CompanyID = ? AND Code = ? AND Type = ?";
    }

    /**
     * Bound: enabled, stock, sale price, purchase price, B20, I7, I8, D21, D22, then user id,
     * company id, code and type of the row. The stock is PD1, the sale price D3 and the purchase
     * price D4.
     */
    public static String updateMasterLite3() {
        return "UPDATE MasterFull SET Enabled = ?, PD1 = ?, D3 = ?, D4 = ?, B20 = ?, I7 = ?, I8 = ?, D21 = ?, D22 = ? WHERE UserID = ? AND CompanyID = ? AND Code = ? AND Type = ?";
    }

    /** %d: user id. */
    public static String deleteItemMCStock() {
        return "DELETE FROM ItemMCStock WHERE UserID = %d";
    }

    /** Bound: user id, company id, master code 1, master code, D1, D2. */
    public static String insertItemMCStock() {
        return "INSERT INTO ItemMCStock (UserID, CompanyID, MasterCode1, MasterCode, D1, D2) VALUES (?, ?, ?, ?, ?, ?)";
    }

    /** %d: user id, %d: company id, %d: code. Column Name. */
    public static String getMasterName() {
        return "SELECT Name FROM MasterFull WHERE UserID = %d AND CompanyID = %d AND Code = %d";
    }

    /** %d: user id, %d: company id, %d: code. Column Print. */
    public static String getMasterPrintName() {
        return "SELECT Print FROM MasterFull WHERE UserID = %d AND CompanyID = %d AND Code = %d";
    }

    /**
     * %d: user id, %d: company id, %d: master type, %s: text the name contains. A group above 0
     * narrows the list to that group. Code is also returned as _id for the cursor adapters.
     */
    public static String getMasterC(long group) {
        String groups = group > 0 ? " AND [Group] = " + group : "";
        return "SELECT Code AS _id, Code, Name, Alias, Print FROM MasterFull WHERE UserID = %d AND CompanyID = %d AND Type = %d AND Enabled = 1"
                + groups + " AND Name LIKE '%%%s%%' ORDER BY Name";
    }

    /** %d: user id, %d: company id, %d: master type. */
    public static String listMasterLite() {
        return "SELECT Code, Type, Name, Alias, [Group], Stamp FROM MasterFull WHERE UserID = %d AND CompanyID = %d AND Type = %d ORDER BY Name";
    }

    //endregion Master lite .

    //region . Master support .

    private static final String MASTER_SUPPORT = "SELECT * FROM MasterSupport WHERE UserID = %1$d AND CompanyID = %2$d AND MasterCode = %3$d";

    /** %d: user id. */
    public static String deleteMasterSupport() {
        return "DELETE FROM MasterSupport WHERE UserID = %d";
    }

    /** 24 bound values: user id, company id, master code, type, sub type, date, C1, CM1-CM4, D1-D5, D8, I1-I3, B1-B4. */
    public static String insertMasterSupport() {
        return "INSERT INTO MasterSupport (UserID, CompanyID, MasterCode, Type, SubType, Date, C1, CM1, CM2, CM3, CM4,"
                + " D1, D2, D3, D4, D5, D8, I1, I2, I3, B1, B2, B3, B4) VALUES (" + placeholders(24) + ")";
    }

    /** %d: user id, %d: company id, %d: master code, %d: type. Latest row first. */
    public static String getMasterSupportByType() {
        return MASTER_SUPPORT + " AND Type = %4$d ORDER BY Date DESC, MID DESC";
    }

    /** %d: user id, %d: company id, %d: master code, %d: type, %s: SQLite date time. Latest row on or before the date. */
    public static String getMasterSupportByDate() {
        return MASTER_SUPPORT + " AND Type = %4$d AND Date <= '%5$s' ORDER BY Date DESC, MID DESC";
    }

    /**
     * %d: user id, %d: company id, %d: master code, %d: type, %s: SQLite date time. The price
     * categories of a master in C1 order; the new discount scheme takes only the rows dated on or
     * before the date.
     */
    public static String listMasterSupport(boolean isNewDiscountScheme) {
        if (isNewDiscountScheme)
            return MASTER_SUPPORT + " AND Type = %4$d AND Date <= '%5$s' ORDER BY C1, Date DESC";
        return MASTER_SUPPORT + " AND Type = %4$d ORDER BY C1";
    }

    /** %d: user id, %d: company id, %d: master code, %s: SQLite date time. Column CM1, latest first. */
    public static String getDiscountStructureCode(boolean isCheckWithInvoiceDate) {
        if (isCheckWithInvoiceDate)
            return "SELECT CM1 FROM MasterSupport WHERE UserID = %1$d AND CompanyID = %2$d AND MasterCode = %3$d AND CM1 > 0 AND Date <= '%4$s' ORDER BY Date DESC";
        return "SELECT CM1 FROM MasterSupport WHERE UserID = %1$d AND CompanyID = %2$d AND MasterCode = %3$d AND CM1 > 0 ORDER BY Date DESC";
    }

    /** %d: user id, %d: company id, %d: master code. Column CM1 of the latest date. */
    public static String getDiscountStructureCodeByMAXDate() {
        return "SELECT CM1 FROM MasterSupport WHERE UserID = %1$d AND CompanyID = %2$d AND MasterCode = %3$d AND CM1 > 0"
                + " AND Date = (SELECT MAX(Date) FROM MasterSupport WHERE UserID = %1$d AND CompanyID = %2$d AND MasterCode = %3$d AND CM1 > 0)";
    }

    /** %d: user id, %d: company id, %d: master code, %d: type. Column lastDate. */
    public static String getMasterSupportLastUpdationDate() {
        return "SELECT MAX(Date) AS lastDate FROM MasterSupport WHERE UserID = %d AND CompanyID = %d AND MasterCode = %d AND Type = %d";
    }

    /** %d: user id, %d: company id, %d: master type, %s: alias. Column MasterCode. */
    public static String getItemByAlias() {
        return "SELECT Code AS MasterCode FROM MasterFull WHERE UserID = %d AND CompanyID = %d AND Type = %d AND Alias = '%s'";
    }

    //endregion Master support .

    //region . Master local .

    private static final String MASTER_LOCAL_LIST = "SELECT m.MID, c.Name AS CompanyName, m.Date, m.Name, g.Name AS GroupName, m.Mobile, m.Status"
            + " FROM MasterLocal m LEFT JOIN Company c ON c.UserID = m.UserID AND c.SID = m.CompanyID"
            + " LEFT JOIN MasterFull g ON g.UserID = m.UserID AND g.CompanyID = m.CompanyID AND g.Code = m.GroupCode";

    /** %d: MID. */
    public static String getMasterStatus() {
        return "SELECT Status FROM MasterLocal WHERE MID = %d";
    }

    /** %d: MID. */
    public static String getMasterLock() {
        return "SELECT Lock FROM MasterLocal WHERE MID = %d";
    }

    /** %d: MID. */
    public static String getMasterError() {
        return "SELECT Error FROM MasterLocal WHERE MID = %d";
    }

    /**
     * %d: user id, %d: master type. search is put into the text as given, so the caller doubles
     * its quotes and percent signs first.
     */
    public static String searchMasterLocal(String search) {
        return MASTER_LOCAL_LIST + " WHERE m.UserID = %d AND m.Type = %d AND (m.Name LIKE '%%" + search + "%%' OR m.Alias LIKE '%%" + search
                + "%%' OR m.Mobile LIKE '%%" + search + "%%' OR c.Name LIKE '%%" + search + "%%') ORDER BY m.Date DESC, m.MID DESC";
    }

    /** %d: user id, %d: master type, %d: status, %s: sort order Asc or Desc. */
    public static String listMasterLocal() {
        return MASTER_LOCAL_LIST + " WHERE m.UserID = %1$d AND m.Type = %2$d AND m.Status = %3$d ORDER BY m.Date %4$s, m.MID %4$s";
    }

    /** %d: user id, %d: MID, %d: master type. */
    public static String getMasterLocal() {
        return "SELECT * FROM MasterLocal WHERE UserID = %d AND MID = %d AND Type = %d";
    }

    /** %d: user id, %d: MID, %d: master type. */
    public static String isMasterLocalExists() {
        return "SELECT MID FROM MasterLocal WHERE UserID = %d AND MID = %d AND Type = %d";
    }

    /** %d: user id, %d: company id, %d: MID left out of the check, %s: alias, %d: master type. */
    public static String isMasterLocalAliasExists() {
        return "SELECT MID FROM MasterLocal WHERE UserID = %d AND CompanyID = %d AND MID <> %d AND Alias = '%s' AND Type = %d";
    }

    //endregion Master local .

    //region . Voucher local .

    private static final String VOUCHER_LIST = "SELECT v.MID, v.UID, v.CompanyID, c.Name AS CompanyName, v.Date, v.Number, COALESCE(p.Name, lp.Name) AS PartyName, v.Amount, v.Status"
            + " FROM VoucherLocal v LEFT JOIN Company c ON c.UserID = v.UserID AND c.SID = v.CompanyID"
            + " LEFT JOIN MasterFull p ON p.UserID = v.UserID AND p.CompanyID = v.CompanyID AND p.Code = v.PartyCode"
            + " LEFT JOIN MasterLocal lp ON lp.UserID = v.UserID AND lp.MID = v.PartyCode AND p.Code IS NULL";

    /** %d: MID. */
    public static String getVoucherStatus() {
        return "SELECT Status FROM VoucherLocal WHERE MID = %d";
    }

    /** %d: MID. */
    public static String getVoucherLock() {
        return "SELECT Lock FROM VoucherLocal WHERE MID = %d";
    }

    /** %d: MID. */
    public static String getVoucherError() {
        return "SELECT Error FROM VoucherLocal WHERE MID = %d";
    }

    /**
     * %d: user id, %d: voucher type. Vouchers whose number, narration, party or company contains
     * search; its quotes and percent signs are doubled here.
     */
    public static String searchVoucherLocal(String search) {
        String text = search == null ? "" : search.replace("'", "''").replace("%", "%%");
        return VOUCHER_LIST + " WHERE v.UserID = %d AND v.Type = %d AND (v.Number LIKE '%%" + text + "%%' OR v.Narration LIKE '%%" + text
                + "%%' OR COALESCE(p.Name, lp.Name) LIKE '%%" + text + "%%' OR c.Name LIKE '%%" + text + "%%') ORDER BY v.Date DESC, v.MID DESC";
    }

    /** %d: user id, %d: voucher type, %d: status, %s: sort order Asc or Desc. */
    public static String listVoucherLocal() {
        return VOUCHER_LIST + " WHERE v.UserID = %1$d AND v.Type = %2$d AND v.Status = %3$d ORDER BY v.Date %4$s, v.MID %4$s";
    }

    /** %d: user id, %d: MID, %d: voucher type. */
    public static String getVoucherLocal() {
        return "SELECT * FROM VoucherLocal WHERE UserID = %d AND MID = %d AND Type = %d";
    }

    /** %d: user id, %d: MID, %d: voucher type. */
    public static String isVoucherLocalExists() {
        return "SELECT MID FROM VoucherLocal WHERE UserID = %d AND MID = %d AND Type = %d";
    }

    /** %d: company id, %d: bill sundry code, %d: master type. Column I1, the nature of the tax. */
    public static String getTaxNature() {
        return "SELECT I1 FROM MasterFull WHERE CompanyID = %d AND Code = %d AND Type = %d";
    }

    /** %d: code, %d: company id, %d: master type. Column Name. */
    public static String getItemName() {
        return "SELECT Name FROM MasterFull WHERE Code = %d AND CompanyID = %d AND Type = %d";
    }

    /** %d: voucher MID. Amount rows with the account Name and Print. */
    public static String listAmountLocal() {
        return "SELECT a.*, m.Name AS Name, m.Print AS Print FROM AmountLocal a LEFT JOIN VoucherLocal v ON v.MID = a.VoucherID"
                + " LEFT JOIN MasterFull m ON m.UserID = v.UserID AND m.CompanyID = v.CompanyID AND m.Code = a.Code"
                + " WHERE a.VoucherID = %d ORDER BY a.SerialNo, a.MID";
    }

    /** %d: voucher MID. Item rows with the item and unit names. */
    public static String listItemLocal() {
        return "SELECT i.*, m.Name AS Name, m.Print AS Print, u.Name AS UnitName, u.Print AS UnitPrint, au.Name AS AltUnitName, au.Print AS AltUnitPrint, pu.Name AS PkgUnitName"
                + " FROM ItemLocal i LEFT JOIN VoucherLocal v ON v.MID = i.VoucherID"
                + " LEFT JOIN MasterFull m ON m.UserID = v.UserID AND m.CompanyID = v.CompanyID AND m.Code = i.Code"
                + " LEFT JOIN MasterFull u ON u.UserID = v.UserID AND u.CompanyID = v.CompanyID AND u.Code = i.Unit"
                + " LEFT JOIN MasterFull au ON au.UserID = v.UserID AND au.CompanyID = v.CompanyID AND au.Code = i.AltUnit"
                + " LEFT JOIN MasterFull pu ON pu.UserID = v.UserID AND pu.CompanyID = v.CompanyID AND pu.Code = i.PkgUnit"
                + " WHERE i.VoucherID = %d ORDER BY i.SerialNo, i.MID";
    }

    /** %d: voucher MID. */
    public static String listItemLocal_1() {
        return "SELECT * FROM ItemLocal WHERE VoucherID = %d ORDER BY SerialNo, MID";
    }

    /** %d: voucher MID. */
    public static String listTaxLocal() {
        return "SELECT * FROM TaxLocal WHERE VoucherID = %d ORDER BY SerialNo, MID";
    }

    /** %d: item MID. */
    public static String listParameterLocal() {
        return "SELECT * FROM ItemParameterLocal WHERE ItemID = %d ORDER BY SerialNo, MID";
    }

    //endregion Voucher local .

    //region . Sync .

    private static final String MASTER_TO_SYNC = "SELECT m.*, u.Email AS UserEmail, u.Password AS UserPassword FROM MasterLocal m LEFT JOIN User u ON u.SID = m.UserID";
    private static final String VOUCHER_TO_SYNC = "SELECT v.*, u.Email AS UserEmail, u.Password AS UserPassword FROM VoucherLocal v LEFT JOIN User u ON u.SID = v.UserID";

    /** %d: sync interval in minutes. Masters not synced yet whose date is at least that old. */
    public static String listMasterToSync() {
        return MASTER_TO_SYNC + " WHERE m.Status <> 2 AND datetime(m.Date) <= datetime('now', 'localtime', '-%d minutes') ORDER BY m.MID";
    }

    /** %d: MID. */
    public static String getMasterToSync() {
        return MASTER_TO_SYNC + " WHERE m.MID = %d";
    }

    /** %d: sync interval in minutes. Vouchers not synced yet whose date is at least that old. */
    public static String listVoucherToSync() {
        return VOUCHER_TO_SYNC + " WHERE v.Status <> 2 AND datetime(v.Date) <= datetime('now', 'localtime', '-%d minutes') ORDER BY v.MID";
    }

    /** %d: MID. */
    public static String getVoucherToSync() {
        return VOUCHER_TO_SYNC + " WHERE v.MID = %d";
    }

    /** %d: voucher MID. */
    public static String listItemToSync() {
        return listItemLocal_1();
    }

    /** %d: voucher MID. */
    public static String listTaxToSync() {
        return listTaxLocal();
    }

    /** %d: item MID. */
    public static String listParameterToSync() {
        return listParameterLocal();
    }

    /** %d: voucher MID. */
    public static String listAmountToSync() {
        return "SELECT * FROM AmountLocal WHERE VoucherID = %d ORDER BY SerialNo, MID";
    }

    /**
     * %d: sync interval in minutes. Call reports not synced yet, saved at least that long ago; a
     * report whose CurrentDateTime is not a SQLite date time is listed at once.
     */
    public static String listReportToSync() {
        return "SELECT r.*, u.Email AS UserEmail, u.Password AS UserPassword FROM CallReport r LEFT JOIN User u ON u.SID = r.UserID"
                + " WHERE r.Status <> 2 AND (datetime(r.CurrentDateTime) IS NULL OR datetime(r.CurrentDateTime) <= datetime('now', 'localtime', '-%d minutes')) ORDER BY r.MID";
    }

    //endregion Sync .

    //region . Attendance .

    /**
     * %d: company or user id (not needed, the MID is the key), %d: MID. Columns of the row plus
     * UserEmail and UserPassword.
     */
    public static String getAttendance() {
        return "SELECT a.*, u.Email AS UserEmail, u.Password AS UserPassword FROM Attendance a LEFT JOIN User u ON u.SID = a.UserID WHERE a.MID = %2$d";
    }

    /** %d: MID. */
    public static String getAttendanceStatus() {
        return "SELECT Status FROM Attendance WHERE MID = %d";
    }

    /** %d: MID. */
    public static String getAttendanceError() {
        return "SELECT Error FROM Attendance WHERE MID = %d";
    }

    /** Bound: UID, user id, company id, date, user name, description, latitude, longitude, location, picture, status. */
    public static String insertAttendance() {
        return "INSERT INTO Attendance (UID, UserID, CompanyID, Date, UserName, Description, Latitude, Longitude, Location, Picture, Status) VALUES (" + placeholders(11) + ")";
    }

    /** %d: user id, %d: status, %s: sort order Asc or Desc. Name is the company name. */
    public static String listAttendance() {
        return "SELECT a.*, c.Name AS Name FROM Attendance a LEFT JOIN Company c ON c.UserID = a.UserID AND c.SID = a.CompanyID"
                + " WHERE a.UserID = %1$d AND a.Status = %2$d ORDER BY a.Date %3$s, a.MID %3$s";
    }

    //endregion Attendance .

    //region . Visit .

    /**
     * %d: company or user id (not needed, the MID is the key), %d: MID. Columns of the row plus
     * UserName, UserEmail and UserPassword.
     */
    public static String getVisit() {
        return "SELECT v.*, u.Name AS UserName, u.Email AS UserEmail, u.Password AS UserPassword FROM Visit v LEFT JOIN User u ON u.SID = v.UserID WHERE v.MID = %2$d";
    }

    /** %d: MID. */
    public static String getVisitStatus() {
        return "SELECT Status FROM Visit WHERE MID = %d";
    }

    /** %d: MID. */
    public static String getVisitError() {
        return "SELECT Error FROM Visit WHERE MID = %d";
    }

    /** Bound: UID, user id, company id, date, party code, description, latitude, longitude, location, picture, status. */
    public static String insertVisit() {
        return "INSERT INTO Visit (UID, UserID, CompanyID, Date, PartyCode, Description, Latitude, Longitude, Location, Picture, Status) VALUES (" + placeholders(11) + ")";
    }

    /** %d: user id, %d: status, %s: sort order Asc or Desc. Name is the company name. */
    public static String listVisit() {
        return "SELECT v.*, u.Name AS UserName, c.Name AS Name, COALESCE(p.Name, lp.Name) AS PartyName FROM Visit v"
                + " LEFT JOIN User u ON u.SID = v.UserID LEFT JOIN Company c ON c.UserID = v.UserID AND c.SID = v.CompanyID"
                + " LEFT JOIN MasterFull p ON p.UserID = v.UserID AND p.CompanyID = v.CompanyID AND p.Code = v.PartyCode"
                + " LEFT JOIN MasterLocal lp ON lp.UserID = v.UserID AND lp.MID = v.PartyCode AND p.Code IS NULL"
                + " WHERE v.UserID = %1$d AND v.Status = %2$d ORDER BY v.Date %3$s, v.MID %3$s";
    }

    //endregion Visit .

    //region . Dashboard .

    /** %d: user id, %d: dashboard type. */
    public static String listDashboardItems() {
        return "SELECT ItemType, Name, Quantity, Amount FROM DashboardItem WHERE UserID = %d AND AjaxType = %d ORDER BY MID";
    }

    /** %d: user id, %d: dashboard type. */
    public static String deleteDashboardItem() {
        return "DELETE FROM DashboardItem WHERE UserID = %d AND AjaxType = %d";
    }

    /** Bound: user id, dashboard type, item type, name, quantity, amount. */
    public static String insertDashboardItem() {
        return "INSERT INTO DashboardItem (UserID, AjaxType, ItemType, Name, Quantity, Amount) VALUES (?, ?, ?, ?, ?, ?)";
    }

    //endregion Dashboard .

    //region . Reports .

    /** %d: user id, %d: report type. Newest first. */
    public static String listReportLocal() {
        return "SELECT * FROM ReportLocal WHERE UserID = %d AND Type = %d ORDER BY Date DESC, MID DESC";
    }

    //endregion Reports .

    //region . Other configuration .

    private static final String ITEM_PRICE = "SELECT * FROM OtherConfiguration WHERE UserID = %1$d AND CompanyID = %2$d AND MasterCode1 = %3$d AND MasterCode2 = %4$d AND RecType = %5$d AND VchType = %7$d";

    /** %d: user id. */
    public static String deleteOtherConfigurations() {
        return "DELETE FROM OtherConfiguration WHERE UserID = %d";
    }

    /** Bound: user id, company id, voucher type, record type, master code 1 and 2, date, C1, D1-D4, D7, I1. */
    public static String insertOtherConfigurations() {
        return "INSERT INTO OtherConfiguration (UserID, CompanyID, VchType, RecType, MasterCode1, MasterCode2, Date, C1, D1, D2, D3, D4, D7, I1) VALUES (" + placeholders(14) + ")";
    }

    /**
     * %d: user id, %d: company id, %d: item code, %d: party code, %d: price type, %s: batch,
     * %d: voucher type. With a barcode the batch must match C1. Latest price first.
     */
    public static String getItemPrice(boolean isUseBarcode) {
        return ITEM_PRICE + (isUseBarcode ? " AND C1 = '%6$s'" : "") + " ORDER BY Date DESC, MID DESC";
    }

    /** Same values as getItemPrice with a barcode. */
    public static String isPriceExistOnDate() {
        return "SELECT MID FROM OtherConfiguration WHERE UserID = %1$d AND CompanyID = %2$d AND MasterCode1 = %3$d AND MasterCode2 = %4$d AND RecType = %5$d AND C1 = '%6$s' AND VchType = %7$d";
    }

    /** %d: user id, %d: company id, %d: item code, %d: party code, %d: price type, %d: voucher type. Column LastDate. */
    public static String getLastPriceUpdationDate() {
        return "SELECT MAX(Date) AS LastDate FROM OtherConfiguration WHERE UserID = %d AND CompanyID = %d AND MasterCode1 = %d AND MasterCode2 = %d AND RecType = %d AND VchType = %d";
    }

    /** %d: user id, %d: company id, %d: item code. The last sale (voucher type 9) of the item. */
    public static String getItemPriceByLastSaleItemWise() {
        return "SELECT D2, D7 FROM OtherConfiguration WHERE UserID = %d AND CompanyID = %d AND MasterCode1 = %d AND VchType = 9 ORDER BY Date DESC, MID DESC LIMIT 1";
    }

    /** %d: user id, %d: company id, %d: party code, %d: item code. The last sale of the item to the party. */
    public static String getItemPriceByLastSalePartyWise() {
        return "SELECT D2, D7 FROM OtherConfiguration WHERE UserID = %d AND CompanyID = %d AND MasterCode2 = %d AND MasterCode1 = %d AND VchType = 9 ORDER BY Date DESC, MID DESC LIMIT 1";
    }

    /** %d: user id, %d: company id, %d: item group code, %d: voucher type, %d: record type. Column C1. */
    public static String getBarCodeStructureByItemGroup() {
        return "SELECT C1 FROM OtherConfiguration WHERE UserID = %d AND CompanyID = %d AND MasterCode1 = %d AND VchType = %d AND RecType = %d ORDER BY Date DESC, MID DESC";
    }

    //endregion Other configuration .

    //region . Parameter .

    /** %d: user id. */
    public static String deleteParameter() {
        return "DELETE FROM Parameter WHERE UserID = %d";
    }

    /** Bound: user id, company id, group code, type, name, value. */
    public static String insertParameter() {
        return "INSERT INTO Parameter (UserID, CompanyID, GroupCode, Type, Name, [Value]) VALUES (?, ?, ?, ?, ?, ?)";
    }

    /** %d: user id, %d: company id, %d: item group code. */
    public static String listGroupParameter() {
        return "SELECT Name, Type, [Value] FROM Parameter WHERE UserID = %d AND CompanyID = %d AND GroupCode = %d ORDER BY MID";
    }

    /** %d: user id, %d: company id. Parameters of the company as a whole (group code 0). */
    public static String listCompanyParameter() {
        return "SELECT Name, Type, [Value] FROM Parameter WHERE UserID = %d AND CompanyID = %d AND GroupCode = 0 ORDER BY MID";
    }

    /** %d: user id, %d: company id, %d: item group code. */
    public static String isGroupParameterExists() {
        return "SELECT MID FROM Parameter WHERE UserID = %d AND CompanyID = %d AND GroupCode = %d";
    }

    /** %d: user id, %d: company id. */
    public static String isCompanyParameterExists() {
        return "SELECT MID FROM Parameter WHERE UserID = %d AND CompanyID = %d AND GroupCode = 0";
    }

    //endregion Parameter .

    //region . Voucher configuration .

    /** %d: user id. */
    public static String deleteVoucherConfiguration() {
        return "DELETE FROM VoucherConfiguration WHERE UserID = %d";
    }

    /** 61 bound values in the order MobileVoucherConfiguration.save binds them. */
    public static String insertVoucherConfiguration() {
        return "INSERT INTO VoucherConfiguration (UserID, CompanyID, SeriesCode, Rectype,"
                + " B3, B4, B7, B8, B9, B10, B11, B12, B13, B40, B41, B61, B63, B68,"
                + " B102, B103, B104, B105, B106, B107, B108, B109, B110, B111, B112, B113, B115, B131, D2,"
                + " I1, I2, I3, I4, I5, I6, I8, I11, I16, I17, I19, I20, I21, I22, I23, I35,"
                + " L2, L3, L4, L11, L12, L13, L14, L15, L16, L17, L18, M1) VALUES (" + placeholders(61) + ")";
    }

    /** %d: user id, %d: company id, %d: series code, %d: record type. */
    public static String getVoucherConfiguration() {
        return "SELECT * FROM VoucherConfiguration WHERE UserID = %d AND CompanyID = %d AND SeriesCode = %d AND Rectype = %d";
    }

    //endregion Voucher configuration .

    //region . User .

    private static final String USER = "SELECT SID, Name, [Desc], Mobile, Email, Password, TrackLocation FROM User";

    public static String listUsers() {
        return USER + " ORDER BY Name";
    }

    /** %d: 1 for the logged in users, 0 for the others. */
    public static String listLoggedInUsers() {
        return USER + " WHERE IsLoggedIn = %d ORDER BY Name";
    }

    /** %s: e-mail, compared without regard to letter case. */
    public static String getUserByEmail() {
        return USER + " WHERE Email = '%s' COLLATE NOCASE";
    }

    /** %d: SID. */
    public static String getUser() {
        return USER + " WHERE SID = %d";
    }

    /** %d: SID. */
    public static String isUserExists() {
        return "SELECT SID FROM User WHERE SID = %d";
    }

    /** %d: user id, %d: company id. */
    public static String getUserCompanySettings() {
        return "SELECT * FROM UserCompanySettings WHERE UserID = %d AND CompanyID = %d";
    }

    /** %d: user id. */
    public static String deleteUserCompanySettings() {
        return "DELETE FROM UserCompanySettings WHERE UserID = %d";
    }

    /** 16 bound values: SID, user id, company id, user name, then mode, code and name of the receipt cash, receipt bank, payment cash and payment bank accounts. */
    public static String saveUserCompanySettings() {
        return "INSERT INTO UserCompanySettings (SID, UserID, CompanyID, Username,"
                + " ReceiptCashAccountMode, ReceiptCashAccountCode, ReceiptCashAccountName,"
                + " ReceiptBankAccountMode, ReceiptBankAccountCode, ReceiptBankAccountName,"
                + " PaymentCashAccountMode, PaymentCashAccountCode, PaymentCashAccountName,"
                + " PaymentBankAccountMode, PaymentBankAccountCode, PaymentBankAccountName) VALUES (" + placeholders(16) + ")";
    }

    /** %d: user id, %d: permission id. */
    public static String getUserSecuritySettings() {
        return "SELECT * FROM UserSecuritySettings WHERE UserID = %d AND PermissionID = %d";
    }

    /** %d: user id. */
    public static String deleteUserSecuritySettings() {
        return "DELETE FROM UserSecuritySettings WHERE UserID = %d";
    }

    /** Bound: SID, user id, group id, group name, role id, role name, permission id, permission name. */
    public static String saveUserSecuritySettings() {
        return "INSERT INTO UserSecuritySettings (SID, UserID, GroupID, GroupName, RoleID, RoleName, PermissionID, PermissionName) VALUES (" + placeholders(8) + ")";
    }

    /** %d: user id. */
    public static String loadUserPreferences() {
        return "SELECT CompanyID, [Key], [Value] FROM UserPreference WHERE UserID = %d ORDER BY MID";
    }

    /** %d: user id. */
    public static String deleteUserPreferences() {
        return "DELETE FROM UserPreference WHERE UserID = %d";
    }

    /** Bound: user id, company id, key, value. */
    public static String saveUserPreferences() {
        return "INSERT INTO UserPreference (UserID, CompanyID, [Key], [Value]) VALUES (?, ?, ?, ?)";
    }

    //endregion User .

    private static String placeholders(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(i == 0 ? "?" : ", ?");
        }
        return text.toString();
    }
}
