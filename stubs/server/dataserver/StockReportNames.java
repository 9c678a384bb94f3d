/*
 * Stand-in for the vendor's data server: the inventory reports, worked out from the opening
 * stock and the approved vouchers (purchases and sales returns bring stock in, sales and
 * purchase returns take it out), and the order reports, where an order line stays pending until
 * sales or purchases of its item to the same party bill it.
 */
package dataserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import entities.EMobileCompanyFull;
import entities.EMobileDrillOrder;
import entities.EMobileGodownStock;
import entities.EMobileGodownStockStatus;
import entities.EMobileInactiveitems;
import entities.EMobileItem;
import entities.EMobileItem1;
import entities.EMobileItemLedger;
import entities.EMobileItemsPerformance;
import entities.EMobileMasterFull;
import entities.EMobileOrder;
import entities.EMobileOrderEx;
import entities.EMobileOrderProcessing;
import entities.EMobilePendingPurchaseOrders;
import entities.EMobilePendingSaleOrders;
import entities.EMobileStock;
import entities.EMobileStock1;
import entities.EMobileStockAnalysis;
import entities.EMobileStockStatus;
import entities.EMobileTransaction;
import requests.GetGodownStockStatusRequest;
import requests.InActiveItemsRequest;
import requests.ItemLedgerRequest;
import requests.ItemsPerformanceRequest;
import requests.OrderExRequest;
import requests.OrderOpeningInfoRequest;
import requests.OrderProcessingRequest;
import requests.PendingSaleOrdersRequest;
import requests.StockAnalysisRequest;
import requests.StockLedgerMcWiseRequest;
import requests.StockStatusRequest;
import responses.GetGodownStockStatusResponse;
import responses.InactiveItemsResponse;
import responses.ItemLedgerResponse;
import responses.ItemsPerformanceResponse;
import responses.OrderExResponse;
import responses.OrderOpeningInfoResponse;
import responses.OrderProcessingResponse;
import responses.PendingPurchaseOrdersResponse;
import responses.PendingSaleOrdersResponse;
import responses.StockAnalysisResponse;
import responses.StockLedgerMcWiseResponse;
import responses.StockStatusResponse;

/**
 * Answers the inventory and order report requests that register binds by name. Each handler reads
 * a typed request body, checks the company through AccountReportNames.company, and builds its
 * report from the shared Store through a new Books view. Stock figures start from the stock held
 * before the period and add each posted voucher's signed movement, and Books.quantity converts
 * them to the main or alternate unit. Order reports go through open, which takes order lines from
 * Books.orders as of the status date and keeps those dated in the period with more than 0.0005
 * still pending. For status 1, open keeps only lines whose status date falls after the due date,
 * which is ORDER_DAYS after the order. orderDetails and openingInfo find a single line by its
 * reference code, which is the order code times 100 plus the line number.
 */
class StockReportNames {
    /** Days after its date an order is due. */
    static final int ORDER_DAYS = 7;

    static void register(DataServer server) {
        server.on("ItemLedgerReport", StockReportNames::itemLedger);
        server.on("StockStatusReport", StockReportNames::stockStatus);
        server.on("GetGodownStockStatus", StockReportNames::godownStockStatus);
        server.on("StockAnalysisReport", StockReportNames::stockAnalysis);
        server.on("StockLedgerMcWise", StockReportNames::stockLedgerMcWise);
        server.on("ItemsPerformanceReport", StockReportNames::itemsPerformance);
        server.on("InactiveItemsReport", StockReportNames::inactiveItems);
        // The pending-orders screens read PendingSaleOrders; the order-processing screens post the
        // same fields here and read OrderProcessing (one party's lines). The answer carries both.
        server.on("PendingSaleOrdersReport", call -> DataServer.both(pendingOrders(call, true), orderProcessing(call, true, false)));
        server.on("PendingPurchaseOrdersReport", call -> DataServer.both(pendingOrders(call, false), orderProcessing(call, false, false)));
        server.on("SaleOrderReport", call -> orderProcessing(call, true, false));
        server.on("SaleOrderReportAllAccount", call -> orderProcessing(call, true, true));
        server.on("PurchaseOrderReport", call -> orderProcessing(call, false, false));
        server.on("PurchaseOrderReportAllAccount", call -> orderProcessing(call, false, true));
        server.on("GetOrderDetails", StockReportNames::orderDetails);
        server.on("OpeningInfoPurchaseOrder", StockReportNames::openingInfo);
    }

