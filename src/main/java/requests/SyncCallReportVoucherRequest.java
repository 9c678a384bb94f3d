package requests;

import entities.EMobileCallReportVoucher;

/**
 * SyncCallService also parses the server's reply into this class and reads ReportVoucher back.
 */
public class SyncCallReportVoucherRequest {
    public long UserID;
    public EMobileCallReportVoucher ReportVoucher;
}
