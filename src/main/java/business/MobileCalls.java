/*
 * Reads and writes call allocations and call reports. Each method opens a new
 * database.Configuration, delegates to it, and closes it in a finally block, so the connection is
 * released even on error. Unlike the other business classes here, it does not extend Base and has
 * no destroy. The two save methods let exceptions propagate after closing; the read methods catch
 * any Exception, print its stack trace and return their default instead.
 */
package business;

import android.content.Context;

import entities.EMobileCallAllocations;
import entities.EMobileCallInfo;
import entities.EMobileCallReportVoucher;

import java.util.List;

public class MobileCalls {
	Context context;
	database.MobileCalls dal;

	public MobileCalls(Context context) {
		this.context = context;
		this.dal = new database.MobileCalls(this.context);
	}

	public void saveCallInfo(long userID, List<EMobileCallAllocations> mobileCalls) {
		// Declared outside the try so finally can reach it; it stays null if the constructor
		// throws, which the null check covers.
		database.Configuration configuration = null;
		try {
			configuration = new database.Configuration(this.context);
			configuration.saveCallInfo(userID, mobileCalls);
		} finally {
			if (configuration != null)
				configuration.close();
		}
	}

	/**
	 * Opens the connection with the context argument, not the one given to the constructor, and
	 * returns null if anything in the try throws.
	 */
	public List<EMobileCallAllocations> getCallInfo(Context context, long userID,
			String fromDate, String toDate) {
		List<EMobileCallAllocations> mobileCallAllocations = null;
		database.Configuration configuration = null;
		try {
			configuration = new database.Configuration(context);
			mobileCallAllocations = configuration.getCallInfo(userID, fromDate,
					toDate);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (configuration != null)
				configuration.close();
		}
		return mobileCallAllocations;
	}

	/**
	 * Starts from an empty EMobileCallInfo, so a caught failure returns that empty object rather
	 * than null; the connection uses the constructor's context.
	 */
	public EMobileCallInfo getReportData(Context context, long userID,
			String callNo) {
		EMobileCallInfo mobileCallInfo = new EMobileCallInfo();
		database.Configuration configuration = null;
		try {
			configuration = new database.Configuration(this.context);
			mobileCallInfo = configuration.getReportData(userID, callNo);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (configuration != null)
				configuration.close();
		}
		return mobileCallInfo;
	}

	/**
	 * No catch here: a failed save still closes the connection, and then the exception reaches the
	 * caller.
	 */
	public void saveReport(long userID, EMobileCallReportVoucher mobileCallReportVoucher) {
		database.Configuration configuration = null;
		try {
			configuration = new database.Configuration(this.context);
			configuration.saveReport(userID, mobileCallReportVoucher);
		} finally {
			if (configuration != null)
				configuration.close();
		}
	}
	
	/**
	 * Same pattern as getCallInfo, including the argument context and the null result on error,
	 * but delegates to the configuration's getPendingCallInfo.
	 */
	public List<EMobileCallAllocations> getPendingCallInfo(Context context, long userID,
			String fromDate, String toDate) {
		List<EMobileCallAllocations> mobileCallAllocations = null;
		database.Configuration configuration = null;
		try {
			configuration = new database.Configuration(context);
			mobileCallAllocations = configuration.getPendingCallInfo(userID,
					fromDate, toDate);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (configuration != null)
				configuration.close();
		}
		return mobileCallAllocations;
	}
	
	/**
	 * Same pattern again, delegating to getClosedCallInfo; returns null on any caught error.
	 */
	public List<EMobileCallAllocations> getClosedCallInfo(Context context,
			long userID, String fromDate, String toDate) {
		List<EMobileCallAllocations> mobileCallAllocations = null;
		database.Configuration configuration = null;
		try {
			configuration = new database.Configuration(context);
			mobileCallAllocations = configuration.getClosedCallInfo(userID,
					fromDate, toDate);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (configuration != null)
				configuration.close();
		}
		return mobileCallAllocations;
	}
}