    /** The unit an item is shown in: its main unit (0) or its alternate unit (1). */
    static String unitName(Store store, EMobileMasterFull item, byte unitType) {
        if (item == null)
            return "";
        long unit = unitType == 1 && item.CM2 > 0 ? item.CM2 : item.CM1;
        return store.masterName(item.CompanyID, unit);
    }

    /** The items asked for: the listed codes, or every item when none is listed. */
    static List<EMobileMasterFull> items(Store store, long companyId, List<Long> codes) {
        List<EMobileMasterFull> list = store.masters(companyId, 6);
        if (codes != null && !codes.isEmpty())
            list.removeIf(m -> !codes.contains(m.Code));
        return list;
    }

    static Object itemLedger(DataServer.Call call) throws DataServer.Refusal {
        ItemLedgerRequest r = call.body(ItemLedgerRequest.class);
        EMobileCompanyFull company = AccountReportNames.company(call, r.CompanyID);
        Store store = call.store;
        Books books = new Books(store, r.CompanyID);
        EMobileMasterFull item = store.master(r.CompanyID, r.ItemCode);
        Date from = Store.dayStart(r.FromDateString), to = Store.dayEnd(r.ToDateString);
        EMobileItemLedger report = new EMobileItemLedger();
        report.ItemName = item == null ? "" : item.Name;
        report.CompanyName = company.Name;
        report.CompanyPrint = company.Print;
        report.UnitName = unitName(store, item, r.UnitType);
        report.UnitType = r.UnitType;
        report.GodownName = r.GodownCode > 0 ? store.masterName(r.CompanyID, r.GodownCode) : "All";
        report.FromDateString = r.FromDateString;
        report.ToDateString = r.ToDateString;
        report.OpeningStock = Books.quantity(books.stockBefore(r.ItemCode, r.GodownCode, from), item, r.UnitType);
        report.Transactions = new ArrayList<>();
        double balance = report.OpeningStock;
        for (Store.Voucher v : books.posted(from, to)) {
            double moved = Books.movement(v, r.ItemCode, r.GodownCode);
            if (!Books.moves(v, r.ItemCode) || (r.GodownCode > 0 && v.GodownCode != r.GodownCode))
                continue;
            EMobileTransaction t = AccountReportNames.line(new EMobileTransaction(), v);
            t.AccountName = store.masterName(r.CompanyID, v.PartyCode);
            t.Quantity = Books.quantity(moved, item, r.UnitType);
            t.Amount = Books.value(v, r.ItemCode);
            balance += t.Quantity;
            t.Balance = balance;
            if (t.Quantity >= 0)
                report.TotalStockIn += t.Quantity;
            else
                report.TotalStockOut += -t.Quantity;
            report.Transactions.add(t);
        }
        report.ClosingStock = balance;
        report.TransactionCount = report.Transactions.size();
        ItemLedgerResponse response = new ItemLedgerResponse();
        response.ItemLedger = report;
        return response;
    }

    /** Whether a stock figure passes the asked filter: 0 above zero, 1 zero, 2 below zero, 3 all. */
    static boolean passes(double stock, byte filter) {
        switch (filter) {
            case 0: return stock > 0.0005;
            case 1: return Math.abs(stock) <= 0.0005;
            case 2: return stock < -0.0005;
            default: return true;
        }
    }

