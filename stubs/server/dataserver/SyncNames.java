/*
 * Stand-in for the vendor's data server: what the app syncs. Each voucher is checked against the
 * company's masters and stored in the books (a second sync of the same UID replaces the first);
 * the app's object comes back with Status 2, the server Code and Number, or with Status 1 and the
 * Error the server found. A party becomes an account master awaiting approval.
 */
package dataserver;

import java.util.ArrayList;
import java.util.List;

import entities.EMobileAccount;
import entities.EMobileCreditNoteVoucher;
import entities.EMobileDebitNoteVoucher;
import entities.EMobileItem;
import entities.EMobileJournalVoucher;
import entities.EMobileMasterFull;
import entities.EMobilePartyMaster;
import entities.EMobilePaymentVoucher;
import entities.EMobilePurchaseOrderVoucher;
import entities.EMobilePurchaseQuotationVoucher;
import entities.EMobilePurchaseVoucher;
import entities.EMobileReceiptVoucher;
import entities.EMobileSaleOrderVoucher;
import entities.EMobileSaleQuotationVoucher;
import entities.EMobileSalesVoucher;
import entities.EMobileVisit;
import entities.EMobileVoucher;
import entities.EMobileVoucherTax;
import requests.SyncCreditNoteVoucherRequest;
import requests.SyncDebitNoteVoucherRequest;
import requests.SyncJournalVoucherRequest;
import requests.SyncPartyMasterRequest;
import requests.SyncPaymentVoucherRequest;
import requests.SyncPurchaseOrderVoucherRequest;
import requests.SyncPurchaseQuotationVoucherRequest;
import requests.SyncPurchaseVoucherRequest;
import requests.SyncReceiptVoucherRequest;
import requests.SyncSaleOrderVoucherRequest;
import requests.SyncSaleQuotationVoucherRequest;
import requests.SyncSaleVoucherRequest;
import requests.SyncVisitRequest;
import responses.SyncCreditNoteVoucherResponse;
import responses.SyncDebitNoteVoucherResponse;
import responses.SyncJournalVoucherResponse;
import responses.SyncPartyMasterResponse;
import responses.SyncPaymentVoucherResponse;
import responses.SyncPurchaseOrderVoucherResponse;
import responses.SyncPurchaseQuotationVoucherResponse;
import responses.SyncPurchaseVoucherResponse;
import responses.SyncReceiptVoucherResponse;
import responses.SyncSaleOrderVoucherResponse;
import responses.SyncSaleQuotationVoucherResponse;
import responses.SyncSaleVoucherResponse;
import responses.SyncVisitResponse;

