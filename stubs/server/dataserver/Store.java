/*
 * Stand-in for the vendor's data server: the store it answers from. store.json (a test resource)
 * seeds it; everything the app sends is added to it in memory. Masters, configurations and call
 * allocations are kept in the app's own entity classes; users, vouchers and openings in the small
 * classes below.
 */
package dataserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import entities.EMobileAccount;
import entities.EMobileCallAllocations;
import entities.EMobileCallReportVoucher;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileMasterConfigurations;
import entities.EMobileMasterFull;
import entities.EMobileOtherConfigurations;
import entities.EMobileParameter;
import entities.EMobileUserCompanySettings;
import entities.EMobileUserLocation;
import entities.EMobileVisit;
import entities.EMobileVoucherConfiguration;
import entities.EMobileVoucherTax;

public class Store {
    public List<EMobileCompanyFull> Companies = new ArrayList<>();
    public List<Permission> Permissions = new ArrayList<>();
    public List<User> Users = new ArrayList<>();
    /** Every master of every company; Type 1 account group, 2 account, 5 item group, 6 item, ... */
    public List<EMobileMasterFull> Masters = new ArrayList<>();
    public List<Opening> Openings = new ArrayList<>();
    public List<EMobileMasterConfigurations> MasterConfigurations = new ArrayList<>();
    public List<EMobileVoucherConfiguration> VoucherConfigurations = new ArrayList<>();
    public List<EMobileOtherConfigurations> OtherConfigurations = new ArrayList<>();
    public List<EMobileParameter> Parameters = new ArrayList<>();
    public List<EMobileCallAllocations> CallAllocations = new ArrayList<>();
    public List<Voucher> Vouchers = new ArrayList<>();
    public List<MasterApproval> MasterApprovals = new ArrayList<>();
    public List<EMobileVisit> Visits = new ArrayList<>();
    public List<EMobileCallReportVoucher> CallReports = new ArrayList<>();
    public List<EMobileUserLocation> Locations = new ArrayList<>();
    public List<DownloadStamp> DownloadStamps = new ArrayList<>();
    /** Raised on every master change; a master's Stamp is the value it had then. */
    public long LastStamp;
    /** The last code given to a master or voucher the app sent. */
    public long LastCode;

    /** A user of the server: login, role, permissions and per-company settings. */
    public static class User {
        public long SID;
        public String Name;
        public String Desc;
        public String Mobile;
        public String Email;
        public String Password;
        public boolean TrackLocation;
        /** /Demo hands out the credentials of the demo user. */
        public boolean Demo;
        public long RoleID;
        public String RoleName;
        public List<Long> Permissions = new ArrayList<>();
        public List<EMobileUserCompanySettings> CompanySettings = new ArrayList<>();
    }

    /** One entry of the permission catalogue: business.MobileUserSecuritySettings asks by ID. */
    public static class Permission {
        public long PermissionID;
        public String PermissionName;
        public long GroupID;
        public String GroupName;
    }

    /** Opening balance of an account (Amount, negative = Dr) or opening stock of an item in a godown. */
    public static class Opening {
        public long CompanyID;
        public long Code;
        public long GodownCode;
        public double Amount;
        public double Quantity;
    }

    /**
     * A voucher of any type: 2 purchase, 3 sales return, 9 sales, 10 purchase return, 12 sales
     * order, 13 purchase order, 14 receipt, 15 contra, 16 journal, 17 debit note, 18 credit note,
     * 19 payment, 26 sales quotation, 27 purchase quotation. Accounts are its postings (negative =
     * Dr); Items move stock in the godown.
     */
    public static class Voucher {
        public long Code;
        public long CompanyID;
        public short Type;
        public long SeriesCode;
        public String Number;
        public String DateString;
        public long PartyCode;
        /** Sale or purchase type of an inventory voucher. */
        public long TaxCode;
        public long GodownCode;
        public double Amount;
        public double ItemsAmount;
        public String Narration;
        public byte ChequeType;
        public String ChequeDateString;
        public List<EMobileAccount> Accounts = new ArrayList<>();
        public List<EMobileItem> Items = new ArrayList<>();
        public List<EMobileVoucherTax> Taxes = new ArrayList<>();
        public long UserID;
        /** The app's own id of the voucher, so a second sync of it replaces the first. */
        public String UID;
        /** 0 approved (in the books), 1 awaiting approval, 2 rejected. */
        public byte Approval;
        public String ApprovalRemarks;
        public String ApprovalBy;
        public String ApprovalTimeString;
    }

