/*
 * Serializable row with an account's code, names, mobile number and amount, used as the row type
 * of several account summary reports.
 */
package entities;

import java.io.Serializable;

public class EMobileAmount1 extends EBaseCode implements Serializable {
    public String AccountName;
    public String AccountPrintName;
    public String MobileNo;
    public double Amount;
}
