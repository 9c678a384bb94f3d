/*
 * Stand-in for the vendor's data server: the books it keeps. Balances, stock, bills and pending
 * orders are worked out here from the store's openings and approved vouchers, so every report
 * answers from what the store holds.
 */
package dataserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import entities.EMobileAccount;
import entities.EMobileItem;
import entities.EMobileMasterFull;

class Books {
    final Store store;
    final long companyId;

    Books(Store store, long companyId) {
        this.store = store;
        this.companyId = companyId;
    }

    /** Approved vouchers of the company, oldest first. */
    List<Store.Voucher> posted() {
        List<Store.Voucher> list = new ArrayList<>();
        for (Store.Voucher v : store.Vouchers)
            if (v.CompanyID == companyId && v.Approval == 0)
                list.add(v);
        list.sort((a, b) -> {
            int c = Store.date(a.DateString).compareTo(Store.date(b.DateString));
            return c != 0 ? c : Long.compare(a.Code, b.Code);
        });
        return list;
    }

    List<Store.Voucher> posted(Date from, Date to) {
        List<Store.Voucher> list = posted();
        list.removeIf(v -> !Store.within(v.DateString, from, to));
        return list;
    }

    /** The posting of a voucher to an account (negative = Dr), 0 when it does not touch it. */
    static double posting(Store.Voucher v, long account) {
        double sum = 0;
        for (EMobileAccount a : v.Accounts)
            if (a.Code == account)
                sum += a.Amount;
        return sum;
    }

    static boolean touches(Store.Voucher v, long account) {
        for (EMobileAccount a : v.Accounts)
            if (a.Code == account)
                return true;
        return false;
    }

    double opening(long account) {
        double sum = 0;
        for (Store.Opening o : store.Openings)
            if (o.CompanyID == companyId && o.Code == account && o.Quantity == 0)
                sum += o.Amount;
        return sum;
    }

    /** Balance of an account before a date (null = now), negative = Dr. */
    double balanceBefore(long account, Date before) {
        double sum = opening(account);
        for (Store.Voucher v : posted())
            if (before == null || Store.date(v.DateString).before(before))
                sum += posting(v, account);
        return sum;
    }

    /** Balance at the end of a day (inclusive). */
    double balanceAt(long account, Date dayEnd) {
        return balanceBefore(account, dayEnd == null ? null : new Date(dayEnd.getTime() + 1));
    }

    // ---------------------------------------------------------------- stock

    /** How a voucher type moves stock: +1 in, -1 out, 0 none. */
    static int direction(int type) {
        switch (type) {
            case 2:
            case 3:
                return 1;
            case 9:
            case 10:
                return -1;
            default:
                return 0;
        }
    }

    /** Quantity of an item line in the unit asked for (0 main, 1 alternate). */
    static double quantity(EMobileItem item, EMobileMasterFull master, byte unitType) {
        if (unitType == 1) {
            if (item.AltQuantity != 0)
                return item.AltQuantity;
            double factor = master != null && master.D1 > 0 ? master.D1 : 1;
            return item.Quantity * factor;
        }
        return item.Quantity;
    }

    static double quantity(double mainQuantity, EMobileMasterFull master, byte unitType) {
        if (unitType == 1) {
            double factor = master != null && master.D1 > 0 ? master.D1 : 1;
            return mainQuantity * factor;
        }
        return mainQuantity;
    }

    double openingStock(long item, long godown) {
        double sum = 0;
        for (Store.Opening o : store.Openings)
            if (o.CompanyID == companyId && o.Code == item && (godown <= 0 || o.GodownCode == godown))
                sum += o.Quantity;
        return sum;
    }

    double openingValue(long item, long godown) {
        double sum = 0;
        for (Store.Opening o : store.Openings)
            if (o.CompanyID == companyId && o.Code == item && o.Quantity != 0 && (godown <= 0 || o.GodownCode == godown))
                sum += o.Amount;
        return sum;
    }

    /** Signed main-unit movement of an item by a voucher in a godown (0 = every godown). */
    static double movement(Store.Voucher v, long item, long godown) {
        int dir = direction(v.Type);
        if (dir == 0 || (godown > 0 && v.GodownCode != godown))
            return 0;
        double sum = 0;
        for (EMobileItem i : v.Items)
            if (i.Code == item)
                sum += i.Quantity;
        return dir * sum;
    }

    static double value(Store.Voucher v, long item) {
        double sum = 0;
        for (EMobileItem i : v.Items)
            if (i.Code == item)
                sum += i.Amount;
        return sum;
    }

    static boolean moves(Store.Voucher v, long item) {
        if (direction(v.Type) == 0)
            return false;
        for (EMobileItem i : v.Items)
            if (i.Code == item)
                return true;
        return false;
    }

    /** Stock (main unit) before a date (null = now). */
    double stockBefore(long item, long godown, Date before) {
        double sum = openingStock(item, godown);
        for (Store.Voucher v : posted())
            if (before == null || Store.date(v.DateString).before(before))
                sum += movement(v, item, godown);
        return sum;
    }

    double stockAt(long item, long godown, Date dayEnd) {
        return stockBefore(item, godown, dayEnd == null ? null : new Date(dayEnd.getTime() + 1));
    }

    // ---------------------------------------------------------------- bills

