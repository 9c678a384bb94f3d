/*
 * Stand-in for the vendor's data server: the accounting reports and the dashboard, worked out
 * from the opening balances and the approved vouchers of the asked company. Amounts follow the
 * app's sign: negative is debit.
 */
package dataserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import entities.EMobileAccount;
import entities.EMobileAccountLedger;
import entities.EMobileAccountsPerformance;
import entities.EMobileAmount1;
import entities.EMobileAmountPayable;
import entities.EMobileAmountReceivable;
import entities.EMobileBill;
import entities.EMobileBillReference;
import entities.EMobileBillReferenceDetails;
import entities.EMobileBillsPayable;
import entities.EMobileBillsReceivable;
import entities.EMobileCompanyFull;
import entities.EMobileDashboard;
import entities.EMobileDashboardItem;
import entities.EMobileDayBook;
import entities.EMobileInactiveAccount;
import entities.EMobileItem;
import entities.EMobileMasterFull;
import entities.EMobilePurchaseRegister;
import entities.EMobileSaleRegister;
import entities.EMobileTransaction;
import entities.EMobileTransaction1;
import entities.EMobileTransaction2;
import requests.AccountLedgerRequest;
import requests.AccountPerformanceRequest;
import requests.AmountPayableRequest;
import requests.AmountReceivableRequest;
import requests.BillReferenceRequest;
import requests.BillsPayableRequest;
import requests.BillsReceivableRequest;
import requests.DashboardRequest;
import requests.DayBookRequest;
import requests.InActiveAccountsRequest;
import requests.PurchaseRegisterRequest;
import requests.SaleRegisterRequest;
import responses.AccountLedgerResponse;
import responses.AccountsPerformanceResponse;
import responses.AmountPayableResponse;
import responses.AmountReceivableResponse;
import responses.BillReferenceResponse;
import responses.BillsPayableResponse;
import responses.BillsReceivableResponse;
import responses.DashboardResponse;
import responses.DayBookResponse;
import responses.InactiveAccountResponse;
import responses.PurchaseRegisterResponse;
import responses.SaleRegisterResponse;

class AccountReportNames {
    /** Days a bill may stay unpaid before it is due. */
    static final int CREDIT_DAYS = 30;

