/*
 * Stand-in for the vendor's data server: a stored voucher, by its code, in the shape of the app's
 * entity for its type, with the names of its series, party, accounts, items and bill sundries.
 */
package dataserver;

import java.util.ArrayList;
import java.util.List;

import entities.EMobileAccount;
import entities.EMobileContraVoucher;
import entities.EMobileCreditNoteVoucher;
import entities.EMobileDebitNoteVoucher;
import entities.EMobileItem;
import entities.EMobileJournalVoucher;
import entities.EMobileMasterFull;
import entities.EMobilePaymentVoucher;
import entities.EMobilePurchaseReturnVoucher;
import entities.EMobilePurchaseVoucher;
import entities.EMobileReceiptVoucher;
import entities.EMobileSalesReturnVoucher;
import entities.EMobileSalesVoucher;
import entities.EMobileVoucher;
import entities.EMobileVoucherTax;
import requests.AccountingVoucherRequest;
import requests.InventoryVoucherRequest;
import responses.ContraVoucherResponse;
import responses.CreditNoteVoucherResponse;
import responses.DebitNoteVoucherResponse;
import responses.JournalVoucherResponse;
import responses.PaymentVoucherResponse;
import responses.PurchaseReturnVoucherResponse;
import responses.PurchaseVoucherResponse;
import responses.ReceiptVoucherResponse;
import responses.SaleReturnVoucherResponse;
import responses.SaleVoucherResponse;

