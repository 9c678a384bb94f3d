/*
 * Uploads pending call report vouchers one at a time. onHandleIntent resolves the data service
 * URL, gets the reports due for sync from SyncData, and posts each one with a JSON login token
 * built from that report's own credentials. Every server outcome is written back through
 * updateReport, including failures stored with Status 1 and the error text. Each SyncData use
 * opens its own instance and destroys it in a finally block.
 */
package activities;

import android.content.Intent;

import business.Configuration;
import business.SyncData;

import entities.EMobileCallReportVoucher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.LoginRequest;
import requests.SyncCallReportVoucherRequest;

import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.Utility;

public class SyncCallService extends ServiceBase
{
	public SyncCallService()
	{		
		super("SyncCallService");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		try
		{	
			super.onHandleIntent(intent);			
			
			String syncDataUrl = null;
			
			try
			{
				// If the URL lookup throws, the exception is only printed, and the reports below
				// are still processed with syncDataUrl left null.
				syncDataUrl = super.getDataServiceUrl();						
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			List<EMobileCallReportVoucher> reports = listReports();
			
			int totalReports = reports.size();
			
			// Errors for one report are caught inside sendDataToServer, so one failed upload does
			// not stop the rest of the loop.
			for(int i = 0; i < totalReports; i++)
			{
				EMobileCallReportVoucher report = reports.get(i);
				
				sendDataToServer(syncDataUrl, report);
			}
		}
		catch(Exception e)
    	{
    		LogHelper.writeLog(e);
    		showMessageToast(context, e.getMessage());
    	}		
	}
	
	private void sendDataToServer(String syncDataUrl, EMobileCallReportVoucher report) throws Exception
	{
		try
    	{			
			SyncCallReportVoucherRequest request = new SyncCallReportVoucherRequest();
			
			request.UserID = report.UserID;
			request.ReportVoucher = report;
			
			// The token is the serialized LoginRequest, sent as the second element of the POST
			// argument array, between the URL and the JSON body.
			String authenticationToken = buildAuthToken(request);
			String url = syncDataUrl + "/SyncCallReportVoucher";
			
			sendDataToServer(url, authenticationToken, request);
    	}
    	catch(Exception e)
    	{
    		LogHelper.writeLog(e);
    		showMessageToast(context, e.getMessage());
    	}
	}

	private void sendDataToServer(String url, 
								  String authenticationToken, 
								  SyncCallReportVoucherRequest request) throws Exception
	{
		//Serialize the object
		String jsonRequest = serializeData(request);
		
		int timeout = Configuration.getTimeOut(context, url);
		
		HttpResult result = ServiceHelper.doHttpPost(context, 
												     timeout,
												     new String[]{url, 
												     authenticationToken, 
												     jsonRequest});
		
		// Only Status -1 counts as a transport failure here. Any other status goes on to parse the
		// body as a response.
		if (result.Status == -1)
		{
			EMobileCallReportVoucher failedReport = new EMobileCallReportVoucher();
			
			// The stub carries only MID, Status 1 and the error text, so updateReport can mark the
			// stored voucher failed by its MID.
			failedReport.Status = 1;
			failedReport.SyncError = result.Message;
			failedReport.MID = request.ReportVoucher.MID;
			
			updateReport(failedReport);
		}
		else
		{
			SyncCallReportVoucherRequest response = null;
					
			try
			{
				// A null result or an unparseable body both land in the catch below, which builds
				// the same failed stub as the -1 branch.
				response = deserializeData(result.Message, 
									   	   SyncCallReportVoucherRequest.class);				
				if (response == null)
					throw new Exception(result.Message);
			}
			catch(Exception jex)
			{
				EMobileCallReportVoucher failedReport = new EMobileCallReportVoucher();
				
				failedReport.Status = 1;
				failedReport.SyncError = result.Message;
				failedReport.MID = request.ReportVoucher.MID;
				
				response = new SyncCallReportVoucherRequest();
				
				response.ReportVoucher = failedReport;
				
			}				
			
			// On success, the voucher returned by the server is what gets written back, not the
			// one that was sent.
			updateReport(response.ReportVoucher);
		}		
	}
	
	private String buildAuthToken(SyncCallReportVoucherRequest request) throws JSONException
	{
		LoginRequest loginRequest = new LoginRequest();
    	
		loginRequest.Email = request.ReportVoucher.UserEmail;
		loginRequest.Password = request.ReportVoucher.UserPassword;
		loginRequest.DeviceID = Utility.getDeviceId(context);
		// Email and password come from the voucher itself, so each report authenticates as the
		// user who recorded it.
		loginRequest.ConsoleIdentifier = Configuration.getConsoleIdentifier(this);
		loginRequest.DeviceType = 0;
		
    	//Serialize the object
		return serializeData(loginRequest);
	}
	
	private int getSyncCallInterval() throws Exception
	{	   
		String syncCallInterval = Configuration.getSyncCallInterval(context);
		
		return Integer.parseInt(syncCallInterval);
	}
	
	private List<EMobileCallReportVoucher> listReports() throws Exception
	{
		SyncData sync = null;
		
		try
		{
			sync = new SyncData(context);
			
			// The configured call interval is passed to SyncData to pick which reports are due. A
			// null list becomes empty, so the send loop simply does nothing.
			List<EMobileCallReportVoucher> reports = sync.listReportsToSync(getSyncCallInterval());
			
			if (reports == null)
				reports = new ArrayList<EMobileCallReportVoucher>();
			
			return reports;							
		}
		catch(Exception e)
		{			
			throw e;
		}
		finally
		{
			// Destroying in finally releases SyncData whether listing succeeds or throws. The
			// catch above only rethrows.
			if (sync != null)
				sync.destroy();
		}
	}
	
	private void updateReport(EMobileCallReportVoucher report) throws Exception
	{
		SyncData sync = null;
		
		try
		{
			sync = new SyncData(context);
		
			sync.updateReportToSync(report);
		}
		finally
		{
			if (sync != null)
				sync.destroy();
		}
	}
}
