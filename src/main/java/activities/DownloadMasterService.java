/*
 * For each logged-in user whose download-master setting reads "true", pulls full account and item
 * masters company by company, then account and item updates, from the data service, and stores
 * every batch locally with a download timestamp. Each call posts three strings to
 * ServiceHelper.doHttpPost: the endpoint URL, an auth key that is the serialized login request,
 * and the serialized request JSON. The four download steps run in a fixed order per user, and each
 * catches and toasts its own exceptions, so one failing step does not stop the next step or the
 * next user. Master downloads page through the server until it returns a next page index of -1 or
 * a post fails.
 */
package activities;

import android.content.Intent;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobileMasterLite;
import business.MobileUser;

import entities.EMobileCompanyFull;
import entities.EMobileMasterConfigurations;
import entities.EMobileMasterFull;
import entities.EMobileMasterLite2;
import entities.EMobileMasterLite3;
import entities.EMobileUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.DownloadAccountUpdatesRequest;
import requests.DownloadCompanyAccountRequest;
import requests.DownloadCompanyItemRequest;
import requests.DownloadItemUpdatesRequest;
import requests.LoginRequest;
import requests.SaveMasterStampRequest;

import responses.DownloadAccountUpdatesResponse;
import responses.DownloadCompanyAccountResponse;
import responses.DownloadCompanyItemResponse;
import responses.DownloadItemUpdatesResponse;

import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.Utility;

public class DownloadMasterService extends ServiceBase {