    static void register(DataServer server) {
        server.on("AccountLedgerReport", AccountReportNames::ledger);
        server.on("DayBookReport", AccountReportNames::dayBook);
        server.on("SaleRegisterReport", AccountReportNames::saleRegister);
        server.on("PurchaseRegisterReport", AccountReportNames::purchaseRegister);
        server.on("AmountReceivableReport", call -> {
            AmountReceivableRequest r = call.body(AmountReceivableRequest.class);
            EMobileAmountReceivable report = new EMobileAmountReceivable();
            EMobileCompanyFull company = company(call, r.CompanyID);
            report.CompanyName = company.Name;
            report.CompanyPrint = company.Print;
            report.AccountGroupName = call.store.masterName(r.CompanyID, r.GroupCode);
            report.AccountGroupPrintName = call.store.masterPrint(r.CompanyID, r.GroupCode);
            report.ReportDateString = r.ReportDateString;
            report.Amounts = amounts(call.store, r.CompanyID, r.GroupCode, r.ReportDateString, -1);
            report.TotalAmount = total(report.Amounts);
            AmountReceivableResponse response = new AmountReceivableResponse();
            response.AmountReceivable = report;
            return response;
        });
        server.on("AmountPayableReport", call -> {
            AmountPayableRequest r = call.body(AmountPayableRequest.class);
            EMobileAmountPayable report = new EMobileAmountPayable();
            EMobileCompanyFull company = company(call, r.CompanyID);
            report.CompanyName = company.Name;
            report.CompanyPrint = company.Print;
            report.AccountGroupName = call.store.masterName(r.CompanyID, r.GroupCode);
            report.AccountGroupPrintName = call.store.masterPrint(r.CompanyID, r.GroupCode);
            report.ReportDateString = r.ReportDateString;
            report.Amounts = amounts(call.store, r.CompanyID, r.GroupCode, r.ReportDateString, 1);
            report.TotalAmount = total(report.Amounts);
            AmountPayableResponse response = new AmountPayableResponse();
            response.AmountPayable = report;
            return response;
        });
        server.on("BillsReceivableReport", call -> {
            BillsReceivableRequest r = call.body(BillsReceivableRequest.class);
            EMobileBillsReceivable report = new EMobileBillsReceivable();
            EMobileCompanyFull company = company(call, r.CompanyID);
            report.CompanyName = company.Name;
            report.CompanyPrint = company.Print;
            report.AccountName = call.store.masterName(r.CompanyID, r.AccountCode);
            report.AccountPrint = call.store.masterPrint(r.CompanyID, r.AccountCode);
            report.FromDateString = r.FromDateString;
            report.ToDateString = r.ToDateString;
            report.StatusDateString = r.StatusDateString;
            report.BillStatus = r.BillStatus;
            report.Bills = bills(call.store, r.CompanyID, true, r.AccountCode, r.FromDateString, r.ToDateString,
                    r.StatusDateString, r.BillStatus);
            for (EMobileBill b : report.Bills) {
                report.TotalAmount += b.TotalAmount;
                report.PendingAmount += b.PendingAmount;
            }
            report.BillCount = report.Bills.size();
            BillsReceivableResponse response = new BillsReceivableResponse();
            response.BillsReceivable = report;
            return response;
        });
        server.on("BillsPayableReport", call -> {
            BillsPayableRequest r = call.body(BillsPayableRequest.class);
            EMobileBillsPayable report = new EMobileBillsPayable();
            EMobileCompanyFull company = company(call, r.CompanyID);
            report.CompanyName = company.Name;
            report.CompanyPrint = company.Print;
            report.AccountName = call.store.masterName(r.CompanyID, r.AccountCode);
            report.AccountPrint = call.store.masterPrint(r.CompanyID, r.AccountCode);
            report.FromDateString = r.FromDateString;
            report.ToDateString = r.ToDateString;
            report.StatusDateString = r.StatusDateString;
            report.BillStatus = r.BillStatus;
            report.Bills = bills(call.store, r.CompanyID, false, r.AccountCode, r.FromDateString, r.ToDateString,
                    r.StatusDateString, r.BillStatus);
            for (EMobileBill b : report.Bills) {
                report.TotalAmount += b.TotalAmount;
                report.PendingAmount += b.PendingAmount;
            }
            report.BillCount = report.Bills.size();
            BillsPayableResponse response = new BillsPayableResponse();
            response.BillsPayable = report;
            return response;
        });
        server.on("BillReferenceDetails", AccountReportNames::billReference);
        server.on("AccountsPerformanceReport", AccountReportNames::accountsPerformance);
        server.on("InactiveAccountsReport", AccountReportNames::inactiveAccounts);
        server.on("DashboardReport", AccountReportNames::dashboard);
    }

    static EMobileCompanyFull company(DataServer.Call call, long id) throws DataServer.Refusal {
        EMobileCompanyFull company = call.store.company(id);
        if (company == null)
            throw new DataServer.Refusal(404, "Company not found.");
        return company;
    }

    /** The account a voucher line is set against: the party, or the voucher's first other account. */
    static String against(Store store, Store.Voucher v, long account) {
        if (v.PartyCode > 0 && v.PartyCode != account)
            return store.masterName(v.CompanyID, v.PartyCode);
        for (EMobileAccount a : v.Accounts)
            if (a.Code != account)
                return store.masterName(v.CompanyID, a.Code);
        return "";
    }

    static EMobileTransaction line(EMobileTransaction t, Store.Voucher v) {
        t.Code = v.Code;
        t.Type = v.Type;
        t.TypeName = Store.typeName(v.Type);
        t.Number = v.Number == null ? "" : v.Number;
        t.DateString = v.DateString;
        t.Desc = v.Narration == null ? "" : v.Narration;
        return t;
    }