    static Object stockStatus(DataServer.Call call) throws DataServer.Refusal {
        StockStatusRequest r = call.body(StockStatusRequest.class);
        EMobileCompanyFull company = AccountReportNames.company(call, r.CompanyID);
        Store store = call.store;
        Books books = new Books(store, r.CompanyID);
        Date end = Store.dayEnd(r.StatusDateString);
        EMobileStockStatus report = new EMobileStockStatus();
        report.CompanyName = company.Name;
        report.CompanyPrintName = company.Print;
        report.GodownName = r.GodownCode > 0 ? store.masterName(r.CompanyID, r.GodownCode) : "All";
        report.StatusDateString = r.StatusDateString;
        report.UnitType = r.UnitType;
        report.StockQuantity = r.StockQuantity;
        report.Stocks = new ArrayList<>();
        for (EMobileMasterFull m : items(store, r.CompanyID, r.Items)) {
            double stock = Books.quantity(books.stockAt(m.Code, r.GodownCode, end), m, r.UnitType);
            if (!passes(stock, r.StockQuantity))
                continue;
            EMobileStock s = new EMobileStock();
            s.ItemCode = m.Code;
            s.ItemName = m.Name;
            s.GroupName = store.masterName(r.CompanyID, m.Group);
            s.UnitName = unitName(store, m, r.UnitType);
            s.ClosingStock = stock;
            report.Stocks.add(s);
            report.TotalQuantity += stock;
        }
        report.ItemCount = report.Stocks.size();
        StockStatusResponse response = new StockStatusResponse();
        response.StockStatus = report;
        return response;
    }

    /** One item's stock in each godown on the status date. */
    static Object godownStockStatus(DataServer.Call call) throws DataServer.Refusal {
        GetGodownStockStatusRequest r = call.body(GetGodownStockStatusRequest.class);
        EMobileCompanyFull company = AccountReportNames.company(call, r.CompanyID);
        Store store = call.store;
        Books books = new Books(store, r.CompanyID);
        EMobileMasterFull item = store.master(r.CompanyID, r.ItemCode);
        Date end = Store.dayEnd(r.StatusDateString);
        EMobileGodownStockStatus report = new EMobileGodownStockStatus();
        report.CompanyName = company.Name;
        report.CompanyPrintName = company.Print;
        report.GodownName = item == null ? "" : item.Name;
        report.StatusDateString = r.StatusDateString;
        report.UnitType = r.UnitType;
        report.IncludeZeroStock = r.StockQuantity == 1 || r.StockQuantity == 3;
        report.Stocks = new ArrayList<>();
        for (EMobileMasterFull g : store.masters(r.CompanyID, 11)) {
            double stock = Books.quantity(books.stockAt(r.ItemCode, g.Code, end), item, r.UnitType);
            if (!passes(stock, r.StockQuantity))
                continue;
            EMobileGodownStock s = new EMobileGodownStock();
            s.GodownCode = g.Code;
            s.GodownName = g.Name;
            s.ClosingStock = stock;
            report.Stocks.add(s);
            report.TotalQuantity += stock;
        }
        report.ItemCount = report.Stocks.size();
        GetGodownStockStatusResponse response = new GetGodownStockStatusResponse();
        response.StockStatus = report;
        return response;
    }

    /**
     * The drills from the performance and analysis screens post one item's GetGodownStockStatus
     * request here and read the answer as a godown stock status; those get that answer.
     */
    static Object stockAnalysis(DataServer.Call call) throws DataServer.Refusal {
        if (call.body(com.google.gson.JsonObject.class).has("ItemCode"))
            return godownStockStatus(call);
        StockAnalysisRequest r = call.body(StockAnalysisRequest.class);
        EMobileCompanyFull company = AccountReportNames.company(call, r.CompanyID);
        Store store = call.store;
        Books books = new Books(store, r.CompanyID);
        Date from = Store.dayStart(r.FromDateString), to = Store.dayEnd(r.ToDateString);
        List<Store.Voucher> vouchers = books.posted(from, to);
        EMobileStockAnalysis report = new EMobileStockAnalysis();
        report.CompanyName = company.Name;
        report.CompanyPrintName = company.Print;
        report.GodownName = r.GodownCode > 0 ? store.masterName(r.CompanyID, r.GodownCode) : "All";
        report.FromDateString = r.FromDateString;
        report.ToDateString = r.ToDateString;
        report.UnitType = r.UnitType;
        report.Stocks = new ArrayList<>();
        for (EMobileMasterFull m : items(store, r.CompanyID, r.Items)) {
            EMobileStock1 s = new EMobileStock1();
            s.ItemCode = m.Code;
            s.ItemName = m.Name;
            s.GroupName = store.masterName(r.CompanyID, m.Group);
            s.UnitName = unitName(store, m, r.UnitType);
            s.OpeningStock = Books.quantity(books.stockBefore(m.Code, r.GodownCode, from), m, r.UnitType);
            for (Store.Voucher v : vouchers) {
                double moved = Books.quantity(Books.movement(v, m.Code, r.GodownCode), m, r.UnitType);
                if (moved > 0)
                    s.IncomingStock += moved;
                else
                    s.OutgoingStock += -moved;
            }
            s.ClosingStock = s.OpeningStock + s.IncomingStock - s.OutgoingStock;
            report.Stocks.add(s);
            report.TotalQuantity += s.ClosingStock;
        }
        report.ItemCount = report.Stocks.size();
        StockAnalysisResponse response = new StockAnalysisResponse();
        response.StockAnalysis = report;
        return response;
    }

