/*
 * Stand-in for the vendor's data server: the master downloads. Company metadata comes whole;
 * accounts and items come page by page (by LastMasterCode), and a smart download sends only what
 * changed since the stamp saved by the last Save*DownloadStamp. The updates carry balances and
 * stock worked out from the books.
 */
package dataserver;

import java.util.ArrayList;
import java.util.List;

import entities.EMobileCompanyFull;
import entities.EMobileMasterConfigurations;
import entities.EMobileMasterFull;
import entities.EMobileMasterLite2;
import entities.EMobileMasterLite3;
import entities.EMobileOtherConfigurations;
import entities.EMobileParameter;
import entities.EMobileVoucherConfiguration;
import requests.DownloadAccountUpdatesRequest;
import requests.DownloadCompanyAccountRequest;
import requests.DownloadCompanyItemRequest;
import requests.DownloadCompanyMetadataRequest;
import requests.DownloadItemUpdatesRequest;
import requests.SaveMasterStampRequest;
import responses.DownloadAccountUpdatesResponse;
import responses.DownloadCompanyAccountResponse;
import responses.DownloadCompanyItemResponse;
import responses.DownloadCompanyMetadataResponse;
import responses.DownloadItemUpdatesResponse;

class DownloadNames {
    static final int PAGE_SIZE = 20;

    static void register(DataServer server) {
        server.on("DownloadCompanyMetadata", DownloadNames::metadata);
        server.on("DownloadCompanyAccount", DownloadNames::accounts);
        server.on("DownloadCompanyItem", DownloadNames::items);
        server.on("SaveAccountDownloadStamp", call -> saveStamp(call, "Account"));
        server.on("SaveItemDownloadStamp", call -> saveStamp(call, "Item"));
        server.on("DownloadAccountUpdates", DownloadNames::accountUpdates);
        server.on("DownloadItemUpdates", DownloadNames::itemUpdates);
    }

    static Store.User user(DataServer.Call call, long userId) throws DataServer.Refusal {
        Store.User user = call.store.user(userId);
        if (user == null)
            throw new DataServer.Refusal(404, "User not found.");
        return user;
    }

    /** The user's companies with every master other than accounts and items, and their configurations. */
    static Object metadata(DataServer.Call call) throws DataServer.Refusal {
        DownloadCompanyMetadataRequest request = call.body(DownloadCompanyMetadataRequest.class);
        Store store = call.store;
        List<EMobileCompanyFull> companies = store.companies(user(call, request.UserID));
        List<Long> ids = new ArrayList<>();
        for (EMobileCompanyFull c : companies)
            ids.add(c.SID);

        DownloadCompanyMetadataResponse response = new DownloadCompanyMetadataResponse();
        response.Companies = companies;
        response.Masters = new ArrayList<>();
        for (EMobileMasterFull m : store.Masters)
            if (ids.contains(m.CompanyID) && m.Type != 2 && m.Type != 6)
                response.Masters.add(m);
        response.MasterConfigurations = new ArrayList<>();
        for (EMobileMasterConfigurations c : store.MasterConfigurations)
            if (ids.contains(c.CompanyID))
                response.MasterConfigurations.add(c);
        response.VoucherConfigurations = new ArrayList<>();
        for (EMobileVoucherConfiguration c : store.VoucherConfigurations)
            if (ids.contains(c.CompanyID))
                response.VoucherConfigurations.add(c);
        response.OtherConfigurations = new ArrayList<>();
        for (EMobileOtherConfigurations c : store.OtherConfigurations)
            if (ids.contains(c.CompanyID))
                response.OtherConfigurations.add(c);
        response.Parameters = new ArrayList<>();
        for (EMobileParameter p : store.Parameters)
            if (ids.contains(p.CompanyID))
                response.Parameters.add(p);
        return response;
    }

    /**
     * One page of the company's masters of a type after LastMasterCode, in code order. NextPageIndex
     * is -1 on the last page. A smart download skips masters not changed since the saved stamp.
     */
    static List<EMobileMasterFull> page(Store store, long userId, long companyId, int type, String kind,
                                        long lastCode, boolean smart, long[] next) {
        long since = smart ? stamp(store, userId, companyId, kind) : -1;
        Books books = new Books(store, companyId);
        List<EMobileMasterFull> page = new ArrayList<>();
        boolean more = false;
        for (EMobileMasterFull m : store.masters(companyId, type)) {
            if (m.Code <= lastCode || m.Stamp <= since)
                continue;
            if (page.size() == PAGE_SIZE) {
                more = true;
                break;
            }
            m.PD1 = type == 2 ? books.balanceBefore(m.Code, null) : books.stockBefore(m.Code, 0, null);
            page.add(m);
        }
        next[0] = page.isEmpty() ? lastCode : page.get(page.size() - 1).Code;
        next[1] = more ? 1 : -1;
        return page;
    }

