/*
 * Party billing data with address lines, tax numbers, email and mobile, plus the GST report basis
 * and dealer type as enums.
 */
package entities;

import enums.DealerType;
import enums.GSTReportBasisBilling;

public class EMobileBillingDetails {
    public long StateCode;
    public String PartyName;
    public String Address1;
    public String Address2;
    public String Address3;
    public String Address4;
    public String ITPAN;
    public String GSTNo;
    public String Email;
    public String Mobile;
    public GSTReportBasisBilling GstReportBasis;
    public DealerType DealerType;
}