    /**
     * One item's movements in one godown (store) from the start of the year up to the status date:
     * each row is a voucher (ItemCode its code, ItemName its number, GroupName its type) with the
     * quantity it moved as ClosingStock.
     */
    static Object stockLedgerMcWise(DataServer.Call call) throws DataServer.Refusal {
        StockLedgerMcWiseRequest r = call.body(StockLedgerMcWiseRequest.class);
        AccountReportNames.company(call, r.CompanyID);
        Store store = call.store;
        Books books = new Books(store, r.CompanyID);
        EMobileMasterFull item = store.master(r.CompanyID, r.ItemCode);
        Date end = Store.dayEnd(r.StatusDateString);
        StockLedgerMcWiseResponse.EMobileStockLedger ledger = new StockLedgerMcWiseResponse.EMobileStockLedger();
        ledger.StoreName = store.masterName(r.CompanyID, r.StoreCode);
        ledger.UnitName = unitName(store, item, r.UnitType);
        ledger.OpeningStock = Books.quantity(books.openingStock(r.ItemCode, r.StoreCode), item, r.UnitType);
        ledger.Stocks = new ArrayList<>();
        double balance = ledger.OpeningStock;
        for (Store.Voucher v : books.posted(null, end)) {
            if (!Books.moves(v, r.ItemCode) || v.GodownCode != r.StoreCode)
                continue;
            double moved = Books.quantity(Books.movement(v, r.ItemCode, r.StoreCode), item, r.UnitType);
            EMobileStock s = new EMobileStock();
            s.ItemCode = v.Code;
            s.ItemName = v.Number;
            s.GroupName = Store.typeName(v.Type);
            s.UnitName = ledger.UnitName;
            s.ClosingStock = moved;
            ledger.Stocks.add(s);
            balance += moved;
            if (moved > 0)
                ledger.TotalAmountIn += moved;
            else
                ledger.TotalAmountOut += moved;
        }
        ledger.ClosingStock = balance;
        StockLedgerMcWiseResponse response = new StockLedgerMcWiseResponse();
        response.StockLedger = ledger;
        return response;
    }

    /** What each item of the group (0 = all) sold in the period, less sales returns. */
    static Object itemsPerformance(DataServer.Call call) throws DataServer.Refusal {
        ItemsPerformanceRequest r = call.body(ItemsPerformanceRequest.class);
        EMobileCompanyFull company = AccountReportNames.company(call, r.CompanyID);
        Store store = call.store;
        List<Store.Voucher> vouchers = new Books(store, r.CompanyID).posted(Store.dayStart(r.FromDateString), Store.dayEnd(r.ToDateString));
        EMobileItemsPerformance report = new EMobileItemsPerformance();
        report.CompanyName = company.Name;
        report.CompanyPrintName = company.Print;
        report.ItemGroupName = store.masterName(r.CompanyID, r.GroupCode);
        report.ItemGroupPrintName = store.masterPrint(r.CompanyID, r.GroupCode);
        report.FromDateString = r.FromDateString;
        report.ToDateString = r.ToDateString;
        report.Items = new ArrayList<>();
        for (EMobileMasterFull m : store.mastersUnder(r.CompanyID, 6, 5, r.GroupCode)) {
            EMobileItem1 i = item1(store, m);
            for (Store.Voucher v : vouchers)
                if (v.Type == 9 || v.Type == 3)
                    for (EMobileItem line : v.Items)
                        if (line.Code == m.Code) {
                            int sign = v.Type == 9 ? 1 : -1;
                            i.MainQuantity += sign * line.Quantity;
                            i.AltQuantity += sign * Books.quantity(line, m, (byte) 1);
                            i.Amount += sign * line.Amount;
                        }
            report.Items.add(i);
            report.TotalAmount += i.Amount;
        }
        report.Items.sort((a, b) -> Double.compare(b.Amount, a.Amount));
        ItemsPerformanceResponse response = new ItemsPerformanceResponse();
        response.ItemsPerformance = report;
        return response;
    }

