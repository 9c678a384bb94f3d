/*
 * Forwards user lookup, saving, login state and password changes to a user database object. The
 * constructor makes two database.MobileUser objects: one goes to Base, the other is kept in dal
 * and used by every method here. destroy closes the one kept in dal.
 */
package business;

import android.content.Context;

import entities.EMobileUser;

import java.util.List;

public class MobileUser extends Base {

    database.MobileUser dal;

    public MobileUser(Context context) {
        super(context, new database.MobileUser(context));
        dal = new database.MobileUser(context);
    }

    @Override
    public void destroy() {
        if (dal != null) {
            dal.close();
        }
    }

    public List<EMobileUser> listUsers() {
        return dal.listUsers();
    }

    public List<EMobileUser> listLoggedInUsers(boolean partyOnly) {
        return dal.listLoggedInUsers(partyOnly);
    }

    /**
     * Two lookups: by code string or by numeric user ID, both answered by the database layer.
     */
    public EMobileUser getUser(String code) {
        return dal.getUser(code);
    }

    public EMobileUser getUser(long uID) {
        return dal.getUser(uID);
    }

    public void saveUser(EMobileUser user) {
        dal.saveUser(user);
    }

    public void loginUser(long uID) {
        dal.loginUser(uID);
    }

    public void logoutUser(long uID) {
        dal.logoutUser(uID);
    }

    public void changePassword(long uID, String password) {
        dal.changePassword(uID, password);
    }
}