    static Object ledger(DataServer.Call call) throws DataServer.Refusal {
        AccountLedgerRequest r = call.body(AccountLedgerRequest.class);
        EMobileCompanyFull company = company(call, r.CompanyID);
        Store store = call.store;
        Books books = new Books(store, r.CompanyID);
        Date from = Store.dayStart(r.FromDateString), to = Store.dayEnd(r.ToDateString);
        EMobileAccountLedger report = new EMobileAccountLedger();
        report.AccountName = store.masterName(r.CompanyID, r.AccountCode);
        report.AccountPrint = store.masterPrint(r.CompanyID, r.AccountCode);
        report.CompanyName = company.Name;
        report.CompanyPrint = company.Print;
        report.FromDateString = r.FromDateString;
        report.ToDateString = r.ToDateString;
        report.OpeningBalance = books.balanceBefore(r.AccountCode, from);
        report.Transactions = new ArrayList<>();
        double balance = report.OpeningBalance;
        for (Store.Voucher v : books.posted(from, to)) {
            if (!Books.touches(v, r.AccountCode))
                continue;
            EMobileTransaction t = line(new EMobileTransaction(), v);
            t.Amount = Books.posting(v, r.AccountCode);
            t.AccountName = against(store, v, r.AccountCode);
            balance += t.Amount;
            t.Balance = balance;
            if (t.Amount < 0)
                report.TotalDebit += t.Amount;
            else
                report.TotalCredit += t.Amount;
            report.Transactions.add(t);
        }
        report.ClosingBalance = balance;
        report.TransactionCount = report.Transactions.size();
        AccountLedgerResponse response = new AccountLedgerResponse();
        response.AccountLedger = report;
        return response;
    }

    /** Every posting of every approved voucher of the days, with a running total. */
    static Object dayBook(DataServer.Call call) throws DataServer.Refusal {
        DayBookRequest r = call.body(DayBookRequest.class);
        EMobileCompanyFull company = company(call, r.CompanyID);
        Books books = new Books(call.store, r.CompanyID);
        EMobileDayBook report = new EMobileDayBook();
        report.CompanyName = company.Name;
        report.CompanyPrint = company.Print;
        report.FromDateString = r.FromDateString;
        report.ToDateString = r.ToDateString;
        report.Transactions = new ArrayList<>();
        double running = 0;
        for (Store.Voucher v : books.posted(Store.dayStart(r.FromDateString), Store.dayEnd(r.ToDateString)))
            for (EMobileAccount a : v.Accounts) {
                EMobileTransaction t = line(new EMobileTransaction(), v);
                t.AccountName = call.store.masterName(r.CompanyID, a.Code);
                t.Amount = a.Amount;
                running += a.Amount;
                t.Balance = running;
                if (a.Amount < 0)
                    report.TotalDebit += a.Amount;
                else
                    report.TotalCredit += a.Amount;
                report.Transactions.add(t);
            }
        report.TransactionCount = report.Transactions.size();
        DayBookResponse response = new DayBookResponse();
        response.DayBook = report;
        return response;
    }

    static double quantity(Store.Voucher v) {
        double sum = 0;
        for (EMobileItem i : v.Items)
            sum += i.Quantity;
        return sum;
    }

    /** Sales (9) of the party and sale type asked (0 = all) in the period. */
    static Object saleRegister(DataServer.Call call) throws DataServer.Refusal {
        SaleRegisterRequest r = call.body(SaleRegisterRequest.class);
        EMobileCompanyFull company = company(call, r.CompanyID);
        Store store = call.store;
        EMobileSaleRegister report = new EMobileSaleRegister();
        report.CompanyName = company.Name;
        report.CompanyPrint = company.Print;
        report.AccountName = r.AccountCode > 0 ? store.masterName(r.CompanyID, r.AccountCode) : "All";
        report.AccountPrint = r.AccountCode > 0 ? store.masterPrint(r.CompanyID, r.AccountCode) : "All";
        report.SaleTypeName = r.SaleTypeCode > 0 ? store.masterName(r.CompanyID, r.SaleTypeCode) : "All";
        report.FromDateString = r.FromDateString;
        report.ToDateString = r.ToDateString;
        report.Transactions = new ArrayList<>();
        for (Store.Voucher v : new Books(store, r.CompanyID).posted(Store.dayStart(r.FromDateString), Store.dayEnd(r.ToDateString))) {
            if (v.Type != 9 || (r.AccountCode > 0 && v.PartyCode != r.AccountCode) || (r.SaleTypeCode > 0 && v.TaxCode != r.SaleTypeCode))
                continue;
            EMobileTransaction1 t = (EMobileTransaction1) line(new EMobileTransaction1(), v);
            t.AccountName = store.masterName(r.CompanyID, v.PartyCode);
            t.GodownName = store.masterName(r.CompanyID, v.GodownCode);
            t.Quantity = quantity(v);
            t.Amount = v.Amount;
            t.SaleAmount = v.ItemsAmount;
            report.TotalAmount += v.Amount;
            report.TotalSaleAmount += v.ItemsAmount;
            t.Balance = report.TotalAmount;
            report.Transactions.add(t);
        }
        report.TransactionCount = report.Transactions.size();
        SaleRegisterResponse response = new SaleRegisterResponse();
        response.SaleRegister = report;
        return response;
    }