    /** A bill of a party: a sale or purchase (or the opening balance) and what is still pending on it. */
    static class Bill {
        Store.Voucher voucher;
        long party;
        String dateString;
        double amount;
        double pending;
        /** The vouchers that settled it and how much each took. */
        List<Store.Voucher> by = new ArrayList<>();
        List<Double> taken = new ArrayList<>();
    }

    /**
     * Bills receivable (sales to debtors) or payable (purchases from creditors), settled oldest
     * first by what the party paid or was credited with (receipts, payments, notes, returns).
     * Only vouchers up to the status date count.
     */
    List<Bill> bills(boolean receivable, long party, Date statusEnd) {
        Map<Long, List<Bill>> open = new LinkedHashMap<>();
        List<Store.Voucher> settling = new ArrayList<>();
        int sign = receivable ? -1 : 1;
        for (Store.Opening o : store.Openings)
            if (o.CompanyID == companyId && o.Quantity == 0 && o.Amount * sign > 0 && (party <= 0 || o.Code == party)
                    && isParty(o.Code)) {
                Bill b = new Bill();
                b.party = o.Code;
                b.amount = o.Amount * sign;
                b.pending = b.amount;
                b.dateString = openingDate();
                open.computeIfAbsent(o.Code, k -> new ArrayList<>()).add(b);
            }
        for (Store.Voucher v : posted()) {
            if (statusEnd != null && Store.date(v.DateString).after(statusEnd))
                continue;
            if (party > 0 && !touches(v, party))
                continue;
            long p = v.PartyCode;
            boolean bill = receivable ? v.Type == 9 : v.Type == 2;
            if (bill && isParty(p)) {
                Bill b = new Bill();
                b.voucher = v;
                b.party = p;
                b.amount = posting(v, p) * sign;
                b.pending = b.amount;
                b.dateString = v.DateString;
                if (b.amount > 0)
                    open.computeIfAbsent(p, k -> new ArrayList<>()).add(b);
            } else {
                settling.add(v);
            }
        }
        for (Store.Voucher v : settling)
            for (EMobileAccount a : v.Accounts) {
                List<Bill> list = open.get(a.Code);
                double left = -a.Amount * sign;
                if (list == null || left <= 0)
                    continue;
                for (Bill b : list) {
                    double take = Math.min(left, b.pending);
                    if (take <= 0)
                        continue;
                    b.pending -= take;
                    left -= take;
                    b.by.add(v);
                    b.taken.add(take);
                }
            }
        List<Bill> all = new ArrayList<>();
        for (List<Bill> list : open.values())
            all.addAll(list);
        return all;
    }

    /** Parties are the accounts under Sundry Debtors (116) or Sundry Creditors (117), or of sub type 103. */
    boolean isParty(long account) {
        EMobileMasterFull m = store.master(companyId, account);
        if (m == null || m.Type != 2)
            return false;
        if (m.SubType == 103)
            return true;
        List<Long> groups = store.groupTree(companyId, 1, 116);
        groups.addAll(store.groupTree(companyId, 1, 117));
        return groups.contains(m.Group);
    }

    String openingDate() {
        String begin = store.company(companyId).BeginningYearString;
        Date d = Store.date(begin);
        return d == null ? begin : Store.dateTime(d);
    }

    // ---------------------------------------------------------------- orders

    /** An order line and how much of it is still to be billed. */
    static class OrderLine {
        Store.Voucher order;
        EMobileItem item;
        /** Line number in the order, from 1; with the order's code it makes the line's reference code. */
        int line;
        double pending;
        List<Store.Voucher> by = new ArrayList<>();
        List<Double> taken = new ArrayList<>();

        long reference() {
            return order.Code * 100 + line;
        }
    }

    /**
     * Lines of sales (12) or purchase (13) orders, each reduced oldest first by what was billed
     * to the same party for the same item on or after the order's date (sales 9 or purchases 2),
     * up to the status date.
     */
    List<OrderLine> orders(boolean sale, long party, Date statusEnd) {
        int orderType = sale ? 12 : 13;
        int billType = sale ? 9 : 2;
        List<OrderLine> lines = new ArrayList<>();
        List<Store.Voucher> posted = posted();
        for (Store.Voucher v : posted)
            if (v.Type == orderType && (party <= 0 || v.PartyCode == party)
                    && (statusEnd == null || !Store.date(v.DateString).after(statusEnd)))
                for (EMobileItem i : v.Items) {
                    OrderLine l = new OrderLine();
                    l.order = v;
                    l.item = i;
                    l.line = v.Items.indexOf(i) + 1;
                    l.pending = i.Quantity;
                    lines.add(l);
                }
        for (Store.Voucher bill : posted) {
            if (bill.Type != billType || (statusEnd != null && Store.date(bill.DateString).after(statusEnd)))
                continue;
            for (EMobileItem i : bill.Items) {
                double left = i.Quantity;
                for (OrderLine l : lines)
                    if (left > 0 && l.pending > 0 && l.order.PartyCode == bill.PartyCode && l.item.Code == i.Code
                            && !Store.date(l.order.DateString).after(Store.date(bill.DateString))) {
                        double take = Math.min(left, l.pending);
                        l.pending -= take;
                        left -= take;
                        l.by.add(bill);
                        l.taken.add(take);
                    }
            }
        }
        return lines;
    }
}
