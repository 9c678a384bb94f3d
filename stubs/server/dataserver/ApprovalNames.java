/*
 * Stand-in for the vendor's data server: vouchers and masters waiting for approval. Approving a
 * voucher puts it in the books; rejecting it keeps it out. Rejecting a master disables it.
 */
package dataserver;

import java.util.ArrayList;
import java.util.Date;

import entities.EMobileAccountFullEx;
import entities.EMobileApprovalInfo;
import entities.EMobileItemFullEx;
import entities.EMobileMasterEx;
import entities.EMobileMasterFull;
import entities.EMobileUnapprovedMaster;
import entities.EMobileVoucherEx;
import requests.ApproveRequest;
import requests.MasterFullExRequest;
import requests.UnapprovedMasterRequest;
import requests.UnapprovedVoucherRequest;
import responses.AccountMasterFullExResponse;
import responses.ApproveResponse;
import responses.ItemMasterFullExResponse;
import responses.UnapprovedMasterResponse;
import responses.UnapprovedVoucherResponse;

class ApprovalNames {
    static final long VOUCHER_APPROVAL = 116;
    static final long MASTER_APPROVAL = 115;
    /** What the server sends as the rejection time of what was never rejected. */
    static final String NEVER = "Jan 01, 1900 00:00:00";

    static void register(DataServer server) {
        server.on("ListUnapprovedVoucher", ApprovalNames::listVouchers);
        server.on("ApproveVoucher", ApprovalNames::approveVoucher);
        server.on("ListUnapprovedMaster", ApprovalNames::listMasters);
        server.on("ApproveMaster", ApprovalNames::approveMaster);
        server.on("ModifyAccountMaster", ApprovalNames::accountMaster);
        server.on("ModifyItemMaster", ApprovalNames::itemMaster);
    }

    static String userName(Store store, long id) {
        Store.User user = store.user(id);
        return user == null ? "" : user.Name;
    }

    static Object listVouchers(DataServer.Call call) throws DataServer.Refusal {
        UnapprovedVoucherRequest r = call.body(UnapprovedVoucherRequest.class);
        AccountReportNames.company(call, r.CompanyID);
        Store store = call.store;
        Date from = Store.dayStart(r.FromDateString), to = Store.dayEnd(r.ToDateString);
        UnapprovedVoucherResponse.EMobileUnapprovedVouchers list = new UnapprovedVoucherResponse.EMobileUnapprovedVouchers();
        list.Vouchers = new ArrayList<>();
        for (Store.Voucher v : store.Vouchers) {
            if (v.CompanyID != r.CompanyID || v.Approval == 0 || (v.Approval == 2 && !r.IncludeRejected))
                continue;
            if ((r.VoucherType != 0 && v.Type != r.VoucherType) || (r.SeriesCode > 0 && v.SeriesCode != r.SeriesCode)
                    || !Store.within(v.DateString, from, to))
                continue;
            EMobileVoucherEx e = new EMobileVoucherEx();
            e.Code = v.Code;
            e.Type = (byte) v.Type;
            e.TypeName = Store.typeName(v.Type);
            e.Series = VoucherNames.series(store, v);
            e.Number = v.Number;
            e.DateString = v.DateString;
            e.Narration = v.Narration == null ? "" : v.Narration;
            e.Amount = v.Amount;
            e.CreatedBy = userName(store, v.UserID);
            e.CreationTimeString = v.DateString;
            e.RejectionTimeString = NEVER;
            if (v.Approval == 2) {
                e.RejectedBy = v.ApprovalBy;
                e.RejectionReason = v.ApprovalRemarks;
                e.RejectionTimeString = v.ApprovalTimeString;
            }
            list.Vouchers.add(e);
        }
        UnapprovedVoucherResponse response = new UnapprovedVoucherResponse();
        response.UnapprovedVouchers = list;
        return response;
    }

    static boolean mayApprove(Store store, long userId, long permission) {
        Store.User user = store.user(userId);
        return user != null && user.Permissions.contains(permission);
    }

    /** ApprovalStatus is true when the voucher was waiting (or rejected) and now carries the decision. */
    static Object approveVoucher(DataServer.Call call) throws DataServer.Refusal {
        ApproveRequest r = call.body(ApproveRequest.class);
        EMobileApprovalInfo info = r.ApprovalInfo;
        ApproveResponse response = new ApproveResponse();
        Store.Voucher v = info == null ? null : call.store.voucher(info.CompanyID, info.Code);
        if (v == null || v.Approval == 0 || !mayApprove(call.store, r.UserID, VOUCHER_APPROVAL))
            return response;
        v.Approval = (byte) (info.Approved ? 0 : 2);
        v.ApprovalBy = info.UserName;
        v.ApprovalRemarks = info.Remarks;
        v.ApprovalTimeString = info.ActionTimeString;
        response.ApprovalStatus = true;
        return response;
    }