    static EMobileItem1 item1(Store store, EMobileMasterFull m) {
        EMobileItem1 i = new EMobileItem1();
        i.Code = m.Code;
        i.ItemName = m.Name;
        i.ItemPrintName = m.Print;
        i.UnitName = unitName(store, m, (byte) 0);
        return i;
    }

    /** Items that no voucher moved in the period, with their stock and its value at purchase price at its end. */
    static Object inactiveItems(DataServer.Call call) throws DataServer.Refusal {
        InActiveItemsRequest r = call.body(InActiveItemsRequest.class);
        EMobileCompanyFull company = AccountReportNames.company(call, r.CompanyID);
        Store store = call.store;
        Books books = new Books(store, r.CompanyID);
        Date to = Store.dayEnd(r.ToDateString);
        List<Store.Voucher> vouchers = books.posted(Store.dayStart(r.FromDateString), to);
        EMobileInactiveitems report = new EMobileInactiveitems();
        report.CompanyName = company.Name;
        report.CompanyPrint = company.Print;
        report.FromDateString = r.FromDateString;
        report.ToDateString = r.ToDateString;
        report.Items = new ArrayList<>();
        for (EMobileMasterFull m : store.masters(r.CompanyID, 6)) {
            if (!m.Enabled)
                continue;
            boolean active = false;
            for (Store.Voucher v : vouchers)
                for (EMobileItem line : v.Items)
                    active |= line.Code == m.Code;
            if (active)
                continue;
            EMobileItem1 i = item1(store, m);
            i.MainQuantity = books.stockAt(m.Code, 0, to);
            i.AltQuantity = Books.quantity(i.MainQuantity, m, (byte) 1);
            i.Amount = i.MainQuantity * m.D4;
            report.Items.add(i);
            report.TotalQuanitity += i.MainQuantity;
            report.TotalAmount += i.Amount;
        }
        InactiveItemsResponse response = new InactiveItemsResponse();
        response.InactiveItems = report;
        return response;
    }

    static Date orderDue(Store.Voucher order) {
        Calendar c = Calendar.getInstance();
        c.setTime(Store.date(order.DateString));
        c.add(Calendar.DATE, ORDER_DAYS);
        return c.getTime();
    }

    /** Order lines dated in the period still pending on the status date; status 1 keeps only those past due. */
    static List<Books.OrderLine> open(Store store, long companyId, boolean sale, long party, String fromText,
                                      String toText, String statusText, byte status) {
        Date from = Store.dayStart(fromText), to = Store.dayEnd(toText), statusEnd = Store.dayEnd(statusText);
        List<Books.OrderLine> list = new ArrayList<>();
        for (Books.OrderLine l : new Books(store, companyId).orders(sale, party, statusEnd)) {
            if (!Store.within(l.order.DateString, from, to) || l.pending <= 0.0005)
                continue;
            if (status == 1 && (statusEnd == null || !statusEnd.after(orderDue(l.order))))
                continue;
            list.add(l);
        }
        return list;
    }

    static double price(EMobileItem line) {
        return line.Quantity != 0 ? line.Amount / line.Quantity : line.Price;
    }

    static List<EMobileOrder> pending(Store store, long companyId, boolean sale, long party, String from, String to,
                                      String statusDate, byte status, byte unitType) {
        List<EMobileOrder> list = new ArrayList<>();
        for (Books.OrderLine l : open(store, companyId, sale, party, from, to, statusDate, status)) {
            EMobileMasterFull item = store.master(companyId, l.item.Code);
            EMobileOrder o = new EMobileOrder();
            o.AccountName = store.masterName(companyId, l.order.PartyCode);
            o.ItemName = item == null ? "" : item.Name;
            o.UnitName = unitName(store, item, unitType);
            o.ReferenceNumber = l.order.Number;
            o.DateString = l.order.DateString;
            o.DueDateString = Store.day(orderDue(l.order));
            o.Quantity = Books.quantity(l.item.Quantity, item, unitType);
            o.PendingQuantity = Books.quantity(l.pending, item, unitType);
            o.Price = o.Quantity != 0 ? l.item.Amount / o.Quantity : l.item.Price;
            o.Amount = l.item.Amount;
            o.PendingAmount = l.pending * price(l.item);
            list.add(o);
        }
        return list;
    }