class VoucherNames {
    static void register(DataServer server) {
        server.on("GetSalesVoucher", call -> {
            SaleVoucherResponse response = new SaleVoucherResponse();
            response.SalesVoucher = sales(call.store, inventory(call, 9));
            return response;
        });
        // The drills that ask for any inventory voucher read the answer as a sales voucher.
        server.on("GetInventoryVoucher", call -> {
            SaleVoucherResponse response = new SaleVoucherResponse();
            response.SalesVoucher = sales(call.store, inventory(call, 0));
            return response;
        });
        server.on("GetSalesReturnVoucher", call -> {
            Store.Voucher v = inventory(call, 3);
            EMobileSalesReturnVoucher e = fill(call.store, new EMobileSalesReturnVoucher(), v);
            e.SeriesCode = v.SeriesCode;
            e.SeriesName = series(call.store, v);
            e.PartyName = call.store.masterName(v.CompanyID, v.PartyCode);
            e.PartyPrintName = call.store.masterPrint(v.CompanyID, v.PartyCode);
            e.SaleTypeName = call.store.masterName(v.CompanyID, v.TaxCode);
            e.Amount = v.Amount;
            e.SaleAmount = v.ItemsAmount;
            e.Items = items(call.store, v);
            e.Taxes = taxes(call.store, v);
            SaleReturnVoucherResponse response = new SaleReturnVoucherResponse();
            response.SalesReturnVoucher = e;
            return response;
        });
        server.on("GetPurchaseVoucher", call -> {
            Store.Voucher v = inventory(call, 2);
            EMobilePurchaseVoucher e = fill(call.store, new EMobilePurchaseVoucher(), v);
            e.SeriesCode = v.SeriesCode;
            e.SID = v.Number;
            e.SeriesName = series(call.store, v);
            e.PartyCode = v.PartyCode;
            e.PartyName = call.store.masterName(v.CompanyID, v.PartyCode);
            e.PartyPrintName = call.store.masterPrint(v.CompanyID, v.PartyCode);
            e.PurchaseTypeCode = v.TaxCode;
            e.PurchaseTypeName = call.store.masterName(v.CompanyID, v.TaxCode);
            e.GodownCode = v.GodownCode;
            e.Amount = v.Amount;
            e.PurchaseAmount = v.ItemsAmount;
            e.Accounts = accounts(call.store, v, false);
            e.Items = items(call.store, v);
            e.Taxes = taxes(call.store, v);
            PurchaseVoucherResponse response = new PurchaseVoucherResponse();
            response.PurchaseVoucher = e;
            return response;
        });
        server.on("GetPurchaseReturnVoucher", call -> {
            Store.Voucher v = inventory(call, 10);
            EMobilePurchaseReturnVoucher e = fill(call.store, new EMobilePurchaseReturnVoucher(), v);
            e.SeriesCode = v.SeriesCode;
            e.SeriesName = series(call.store, v);
            e.PartyName = call.store.masterName(v.CompanyID, v.PartyCode);
            e.PartyPrintName = call.store.masterPrint(v.CompanyID, v.PartyCode);
            e.PurchaseTypeName = call.store.masterName(v.CompanyID, v.TaxCode);
            e.Amount = v.Amount;
            e.PurchaseAmount = v.ItemsAmount;
            e.Items = items(call.store, v);
            e.Taxes = taxes(call.store, v);
            PurchaseReturnVoucherResponse response = new PurchaseReturnVoucherResponse();
            response.PurchaseReturnVoucher = e;
            return response;
        });
        server.on("GetReceiptVoucher", call -> {
            ReceiptVoucherResponse response = new ReceiptVoucherResponse();
            response.ReceiptVoucher = receipt(call.store, accounting(call, 14));
            return response;
        });
        // The drills that ask for any accounting voucher read the answer as a receipt.
        server.on("GetAccountVoucher", call -> {
            ReceiptVoucherResponse response = new ReceiptVoucherResponse();
            response.ReceiptVoucher = receipt(call.store, accounting(call, 0));
            return response;
        });
        server.on("GetPaymentVoucher", call -> {
            Store.Voucher v = accounting(call, 19);
            EMobilePaymentVoucher e = fill(call.store, new EMobilePaymentVoucher(), v);
            e.SeriesCode = v.SeriesCode;
            e.SeriesName = series(call.store, v);
            e.PartyCode = v.PartyCode;
            e.PartyName = call.store.masterName(v.CompanyID, v.PartyCode);
            e.PartyPrint = call.store.masterPrint(v.CompanyID, v.PartyCode);
            e.ChequeType = v.ChequeType;
            e.ChequeDateString = v.ChequeDateString;
            e.Amount = v.Amount;
            e.Payments = accounts(call.store, v, true);
            PaymentVoucherResponse response = new PaymentVoucherResponse();
            response.PaymentVoucher = e;
            return response;
        });
        server.on("GetJournalVoucher", call -> {
            Store.Voucher v = accounting(call, 16);
            EMobileJournalVoucher e = fill(call.store, new EMobileJournalVoucher(), v);
            e.SeriesCode = v.SeriesCode;
            e.SeriesName = series(call.store, v);
            e.PartyCode = v.PartyCode;
            e.Amount = v.Amount;
            e.Journals = accounts(call.store, v, false);
            JournalVoucherResponse response = new JournalVoucherResponse();
            response.JournalVoucher = e;
            return response;
        });
        server.on("GetDebitNoteVoucher", call -> {
            Store.Voucher v = accounting(call, 17);
            EMobileDebitNoteVoucher e = fill(call.store, new EMobileDebitNoteVoucher(), v);
            e.SeriesCode = v.SeriesCode;
            e.SeriesName = series(call.store, v);
            e.PartyCode = v.PartyCode;
            e.PartyName = call.store.masterName(v.CompanyID, v.PartyCode);
            e.Amount = v.Amount;
            e.DebitNotes = accounts(call.store, v, false);
            DebitNoteVoucherResponse response = new DebitNoteVoucherResponse();
            response.DebitNoteVoucher = e;
            return response;
        });
        server.on("GetCreditNoteVoucher", call -> {
            Store.Voucher v = accounting(call, 18);
            EMobileCreditNoteVoucher e = fill(call.store, new EMobileCreditNoteVoucher(), v);
            e.SeriesCode = v.SeriesCode;
            e.SeriesName = series(call.store, v);
            e.PartyCode = v.PartyCode;
            e.PartyName = call.store.masterName(v.CompanyID, v.PartyCode);
            e.Amount = v.Amount;
            e.CreditNotes = accounts(call.store, v, false);
            CreditNoteVoucherResponse response = new CreditNoteVoucherResponse();
            response.CreditNoteVoucher = e;
            return response;
        });
        server.on("GetContraVoucher", call -> {
            Store.Voucher v = accounting(call, 15);
            EMobileContraVoucher e = fill(call.store, new EMobileContraVoucher(), v);
            e.SeriesCode = v.SeriesCode;
            e.SeriesName = series(call.store, v);
            e.PartyCode = v.PartyCode;
            e.PartyName = call.store.masterName(v.CompanyID, v.PartyCode);
            e.ChequeType = v.ChequeType;
            e.ChequeDateString = v.ChequeDateString;
            e.Amount = v.Amount;
            e.Amounts = accounts(call.store, v, false);
            ContraVoucherResponse response = new ContraVoucherResponse();
            response.ContraVoucher = e;
            return response;
        });
    }

    /** The stored voucher asked for; type 0 takes any type. */
    static Store.Voucher find(DataServer.Call call, long companyId, long code, int type) throws DataServer.Refusal {
        Store.Voucher v = companyId > 0 ? call.store.voucher(companyId, code) : call.store.voucher(code);
        if (v == null || (type != 0 && v.Type != type))
            throw new DataServer.Refusal(404, "Voucher not found.");
        return v;
    }

    static Store.Voucher inventory(DataServer.Call call, int type) throws DataServer.Refusal {
        InventoryVoucherRequest r = call.body(InventoryVoucherRequest.class);
        return find(call, r.CompanyID, r.VoucherCode, type);
    }

    static Store.Voucher accounting(DataServer.Call call, int type) throws DataServer.Refusal {
        AccountingVoucherRequest r = call.body(AccountingVoucherRequest.class);
        return find(call, r.CompanyID, r.VoucherCode, type);
    }