class SyncNames {
    static void register(DataServer server) {
        server.on("SyncSaleVoucher", call -> {
            SyncSaleVoucherRequest r = call.body(SyncSaleVoucherRequest.class);
            EMobileSalesVoucher v = r.SaleVoucher;
            Store.Voucher s = header(call, v, v.SeriesCode, v.PartyCode, v.SaleTypeCode, v.GodownCode, v.Amount, v.SaleAmount);
            s.Accounts = copy(v.Accounts, 1);
            s.Items = items(v.Items);
            s.Taxes = taxes(v.Taxes);
            store(call, v, s);
            SyncSaleVoucherResponse response = new SyncSaleVoucherResponse();
            response.SaleVoucher = v;
            return response;
        });
        server.on("SyncPurchaseVoucher", call -> {
            SyncPurchaseVoucherRequest r = call.body(SyncPurchaseVoucherRequest.class);
            EMobilePurchaseVoucher v = r.PurchaseVoucher;
            Store.Voucher s = header(call, v, v.SeriesCode, v.PartyCode, v.PurchaseTypeCode, v.GodownCode, v.Amount, v.PurchaseAmount);
            // The app sends a purchase with the sides of a sale: the party is credited here.
            s.Accounts = copy(v.Accounts, -1);
            s.Items = items(v.Items);
            s.Taxes = taxes(v.Taxes);
            store(call, v, s);
            SyncPurchaseVoucherResponse response = new SyncPurchaseVoucherResponse();
            response.PurchaseVoucher = v;
            return response;
        });
        server.on("SyncSaleOrderVoucher", call -> {
            SyncSaleOrderVoucherRequest r = call.body(SyncSaleOrderVoucherRequest.class);
            EMobileSaleOrderVoucher v = r.SaleOrderVoucher;
            Store.Voucher s = header(call, v, v.SeriesCode, v.PartyCode, v.SaleTypeCode, v.GodownCode, v.Amount, v.SaleAmount);
            s.Items = items(v.Items);
            s.Taxes = taxes(v.Taxes);
            store(call, v, s);
            SyncSaleOrderVoucherResponse response = new SyncSaleOrderVoucherResponse();
            response.SaleOrderVoucher = v;
            return response;
        });
        server.on("SyncPurchaseOrderVoucher", call -> {
            SyncPurchaseOrderVoucherRequest r = call.body(SyncPurchaseOrderVoucherRequest.class);
            EMobilePurchaseOrderVoucher v = r.PurchaseOrderVoucher;
            Store.Voucher s = header(call, v, v.SeriesCode, v.PartyCode, v.PurchaseTypeCode, v.GodownCode, v.Amount, v.Amount);
            s.Items = items(v.Items);
            store(call, v, s);
            SyncPurchaseOrderVoucherResponse response = new SyncPurchaseOrderVoucherResponse();
            response.PurchaseOrderVoucher = v;
            return response;
        });
        server.on("SyncSaleQuotationVoucher", call -> {
            SyncSaleQuotationVoucherRequest r = call.body(SyncSaleQuotationVoucherRequest.class);
            EMobileSaleQuotationVoucher v = r.SaleQuotationVoucher;
            Store.Voucher s = header(call, v, v.SeriesCode, v.PartyCode, v.SaleTypeCode, v.GodownCode, v.Amount, v.SaleAmount);
            s.Items = items(v.Items);
            s.Taxes = taxes(v.Taxes);
            store(call, v, s);
            SyncSaleQuotationVoucherResponse response = new SyncSaleQuotationVoucherResponse();
            response.SaleQuotationVoucher = v;
            return response;
        });
        server.on("SyncPurchaseQuotationVoucher", call -> {
            SyncPurchaseQuotationVoucherRequest r = call.body(SyncPurchaseQuotationVoucherRequest.class);
            EMobilePurchaseQuotationVoucher v = r.PurchaseQuotationVoucher;
            Store.Voucher s = header(call, v, v.SeriesCode, v.PartyCode, v.PurchaseTypeCode, v.GodownCode, v.Amount, v.PurchaseAmount);
            s.Items = items(v.Items);
            s.Taxes = taxes(v.Taxes);
            store(call, v, s);
            SyncPurchaseQuotationVoucherResponse response = new SyncPurchaseQuotationVoucherResponse();
            response.PurchaseQuotationVoucher = v;
            return response;
        });
        server.on("SyncReceiptVoucher", call -> {
            SyncReceiptVoucherRequest r = call.body(SyncReceiptVoucherRequest.class);
            EMobileReceiptVoucher v = r.ReceiptVoucher;
            Store.Voucher s = header(call, v, v.SeriesCode, v.PartyCode, 0, 0, v.Amount, 0);
            s.ChequeType = v.ChequeType;
            s.ChequeDateString = v.ChequeDateString;
            // The party is credited; each line's cash or bank account is debited.
            s.Accounts = side(v.Receipts, -1);
            s.Accounts.add(0, posting(v.PartyCode, v.Amount));
            store(call, v, s);
            SyncReceiptVoucherResponse response = new SyncReceiptVoucherResponse();
            response.ReceiptVoucher = v;
            return response;
        });
        server.on("SyncPaymentVoucher", call -> {
            SyncPaymentVoucherRequest r = call.body(SyncPaymentVoucherRequest.class);
            EMobilePaymentVoucher v = r.PaymentVoucher;
            Store.Voucher s = header(call, v, v.SeriesCode, v.PartyCode, 0, 0, v.Amount, 0);
            s.ChequeType = v.ChequeType;
            s.ChequeDateString = v.ChequeDateString;
            // The party is debited; each line's cash or bank account is credited.
            s.Accounts = side(v.Payments, 1);
            s.Accounts.add(0, posting(v.PartyCode, -v.Amount));
            store(call, v, s);
            SyncPaymentVoucherResponse response = new SyncPaymentVoucherResponse();
            response.PaymentVoucher = v;
            return response;
        });
        server.on("SyncJournalVoucher", call -> {
            SyncJournalVoucherRequest r = call.body(SyncJournalVoucherRequest.class);
            EMobileJournalVoucher v = r.JournalVoucher;
            Store.Voucher s = header(call, v, v.SeriesCode, v.PartyCode, 0, 0, v.Amount, 0);
            s.Accounts = copy(v.Journals, 1);
            store(call, v, s);
            SyncJournalVoucherResponse response = new SyncJournalVoucherResponse();
            response.JournalVoucher = v;
            return response;
        });
        server.on("SyncDebitNoteVoucher", call -> {
            SyncDebitNoteVoucherRequest r = call.body(SyncDebitNoteVoucherRequest.class);
            EMobileDebitNoteVoucher v = r.DebitNoteVoucher;
            Store.Voucher s = header(call, v, v.SeriesCode, v.PartyCode, 0, 0, v.Amount, 0);
            s.Accounts = copy(v.DebitNotes, 1);
            store(call, v, s);
            SyncDebitNoteVoucherResponse response = new SyncDebitNoteVoucherResponse();
            response.DebitNoteVoucher = v;
            return response;
        });
        server.on("SyncCreditNoteVoucher", call -> {
            SyncCreditNoteVoucherRequest r = call.body(SyncCreditNoteVoucherRequest.class);
            EMobileCreditNoteVoucher v = r.CreditNoteVoucher;
            Store.Voucher s = header(call, v, v.SeriesCode, v.PartyCode, 0, 0, v.Amount, 0);
            s.Accounts = copy(v.CreditNotes, 1);
            store(call, v, s);
            SyncCreditNoteVoucherResponse response = new SyncCreditNoteVoucherResponse();
            response.CreditNoteVoucher = v;
            return response;
        });
        server.on("SyncPartyMaster", SyncNames::party);
        server.on("SyncVisit", SyncNames::visit);
    }