    static Object pendingOrders(DataServer.Call call, boolean sale) throws DataServer.Refusal {
        PendingSaleOrdersRequest r = call.body(PendingSaleOrdersRequest.class);
        EMobileCompanyFull company = AccountReportNames.company(call, r.CompanyID);
        List<EMobileOrder> orders = pending(call.store, r.CompanyID, sale, r.AccountCode, r.FromDateString, r.ToDateString,
                r.StatusDateString, r.OrderStatus, r.UnitType);
        double quantity = 0, amount = 0;
        for (EMobileOrder o : orders) {
            quantity += o.PendingQuantity;
            amount += o.PendingAmount;
        }
        String account = r.AccountCode > 0 ? call.store.masterName(r.CompanyID, r.AccountCode) : "All";
        if (sale) {
            EMobilePendingSaleOrders report = new EMobilePendingSaleOrders();
            report.CompanyName = company.Name;
            report.CompanyPrint = company.Print;
            report.AccountName = account;
            report.FromDateString = r.FromDateString;
            report.ToDateString = r.ToDateString;
            report.StatusDateString = r.StatusDateString;
            report.OrderStatus = r.OrderStatus;
            report.Orders = orders;
            report.TotalPendingQuantity = quantity;
            report.TotalPendingAmount = amount;
            report.OrderCount = orders.size();
            PendingSaleOrdersResponse response = new PendingSaleOrdersResponse();
            response.PendingSaleOrders = report;
            return response;
        }
        EMobilePendingPurchaseOrders report = new EMobilePendingPurchaseOrders();
        report.CompanyName = company.Name;
        report.CompanyPrint = company.Print;
        report.AccountName = account;
        report.FromDateString = r.FromDateString;
        report.ToDateString = r.ToDateString;
        report.StatusDateString = r.StatusDateString;
        report.OrderStatus = r.OrderStatus;
        report.Orders = orders;
        report.TotalPendingQuantity = quantity;
        report.TotalPendingAmount = amount;
        report.OrderCount = orders.size();
        PendingPurchaseOrdersResponse response = new PendingPurchaseOrdersResponse();
        response.PendingPurchaseOrders = report;
        return response;
    }

    /** Sales (or purchase) order lines still pending, for one party or (all accounts) for every party. */
    static Object orderProcessing(DataServer.Call call, boolean sale, boolean allAccounts) throws DataServer.Refusal {
        OrderProcessingRequest r = call.body(OrderProcessingRequest.class);
        EMobileCompanyFull company = AccountReportNames.company(call, r.CompanyID);
        Store store = call.store;
        long party = allAccounts ? 0 : r.AccountCode;
        EMobileOrderProcessing report = new EMobileOrderProcessing();
        report.CompanyName = company.Name;
        report.AccountName = party > 0 ? store.masterName(r.CompanyID, party) : "All";
        report.FromDateString = r.FromDateString;
        report.ToDateString = r.ToDateString;
        report.StatusDateString = r.StatusDateString;
        report.OrderStatus = r.OrderStatus;
        report.UnitType = r.UnitType;
        report.Orders = new ArrayList<>();
        for (Books.OrderLine l : open(store, r.CompanyID, sale, party, r.FromDateString, r.ToDateString,
                r.StatusDateString, r.OrderStatus)) {
            EMobileMasterFull item = store.master(r.CompanyID, l.item.Code);
            EMobileDrillOrder o = new EMobileDrillOrder();
            o.AccountCode = l.order.PartyCode;
            o.AccountName = store.masterName(r.CompanyID, l.order.PartyCode);
            o.DateString = l.order.DateString;
            o.VoucherCode = l.order.Code;
            o.ReferenceCode = l.reference();
            o.ReferenceNumber = l.order.Number;
            o.DueDateString = Store.day(orderDue(l.order));
            o.Type = l.order.Type;
            o.TypeName = Store.typeName(l.order.Type);
            o.ItemName = item == null ? "" : item.Name;
            o.UnitName = unitName(store, item, r.UnitType);
            o.Quantity = Books.quantity(l.item.Quantity, item, r.UnitType);
            o.BalQuantity = Books.quantity(l.pending, item, r.UnitType);
            o.Price = o.Quantity != 0 ? l.item.Amount / o.Quantity : l.item.Price;
            o.Amount = l.item.Amount;
            o.BalAmount = l.pending * price(l.item);
            report.Orders.add(o);
            report.TotalQuantity += o.Quantity;
            report.TotalBalQuantity += o.BalQuantity;
            report.TotalAmount += o.Amount;
            report.TotalBalance += o.BalAmount;
        }
        report.OrderCount = report.Orders.size();
        OrderProcessingResponse response = new OrderProcessingResponse();
        response.OrderProcessing = report;
        return response;
    }