    /** A master waiting for approval (a synced party, or seeded). */
    public static class MasterApproval {
        public long CompanyID;
        public long Code;
        public byte Type;
        public String DateString;
        public long UserID;
        /** The app's own id of a synced party, so a second sync of it updates the same master. */
        public String UID;
        /** 1 awaiting, 0 approved, 2 rejected. */
        public byte State;
        public String Remarks;
        public String By;
        public String TimeString;
    }

    /** The stamp a user's last download of a company's accounts or items saw. */
    public static class DownloadStamp {
        public long UserID;
        public long CompanyID;
        public String Kind;
        public long Stamp;
    }

    // ---------------------------------------------------------------- loading

    /** The store file is read with transient fields too, the wire leaves them out. */
    private static Gson storeGson() {
        return new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();
    }

    /** Reads store.json from the test class path, or from stubs/server-data when run from the project. */
    public static Store seed() throws IOException {
        InputStream in = Store.class.getResourceAsStream("/store.json");
        if (in == null)
            in = Files.newInputStream(Paths.get("stubs", "server-data", "store.json"));
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return load(reader);
        }
    }

    /**
     * Voucher, call, approval and location dates in the seed may be written "today-N" (or
     * "today-N HH:mm:ss"): N days before the day the store is loaded, so the seeded books always
     * fall in recent periods.
     */
    public static Store load(Reader reader) {
        Store store = storeGson().fromJson(reader, Store.class);
        for (Voucher v : store.Vouchers) {
            v.DateString = relative(v.DateString);
            v.ChequeDateString = relative(v.ChequeDateString);
            store.LastCode = Math.max(store.LastCode, v.Code);
        }
        for (EMobileCallAllocations a : store.CallAllocations) {
            a.DateString = relative(a.DateString);
            a.ActionDateString = relative(a.ActionDateString);
            a.ActionTimeString = relative(a.ActionTimeString);
            if (a.CallDetail != null) {
                a.CallDetail.CreationDateString = relative(a.CallDetail.CreationDateString);
                a.CallDetail.CreationTimeString = relative(a.CallDetail.CreationTimeString);
                a.CallDetail.AllocationDateString = relative(a.CallDetail.AllocationDateString);
                a.CallDetail.AllocationTimeString = relative(a.CallDetail.AllocationTimeString);
                a.CallDetail.NextActionDateString = relative(a.CallDetail.NextActionDateString);
                a.CallDetail.NextActionTimeString = relative(a.CallDetail.NextActionTimeString);
            }
        }
        for (EMobileUserLocation l : store.Locations)
            l.DateString = relative(l.DateString);
        for (MasterApproval a : store.MasterApprovals)
            a.DateString = relative(a.DateString);
        for (EMobileMasterFull m : store.Masters) {
            store.LastCode = Math.max(store.LastCode, m.Code);
            store.LastStamp = Math.max(store.LastStamp, m.Stamp);
        }
        return store;
    }

    private static String relative(String text) {
        if (text == null || !text.startsWith("today"))
            return text;
        String rest = text.substring(5).trim();
        String time = "10:00:00";
        int space = rest.indexOf(' ');
        if (space >= 0) {
            time = rest.substring(space + 1);
            rest = rest.substring(0, space);
        }
        Calendar c = Calendar.getInstance();
        if (!rest.isEmpty())
            c.add(Calendar.DATE, Integer.parseInt(rest));
        return day(c.getTime()) + " " + time;
    }

    // ---------------------------------------------------------------- look-ups

    public User user(String email) {
        for (User u : Users)
            if (u.Email.equalsIgnoreCase(email.trim()))
                return u;
        return null;
    }

    public User user(long id) {
        for (User u : Users)
            if (u.SID == id)
                return u;
        return null;
    }

    public EMobileCompanyFull company(long id) {
        for (EMobileCompanyFull c : Companies)
            if (c.SID == id)
                return c;
        return null;
    }

    /** The companies a user works in: those the user has settings for. */
    List<EMobileCompanyFull> companies(User user) {
        List<EMobileCompanyFull> list = new ArrayList<>();
        for (EMobileCompanyFull c : Companies)
            for (EMobileUserCompanySettings s : user.CompanySettings)
                if (s.CompanyID == c.SID) {
                    list.add(c);
                    break;
                }
        return list;
    }

    public EMobileMasterFull master(long companyId, long code) {
        for (EMobileMasterFull m : Masters)
            if (m.CompanyID == companyId && m.Code == code)
                return m;
        return null;
    }

    String masterName(long companyId, long code) {
        EMobileMasterFull m = master(companyId, code);
        return m == null ? "" : m.Name;
    }

    String masterPrint(long companyId, long code) {
        EMobileMasterFull m = master(companyId, code);
        return m == null ? "" : m.Print;
    }

    public List<EMobileMasterFull> masters(long companyId, int type) {
        List<EMobileMasterFull> list = new ArrayList<>();
        for (EMobileMasterFull m : Masters)
            if (m.CompanyID == companyId && m.Type == type)
                list.add(m);
        list.sort((a, b) -> Long.compare(a.Code, b.Code));
        return list;
    }

    /** The group and every group below it (code 0 = all). */
    List<Long> groupTree(long companyId, int groupType, long group) {
        List<Long> codes = new ArrayList<>();
        if (group <= 0)
            return codes;
        codes.add(group);
        for (int i = 0; i < codes.size(); i++)
            for (EMobileMasterFull m : Masters)
                if (m.CompanyID == companyId && m.Type == groupType && m.Group == codes.get(i) && !codes.contains(m.Code))
                    codes.add(m.Code);
        return codes;
    }

    /** Masters of the type whose group lies under the given group (0 = all of the type). */
    List<EMobileMasterFull> mastersUnder(long companyId, int type, int groupType, long group) {
        List<EMobileMasterFull> list = masters(companyId, type);
        if (group <= 0)
            return list;
        List<Long> groups = groupTree(companyId, groupType, group);
        list.removeIf(m -> !groups.contains(m.Group) && m.Code != group);
        return list;
    }

    public Voucher voucher(long companyId, long code) {
        for (Voucher v : Vouchers)
            if (v.CompanyID == companyId && v.Code == code)
                return v;
        return null;
    }

    /** A voucher found by code alone, for the calls that name no company. */
    Voucher voucher(long code) {
        for (Voucher v : Vouchers)
            if (v.Code == code)
                return v;
        return null;
    }

    long nextCode() {
        return ++LastCode;
    }

    long nextStamp() {
        return ++LastStamp;
    }

    /** The name a voucher type is shown with in reports. */
    static String typeName(int type) {
        switch (type) {
            case 2: return "Purchase";
            case 3: return "Sales Return";
            case 9: return "Sales";
            case 10: return "Purchase Return";
            case 12: return "Sales Order";
            case 13: return "Purchase Order";
            case 14: return "Receipt";
            case 15: return "Contra";
            case 16: return "Journal";
            case 17: return "Debit Note";
            case 18: return "Credit Note";
            case 19: return "Payment";
            case 26: return "Sales Quotation";
            case 27: return "Purchase Quotation";
            default: return "Voucher";
        }
    }

    // ---------------------------------------------------------------- dates

    private static final String[] DATE_FORMS = {"MMM dd, yyyy HH:mm:ss", "MMM dd, yyyy", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /** The app's date forms: "MMM dd, yyyy HH:mm:ss" or the date alone, or the SQLite forms. */
    static Date date(String text) {
        if (text == null || text.trim().isEmpty())
            return null;
        for (String form : DATE_FORMS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(form, Locale.ENGLISH);
                format.setLenient(false);
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    static String day(Date date) {
        return new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).format(date);
    }

    static String dateTime(Date date) {
        return new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH).format(date);
    }

    /** The start of the day of a date text (null = no bound). */
    static Date dayStart(String text) {
        Date d = date(text);
        if (d == null)
            return null;
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The end of the day of a date text: the app sends "... 00:00:00" for a whole day. */
    static Date dayEnd(String text) {
        Date d = dayStart(text);
        if (d == null)
            return null;
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DATE, 1); // a day of 23 or 25 hours when the clocks change
        return new Date(c.getTimeInMillis() - 1);
    }

    static boolean within(String dateText, Date from, Date to) {
        Date d = date(dateText);
        return d != null && (from == null || !d.before(from)) && (to == null || !d.after(to));
    }
}
