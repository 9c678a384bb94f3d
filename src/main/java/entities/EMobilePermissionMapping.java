/*
 * Links one permission to its group and role, each by ID and name.
 */
package entities;

public class EMobilePermissionMapping {
    public long PermissionID;
    public String PermissionName;
    public long GroupID;
    public String GroupName;
    public long RoleID;
    public String RoleName;
}