    static Object listMasters(DataServer.Call call) throws DataServer.Refusal {
        UnapprovedMasterRequest r = call.body(UnapprovedMasterRequest.class);
        AccountReportNames.company(call, r.CompanyID);
        Store store = call.store;
        Date from = Store.dayStart(r.FromDateString), to = Store.dayEnd(r.ToDateString);
        EMobileUnapprovedMaster list = new EMobileUnapprovedMaster();
        list.Masters = new ArrayList<>();
        for (Store.MasterApproval a : store.MasterApprovals) {
            if (a.CompanyID != r.CompanyID || a.State == 0 || (a.State == 2 && !r.IncludeRejected))
                continue;
            if ((r.Type != 0 && a.Type != r.Type) || !Store.within(a.DateString, from, to))
                continue;
            EMobileMasterFull m = store.master(a.CompanyID, a.Code);
            EMobileMasterEx e = new EMobileMasterEx();
            e.Code = a.Code;
            e.Type = a.Type;
            e.TypeName = a.Type == 6 ? "Item" : "Account";
            e.Name = m == null ? "" : m.Name;
            e.DateString = a.DateString;
            e.CreatedBy = userName(store, a.UserID);
            e.RejectionTimeString = NEVER;
            if (a.State == 2) {
                e.RejectedBy = a.By;
                e.RejectionReason = a.Remarks;
                e.RejectionTimeString = a.TimeString;
            }
            list.Masters.add(e);
        }
        UnapprovedMasterResponse response = new UnapprovedMasterResponse();
        response.UnapprovedMasters = list;
        return response;
    }

    static Object approveMaster(DataServer.Call call) throws DataServer.Refusal {
        ApproveRequest r = call.body(ApproveRequest.class);
        EMobileApprovalInfo info = r.ApprovalInfo;
        ApproveResponse response = new ApproveResponse();
        if (info == null || !mayApprove(call.store, r.UserID, MASTER_APPROVAL))
            return response;
        for (Store.MasterApproval a : call.store.MasterApprovals) {
            if (a.CompanyID != info.CompanyID || a.Code != info.Code || a.State == 0)
                continue;
            a.State = (byte) (info.Approved ? 0 : 2);
            a.By = info.UserName;
            a.Remarks = info.Remarks;
            a.TimeString = info.ActionTimeString;
            EMobileMasterFull m = call.store.master(a.CompanyID, a.Code);
            if (m != null) {
                m.Enabled = info.Approved;
                m.Stamp = call.store.nextStamp();
            }
            response.ApprovalStatus = true;
        }
        return response;
    }

    static EMobileMasterFull master(DataServer.Call call, MasterFullExRequest r, int type) throws DataServer.Refusal {
        EMobileMasterFull m = call.store.master(r.CompanyID, r.MasterCode);
        if (m == null || m.Type != type)
            throw new DataServer.Refusal(404, "Master not found.");
        return m;
    }

    /** The full account master, for review before approval. */
    static Object accountMaster(DataServer.Call call) throws DataServer.Refusal {
        MasterFullExRequest r = call.body(MasterFullExRequest.class);
        EMobileMasterFull m = master(call, r, 2);
        Store store = call.store;
        EMobileAccountFullEx e = new EMobileAccountFullEx();
        e.Code = m.Code;
        e.Name = m.Name;
        e.PrintName = m.Print;
        e.Alias = m.Alias;
        e.GroupCode = m.Group;
        e.GroupName = store.masterName(m.CompanyID, m.Group);
        e.Address1 = m.C1;
        e.Address2 = m.C2;
        e.Address3 = m.C3;
        e.Mobile = m.PS1;
        e.Email = m.PS2;
        e.StateCode = m.PL1;
        e.StateName = store.masterName(m.CompanyID, m.PL1);
        e.D1 = m.D1;
        AccountMasterFullExResponse response = new AccountMasterFullExResponse();
        response.Master = e;
        return response;
    }

    /** The full item master with its current stock, for review before approval. */
    static Object itemMaster(DataServer.Call call) throws DataServer.Refusal {
        MasterFullExRequest r = call.body(MasterFullExRequest.class);
        EMobileMasterFull m = master(call, r, 6);
        Store store = call.store;
        EMobileItemFullEx e = new EMobileItemFullEx();
        e.ItemCode = m.Code;
        e.ItemName = m.Name;
        e.PrintName = m.Print;
        e.Alias = m.Alias;
        e.GroupCode = m.Group;
        e.GroupName = store.masterName(m.CompanyID, m.Group);
        e.TaxCategoryCode = m.CM8;
        e.TaxCategoryName = store.masterName(m.CompanyID, m.CM8);
        e.UnitCode = m.CM1;
        e.UnitName = store.masterName(m.CompanyID, m.CM1);
        e.AltUnitCode = m.CM2;
        e.AltUnitName = store.masterName(m.CompanyID, m.CM2);
        e.SalePrice = m.D3;
        e.PurchasePrice = m.D4;
        e.MRP = m.D2;
        e.MinSalePrice = m.D10;
        e.ConversionFactor = m.D1;
        e.Quantity = new Books(store, m.CompanyID).stockBefore(m.Code, 0, null);
        e.AltQuantity = Books.quantity(e.Quantity, m, (byte) 1);
        ItemMasterFullExResponse response = new ItemMasterFullExResponse();
        response.Master = e;
        return response;
    }
}