    static Store.Voucher header(DataServer.Call call, EMobileVoucher v, long series, long party, long taxCode,
                                long godown, double amount, double itemsAmount) throws DataServer.Refusal {
        if (v == null)
            throw new DataServer.Refusal(400, "Voucher is required.");
        Store.Voucher s = new Store.Voucher();
        s.CompanyID = v.CompanyID;
        s.Type = v.Type;
        s.SeriesCode = series;
        s.Number = v.Number == null ? "" : v.Number.trim();
        s.DateString = v.DateString;
        s.PartyCode = party;
        s.TaxCode = taxCode;
        s.GodownCode = godown;
        s.Amount = amount;
        s.ItemsAmount = itemsAmount;
        s.Narration = v.Narration;
        s.UserID = v.UserID;
        s.UID = v.UID;
        return s;
    }

    /** Account lines as postings; sign -1 turns their sides round. */
    static List<EMobileAccount> copy(List<EMobileAccount> lines, int sign) {
        List<EMobileAccount> list = new ArrayList<>();
        if (lines != null)
            for (EMobileAccount a : lines)
                list.add(posting(a.Code, a.Amount * sign, a.ShortNarration));
        return list;
    }

    /** Account lines that all stand on one side (-1 debit, 1 credit), whatever sign they came with. */
    static List<EMobileAccount> side(List<EMobileAccount> lines, int sign) {
        List<EMobileAccount> list = new ArrayList<>();
        if (lines != null)
            for (EMobileAccount a : lines)
                list.add(posting(a.Code, Math.abs(a.Amount) * sign, a.ShortNarration));
        return list;
    }

    static EMobileAccount posting(long account, double amount) {
        return posting(account, amount, null);
    }

    static EMobileAccount posting(long account, double amount, String narration) {
        EMobileAccount a = new EMobileAccount();
        a.Code = account;
        a.Amount = amount;
        a.ShortNarration = narration;
        return a;
    }

    static List<EMobileItem> items(List<EMobileItem> items) {
        return items == null ? new ArrayList<>() : items;
    }

    static List<EMobileVoucherTax> taxes(List<EMobileVoucherTax> taxes) {
        return taxes == null ? new ArrayList<>() : taxes;
    }

    /** What keeps a voucher out of the books; null when it can be stored. */
    static String check(Store store, Store.User sender, Store.Voucher s) {
        if (store.company(s.CompanyID) == null)
            return "Company not found.";
        if (sender != null && !store.companies(sender).contains(store.company(s.CompanyID)))
            return "User has no access to this company.";
        if (Store.date(s.DateString) == null)
            return "Voucher date is required.";
        if (s.PartyCode > 0 && store.master(s.CompanyID, s.PartyCode) == null)
            return "Party not found: " + s.PartyCode + ".";
        if (s.Type != 16 && s.Type != 17 && s.Type != 18 && s.PartyCode <= 0)
            return "Party is required.";
        double sum = 0;
        for (EMobileAccount a : s.Accounts) {
            if (store.master(s.CompanyID, a.Code) == null)
                return "Account not found: " + a.Code + ".";
            sum += a.Amount;
        }
        if ((s.Type == 16 || s.Type == 17 || s.Type == 18) && (s.Accounts.isEmpty() || Math.abs(sum) > 0.005))
            return "Debit and credit amounts do not match.";
        for (EMobileItem i : s.Items)
            if (store.master(s.CompanyID, i.Code) == null)
                return "Item not found: " + i.Code + ".";
        if (Books.direction(s.Type) != 0 && s.Items.isEmpty())
            return "Items are required.";
        return null;
    }