    /** Purchases (2) of the party and purchase type asked (0 = all) in the period. */
    static Object purchaseRegister(DataServer.Call call) throws DataServer.Refusal {
        PurchaseRegisterRequest r = call.body(PurchaseRegisterRequest.class);
        EMobileCompanyFull company = company(call, r.CompanyID);
        Store store = call.store;
        EMobilePurchaseRegister report = new EMobilePurchaseRegister();
        report.CompanyName = company.Name;
        report.CompanyPrint = company.Print;
        report.AccountName = r.AccountCode > 0 ? store.masterName(r.CompanyID, r.AccountCode) : "All";
        report.AccountPrint = r.AccountCode > 0 ? store.masterPrint(r.CompanyID, r.AccountCode) : "All";
        report.PurchaseTypeName = r.PurchaseTypeCode > 0 ? store.masterName(r.CompanyID, r.PurchaseTypeCode) : "All";
        report.FromDateString = r.FromDateString;
        report.ToDateString = r.ToDateString;
        report.Transactions = new ArrayList<>();
        for (Store.Voucher v : new Books(store, r.CompanyID).posted(Store.dayStart(r.FromDateString), Store.dayEnd(r.ToDateString))) {
            if (v.Type != 2 || (r.AccountCode > 0 && v.PartyCode != r.AccountCode) || (r.PurchaseTypeCode > 0 && v.TaxCode != r.PurchaseTypeCode))
                continue;
            EMobileTransaction2 t = (EMobileTransaction2) line(new EMobileTransaction2(), v);
            EMobileMasterFull party = store.master(r.CompanyID, v.PartyCode);
            t.AccountName = party == null ? "" : party.Name;
            t.ContactNumber = party == null || party.PS1 == null ? "" : party.PS1;
            t.GodownName = store.masterName(r.CompanyID, v.GodownCode);
            t.Quantity = quantity(v);
            t.Amount = v.Amount;
            t.PurchaseAmount = v.ItemsAmount;
            report.TotalAmount += v.Amount;
            report.TotalPurchaseAmount += v.ItemsAmount;
            t.Balance = report.TotalAmount;
            report.Transactions.add(t);
        }
        report.TransactionCount = report.Transactions.size();
        PurchaseRegisterResponse response = new PurchaseRegisterResponse();
        response.PurchaseRegister = report;
        return response;
    }

    /** The parties under the group (0 = all parties) whose balance on the date lies on the asked side. */
    static List<EMobileAmount1> amounts(Store store, long companyId, long group, String date, int side) {
        Books books = new Books(store, companyId);
        Date end = Store.dayEnd(date);
        List<EMobileAmount1> list = new ArrayList<>();
        List<EMobileMasterFull> accounts = store.mastersUnder(companyId, 2, 1, group);
        for (EMobileMasterFull m : accounts) {
            if (!books.isParty(m.Code))
                continue;
            double balance = books.balanceAt(m.Code, end);
            if (balance * side <= 0.0001)
                continue;
            list.add(amount(m, Math.abs(balance)));
        }
        return list;
    }

    static EMobileAmount1 amount(EMobileMasterFull m, double value) {
        EMobileAmount1 a = new EMobileAmount1();
        a.Code = m.Code;
        a.AccountName = m.Name;
        a.AccountPrintName = m.Print;
        a.MobileNo = m.PS1 == null ? "" : m.PS1;
        a.Amount = value;
        return a;
    }