    static <T extends EMobileVoucher> T fill(Store store, T e, Store.Voucher v) {
        e.Code = v.Code;
        e.Type = (byte) v.Type;
        e.UserID = v.UserID;
        e.CompanyID = v.CompanyID;
        e.CompanyName = store.company(v.CompanyID).Name;
        e.CompanyPrintName = store.company(v.CompanyID).Print;
        e.Number = v.Number;
        e.DateString = v.DateString;
        e.Narration = v.Narration == null ? "" : v.Narration;
        e.Status = 2;
        if (v.UID != null)
            e.UID = v.UID;
        return e;
    }

    /** Series masters are named with a two-character prefix, which the app drops too. */
    static String series(Store store, Store.Voucher v) {
        String name = store.masterName(v.CompanyID, v.SeriesCode);
        return name.length() > 2 ? name.substring(2) : name;
    }

    static EMobileSalesVoucher sales(Store store, Store.Voucher v) {
        EMobileSalesVoucher e = fill(store, new EMobileSalesVoucher(), v);
        e.SeriesCode = v.SeriesCode;
        e.SID = v.Number;
        e.SeriesName = series(store, v);
        e.PartyCode = v.PartyCode;
        e.PartyName = store.masterName(v.CompanyID, v.PartyCode);
        e.PartyPrintName = store.masterPrint(v.CompanyID, v.PartyCode);
        e.SaleTypeCode = v.TaxCode;
        e.SaleTypeName = store.masterName(v.CompanyID, v.TaxCode);
        e.GodownCode = v.GodownCode;
        e.Amount = v.Amount;
        e.SaleAmount = v.ItemsAmount;
        e.Accounts = accounts(store, v, false);
        e.Items = items(store, v);
        e.Taxes = taxes(store, v);
        return e;
    }

    static EMobileReceiptVoucher receipt(Store store, Store.Voucher v) {
        EMobileReceiptVoucher e = fill(store, new EMobileReceiptVoucher(), v);
        e.SeriesCode = v.SeriesCode;
        e.SID = v.Number;
        e.SeriesName = series(store, v);
        e.PartyCode = v.PartyCode;
        e.PartyName = store.masterName(v.CompanyID, v.PartyCode);
        e.PartyPrint = store.masterPrint(v.CompanyID, v.PartyCode);
        e.ChequeType = v.ChequeType;
        e.ChequeDateString = v.ChequeDateString;
        e.Amount = v.Amount;
        e.Receipts = accounts(store, v, true);
        return e;
    }

    /** The voucher's postings with account names; withoutParty leaves out the party's own line. */
    static List<EMobileAccount> accounts(Store store, Store.Voucher v, boolean withoutParty) {
        List<EMobileAccount> list = new ArrayList<>();
        int serial = 0;
        for (EMobileAccount a : v.Accounts) {
            if (withoutParty && a.Code == v.PartyCode)
                continue;
            EMobileAccount line = new EMobileAccount();
            line.Code = a.Code;
            line.VoucherID = v.Code;
            line.SerialNo = ++serial;
            line.AccountName = store.masterName(v.CompanyID, a.Code);
            line.AccountPrintName = store.masterPrint(v.CompanyID, a.Code);
            line.Amount = a.Amount;
            line.AmountType = (byte) (a.Amount < 0 ? 2 : 1);
            line.ShortNarration = a.ShortNarration == null ? "" : a.ShortNarration;
            list.add(line);
        }
        return list;
    }

    static List<EMobileItem> items(Store store, Store.Voucher v) {
        int serial = 0;
        for (EMobileItem i : v.Items) {
            EMobileMasterFull m = store.master(v.CompanyID, i.Code);
            i.VoucherID = v.Code;
            i.SerialNo = ++serial;
            i.ItemName = m == null ? "" : m.Name;
            i.ItemPrintName = m == null ? "" : m.Print;
            long unit = i.Unit > 0 ? i.Unit : (m == null ? 0 : m.CM1);
            i.Unit = unit;
            i.UnitName = store.masterName(v.CompanyID, unit);
            i.UnitPrintName = store.masterPrint(v.CompanyID, unit);
            if (i.Price == 0 && i.Quantity != 0)
                i.Price = i.Amount / i.Quantity;
            if (i.AmountWithTax == 0)
                i.AmountWithTax = i.Amount;
        }
        return v.Items;
    }

    static List<EMobileVoucherTax> taxes(Store store, Store.Voucher v) {
        int serial = 0;
        for (EMobileVoucherTax t : v.Taxes) {
            t.VoucherID = v.Code;
            t.SerialNo = ++serial;
            t.BillSundryName = store.masterName(v.CompanyID, t.Code);
            t.BillSundryPrintName = store.masterPrint(v.CompanyID, t.Code);
            if (t.Narration == null)
                t.Narration = "";
        }
        return v.Taxes;
    }
}
