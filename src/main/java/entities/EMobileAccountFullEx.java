/*
 * Serializable flat record of one account's master details: names, alias, group, four address
 * lines, contact fields, tax registration fields and state.
 */
package entities;

import java.io.Serializable;

//region == class ==
public class EMobileAccountFullEx implements Serializable {

    public long Code;
    public String Name;
    public String PrintName;
    public String Alias;
    /**
     * Group and state are each stored as a code plus its name, so both the key and the display
     * text travel with the record.
     */
    public long GroupCode;
    public String GroupName;
    public String Address1;
    public String Address2;
    public String Address3;
    public String Address4;
    public String Pincode;
    public String Station;
    public String ContactPerson;
    public String Transport;
    public String Mobile;
    public String Fax;
    public String Email;
    public String TelePhoneNo;
    public String Cst;
    public String Lst;
    public long StateCode;
    public String StateName;
    public String TinNo;
    public String ITPan;
    public int I1;
    public String ITWard;
    public int I2;
    public double D1;

}
//endregion == class ==