    static double total(List<EMobileAmount1> list) {
        double sum = 0;
        for (EMobileAmount1 a : list)
            sum += a.Amount;
        return sum;
    }

    static Date due(String billDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(Store.date(billDate));
        c.add(Calendar.DATE, CREDIT_DAYS);
        return c.getTime();
    }

    /**
     * Bills dated in the period, in the state asked on the status date: 0 pending, 1 due (pending
     * past its due date), 2 cleared, 3 all. ReferenceNumber is the bill's voucher code, the
     * reference BillReferenceDetails takes (0 for an opening balance).
     */
    static List<EMobileBill> bills(Store store, long companyId, boolean receivable, long party, String fromText,
                                   String toText, String statusText, byte status) {
        Books books = new Books(store, companyId);
        Date from = Store.dayStart(fromText), to = Store.dayEnd(toText), statusEnd = Store.dayEnd(statusText);
        List<EMobileBill> list = new ArrayList<>();
        for (Books.Bill b : books.bills(receivable, party, statusEnd)) {
            if (!Store.within(b.dateString, from, to))
                continue;
            Date due = due(b.dateString);
            boolean pending = b.pending > 0.005;
            boolean overdue = pending && statusEnd != null && statusEnd.after(due);
            if ((status == 0 && !pending) || (status == 1 && !overdue) || (status == 2 && pending))
                continue;
            EMobileBill bill = new EMobileBill();
            bill.DateString = b.dateString;
            bill.TypeName = b.voucher == null ? "Opening" : Store.typeName(b.voucher.Type);
            bill.ReferenceNumber = String.valueOf(b.voucher == null ? 0 : b.voucher.Code);
            bill.TotalAmount = b.amount;
            bill.PendingAmount = b.pending;
            bill.DueDateString = Store.day(due);
            long days = statusEnd == null ? 0 : (statusEnd.getTime() - due.getTime()) / (24L * 3600 * 1000);
            bill.ExceededDays = pending && days > 0 ? (int) days : 0;
            EMobileMasterFull m = store.master(companyId, b.party);
            bill.ContactNumber = m == null || m.PS1 == null ? "" : m.PS1;
            list.add(bill);
        }
        return list;
    }

    /** A bill (by its voucher code) and the vouchers that settled it, up to the status date. */
    static Object billReference(DataServer.Call call) throws DataServer.Refusal {
        BillReferenceRequest r = call.body(BillReferenceRequest.class);
        EMobileCompanyFull company = company(call, r.CompanyID);
        Store store = call.store;
        EMobileBillReference reference = new EMobileBillReference();
        reference.CompanyName = company.Name;
        reference.bills = new ArrayList<>();
        Store.Voucher voucher = store.voucher(r.CompanyID, r.RefCode);
        Books.Bill bill = null;
        if (voucher != null)
            for (Books.Bill b : new Books(store, r.CompanyID).bills(voucher.Type == 9, voucher.PartyCode, Store.dayEnd(r.StatusDateString)))
                if (b.voucher == voucher)
                    bill = b;
        if (bill != null) {
            reference.RefNo = voucher.Number;
            reference.TotalAmount = bill.amount;
            reference.AmountAdjusted = bill.amount - bill.pending;
            reference.ClosingAmount = bill.pending;
            reference.bills.add(reference(company, voucher, bill.amount, bill.amount, bill.amount));
            double left = bill.amount;
            for (int i = 0; i < bill.by.size(); i++) {
                left -= bill.taken.get(i);
                reference.bills.add(reference(company, bill.by.get(i), -bill.taken.get(i), bill.amount, left));
            }
        } else {
            reference.RefNo = "";
        }
        BillReferenceResponse response = new BillReferenceResponse();
        response.Bills = reference;
        return response;
    }