    /** The order line named by a reference code (order code * 100 + line number), as the books see it on a date. */
    static Books.OrderLine orderLine(Store store, long companyId, long reference, Date statusEnd) {
        Store.Voucher order = store.voucher(companyId, reference / 100);
        if (order == null)
            return null;
        for (Books.OrderLine l : new Books(store, companyId).orders(order.Type == 12, order.PartyCode, statusEnd))
            if (l.order == order && l.reference() == reference)
                return l;
        return null;
    }

    /** The order line and the bills that adjusted it. */
    static Object orderDetails(DataServer.Call call) throws DataServer.Refusal {
        OrderExRequest r = call.body(OrderExRequest.class);
        AccountReportNames.company(call, r.CompanyID);
        OrderExResponse.EMobileOrderDetails details = new OrderExResponse.EMobileOrderDetails();
        details.Orders = new ArrayList<>();
        Books.OrderLine l = orderLine(call.store, r.CompanyID, r.ReferenceCode, Store.dayEnd(r.DateString));
        if (l != null) {
            details.Orders.add(orderEx(l.order, l, l.item.Quantity, 0));
            details.TotalQuantity = l.item.Quantity;
            for (int i = 0; i < l.by.size(); i++) {
                details.Orders.add(orderEx(l.by.get(i), l, 0, l.taken.get(i)));
                details.TotalAdjustedQuantity += l.taken.get(i);
            }
        }
        details.OrderCount = details.Orders.size();
        OrderExResponse response = new OrderExResponse();
        response.OrderProcessing = details;
        return response;
    }

    static EMobileOrderEx orderEx(Store.Voucher v, Books.OrderLine l, double quantity, double adjusted) {
        EMobileOrderEx o = new EMobileOrderEx();
        o.VoucherCode = v.Code;
        o.ReferenceCode = l.reference();
        o.Type = v.Type;
        o.TypeName = Store.typeName(v.Type);
        o.DateString = v.DateString;
        o.DueDateString = Store.dateTime(orderDue(l.order));
        o.Narration = v.Narration == null ? "" : v.Narration;
        o.Quantity = quantity;
        o.AdjustQuantity = adjusted;
        return o;
    }

    /** Date, godown, quantity, price and amount the order line was opened with. */
    static Object openingInfo(DataServer.Call call) throws DataServer.Refusal {
        OrderOpeningInfoRequest r = call.body(OrderOpeningInfoRequest.class);
        AccountReportNames.company(call, r.CompanyID);
        OrderOpeningInfoResponse.EMobileOpeningInfo info = new OrderOpeningInfoResponse.EMobileOpeningInfo();
        Books.OrderLine l = orderLine(call.store, r.CompanyID, r.ReferenceCode, null);
        if (l != null) {
            info.DateString = l.order.DateString;
            info.McName = call.store.masterName(r.CompanyID, l.order.GodownCode);
            info.Quantity = l.item.Quantity;
            info.Price = price(l.item);
            info.Amount = l.item.Amount;
        }
        OrderOpeningInfoResponse response = new OrderOpeningInfoResponse();
        response.OpeningInfo = info;
        return response;
    }
}