    public DownloadMasterService() {
        super("DownloadMasterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Base handling runs first, before the service URL is read and the users are listed.
            super.onHandleIntent(intent);
            String dataServiceUrl = super.getDataServiceUrl();
            List<EMobileUser> users = listUsers();

            for (int i = 0, l = users.size(); i < l; i++) {
                EMobileUser user = users.get(i);
                // The comparison ignores case, so "TRUE" or "True" also enables downloads; any
                // other value skips this user entirely.
                String downloadMasterStatus = Configuration.getDownloadMasterStatus(context, user.SID);
                if (downloadMasterStatus.equalsIgnoreCase("true")) {
                    // Full masters are fetched before the incremental updates for the same user;
                    // each call swallows its own failures, so all four always get a chance to run.
                    downloadAccountMasters(user, dataServiceUrl);
                    downloadItemMasters(user, dataServiceUrl);
                    downloadAccountUpdates(user, dataServiceUrl);
                    downloadItemUpdates(user, dataServiceUrl);
                }
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageToast(context, e.getMessage());
        }
    }

    /**
     * Despite the throws clause, every exception is caught, logged and toasted here, so it never
     * reaches onHandleIntent's user loop.
     */
    private void downloadAccountUpdates(EMobileUser user, String serviceAddress) throws Exception {
        try {
            DownloadAccountUpdatesRequest request = new DownloadAccountUpdatesRequest();
            request.UserID = user.SID;
            String authKey = buildAuthToken(user);
            downloadAccountUpdatesFromServer(serviceAddress + "/DownloadAccountUpdates", authKey, request);
        } catch (Exception e) {
            LogHelper.writeLog(e);
            this.showMessageToast(context, e.getMessage());
        }
    }

    private void downloadAccountUpdatesFromServer(String serviceAddress,
                                                  String authKey, DownloadAccountUpdatesRequest request) throws Exception {
        String jsonRequest = this.serializeData(request);
        //communicate with the server
        int timeout = Configuration.getTimeOut(context, serviceAddress);
        // The timeout is looked up per full endpoint URL, including the "/DownloadAccountUpdates"
        // suffix.
        HttpResult result = ServiceHelper.doHttpPost(context, timeout,
                new String[]{serviceAddress, authKey, jsonRequest});
        // Status 0 means success and Message then holds the response JSON; any other status logs
        // Message at level 2 and saves nothing, leaving the stored update timestamp unchanged.
        if (result.Status == 0) {
            DownloadAccountUpdatesResponse response = this.deserializeData(result.Message, DownloadAccountUpdatesResponse.class);

            saveMasterLite2(request.UserID, response.AccountUpdates);

            // The timestamp is written only after the save returns, so if saveMasterLite2 throws,
            // the previous timestamp is kept.
            Configuration.saveAccountUpdatesDownloadDateTime(context, request.UserID, Utility.getCurrentDate(true));

        } else {
            LogHelper.writeLog(result.Message, 2);
        }
    }

    private void downloadAccountMasters(EMobileUser user, String dataServiceUrl) throws Exception {
        try {
            String authKey = buildAuthToken(user);
            downloadAccountMastersFromServer(dataServiceUrl, authKey, user);
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            this.showMessageToast(context, ex.getMessage());
        }
    }

    /**
     * The company list is read once and its helper released before any network call; each company
     * is then paged separately.
     */
    private void downloadAccountMastersFromServer(String dataServiceUrl, String authKey, EMobileUser user) throws Exception {
        MobileCompanyFull companyBO = new MobileCompanyFull(context);
        String serviceAddress = dataServiceUrl + "/DownloadCompanyAccount";
        List<EMobileCompanyFull> companies = companyBO.listCompany(user.SID);
        companyBO.destroy();
        for (EMobileCompanyFull companyFull : companies) {
            // Paging state restarts for every company: page 0 and last master code 0.
            long _lastMasterCode = 0;
            int _pageIndex = 0;
            // Example: page 0 returns NextPageIndex 1 and LastMasterCode 500, so the next request
            // sends PageIndex 1 and LastMasterCode 500; when a response carries NextPageIndex -1
            // the loop ends after saving that page.
            while (_pageIndex != -1) {
                //initialize the request
                DownloadCompanyAccountRequest request = new DownloadCompanyAccountRequest();
                request.UserID = user.SID;
                request.CompanyID = companyFull.SID;
                request.PageIndex = _pageIndex;
                request.LastMasterCode = _lastMasterCode;
                request.SmartDownload = true;

                String jsonRequest = this.serializeData(request);
                //communicate with the server
                int timeout = Configuration.getTimeOut(context, serviceAddress);
                HttpResult result = ServiceHelper.doHttpPost(context, timeout,
                        new String[]{serviceAddress, authKey, jsonRequest});
                if (result.Status == 0) {
                    DownloadCompanyAccountResponse response = this.deserializeData(result.Message, DownloadCompanyAccountResponse.class);

                    saveMaster(user.SID, response.Accounts);
                    //assign the last master code
                    _lastMasterCode = response.LastMasterCode;
                    _pageIndex = response.NextPageIndex;
                    // The download time is stored per user, not per company, and is refreshed
                    // after every saved page.
                    Configuration.saveCompanyAccountDownloadDateTime(context, user.SID, Utility.getCurrentDate(true));
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    // A failed page ends this company's loop early, yet the download stamp below
                    // is still posted.
                    _pageIndex = -1;
                }
            }
            // The stamp is sent once per company after paging; an exception thrown while saving a
            // page skips this and every later company, because it propagates to
            // downloadAccountMasters.
            SaveAccountDownloadStamp(dataServiceUrl, authKey, user.SID, companyFull.SID);

        }
    }

    /**
     * Posts the user and company IDs to "/SaveAccountDownloadStamp"; a non-zero status is only
     * logged, with no retry and no effect on the caller.
     */
    private void SaveAccountDownloadStamp(String dataServiceUrl, String authKey, long userID, long companyID) throws JSONException {
        SaveMasterStampRequest request = new SaveMasterStampRequest();
        String serviceUrl = dataServiceUrl + "/SaveAccountDownloadStamp";
        request.UserID = userID;
        request.CompanyID = companyID;
        String jsonString = this.serializeData(request);
        int timeout = Configuration.getTimeOut(context, serviceUrl);
        HttpResult response = ServiceHelper.doHttpPost(context, timeout, new String[]{serviceUrl, authKey, jsonString});
        if (response.Status != 0) {
            LogHelper.writeLog(response.Message, 2);
        }

    }

    /**
     * Shared by account and item master downloads; the helper is destroyed even when
     * saveMasterFast throws, and the exception still propagates and ends the caller's paging.
     */
    private void saveMaster(long userId, List<EMobileMasterFull> accounts) throws Exception {
        MobileMasterFull bal = null;
        try {
            bal = new MobileMasterFull(this);
            bal.saveMasterFast(userId, accounts);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
    }

    /**
     * Same shape as downloadAccountUpdates: all exceptions stop here and are logged and toasted.
     */
    private void downloadItemUpdates(EMobileUser user, String serviceAddress) throws Exception {
        try {
            DownloadItemUpdatesRequest request = new DownloadItemUpdatesRequest();
            request.UserID = user.SID;
            String authKey = buildAuthToken(user);
            downloadItemUpdatesFromServer(serviceAddress + "/DownloadItemUpdates", authKey, request);
        } catch (Exception e) {
            LogHelper.writeLog(e);
            this.showMessageToast(context, e.getMessage());
        }
    }

    private void downloadItemUpdatesFromServer(String serviceAddress,
                                               String authKey, DownloadItemUpdatesRequest request) throws Exception {
        String jsonRequest = this.serializeData(request);
        //communicate with the server
        int timeout = Configuration.getTimeOut(context, serviceAddress);
        HttpResult result = ServiceHelper.doHttpPost(context, timeout,
                new String[]{serviceAddress, authKey, jsonRequest});
        if (result.Status == 0) {
            DownloadItemUpdatesResponse response = this.deserializeData(result.Message, DownloadItemUpdatesResponse.class);

            // Item updates are saved before godown-wise stock; if this save throws, neither the
            // stock nor the update timestamp is written.
            saveMasterLite3(request.UserID, response.ItemUpdates);

            saveItemMCStock(request.UserID, response.GodownWiseStock);

            Configuration.saveItemUpdatesDownloadDateTime(context, request.UserID, Utility.getCurrentDate(true));
        } else {
            LogHelper.writeLog(result.Message, 2);
        }
    }

    private void downloadItemMasters(EMobileUser user, String dataServiceUrl) throws Exception {
        try {
            String authKey = buildAuthToken(user);
            downloadItemMastersFromServer(dataServiceUrl, authKey, user);
        } catch (Exception e) {
            LogHelper.writeLog(e);
            this.showMessageToast(context, e.getMessage());
        }
    }

    /**
     * Mirrors downloadAccountMastersFromServer against "/DownloadCompanyItem", saving each page's
     * Items with the same saveMaster and recording the company item download time.
     */
    private void downloadItemMastersFromServer(String dataServiceUrl, String authKey, EMobileUser user) throws Exception {
        String serviceAddress = dataServiceUrl + "/DownloadCompanyItem";
        MobileCompanyFull companyBO = new MobileCompanyFull(context);
        List<EMobileCompanyFull> companies = companyBO.listCompany(user.SID);
        companyBO.destroy();
        for (EMobileCompanyFull companyFull : companies) {
            long _lastMasterCode = 0;
            int _pageIndex = 0;
            while (_pageIndex != -1) {
                //initialize the request
                DownloadCompanyItemRequest request = new DownloadCompanyItemRequest();
                request.UserID = user.SID;
                request.CompanyID = companyFull.SID;
                request.PageIndex = _pageIndex;
                request.LastMasterCode = _lastMasterCode;
                request.SmartDownload = true;

                String jsonRequest = this.serializeData(request);
                //communicate with the server
                int timeout = Configuration.getTimeOut(context, serviceAddress);
                HttpResult result = ServiceHelper.doHttpPost(context, timeout,
                        new String[]{serviceAddress, authKey, jsonRequest});
                if (result.Status == 0) {
                    DownloadCompanyItemResponse response = this.deserializeData(result.Message, DownloadCompanyItemResponse.class);
                    saveMaster(user.SID, response.Items);
                    _lastMasterCode = response.LastMasterCode;
                    _pageIndex = response.NextPageIndex;
                    Configuration.saveCompanyItemDownloadDateTime(context, user.SID, Utility.getCurrentDate(true));
                } else {
                    LogHelper.writeLog(result.Message, 2);
                    // Ends this company's paging; the item stamp below is still posted.
                    _pageIndex = -1;
                }
            }
            SaveItemDownloadStamp(dataServiceUrl, authKey, user.SID, companyFull.SID);

        }
    }

    /**
     * Same as SaveAccountDownloadStamp but for "/SaveItemDownloadStamp"; failures are only logged.
     */
    private void SaveItemDownloadStamp(String dataServiceUrl, String authKey, long userID, long companyID) throws JSONException {
        SaveMasterStampRequest request = new SaveMasterStampRequest();
        String serviceUrl = dataServiceUrl + "/SaveItemDownloadStamp";
        request.UserID = userID;
        request.CompanyID = companyID;
        String jsonString = this.serializeData(request);
        int timeout = Configuration.getTimeOut(context, serviceUrl);
        HttpResult response = ServiceHelper.doHttpPost(context, timeout, new String[]{serviceUrl, authKey, jsonString});
        if (response.Status != 0) {
            LogHelper.writeLog(response.Message, 2);
        }

    }

    /**
     * The auth key is the JSON of a full login request, the stored email and password included,
     * rebuilt for each download step, with DeviceType fixed at 0.
     */
    private String buildAuthToken(EMobileUser user) throws JSONException {
        LoginRequest request = new LoginRequest();
        request.Email = user.Email;
        request.Password = user.Password;
        request.DeviceID = Utility.getDeviceId(context);
        request.ConsoleIdentifier = Configuration.getConsoleIdentifier(this);
        request.DeviceType = 0;
        return this.serializeData(request);
    }

    /**
     * Tries listLoggedInUsers(true), falls back to listLoggedInUsers(false) when that returns
     * null, and finally to an empty list, so the caller never gets null and simply loops zero
     * times.
     */
    private List<EMobileUser> listUsers() throws Exception {
        List<EMobileUser> users = null;
        MobileUser bal = null;
        try {
            bal = new MobileUser(context);
            users = bal.listLoggedInUsers(true);
            if (users == null)
                users = bal.listLoggedInUsers(false);
            if (users == null)
                users = new ArrayList<EMobileUser>();
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
        return users;
    }

    /**
     * saveMasterLite2, saveMasterLite3 and saveItemMCStock each open their own MobileMasterLite
     * and destroy it in finally, even when the save throws.
     */
    private void saveMasterLite2(long userId, List<EMobileMasterLite2> accounts) throws Exception {
        MobileMasterLite bal = null;
        try {
            bal = new MobileMasterLite(context);
            bal.saveMaterLite2Fast(userId, accounts);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
    }

    private void saveMasterLite3(long userId, List<EMobileMasterLite3> items) throws Exception {
        MobileMasterLite bal = null;
        try {
            bal = new MobileMasterLite(context);
            bal.saveMaterLite3Fast(userId, items);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
    }

    private void saveItemMCStock(long userId, List<EMobileMasterConfigurations> godownWiseStock) throws Exception {
        MobileMasterLite bal = null;
        try {
            bal = new MobileMasterLite(context);
            bal.saveItemMCStock(userId, godownWiseStock);
        } finally {
            if (bal != null) {
                bal.destroy();
            }
        }
    }

}