    static EMobileBillReferenceDetails reference(EMobileCompanyFull company, Store.Voucher v, double amount,
                                                 double total, double closing) {
        EMobileBillReferenceDetails d = new EMobileBillReferenceDetails();
        d.CompanyName = company.Name;
        d.Code = v.Code;
        d.Type = v.Type;
        d.TypeName = Store.typeName(v.Type);
        d.RefNo = v.Number;
        d.Number = v.Number;
        d.DateString = v.DateString;
        d.DueDateString = Store.day(due(v.DateString));
        d.TotalAmount = total;
        d.AmountAdjusted = total - closing;
        d.ClosingAmount = closing;
        d.Amount = amount;
        return d;
    }

    /** What each party of the group (0 = all) was sold in the period, less its sales returns. */
    static Object accountsPerformance(DataServer.Call call) throws DataServer.Refusal {
        AccountPerformanceRequest r = call.body(AccountPerformanceRequest.class);
        EMobileCompanyFull company = company(call, r.CompanyID);
        Store store = call.store;
        Books books = new Books(store, r.CompanyID);
        EMobileAccountsPerformance report = new EMobileAccountsPerformance();
        report.CompanyName = company.Name;
        report.CompanyPrintName = company.Print;
        report.AccountGroupName = store.masterName(r.CompanyID, r.GroupCode);
        report.AccountGroupPrintName = store.masterPrint(r.CompanyID, r.GroupCode);
        report.FromDateString = r.FromDateString;
        report.ToDateString = r.ToDateString;
        report.Accounts = new ArrayList<>();
        List<Store.Voucher> vouchers = books.posted(Store.dayStart(r.FromDateString), Store.dayEnd(r.ToDateString));
        for (EMobileMasterFull m : store.mastersUnder(r.CompanyID, 2, 1, r.GroupCode)) {
            if (!books.isParty(m.Code))
                continue;
            double sold = sales(vouchers, m.Code);
            report.Accounts.add(amount(m, sold));
            report.TotalAmount += sold;
        }
        report.Accounts.sort((a, b) -> Double.compare(b.Amount, a.Amount));
        AccountsPerformanceResponse response = new AccountsPerformanceResponse();
        response.AccountsPerformance = report;
        return response;
    }

    static double sales(List<Store.Voucher> vouchers, long party) {
        double sum = 0;
        for (Store.Voucher v : vouchers)
            if (v.PartyCode == party && (v.Type == 9 || v.Type == 3))
                sum += v.Type == 9 ? v.ItemsAmount : -v.ItemsAmount;
        return sum;
    }

    /** Parties with no voucher in the period, with their balance at its end. */
    static Object inactiveAccounts(DataServer.Call call) throws DataServer.Refusal {
        InActiveAccountsRequest r = call.body(InActiveAccountsRequest.class);
        EMobileCompanyFull company = company(call, r.CompanyID);
        Store store = call.store;
        Books books = new Books(store, r.CompanyID);
        Date to = Store.dayEnd(r.ToDateString);
        List<Store.Voucher> vouchers = books.posted(Store.dayStart(r.FromDateString), to);
        EMobileInactiveAccount report = new EMobileInactiveAccount();
        report.CompanyName = company.Name;
        report.CompanyPrintName = company.Print;
        report.FromDateString = r.FromDateString;
        report.ToDateString = r.ToDateString;
        report.Accounts = new ArrayList<>();
        for (EMobileMasterFull m : store.masters(r.CompanyID, 2)) {
            if (!books.isParty(m.Code) || !m.Enabled)
                continue;
            boolean active = false;
            for (Store.Voucher v : vouchers)
                active |= Books.touches(v, m.Code) || v.PartyCode == m.Code;
            if (active)
                continue;
            double balance = books.balanceAt(m.Code, to);
            report.Accounts.add(amount(m, balance));
            report.TotalAmount += balance;
        }
        InactiveAccountResponse response = new InactiveAccountResponse();
        response.InactiveAccount = report;
        return response;
    }

    static EMobileDashboardItem item(String name, int type, double amount, double quantity) {
        EMobileDashboardItem item = new EMobileDashboardItem();
        item.Name = name;
        item.Type = (byte) type;
        item.Amount = amount;
        item.Quantity = quantity;
        return item;
    }