    static Object accounts(DataServer.Call call) throws DataServer.Refusal {
        DownloadCompanyAccountRequest request = call.body(DownloadCompanyAccountRequest.class);
        long[] next = new long[2];
        DownloadCompanyAccountResponse response = new DownloadCompanyAccountResponse();
        response.Accounts = page(call.store, request.UserID, request.CompanyID, 2, "Account",
                request.LastMasterCode, request.SmartDownload, next);
        response.LastMasterCode = next[0];
        response.NextPageIndex = next[1] < 0 ? -1 : request.PageIndex + 1;
        return response;
    }

    static Object items(DataServer.Call call) throws DataServer.Refusal {
        DownloadCompanyItemRequest request = call.body(DownloadCompanyItemRequest.class);
        long[] next = new long[2];
        DownloadCompanyItemResponse response = new DownloadCompanyItemResponse();
        response.Items = page(call.store, request.UserID, request.CompanyID, 6, "Item",
                request.LastMasterCode, request.SmartDownload, next);
        response.LastMasterCode = next[0];
        response.NextPageIndex = next[1] < 0 ? -1 : request.PageIndex + 1;
        return response;
    }

    static long stamp(Store store, long userId, long companyId, String kind) {
        for (Store.DownloadStamp s : store.DownloadStamps)
            if (s.UserID == userId && s.CompanyID == companyId && s.Kind.equals(kind))
                return s.Stamp;
        return -1;
    }

    /** Remembers the current master stamp for the user's next smart download. Answers an empty body. */
    static Object saveStamp(DataServer.Call call, String kind) throws DataServer.Refusal {
        SaveMasterStampRequest request = call.body(SaveMasterStampRequest.class);
        Store.DownloadStamp stamp = null;
        for (Store.DownloadStamp s : call.store.DownloadStamps)
            if (s.UserID == request.UserID && s.CompanyID == request.CompanyID && s.Kind.equals(kind))
                stamp = s;
        if (stamp == null) {
            stamp = new Store.DownloadStamp();
            stamp.UserID = request.UserID;
            stamp.CompanyID = request.CompanyID;
            stamp.Kind = kind;
            call.store.DownloadStamps.add(stamp);
        }
        stamp.Stamp = call.store.LastStamp;
        return new Object();
    }

    /** Balance, credit limit and contact of every account of the user's companies. */
    static Object accountUpdates(DataServer.Call call) throws DataServer.Refusal {
        DownloadAccountUpdatesRequest request = call.body(DownloadAccountUpdatesRequest.class);
        DownloadAccountUpdatesResponse response = new DownloadAccountUpdatesResponse();
        response.AccountUpdates = new ArrayList<>();
        for (EMobileCompanyFull c : call.store.companies(user(call, request.UserID))) {
            Books books = new Books(call.store, c.SID);
            for (EMobileMasterFull m : call.store.masters(c.SID, 2)) {
                EMobileMasterLite2 lite = new EMobileMasterLite2();
                lite.CompanyID = c.SID;
                lite.Code = m.Code;
                lite.Type = m.Type;
                lite.Enabled = m.Enabled;
                lite.Balance = books.balanceBefore(m.Code, null);
                lite.CreditLimit = m.D1;
                lite.Mobile = m.PS1 == null ? "" : m.PS1;
                lite.Email = m.PS2 == null ? "" : m.PS2;
                response.AccountUpdates.add(lite);
            }
        }
        return response;
    }

    /** Stock and prices of every item of the user's companies, and its stock in each godown. */
    static Object itemUpdates(DataServer.Call call) throws DataServer.Refusal {
        DownloadItemUpdatesRequest request = call.body(DownloadItemUpdatesRequest.class);
        DownloadItemUpdatesResponse response = new DownloadItemUpdatesResponse();
        response.ItemUpdates = new ArrayList<>();
        response.GodownWiseStock = new ArrayList<>();
        for (EMobileCompanyFull c : call.store.companies(user(call, request.UserID))) {
            Books books = new Books(call.store, c.SID);
            List<EMobileMasterFull> godowns = call.store.masters(c.SID, 11);
            for (EMobileMasterFull m : call.store.masters(c.SID, 6)) {
                EMobileMasterLite3 lite = new EMobileMasterLite3();
                lite.CompanyID = c.SID;
                lite.Code = m.Code;
                lite.Type = m.Type;
                lite.Enabled = m.Enabled;
                lite.Stock = books.stockBefore(m.Code, 0, null);
                lite.SalePrice = m.D3;
                lite.PurchasePrice = m.D4;
                lite.B20 = m.B20;
                lite.I7 = m.I7;
                lite.I8 = m.I8;
                lite.D21 = m.D21;
                lite.D22 = m.D22;
                response.ItemUpdates.add(lite);
                for (EMobileMasterFull g : godowns) {
                    EMobileMasterConfigurations stock = new EMobileMasterConfigurations();
                    stock.CompanyID = c.SID;
                    stock.MasterCode = m.Code;
                    stock.MasterCode1 = g.Code;
                    stock.D1 = books.stockBefore(m.Code, g.Code, null);
                    stock.D2 = Books.quantity(stock.D1, m, (byte) 1);
                    response.GodownWiseStock.add(stock);
                }
            }
        }
        return response;
    }
}
