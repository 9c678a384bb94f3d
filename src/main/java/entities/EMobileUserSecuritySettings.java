package entities;

/**
 * One permission granted to a user. Permission stays null until set.
 */
public class EMobileUserSecuritySettings {
    public long SID;
    public long UserID;
    public EMobilePermissionMapping Permission;
}
