/*
 * Stand-in for the vendor's data server: the field force. Positions the app reports are kept and
 * listed; service calls are allocated to users, and a call report changes the state of its call.
 */
package dataserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import entities.EMobileCallAllocations;
import entities.EMobileCallReportVoucher;
import entities.EMobileCompanyFull;
import entities.EMobileUserLocation;
import requests.CallAllocationListRequest;
import requests.ListUserLocationRequest;
import requests.LoadUserLocationRequest;
import requests.SyncCallReportVoucherRequest;
import responses.CallAllocationListResponse;
import responses.ListUserLocationResponse;
import responses.LoadUserLocationResponse;

class FieldNames {
    static void register(DataServer server) {
        server.on("UpdateUserLocation", FieldNames::updateLocation);
        server.on("LoadUserLocation", FieldNames::loadLocations);
        server.on("ListUserLocation", FieldNames::listLocations);
        server.on("ListCallAllocation", FieldNames::listCalls);
        server.on("SyncCallReportVoucher", FieldNames::callReport);
    }

    /** Posted by services.PeddleLocationService: one EMobileUserLocation. */
    static Object updateLocation(DataServer.Call call) throws DataServer.Refusal {
        EMobileUserLocation location = call.body(EMobileUserLocation.class);
        Store.User user = call.store.user(location.UserID);
        if (user == null)
            throw new DataServer.Refusal(404, "User not found.");
        location.Username = user.Name;
        if (location.Address == null)
            location.Address = "";
        call.store.Locations.add(location);
        return location;
    }

    /** The users who share a company with the given user, the user included. */
    static List<Store.User> team(Store store, Store.User user) {
        List<Store.User> team = new ArrayList<>();
        List<EMobileCompanyFull> companies = store.companies(user);
        for (Store.User u : store.Users)
            for (EMobileCompanyFull c : store.companies(u))
                if (companies.contains(c)) {
                    team.add(u);
                    break;
                }
        return team;
    }

    /** The last position of each team member on the day. */
    static Object loadLocations(DataServer.Call call) throws DataServer.Refusal {
        LoadUserLocationRequest r = call.body(LoadUserLocationRequest.class);
        Store.User user = DownloadNames.user(call, r.UserID);
        Date from = Store.dayStart(r.DateString), to = Store.dayEnd(r.DateString);
        LoadUserLocationResponse response = new LoadUserLocationResponse();
        response.UserLocations = new ArrayList<>();
        for (Store.User member : team(call.store, user)) {
            EMobileUserLocation last = null;
            for (EMobileUserLocation l : call.store.Locations)
                if (l.UserID == member.SID && Store.within(l.DateString, from, to)
                        && (last == null || Store.date(l.DateString).after(Store.date(last.DateString))))
                    last = l;
            if (last != null)
                response.UserLocations.add(last);
        }
        return response;
    }

    /** Every position of one user in the period, oldest first. */
    static Object listLocations(DataServer.Call call) throws DataServer.Refusal {
        ListUserLocationRequest r = call.body(ListUserLocationRequest.class);
        Date from = Store.date(r.FromDateString), to = Store.date(r.ToDateString);
        ListUserLocationResponse response = new ListUserLocationResponse();
        response.UserLocations = new ArrayList<>();
        for (EMobileUserLocation l : call.store.Locations)
            if (l.UserID == r.UserID && Store.within(l.DateString, from, to))
                response.UserLocations.add(l);
        response.UserLocations.sort((a, b) -> Store.date(a.DateString).compareTo(Store.date(b.DateString)));
        return response;
    }

    /** The calls allocated to the user (its executive code is its user id) in the period. */
    static Object listCalls(DataServer.Call call) throws DataServer.Refusal {
        CallAllocationListRequest r = call.body(CallAllocationListRequest.class);
        Date from = Store.date(r.FromDateString), to = Store.date(r.ToDateString);
        CallAllocationListResponse response = new CallAllocationListResponse();
        response.ListAllocations = new ArrayList<>();
        for (EMobileCallAllocations a : call.store.CallAllocations)
            if (a.ExecutiveCode == r.UserID && Store.within(a.DateString, from, to))
                response.ListAllocations.add(a);
        return response;
    }

    /** Names of the fixed call sub-statuses and next actions the app offers. */
    static String statusName(long code) {
        switch ((int) code) {
            case 308: return "Successful";
            case 309: return "Active";
            case 351: return "Specify Later";
            case 1200: return "Unsuccessful";
            case 1201: return "Cancelled";
            case 1202: return "Hold";
            case 1203: return "Under Process";
            case 1209: return "Call";
            case 1210: return "SMS";
            case 1211: return "E-Mail";
            case 1212: return "Visit";
            default: return "";
        }
    }

    /**
     * Keeps the report (a second sync of the same UID replaces the first) and moves its call to
     * the reported sub-status and next action. The reply is the request, the report carrying
     * Status 2 and its server ID.
     */
    static Object callReport(DataServer.Call call) throws DataServer.Refusal {
        SyncCallReportVoucherRequest r = call.body(SyncCallReportVoucherRequest.class);
        EMobileCallReportVoucher report = r.ReportVoucher;
        Store store = call.store;
        EMobileCallAllocations allocation = null;
        for (EMobileCallAllocations a : store.CallAllocations)
            if (a.CallNo != null && a.CallNo.equals(report.CallNo) && a.CompanyID == report.CompanyID)
                allocation = a;
        if (allocation == null) {
            report.Status = 1;
            report.SyncError = "Call not found: " + report.CallNo + ".";
            return r;
        }
        EMobileCallReportVoucher earlier = null;
        for (EMobileCallReportVoucher e : store.CallReports)
            if (report.UID != null && report.UID.equals(e.UID))
                earlier = e;
        if (earlier != null) {
            report.DSID = earlier.DSID;
            store.CallReports.remove(earlier);
        } else {
            report.DSID = store.nextCode();
        }
        allocation.CallSubStatus = report.CallSubStatus;
        allocation.CallSubStatusName = statusName(report.CallSubStatus);
        allocation.CallNextActionCode = report.CallNextAction;
        allocation.CallNextAction = statusName(report.CallNextAction);
        allocation.ActionDateString = report.ActionDateString;
        if (allocation.CallDetail != null) {
            allocation.CallDetail.NextActionCode = report.CallNextAction;
            allocation.CallDetail.NextActionName = allocation.CallNextAction;
            allocation.CallDetail.ActionRemark = report.ActionTakenRemarks;
        }
        report.Status = 2;
        report.SyncError = null;
        store.CallReports.add(report);
        return r;
    }
}