    /**
     * Totals of the period (sales and receipts as credits, purchases and payments as debits),
     * cash, bank, receivable and payable at its end, and the five parties and items sold most and
     * least in it.
     */
    static Object dashboard(DataServer.Call call) throws DataServer.Refusal {
        DashboardRequest r = call.body(DashboardRequest.class);
        company(call, r.CompanyID);
        Store store = call.store;
        Books books = new Books(store, r.CompanyID);
        Date from = Store.dayStart(r.FromDateString), to = Store.dayEnd(r.ToDateString);
        List<Store.Voucher> vouchers = books.posted(from, to);
        double sales = 0, salesQty = 0, purchases = 0, purchaseQty = 0, receipts = 0, payments = 0;
        for (Store.Voucher v : vouchers) {
            if (v.Type == 9) {
                sales += v.Amount;
                salesQty += quantity(v);
            } else if (v.Type == 2) {
                purchases += v.Amount;
                purchaseQty += quantity(v);
            } else if (v.Type == 14) {
                receipts += v.Amount;
            } else if (v.Type == 19) {
                payments += v.Amount;
            }
        }
        double cash = 0, bank = 0, receivable = 0, payable = 0;
        List<Long> cashGroups = store.groupTree(r.CompanyID, 1, 111), bankGroups = store.groupTree(r.CompanyID, 1, 112);
        for (EMobileMasterFull m : store.masters(r.CompanyID, 2)) {
            double balance = books.balanceAt(m.Code, to);
            if (cashGroups.contains(m.Group))
                cash += balance;
            else if (bankGroups.contains(m.Group))
                bank += balance;
            else if (books.isParty(m.Code)) {
                if (balance < 0)
                    receivable += balance;
                else
                    payable += balance;
            }
        }
        EMobileDashboard dashboard = new EMobileDashboard();
        dashboard.overviewItems = new ArrayList<>();
        dashboard.overviewItems.add(item("Sales", 9, sales, salesQty));
        dashboard.overviewItems.add(item("Purchase", 2, -purchases, purchaseQty));
        dashboard.overviewItems.add(item("Receipt", 14, receipts, 0));
        dashboard.overviewItems.add(item("Payment", 19, -payments, 0));
        dashboard.overviewItems.add(item("Cash In Hand", 2, cash, 0));
        dashboard.overviewItems.add(item("Bank Balance", 2, bank, 0));
        dashboard.overviewItems.add(item("Receivable", 2, receivable, 0));
        dashboard.overviewItems.add(item("Payable", 2, payable, 0));

        List<EMobileDashboardItem> parties = new ArrayList<>();
        for (EMobileMasterFull m : store.masters(r.CompanyID, 2))
            if (books.isParty(m.Code) && m.Enabled)
                parties.add(item(m.Name, 2, sales(vouchers, m.Code), 0));
        List<EMobileDashboardItem> items = new ArrayList<>();
        for (EMobileMasterFull m : store.masters(r.CompanyID, 6)) {
            if (!m.Enabled)
                continue;
            double amount = 0, qty = 0;
            for (Store.Voucher v : vouchers)
                if (v.Type == 9)
                    for (EMobileItem i : v.Items)
                        if (i.Code == m.Code) {
                            amount += i.Amount;
                            qty += i.Quantity;
                        }
            items.add(item(m.Name, 6, amount, qty));
        }
        dashboard.highPerformingAccounts = top(parties, true, 31);
        dashboard.lowPerformingAccounts = top(parties, false, 32);
        dashboard.highPerformingItems = top(items, true, 33);
        dashboard.lowPerformingItems = top(items, false, 34);
        DashboardResponse response = new DashboardResponse();
        response.Dashboard = dashboard;
        return response;
    }

    /** The five first, as copies typed 31-34 (high/low accounts, high/low items) as the app keeps them. */
    static List<EMobileDashboardItem> top(List<EMobileDashboardItem> all, boolean high, int type) {
        List<EMobileDashboardItem> list = new ArrayList<>(all);
        list.sort((a, b) -> high ? Double.compare(b.Amount, a.Amount) : Double.compare(a.Amount, b.Amount));
        List<EMobileDashboardItem> top = new ArrayList<>();
        for (EMobileDashboardItem i : list.subList(0, Math.min(5, list.size())))
            top.add(item(i.Name, type, i.Amount, i.Quantity));
        return top;
    }
}
