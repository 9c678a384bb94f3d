/*
 * Stand-in for the vendor's data server: reaching it, signing in, the demo account, the licence
 * check and password changes.
 */
package dataserver;

import java.util.ArrayList;
import java.util.List;

import entities.EMobilePermissionMapping;
import entities.EMobileUser;
import entities.EMobileUserCompanySettings;
import entities.EMobileUserSecuritySettings;
import requests.ChangePasswordRequest;
import requests.LoginRequest;
import responses.ChangePasswordResponse;
import responses.DemoResponse;
import responses.LoginResponse;
import responses.TestConnectionResponse;
import responses.ValidateLicenseResponse;

class AccessNames {
    static void register(DataServer server) {
        server.on("Test", AccessNames::test);
        server.on("Login", AccessNames::login);
        server.on("Demo", AccessNames::demo);
        server.on("ValidateLicense", AccessNames::validateLicense);
        server.on("ChangePassword", AccessNames::changePassword);
    }

    /** Callers refuse only Code 403 (console refused) and 408; this answers that all is well. */
    static Object test(DataServer.Call call) {
        TestConnectionResponse response = new TestConnectionResponse();
        response.Status = true;
        response.Code = 200;
        response.Message = "Data service is reachable.";
        return response;
    }

    /**
     * Checks the email and password; a wrong one is refused with HTTP 401, whose text
     * LoginActivity shows. Otherwise answers the user with its company settings and one security
     * setting per permission of its role.
     */
    static Object login(DataServer.Call call) throws DataServer.Refusal {
        LoginRequest request = call.body(LoginRequest.class);
        Store.User user = request.Email == null ? null : call.store.user(request.Email);
        if (user == null || !user.Password.equals(request.Password))
            throw new DataServer.Refusal(401, "Invalid email or password.");

        LoginResponse response = new LoginResponse();
        response.MobileUser = mobileUser(user);
        response.MobileUserCompanySettings = new ArrayList<>();
        for (EMobileUserCompanySettings s : user.CompanySettings) {
            s.UserID = user.SID;
            s.Username = user.Name;
            response.MobileUserCompanySettings.add(s);
        }
        response.MobileUserSecuritySettings = securitySettings(call.store, user);
        return response;
    }

    static EMobileUser mobileUser(Store.User user) {
        EMobileUser mobileUser = new EMobileUser();
        mobileUser.SID = user.SID;
        mobileUser.Name = user.Name;
        mobileUser.Desc = user.Desc;
        mobileUser.Mobile = user.Mobile;
        mobileUser.Email = user.Email;
        mobileUser.Password = user.Password;
        mobileUser.TrackLocation = user.TrackLocation;
        return mobileUser;
    }

    static List<EMobileUserSecuritySettings> securitySettings(Store store, Store.User user) {
        List<EMobileUserSecuritySettings> list = new ArrayList<>();
        for (Store.Permission p : store.Permissions) {
            if (!user.Permissions.contains(p.PermissionID))
                continue;
            EMobileUserSecuritySettings setting = new EMobileUserSecuritySettings();
            setting.SID = user.SID * 1000 + p.PermissionID;
            setting.UserID = user.SID;
            setting.Permission = new EMobilePermissionMapping();
            setting.Permission.GroupID = p.GroupID;
            setting.Permission.GroupName = p.GroupName;
            setting.Permission.RoleID = user.RoleID;
            setting.Permission.RoleName = user.RoleName;
            setting.Permission.PermissionID = p.PermissionID;
            setting.Permission.PermissionName = p.PermissionName;
            list.add(setting);
        }
        return list;
    }

    /** Hands out the credentials of the seeded demo user. */
    static Object demo(DataServer.Call call) throws DataServer.Refusal {
        for (Store.User user : call.store.Users)
            if (user.Demo) {
                DemoResponse response = new DemoResponse();
                response.Email = user.Email;
                response.Password = user.Password;
                return response;
            }
        throw new DataServer.Refusal(404, "No demo account is available.");
    }

    /** The licence server: no licence is ever valid here. */
    static Object validateLicense(DataServer.Call call) {
        ValidateLicenseResponse response = new ValidateLicenseResponse();
        response.Status = false;
        response.Message = "No valid licence was found for this device.";
        return response;
    }

    static Object changePassword(DataServer.Call call) throws DataServer.Refusal {
        ChangePasswordRequest request = call.body(ChangePasswordRequest.class);
        Store.User user = call.store.user(request.UserID);
        ChangePasswordResponse response = new ChangePasswordResponse();
        if (user != null && user.Password.equals(request.OldPassword) && request.NewPassword != null
                && !request.NewPassword.isEmpty()) {
            user.Password = request.NewPassword;
            response.Status = true;
        }
        return response;
    }
}