    /** Stores the voucher (replacing an earlier sync of the same UID) and marks the app's copy. */
    static void store(DataServer.Call call, EMobileVoucher v, Store.Voucher s) {
        Store store = call.store;
        v.Lock = 0;
        if (v.Number == null)
            v.Number = "";
        String error = check(store, call.user, s);
        if (error != null) {
            v.Status = 1;
            v.Error = error;
            return;
        }
        Store.Voucher earlier = null;
        for (Store.Voucher e : store.Vouchers)
            if (s.UID != null && s.UID.equals(e.UID))
                earlier = e;
        if (earlier != null) {
            s.Code = earlier.Code;
            if (s.Number.isEmpty())
                s.Number = earlier.Number;
            store.Vouchers.remove(earlier);
        } else {
            s.Code = store.nextCode();
        }
        if (s.Number.isEmpty()) {
            int count = 0;
            for (Store.Voucher e : store.Vouchers)
                if (e.CompanyID == s.CompanyID && e.Type == s.Type)
                    count++;
            s.Number = String.valueOf(count + 1);
        }
        store.Vouchers.add(s);
        v.Code = s.Code;
        v.Number = s.Number;
        v.Status = 2;
        v.Error = null;
    }

    /** A synced party becomes an account (sub type 103) awaiting approval. */
    static Object party(DataServer.Call call) throws DataServer.Refusal {
        SyncPartyMasterRequest request = call.body(SyncPartyMasterRequest.class);
        EMobilePartyMaster p = request.PartyMaster;
        Store store = call.store;
        SyncPartyMasterResponse response = new SyncPartyMasterResponse();
        response.PartyMaster = p;
        p.Lock = 0;
        String error = null;
        if (store.company(p.CompanyID) == null)
            error = "Company not found.";
        else if (p.Name == null || p.Name.trim().isEmpty())
            error = "Name is required.";
        else if (store.master(p.CompanyID, p.GroupCode) == null)
            error = "Account group not found.";
        if (error != null) {
            p.Status = 1;
            p.Error = error;
            return response;
        }
        Store.MasterApproval approval = null;
        for (Store.MasterApproval a : store.MasterApprovals)
            if (p.UID != null && p.UID.equals(a.UID))
                approval = a;
        EMobileMasterFull m = approval == null ? null : store.master(approval.CompanyID, approval.Code);
        if (m == null) {
            m = new EMobileMasterFull();
            m.CompanyID = p.CompanyID;
            m.Code = store.nextCode();
            m.Type = 2;
            m.SubType = 103;
            store.Masters.add(m);
            approval = new Store.MasterApproval();
            approval.CompanyID = m.CompanyID;
            approval.Code = m.Code;
            approval.Type = 2;
            approval.UID = p.UID;
            approval.UserID = p.UserID;
            approval.State = 1;
            store.MasterApprovals.add(approval);
        }
        approval.DateString = Store.dateTime(new java.util.Date());
        m.Name = p.Name.trim();
        m.Alias = p.Alias == null ? "" : p.Alias;
        m.Print = p.Print == null || p.Print.isEmpty() ? m.Name : p.Print;
        m.Group = p.GroupCode;
        m.Enabled = true;
        m.DateString = approval.DateString;
        m.C1 = p.AddressLine1;
        m.C2 = p.AddressLine2;
        m.C3 = p.AddressLine3;
        m.PS1 = p.Mobile == null ? "" : p.Mobile;
        m.PS2 = p.Email == null ? "" : p.Email;
        m.PL1 = p.StateCode;
        m.Stamp = store.nextStamp();
        p.Code = m.Code;
        p.Status = 2;
        p.Error = null;
        return response;
    }

    static Object visit(DataServer.Call call) throws DataServer.Refusal {
        SyncVisitRequest request = call.body(SyncVisitRequest.class);
        EMobileVisit visit = request.Visit;
        SyncVisitResponse response = new SyncVisitResponse();
        response.Visit = visit;
        if (call.store.company(visit.CompanyID) == null) {
            visit.Status = 1;
            visit.Error = "Company not found.";
            return response;
        }
        call.store.Visits.removeIf(v -> v.UID != null && v.UID.equals(visit.UID));
        visit.Status = 2;
        visit.Error = null;
        call.store.Visits.add(visit);
        return response;
    }
}
