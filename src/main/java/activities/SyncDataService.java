/*
 * Uploads locally stored master and voucher records that are due for sync to a remote data
 * service, one HTTP POST per record, and writes each outcome back to local storage. onHandleIntent
 * fetches the service base URL once, then runs SyncMasters before SyncVouchers. Each of those
 * lists due rows through SyncData and dispatches on the row's numeric Type to a typed pair of
 * sendDataToServer overloads. The outer overload checks and sets a per-MID lock and builds the
 * request; the inner one posts it and stores either the server's returned entity or a locally
 * built error record.
 */
package activities;

import android.content.Intent;

import business.Configuration;
import business.SyncData;

import entities.EMobileCreditNoteVoucher;
import entities.EMobileDebitNoteVoucher;
import entities.EMobileJournalVoucher;
import entities.EMobileMaster;
import entities.EMobilePartyMaster;
import entities.EMobilePaymentVoucher;
import entities.EMobilePurchaseOrderVoucher;
import entities.EMobilePurchaseQuotationVoucher;
import entities.EMobilePurchaseVoucher;
import entities.EMobileReceiptVoucher;
import entities.EMobileSaleOrderVoucher;
import entities.EMobileSaleQuotationVoucher;
import entities.EMobileSalesVoucher;
import entities.EMobileVoucher;

import java.util.ArrayList;
import java.util.List;

import requests.SyncCreditNoteVoucherRequest;
import requests.SyncDebitNoteVoucherRequest;
import requests.SyncJournalVoucherRequest;
import requests.SyncPartyMasterRequest;
import requests.SyncPaymentVoucherRequest;
import requests.SyncPurchaseOrderVoucherRequest;
import requests.SyncPurchaseQuotationVoucherRequest;
import requests.SyncPurchaseVoucherRequest;
import requests.SyncReceiptVoucherRequest;
import requests.SyncSaleOrderVoucherRequest;
import requests.SyncSaleQuotationVoucherRequest;
import requests.SyncSaleVoucherRequest;

import responses.SyncCreditNoteVoucherResponse;
import responses.SyncDebitNoteVoucherResponse;
import responses.SyncJournalVoucherResponse;
import responses.SyncPartyMasterResponse;
import responses.SyncPaymentVoucherResponse;
import responses.SyncPurchaseOrderVoucherResponse;
import responses.SyncPurchaseQuotationVoucherResponse;
import responses.SyncPurchaseVoucherResponse;
import responses.SyncReceiptVoucherResponse;
import responses.SyncSaleOrderVoucherResponse;
import responses.SyncSaleQuotationVoucherResponse;
import responses.SyncSaleVoucherResponse;

import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;

/**
 * Relies on ServiceBase for the context field and for getDataServiceUrl, buildAuthToken,
 * serializeData, deserializeData and showMessageToast. This class declares no fields, so all state
 * it touches is inherited or lives in the short-lived SyncData objects opened by the helpers.
 */
public class SyncDataService extends ServiceBase {
	/**
	 * Hands a fixed name string to the base constructor and does nothing else.
	 */
	public SyncDataService() {
		super("SyncDataService");
	}

	/**
	 * Handles each delivered Intent. The intent is passed only to the base handler and nothing is
	 * read from it here. Masters are always attempted before vouchers, and both passes share the
	 * base URL fetched once per run.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Base handling runs first, ahead of the URL lookup and ahead of every helper below
			// that reads the inherited context field.
			super.onHandleIntent(intent);
			String dataServiceUrl = super.getDataServiceUrl();
			// SyncMasters and SyncVouchers each catch their own exceptions, so a failed master
			// pass does not prevent the voucher pass. The catch below therefore only sees failures
			// from the base handler or from the URL lookup.
			SyncMasters(dataServiceUrl);
			SyncVouchers(dataServiceUrl);
		} catch (Exception exception) {
			// The failure is written to the log and also shown to the user as a toast carrying the
			// exception message; no retry is attempted within this run.
			LogHelper.writeLog(exception);
			showMessageToast(context, exception.getMessage());
		}
	}

	/**
	 * Uploads every due master row. listMasters never returns null, so an empty result just skips
	 * the loop. Only Type 2 is handled, and those rows are sent as EMobilePartyMaster; rows with
	 * any other Type are passed over without logging.
	 */
	private void SyncMasters(String dataServiceUrl) {
		try {
			// If listing fails, including when the interval setting cannot be parsed, control goes
			// to the catch below and no master is sent in this run.
			List<EMobileMaster> eMobileMasterList = listMasters();
			int eMobileMasterCount = eMobileMasterList.size();
			for (int eMobileMasterIndex = 0; eMobileMasterIndex < eMobileMasterCount; eMobileMasterIndex++) {
				EMobileMaster eMobileMasterData = eMobileMasterList.get(eMobileMasterIndex);
				// The cast below assumes that a Type 2 row is an EMobilePartyMaster instance. A
				// mismatched object throws ClassCastException, which ends the loop through the
				// catch below, so the remaining masters are not sent.
				switch (eMobileMasterData.Type) {
				case 2:
					// The per-record overload catches its own exceptions, so a failed upload of
					// one master does not stop the loop from reaching the next one.
					sendDataToServer(dataServiceUrl, (EMobilePartyMaster) eMobileMasterData);
					break;
				}
			}
		} catch (Exception exception) {
			LogHelper.writeLog(exception);
			showMessageToast(context, exception.getMessage());
		}
	}

	/**
	 * Uploads every due voucher row, choosing the endpoint by the row's numeric Type. Eleven codes
	 * are mapped. For example, Type 9 goes to the EMobileSalesVoucher overload and then to
	 * /SyncSaleVoucher, and Type 27 goes to the purchase-quotation overload and then to
	 * /SyncPurchaseQuotationVoucher. Any code not listed matches no case, so that row is left
	 * unsent in this run.
	 */
	private void SyncVouchers(String dataServiceUrl) {
		try {
			// listVouchers replaces a null result with an empty list, so size() here is never
			// called on null.
			List<EMobileVoucher> eMobileVoucherList = listVouchers();
			int eMobileVoucherCount = eMobileVoucherList.size();
			for (int eMobileVoucherIndex = 0; eMobileVoucherIndex < eMobileVoucherCount; eMobileVoucherIndex++) {
				EMobileVoucher eMobileVoucherData = eMobileVoucherList.get(eMobileVoucherIndex);
				// Overload resolution happens at compile time. The cast in each case decides which
				// sendDataToServer pair runs, so adding a voucher kind needs both a new case and a
				// new overload pair.
				switch (eMobileVoucherData.Type) {
				case 2:
					sendDataToServer(dataServiceUrl, (EMobilePurchaseVoucher) eMobileVoucherData);
					break;

				case 9:
					sendDataToServer(dataServiceUrl, (EMobileSalesVoucher) eMobileVoucherData);
					break;

				case 12:
					sendDataToServer(dataServiceUrl, (EMobileSaleOrderVoucher) eMobileVoucherData);
					break;

				case 13:
					sendDataToServer(dataServiceUrl, (EMobilePurchaseOrderVoucher) eMobileVoucherData);
					break;

				case 14:
					sendDataToServer(dataServiceUrl, (EMobileReceiptVoucher) eMobileVoucherData);
					break;

				// Case labels are matched by exact value, so 19 appearing before 16 in the text
				// has no effect on which case runs.
				case 19:
					sendDataToServer(dataServiceUrl, (EMobilePaymentVoucher) eMobileVoucherData);
					break;

				case 16:
					sendDataToServer(dataServiceUrl, (EMobileJournalVoucher) eMobileVoucherData);
					break;

				case 17:
					sendDataToServer(dataServiceUrl, (EMobileDebitNoteVoucher) eMobileVoucherData);
					break;

				case 18:
					sendDataToServer(dataServiceUrl, (EMobileCreditNoteVoucher) eMobileVoucherData);
					break;

				case 26:
					sendDataToServer(dataServiceUrl, (EMobileSaleQuotationVoucher) eMobileVoucherData);
					break;
					
				case 27:
					sendDataToServer(dataServiceUrl, (EMobilePurchaseQuotationVoucher) eMobileVoucherData);
					break;
				}
			}
		} catch (Exception exception) {
			// Reached only when listing or a cast fails. Per-record upload errors are caught
			// inside the typed overloads and never arrive here.
			LogHelper.writeLog(exception);
			showMessageToast(context, exception.getMessage());
		}
	}

	// Party Master
	private void sendDataToServer(String dataServiceUrl, EMobilePartyMaster partyMaster) throws Exception {
		// First half of the party-master sync. It reads the lock for this MID, builds the request
		// and auth token, sets the lock, and hands the request to the posting overload. A lock
		// value of 1 skips the record for this run. Every exception is logged and toasted here
		// instead of being thrown, despite the throws clause, so the caller's loop keeps going.
		try {
			long mid = partyMaster.MID;
			// Each lock read, lock write and final update opens and destroys its own SyncData, so
			// one record uses several separate storage sessions.
			byte flag = getMasterLock(mid);
			if (flag == 1) {
				return;
			}

			SyncPartyMasterRequest syncPartyMasterRequest = new SyncPartyMasterRequest();
			syncPartyMasterRequest.UserID = partyMaster.UserID;
			syncPartyMasterRequest.PartyMaster = partyMaster;

			// The token is built from the record before the lock changes, so a failure in
			// buildAuthToken leaves the stored lock value as it was.
			String authInfo = buildAuthToken(partyMaster);
			// The lock becomes 2 before the request is serialized or posted, so it already holds 2
			// whenever the network step runs or fails.
			setMasterLock(mid, (byte) 2);
			// No separator is inserted, so the base URL must not end in a slash. For example, a
			// base of "svc" gives "svc/SyncPartyMaster".
			String url = dataServiceUrl + "/SyncPartyMaster";

			sendDataToServer(url, authInfo, syncPartyMasterRequest);
		} catch (Exception exception) {
			LogHelper.writeLog(exception);
			showMessageToast(context, exception.getMessage());
		}
	}

	/**
	 * Second half of the party-master sync: posts the serialized request and records the outcome
	 * locally. When the helper's Status is -1, a new party master holding only MID, Status 1 and
	 * the helper's message as Error is written back. Otherwise the response body is parsed as
	 * SyncPartyMasterResponse and its PartyMaster is stored.
	 */
	private void sendDataToServer(String url, String authInfo, SyncPartyMasterRequest syncPartyMasterRequest)
			throws Exception {
		String requestData = serializeData(syncPartyMasterRequest);

		// The timeout is requested with the full endpoint URL, not the base URL.
		int timeOut = Configuration.getTimeOut(context, url);

		// doHttpPost receives the URL, the auth info and the body, in that array order.
		HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[] { url, authInfo, requestData });
		if (httpResult.Status == -1) {
			// Only three fields are filled and the rest of this new object keeps Java defaults.
			// updateMaster receives this partial record, keyed by the MID of the record that was
			// sent.
			EMobilePartyMaster partyMaster = new EMobilePartyMaster();

			partyMaster.Status = 1;
			partyMaster.Error = httpResult.Message;
			partyMaster.MID = syncPartyMasterRequest.PartyMaster.MID;

			updateMaster(partyMaster);
		} else {
			SyncPartyMasterResponse syncPartyMasterResponse = null;
			// A parse exception and a null result both fall into the catch below. It builds the
			// same kind of error record as the -1 branch, with the raw response text as Error, so
			// a non-null response always exists when the update line runs.
			try {
				syncPartyMasterResponse = deserializeData(httpResult.Message,
						SyncPartyMasterResponse.class);
				if (syncPartyMasterResponse == null)
					throw new Exception(httpResult.Message);
			} catch (Exception exception) {
				EMobilePartyMaster partyMaster = new EMobilePartyMaster();

				partyMaster.Status = 1;
				partyMaster.Error = httpResult.Message;
				partyMaster.MID = syncPartyMasterRequest.PartyMaster.MID;

				syncPartyMasterResponse = new SyncPartyMasterResponse();
				syncPartyMasterResponse.PartyMaster = partyMaster;
			}

			// On the success path the PartyMaster written is the one the server sent back, not the
			// object that was posted.
			updateMaster(syncPartyMasterResponse.PartyMaster);
		}
	}

	// Master method
	private void updateMaster(EMobilePartyMaster partyMaster) throws Exception {
		// Opens a SyncData store, writes the master through it, and destroys the store in finally.
		// The catch only rethrows, so the caller sees errors unchanged. The null check in finally
		// covers the case where the SyncData constructor itself threw.
		SyncData data = null;
		try {
			data = new SyncData(context);
			data.updateMaster(partyMaster);
		} catch (Exception exception) {
			throw exception;
		} finally {
			if (data != null) {
				data.destroy();
			}
		}
	}

	/**
	 * Returns the stored lock byte for a master MID; callers treat 1 as a signal to skip. The
	 * return value is computed before finally runs, so the store is destroyed only after the lock
	 * has been read.
	 */
	private byte getMasterLock(long mid) throws Exception {
		SyncData data = null;
		try {
			data = new SyncData(context);
			return data.getMasterLock(mid);
		} catch (Exception exception) {
			throw exception;
		} finally {
			if (data != null) {
				data.destroy();
			}
		}
	}

	/**
	 * Writes a lock byte for a master MID in a short-lived SyncData session. The only value this
	 * class ever passes is 2.
	 */
	private void setMasterLock(long mid, byte flag) throws Exception {
		SyncData data = null;
		try {
			data = new SyncData(context);
			data.setMasterLock(mid, flag);
		} catch (Exception exception) {
			throw exception;
		} finally {
			if (data != null) {
				data.destroy();
			}
		}
	}

	/**
	 * Lists the masters that are due for sync, passing the configured interval as an int. A null
	 * result from SyncData becomes an empty ArrayList, so callers never need to check for null.
	 */
	private List<EMobileMaster> listMasters() throws Exception {
		SyncData data = null;
		try {
			data = new SyncData(context);
			// The interval is parsed after the SyncData object exists, so a NumberFormatException
			// from a bad setting still reaches finally and destroys the store before propagating.
			List<EMobileMaster> eMobileMasterList = data.listMaster(getSyncDataInterval());
			if (eMobileMasterList == null) {
				eMobileMasterList = new ArrayList<EMobileMaster>();
			}
			return eMobileMasterList;
		} catch (Exception exception) {
			throw exception;
		} finally {
			if (data != null) {
				data.destroy();
			}
		}
	}

	// Sale Quotation
	private void sendDataToServer(String dataServiceUrl, EMobileSaleQuotationVoucher saleQuotationVoucher)
			throws Exception {
		// Sale quotations (Type 26) follow the same read-lock, build, set-lock, post sequence as
		// party masters. Here the lock is read and written through the voucher lock accessors, not
		// the master ones.
		try {
			long mid = saleQuotationVoucher.MID;
			byte flag = getVoucherLock(mid);
			if (flag == 1) {
				return;
			}

			SyncSaleQuotationVoucherRequest syncSaleQuotationVoucherRequest = new SyncSaleQuotationVoucherRequest();
			syncSaleQuotationVoucherRequest.UserID = saleQuotationVoucher.UserID;
			syncSaleQuotationVoucherRequest.SaleQuotationVoucher = saleQuotationVoucher;

			String authInfo = buildAuthToken(saleQuotationVoucher);
			// As with masters, only the value 2 is written, and it is written before the posting
			// overload runs.
			setVoucherLock(mid, (byte) 2);
			String url = dataServiceUrl + "/SyncSaleQuotationVoucher";

			sendDataToServer(url, authInfo, syncSaleQuotationVoucherRequest);
		} catch (Exception exception) {
			LogHelper.writeLog(exception);
			showMessageToast(context, exception.getMessage());
		}
	}

	/**
	 * Posting half for sale quotations. It has the same shape as the party-master version, except
	 * that every outcome ends in updateVoucher, which accepts any EMobileVoucher subtype.
	 */
	private void sendDataToServer(String url, String authInfo,
			SyncSaleQuotationVoucherRequest syncSaleQuotationVoucherRequest) throws Exception {
		String requestData = serializeData(syncSaleQuotationVoucherRequest);

		int timeOut = Configuration.getTimeOut(context, url);

		HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[] { url, authInfo, requestData });
		// Example: if the helper reports Status -1 with Message "timeout", the stored record is a
		// new EMobileSaleQuotationVoucher with Status 1, Error "timeout" and the MID of the
		// voucher that was sent.
		if (httpResult.Status == -1) {
			EMobileSaleQuotationVoucher saleQuotationVoucher = new EMobileSaleQuotationVoucher();

			saleQuotationVoucher.Status = 1;
			saleQuotationVoucher.Error = httpResult.Message;
			saleQuotationVoucher.MID = syncSaleQuotationVoucherRequest.SaleQuotationVoucher.MID;

			updateVoucher(saleQuotationVoucher);
		} else {
			SyncSaleQuotationVoucherResponse syncSaleQuotationVoucherResponse = null;
			try {
				syncSaleQuotationVoucherResponse = deserializeData(
						httpResult.Message, SyncSaleQuotationVoucherResponse.class);
				// A null parse result is turned into an exception, so it takes the same catch path
				// as an unparseable body.
				if (syncSaleQuotationVoucherResponse == null)
					throw new Exception(httpResult.Message);
			} catch (Exception exception) {
				EMobileSaleQuotationVoucher saleQuotationVoucher = new EMobileSaleQuotationVoucher();

				saleQuotationVoucher.Status = 1;
				saleQuotationVoucher.Error = httpResult.Message;
				saleQuotationVoucher.MID = syncSaleQuotationVoucherRequest.SaleQuotationVoucher.MID;

				syncSaleQuotationVoucherResponse = new SyncSaleQuotationVoucherResponse();
				syncSaleQuotationVoucherResponse.SaleQuotationVoucher = saleQuotationVoucher;
			}

			// The field read here is SaleQuotationVoucher, matching the field filled in on the
			// fallback path. A response parsed from the server supplies this field itself.
			updateVoucher(syncSaleQuotationVoucherResponse.SaleQuotationVoucher);
		}
	}

	// Sale order
	private void sendDataToServer(String dataServiceUrl, EMobileSaleOrderVoucher saleOrderVoucher) throws Exception {
		// Sale orders (Type 12) use the same sequence. The request carries the voucher in
		// SaleOrderVoucher and is posted to /SyncSaleOrderVoucher.
		try {
			long mid = saleOrderVoucher.MID;
			byte flag = getVoucherLock(mid);
			if (flag == 1) {
				return;
			}

			SyncSaleOrderVoucherRequest syncSaleOrderVoucherRequest = new SyncSaleOrderVoucherRequest();
			syncSaleOrderVoucherRequest.UserID = saleOrderVoucher.UserID;
			syncSaleOrderVoucherRequest.SaleOrderVoucher = saleOrderVoucher;

			String authInfo = buildAuthToken(saleOrderVoucher);
			// Setting the lock comes after buildAuthToken, so a failure while building the token
			// leaves this voucher's lock as it was.
			setVoucherLock(mid, (byte) 2);
			String url = dataServiceUrl + "/SyncSaleOrderVoucher";

			sendDataToServer(url, authInfo, syncSaleOrderVoucherRequest);
		} catch (Exception exception) {
			LogHelper.writeLog(exception);
			showMessageToast(context, exception.getMessage());
		}
	}

	/**
	 * Posting half for sale orders. Both failure kinds, a -1 status or an unusable body, store a
	 * record with Status 1 and the raw message as Error; a usable body stores the server's
	 * SaleOrderVoucher.
	 */
	private void sendDataToServer(String url, String authInfo, SyncSaleOrderVoucherRequest syncSaleOrderVoucherRequest)
			throws Exception {
		String requestData = serializeData(syncSaleOrderVoucherRequest);

		int timeOut = Configuration.getTimeOut(context, url);

		HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[] { url, authInfo, requestData });
		// The -1 branch skips parsing entirely, so httpResult.Message is used only as error text
		// here.
		if (httpResult.Status == -1) {
			EMobileSaleOrderVoucher saleOrderVoucher = new EMobileSaleOrderVoucher();

			saleOrderVoucher.Status = 1;
			saleOrderVoucher.Error = httpResult.Message;
			saleOrderVoucher.MID = syncSaleOrderVoucherRequest.SaleOrderVoucher.MID;

			updateVoucher(saleOrderVoucher);
		} else {
			SyncSaleOrderVoucherResponse syncSaleOrderVoucherResponse = null;
			// deserializeData is attempted only when the status is not -1, and any exception it
			// throws is absorbed by the catch below instead of reaching the caller.
			try {
				syncSaleOrderVoucherResponse = deserializeData(httpResult.Message,
						SyncSaleOrderVoucherResponse.class);
				if (syncSaleOrderVoucherResponse == null)
					throw new Exception(httpResult.Message);
			} catch (Exception exception) {
				EMobileSaleOrderVoucher saleOrderVoucher = new EMobileSaleOrderVoucher();

				saleOrderVoucher.Status = 1;
				saleOrderVoucher.Error = httpResult.Message;
				saleOrderVoucher.MID = syncSaleOrderVoucherRequest.SaleOrderVoucher.MID;

				syncSaleOrderVoucherResponse = new SyncSaleOrderVoucherResponse();
				syncSaleOrderVoucherResponse.SaleOrderVoucher = saleOrderVoucher;
			}

			updateVoucher(syncSaleOrderVoucherResponse.SaleOrderVoucher);
		}
	}

	// Sales

	private void sendDataToServer(String dataServiceUrl, EMobileSalesVoucher salesVoucher) throws Exception {
		// Type 9 rows arrive here as EMobileSalesVoucher. The request type uses the field name
		// SaleVoucher, and the endpoint path is /SyncSaleVoucher.
		try {
			long mid = salesVoucher.MID;
			// A lock value of 1 causes an immediate return; any other value, including 2 from an
			// earlier run, lets the upload go ahead.
			byte flag = getVoucherLock(mid);
			if (flag == 1) {
				return;
			}

			SyncSaleVoucherRequest syncSaleVoucherRequest = new SyncSaleVoucherRequest();
			syncSaleVoucherRequest.UserID = salesVoucher.UserID;
			syncSaleVoucherRequest.SaleVoucher = salesVoucher;

			String authInfo = buildAuthToken(salesVoucher);
			setVoucherLock(mid, (byte) 2);
			String url = dataServiceUrl + "/SyncSaleVoucher";

			sendDataToServer(url, authInfo, syncSaleVoucherRequest);
		} catch (Exception exception) {
			LogHelper.writeLog(exception);
			showMessageToast(context, exception.getMessage());
		}
	}

	/**
	 * Posting half for sales vouchers. On either failure path the stored record is an
	 * EMobileSalesVoucher carrying only MID, Status 1 and Error.
	 */
	private void sendDataToServer(String url, String authInfo, SyncSaleVoucherRequest syncSaleVoucherRequest)
			throws Exception {
		String requestData = serializeData(syncSaleVoucherRequest);

		int timeOut = Configuration.getTimeOut(context, url);

		HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[] { url, authInfo, requestData });
		if (httpResult.Status == -1) {
			EMobileSalesVoucher salesVoucher = new EMobileSalesVoucher();

			salesVoucher.Status = 1;
			salesVoucher.Error = httpResult.Message;
			salesVoucher.MID = syncSaleVoucherRequest.SaleVoucher.MID;

			updateVoucher(salesVoucher);
		} else {
			SyncSaleVoucherResponse syncSaleVoucherResponse = null;
			// The fallback below fills SaleVoucher on a new response object, so the update after
			// the try block always has a response to read from.
			try {
				syncSaleVoucherResponse = deserializeData(httpResult.Message,
						SyncSaleVoucherResponse.class);
				if (syncSaleVoucherResponse == null)
					throw new Exception(httpResult.Message);
			} catch (Exception exception) {
				EMobileSalesVoucher salesVoucher = new EMobileSalesVoucher();

				salesVoucher.Status = 1;
				salesVoucher.Error = httpResult.Message;
				salesVoucher.MID = syncSaleVoucherRequest.SaleVoucher.MID;

				syncSaleVoucherResponse = new SyncSaleVoucherResponse();
				syncSaleVoucherResponse.SaleVoucher = salesVoucher;
			}

			updateVoucher(syncSaleVoucherResponse.SaleVoucher);
		}
	}

	// Purchase Quotaion
	private void sendDataToServer(String dataServiceUrl, EMobilePurchaseQuotationVoucher purchaseQuotaionVoucher)
			throws Exception {
		// Purchase quotations (Type 27) use the same sequence. The request field is
		// PurchaseQuotationVoucher and the endpoint path is /SyncPurchaseQuotationVoucher.
		try {
			long mid = purchaseQuotaionVoucher.MID;
			byte flag = getVoucherLock(mid);
			if (flag == 1) {
				return;
			}

			SyncPurchaseQuotationVoucherRequest syncPurchaseQuotationVoucherRequest = new SyncPurchaseQuotationVoucherRequest();
			syncPurchaseQuotationVoucherRequest.UserID = purchaseQuotaionVoucher.UserID;
			syncPurchaseQuotationVoucherRequest.PurchaseQuotationVoucher = purchaseQuotaionVoucher;

			String authInfo = buildAuthToken(purchaseQuotaionVoucher);
			// The lock write opens its own SyncData session, separate from the one used for the
			// read above.
			setVoucherLock(mid, (byte) 2);
			String url = dataServiceUrl + "/SyncPurchaseQuotationVoucher";

			sendDataToServer(url, authInfo, syncPurchaseQuotationVoucherRequest);
		} catch (Exception exception) {
			LogHelper.writeLog(exception);
			showMessageToast(context, exception.getMessage());
		}
	}

	/**
	 * Posting half for purchase quotations. The flow matches the other voucher kinds: the -1
	 * status builds an error record, a parse failure or null builds the same record, and success
	 * stores the returned PurchaseQuotationVoucher.
	 */
	private void sendDataToServer(String url, String authInfo,
			SyncPurchaseQuotationVoucherRequest syncPurchaseQuotationVoucherRequest) throws Exception {
		String requestData = serializeData(syncPurchaseQuotationVoucherRequest);

		int timeOut = Configuration.getTimeOut(context, url);

		HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[] { url, authInfo, requestData });
		if (httpResult.Status == -1) {
			EMobilePurchaseQuotationVoucher purchaseQuotaionVoucher = new EMobilePurchaseQuotationVoucher();

			purchaseQuotaionVoucher.Status = 1;
			purchaseQuotaionVoucher.Error = httpResult.Message;
			purchaseQuotaionVoucher.MID = syncPurchaseQuotationVoucherRequest.PurchaseQuotationVoucher.MID;

			updateVoucher(purchaseQuotaionVoucher);
		} else {
			SyncPurchaseQuotationVoucherResponse syncPurchaseQuotationVoucherResponse = null;
			// The raw response text stays in httpResult.Message, and the fallback below copies it
			// into Error when parsing does not produce a response.
			try {
				syncPurchaseQuotationVoucherResponse = deserializeData(
						httpResult.Message, SyncPurchaseQuotationVoucherResponse.class);
				if (syncPurchaseQuotationVoucherResponse == null)
					throw new Exception(httpResult.Message);
			} catch (Exception exception) {
				EMobilePurchaseQuotationVoucher purchaseQuotaionVoucher = new EMobilePurchaseQuotationVoucher();

				purchaseQuotaionVoucher.Status = 1;
				purchaseQuotaionVoucher.Error = httpResult.Message;
				purchaseQuotaionVoucher.MID = syncPurchaseQuotationVoucherRequest.PurchaseQuotationVoucher.MID;

				syncPurchaseQuotationVoucherResponse = new SyncPurchaseQuotationVoucherResponse();
				syncPurchaseQuotationVoucherResponse.PurchaseQuotationVoucher = purchaseQuotaionVoucher;
			}

			updateVoucher(syncPurchaseQuotationVoucherResponse.PurchaseQuotationVoucher);
		}
	}

	// Purchase order
	private void sendDataToServer(String dataServiceUrl, EMobilePurchaseOrderVoucher purchaseOrderVoucher)
			throws Exception {
		// Purchase orders (Type 13) use the same sequence. The request field is
		// PurchaseOrderVoucher and the endpoint path is /SyncPurchaseOrderVoucher.
		try {
			long mid = purchaseOrderVoucher.MID;
			byte flag = getVoucherLock(mid);
			if (flag == 1) {
				return;
			}

			SyncPurchaseOrderVoucherRequest syncPurchaseOrderVoucherRequest = new SyncPurchaseOrderVoucherRequest();
			syncPurchaseOrderVoucherRequest.UserID = purchaseOrderVoucher.UserID;
			syncPurchaseOrderVoucherRequest.PurchaseOrderVoucher = purchaseOrderVoucher;

			String authInfo = buildAuthToken(purchaseOrderVoucher);
			setVoucherLock(mid, (byte) 2);
			// The path is appended to the base URL with no separator, as in every other endpoint
			// here.
			String url = dataServiceUrl + "/SyncPurchaseOrderVoucher";

			sendDataToServer(url, authInfo, syncPurchaseOrderVoucherRequest);
		} catch (Exception exception) {
			LogHelper.writeLog(exception);
			showMessageToast(context, exception.getMessage());
		}
	}

	/**
	 * Posting half for purchase orders. Whichever branch runs, exactly one updateVoucher call is
	 * made for this MID.
	 */
	private void sendDataToServer(String url, String authInfo,
			SyncPurchaseOrderVoucherRequest syncPurchaseOrderVoucherRequest) throws Exception {
		String requestData = serializeData(syncPurchaseOrderVoucherRequest);

		int timeOut = Configuration.getTimeOut(context, url);

		HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[] { url, authInfo, requestData });
		if (httpResult.Status == -1) {
			EMobilePurchaseOrderVoucher purchaseOrderVoucher = new EMobilePurchaseOrderVoucher();

			purchaseOrderVoucher.Status = 1;
			purchaseOrderVoucher.Error = httpResult.Message;
			purchaseOrderVoucher.MID = syncPurchaseOrderVoucherRequest.PurchaseOrderVoucher.MID;

			updateVoucher(purchaseOrderVoucher);
		} else {
			SyncPurchaseOrderVoucherResponse syncPurchaseOrderVoucherResponse = null;
			// Exceptions thrown while parsing stay inside this block; only an exception from
			// updateVoucher can leave this method on the success path.
			try {
				syncPurchaseOrderVoucherResponse = deserializeData(
						httpResult.Message, SyncPurchaseOrderVoucherResponse.class);
				if (syncPurchaseOrderVoucherResponse == null)
					throw new Exception(httpResult.Message);
			} catch (Exception exception) {
				EMobilePurchaseOrderVoucher purchaseOrderVoucher = new EMobilePurchaseOrderVoucher();

				purchaseOrderVoucher.Status = 1;
				purchaseOrderVoucher.Error = httpResult.Message;
				purchaseOrderVoucher.MID = syncPurchaseOrderVoucherRequest.PurchaseOrderVoucher.MID;

				syncPurchaseOrderVoucherResponse = new SyncPurchaseOrderVoucherResponse();
				syncPurchaseOrderVoucherResponse.PurchaseOrderVoucher = purchaseOrderVoucher;
			}

			updateVoucher(syncPurchaseOrderVoucherResponse.PurchaseOrderVoucher);
		}
	}

	// Purchase
	private void sendDataToServer(String dataServiceUrl, EMobilePurchaseVoucher purchaseVoucher) throws Exception {
		// Purchase vouchers (Type 2 in the voucher switch) use the same sequence. The request
		// field is PurchaseVoucher and the endpoint path is /SyncPurchaseVoucher.
		try {
			long mid = purchaseVoucher.MID;
			byte flag = getVoucherLock(mid);
			if (flag == 1) {
				return;
			}

			SyncPurchaseVoucherRequest syncPurchaseVoucherRequest = new SyncPurchaseVoucherRequest();
			syncPurchaseVoucherRequest.UserID = purchaseVoucher.UserID;
			syncPurchaseVoucherRequest.PurchaseVoucher = purchaseVoucher;

			String authInfo = buildAuthToken(purchaseVoucher);
			// The lock is written only after the request object and auth token have both been
			// built.
			setVoucherLock(mid, (byte) 2);
			String url = dataServiceUrl + "/SyncPurchaseVoucher";

			sendDataToServer(url, authInfo, syncPurchaseVoucherRequest);
		} catch (Exception exception) {
			LogHelper.writeLog(exception);
			showMessageToast(context, exception.getMessage());
		}
	}

	/**
	 * Posting half for purchase vouchers. Whatever the outcome, the record handed to updateVoucher
	 * carries the MID taken from the request's PurchaseVoucher.
	 */
	private void sendDataToServer(String url, String authInfo, SyncPurchaseVoucherRequest syncPurchaseVoucherRequest)
			throws Exception {
		String requestData = serializeData(syncPurchaseVoucherRequest);

		int timeOut = Configuration.getTimeOut(context, url);

		HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[] { url, authInfo, requestData });
		if (httpResult.Status == -1) {
			EMobileSalesVoucher purchaseVoucher = new EMobileSalesVoucher();

			purchaseVoucher.Status = 1;
			purchaseVoucher.Error = httpResult.Message;
			purchaseVoucher.MID = syncPurchaseVoucherRequest.PurchaseVoucher.MID;

			updateVoucher(purchaseVoucher);
		} else {
			SyncPurchaseVoucherResponse syncPurchaseVoucherResponse = null;
			// A null or unparseable response leads to a new EMobilePurchaseVoucher error record in
			// the catch below.
			try {
				syncPurchaseVoucherResponse = deserializeData(httpResult.Message,
						SyncPurchaseVoucherResponse.class);
				if (syncPurchaseVoucherResponse == null)
					throw new Exception(httpResult.Message);
			} catch (Exception exception) {
				EMobilePurchaseVoucher purchaseVoucher = new EMobilePurchaseVoucher();

				purchaseVoucher.Status = 1;
				purchaseVoucher.Error = httpResult.Message;
				purchaseVoucher.MID = syncPurchaseVoucherRequest.PurchaseVoucher.MID;

				syncPurchaseVoucherResponse = new SyncPurchaseVoucherResponse();
				syncPurchaseVoucherResponse.PurchaseVoucher = purchaseVoucher;
			}
			// On success the server's PurchaseVoucher is passed on unchanged to local storage.
			updateVoucher(syncPurchaseVoucherResponse.PurchaseVoucher);
		}
	}

	// Receipt
	private void sendDataToServer(String dataServiceUrl, EMobileReceiptVoucher receiptVoucher) throws Exception {
		// Receipt vouchers (Type 14) use the same sequence. The request field is ReceiptVoucher
		// and the endpoint path is /SyncReceiptVoucher.
		try {
			long mid = receiptVoucher.MID;
			byte flag = getVoucherLock(mid);
			if (flag == 1) {
				return;
			}

			SyncReceiptVoucherRequest syncReceiptVoucherRequest = new SyncReceiptVoucherRequest();
			syncReceiptVoucherRequest.UserID = receiptVoucher.UserID;
			syncReceiptVoucherRequest.ReceiptVoucher = receiptVoucher;

			String authInfo = buildAuthToken(receiptVoucher);
			// The lock value written here is 2, the same value used for every voucher kind.
			setVoucherLock(mid, (byte) 2);
			String url = dataServiceUrl + "/SyncReceiptVoucher";

			sendDataToServer(url, authInfo, syncReceiptVoucherRequest);
		} catch (Exception exception) {
			LogHelper.writeLog(exception);
			showMessageToast(context, exception.getMessage());
		}
	}

	/**
	 * Posting half for receipts. The error record built on either failure path holds only MID,
	 * Status 1 and the message text.
	 */
	private void sendDataToServer(String url, String authInfo, SyncReceiptVoucherRequest syncReceiptVoucherRequest)
			throws Exception {
		String requestData = serializeData(syncReceiptVoucherRequest);

		int timeOut = Configuration.getTimeOut(context, url);

		HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[] { url, authInfo, requestData });
		if (httpResult.Status == -1) {
			EMobileReceiptVoucher receiptVoucher = new EMobileReceiptVoucher();

			receiptVoucher.Status = 1;
			receiptVoucher.Error = httpResult.Message;
			receiptVoucher.MID = syncReceiptVoucherRequest.ReceiptVoucher.MID;

			updateVoucher(receiptVoucher);
		} else {
			SyncReceiptVoucherResponse syncReceiptVoucherResponse = null;
			// A null result is turned into an exception carrying the response text, so it follows
			// the same fallback as a parse error.
			try {
				syncReceiptVoucherResponse = deserializeData(httpResult.Message,
						SyncReceiptVoucherResponse.class);
				if (syncReceiptVoucherResponse == null)
					throw new Exception(httpResult.Message);
			} catch (Exception exception) {
				EMobileReceiptVoucher receiptVoucher = new EMobileReceiptVoucher();

				receiptVoucher.Status = 1;
				receiptVoucher.Error = httpResult.Message;
				receiptVoucher.MID = syncReceiptVoucherRequest.ReceiptVoucher.MID;

				syncReceiptVoucherResponse = new SyncReceiptVoucherResponse();
				syncReceiptVoucherResponse.ReceiptVoucher = receiptVoucher;
			}
			updateVoucher(syncReceiptVoucherResponse.ReceiptVoucher);
		}
	}

	// Payment
	private void sendDataToServer(String dataServiceUrl, EMobilePaymentVoucher paymentVoucher) throws Exception {
		// Payment vouchers (Type 19) use the same sequence. The request field is PaymentVoucher
		// and the endpoint path is /SyncPaymentVoucher.
		try {
			long mid = paymentVoucher.MID;
			byte flag = getVoucherLock(mid);
			if (flag == 1) {
				return;
			}

			SyncPaymentVoucherRequest syncPaymentVoucherRequest = new SyncPaymentVoucherRequest();
			syncPaymentVoucherRequest.UserID = paymentVoucher.UserID;
			syncPaymentVoucherRequest.PaymentVoucher = paymentVoucher;

			String authInfo = buildAuthToken(paymentVoucher);
			// The lock is written before posting, so it already holds 2 by the time the request
			// reaches the network.
			setVoucherLock(mid, (byte) 2);
			String url = dataServiceUrl + "/SyncPaymentVoucher";

			sendDataToServer(url, authInfo, syncPaymentVoucherRequest);
		} catch (Exception exception) {
			LogHelper.writeLog(exception);
			showMessageToast(context, exception.getMessage());
		}
	}

	/**
	 * Posting half for payments. The timeout is looked up with the full /SyncPaymentVoucher URL
	 * before the POST is made.
	 */
	private void sendDataToServer(String url, String authInfo, SyncPaymentVoucherRequest syncPaymentVoucherRequest)
			throws Exception {
		String requestData = serializeData(syncPaymentVoucherRequest);

		int timeOut = Configuration.getTimeOut(context, url);

		HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[] { url, authInfo, requestData });
		if (httpResult.Status == -1) {
			EMobilePaymentVoucher paymentVoucher = new EMobilePaymentVoucher();

			paymentVoucher.Status = 1;
			paymentVoucher.Error = httpResult.Message;
			paymentVoucher.MID = syncPaymentVoucherRequest.PaymentVoucher.MID;

			updateVoucher(paymentVoucher);
		} else {
			SyncPaymentVoucherResponse syncPaymentVoucherResponse = null;
			// Parsing failures stay local; the fallback response built below is what the following
			// update stores.
			try {
				syncPaymentVoucherResponse = deserializeData(httpResult.Message,
						SyncPaymentVoucherResponse.class);
				if (syncPaymentVoucherResponse == null)
					throw new Exception(httpResult.Message);
			} catch (Exception exception) {
				EMobilePaymentVoucher paymentVoucher = new EMobilePaymentVoucher();

				paymentVoucher.Status = 1;
				paymentVoucher.Error = httpResult.Message;
				paymentVoucher.MID = syncPaymentVoucherRequest.PaymentVoucher.MID;

				syncPaymentVoucherResponse = new SyncPaymentVoucherResponse();
				syncPaymentVoucherResponse.PaymentVoucher = paymentVoucher;
			}
			updateVoucher(syncPaymentVoucherResponse.PaymentVoucher);
		}
	}

	// Journal
	private void sendDataToServer(String dataServiceUrl, EMobileJournalVoucher journalVoucher) throws Exception {
		// Journal vouchers (Type 16) use the same sequence. The request field is JournalVoucher
		// and the endpoint path is /SyncJournalVoucher.
		try {
			long mid = journalVoucher.MID;
			byte flag = getVoucherLock(mid);
			if (flag == 1) {
				return;
			}

			SyncJournalVoucherRequest syncJournalVoucherRequest = new SyncJournalVoucherRequest();
			syncJournalVoucherRequest.UserID = journalVoucher.UserID;
			syncJournalVoucherRequest.JournalVoucher = journalVoucher;

			String authInfo = buildAuthToken(journalVoucher);
			// As in the other overloads, an exception at this point or later is logged and toasted
			// by the catch below, and is not passed back to SyncVouchers.
			setVoucherLock(mid, (byte) 2);
			String url = dataServiceUrl + "/SyncJournalVoucher";

			sendDataToServer(url, authInfo, syncJournalVoucherRequest);
		} catch (Exception exception) {
			LogHelper.writeLog(exception);
			showMessageToast(context, exception.getMessage());
		}
	}

	/**
	 * Posting half for journals. It writes exactly one JournalVoucher back per call: either the
	 * server's or a Status 1 error record keyed by MID.
	 */
	private void sendDataToServer(String url, String authInfo, SyncJournalVoucherRequest syncJournalVoucherRequest)
			throws Exception {
		String requestData = serializeData(syncJournalVoucherRequest);

		int timeOut = Configuration.getTimeOut(context, url);

		HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[] { url, authInfo, requestData });
		if (httpResult.Status == -1) {
			EMobileJournalVoucher journalVoucher = new EMobileJournalVoucher();

			journalVoucher.Status = 1;
			journalVoucher.Error = httpResult.Message;
			journalVoucher.MID = syncJournalVoucherRequest.JournalVoucher.MID;

			updateVoucher(journalVoucher);
		} else {
			SyncJournalVoucherResponse syncJournalVoucherResponse = null;
			// The response class passed here decides the parsed type; its JournalVoucher field is
			// what gets stored.
			try {
				syncJournalVoucherResponse = deserializeData(httpResult.Message,
						SyncJournalVoucherResponse.class);
				if (syncJournalVoucherResponse == null)
					throw new Exception(httpResult.Message);
			} catch (Exception exception) {
				EMobileJournalVoucher journalVoucher = new EMobileJournalVoucher();

				journalVoucher.Status = 1;
				journalVoucher.Error = httpResult.Message;
				journalVoucher.MID = syncJournalVoucherRequest.JournalVoucher.MID;

				syncJournalVoucherResponse = new SyncJournalVoucherResponse();
				syncJournalVoucherResponse.JournalVoucher = journalVoucher;
			}
			updateVoucher(syncJournalVoucherResponse.JournalVoucher);
		}
	}

	// Debit Note
	private void sendDataToServer(String dataServiceUrl, EMobileDebitNoteVoucher debitNoteVoucher) throws Exception {
		// Debit notes (Type 17) use the same sequence. The request field is DebitNoteVoucher and
		// the endpoint path is /SyncDebitNoteVoucher.
		try {
			long mid = debitNoteVoucher.MID;
			byte flag = getVoucherLock(mid);
			if (flag == 1) {
				return;
			}

			SyncDebitNoteVoucherRequest syncDebitNoteVoucherRequest = new SyncDebitNoteVoucherRequest();
			syncDebitNoteVoucherRequest.UserID = debitNoteVoucher.UserID;
			syncDebitNoteVoucherRequest.DebitNoteVoucher = debitNoteVoucher;

			String authInfo = buildAuthToken(debitNoteVoucher);
			// Setting the lock after the auth token is built means a token failure leaves the lock
			// as it was.
			setVoucherLock(mid, (byte) 2);
			String url = dataServiceUrl + "/SyncDebitNoteVoucher";

			sendDataToServer(url, authInfo, syncDebitNoteVoucherRequest);
		} catch (Exception exception) {
			LogHelper.writeLog(exception);
			showMessageToast(context, exception.getMessage());
		}
	}

	/**
	 * Posting half for debit notes. Both failure kinds store an EMobileDebitNoteVoucher with
	 * Status 1 and the helper's message as Error.
	 */
	private void sendDataToServer(String url, String authInfo, SyncDebitNoteVoucherRequest syncDebitNoteVoucherRequest)
			throws Exception {
		String requestData = serializeData(syncDebitNoteVoucherRequest);

		int timeOut = Configuration.getTimeOut(context, url);

		HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[] { url, authInfo, requestData });
		if (httpResult.Status == -1) {
			EMobileDebitNoteVoucher debitNoteVoucher = new EMobileDebitNoteVoucher();

			debitNoteVoucher.Status = 1;
			debitNoteVoucher.Error = httpResult.Message;
			debitNoteVoucher.MID = syncDebitNoteVoucherRequest.DebitNoteVoucher.MID;

			updateVoucher(debitNoteVoucher);
		} else {
			SyncDebitNoteVoucherResponse syncDebitNoteVoucherResponse = null;
			// Only a non-null parsed response skips the fallback below.
			try {
				syncDebitNoteVoucherResponse = deserializeData(httpResult.Message,
						SyncDebitNoteVoucherResponse.class);
				if (syncDebitNoteVoucherResponse == null)
					throw new Exception(httpResult.Message);
			} catch (Exception exception) {
				EMobileDebitNoteVoucher debitNoteVoucher = new EMobileDebitNoteVoucher();

				debitNoteVoucher.Status = 1;
				debitNoteVoucher.Error = httpResult.Message;
				debitNoteVoucher.MID = syncDebitNoteVoucherRequest.DebitNoteVoucher.MID;

				syncDebitNoteVoucherResponse = new SyncDebitNoteVoucherResponse();
				syncDebitNoteVoucherResponse.DebitNoteVoucher = debitNoteVoucher;
			}
			updateVoucher(syncDebitNoteVoucherResponse.DebitNoteVoucher);
		}
	}

	// Credit Note
	private void sendDataToServer(String dataServiceUrl, EMobileCreditNoteVoucher creditNoteVoucher) throws Exception {
		// Credit notes (Type 18) use the same sequence. The request field is CreditNoteVoucher and
		// the endpoint path is /SyncCreditNoteVoucher.
		try {
			long mid = creditNoteVoucher.MID;
			byte flag = getVoucherLock(mid);
			if (flag == 1) {
				return;
			}

			SyncCreditNoteVoucherRequest syncSyncCreditNoteVoucherRequest = new SyncCreditNoteVoucherRequest();
			syncSyncCreditNoteVoucherRequest.UserID = creditNoteVoucher.UserID;
			syncSyncCreditNoteVoucherRequest.CreditNoteVoucher = creditNoteVoucher;

			String authInfo = buildAuthToken(creditNoteVoucher);
			// The lock is set to 2 before the request is handed to the posting overload.
			setVoucherLock(mid, (byte) 2);
			String url = dataServiceUrl + "/SyncCreditNoteVoucher";

			sendDataToServer(url, authInfo, syncSyncCreditNoteVoucherRequest);
		} catch (Exception exception) {
			LogHelper.writeLog(exception);
			showMessageToast(context, exception.getMessage());
		}
	}

	/**
	 * Posting half for credit notes. Any exception from serializing, the timeout lookup, the POST
	 * or updateVoucher propagates to the outer overload, which logs and toasts it.
	 */
	private void sendDataToServer(String url, String authInfo,
			SyncCreditNoteVoucherRequest syncSyncCreditNoteVoucherRequest) throws Exception {
		String requestData = serializeData(syncSyncCreditNoteVoucherRequest);

		int timeOut = Configuration.getTimeOut(context, url);

		HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[] { url, authInfo, requestData });
		if (httpResult.Status == -1) {
			EMobileCreditNoteVoucher creditNoteVoucher = new EMobileCreditNoteVoucher();

			creditNoteVoucher.Status = 1;
			creditNoteVoucher.Error = httpResult.Message;
			creditNoteVoucher.MID = syncSyncCreditNoteVoucherRequest.CreditNoteVoucher.MID;

			updateVoucher(creditNoteVoucher);
		} else {
			SyncCreditNoteVoucherResponse syncCreditNoteVoucherResponse = null;
			// Parse errors and a null result both lead to the fallback below, which stores the raw
			// response text as Error.
			try {
				syncCreditNoteVoucherResponse = deserializeData(httpResult.Message,
						SyncCreditNoteVoucherResponse.class);
				if (syncCreditNoteVoucherResponse == null)
					throw new Exception(httpResult.Message);
			} catch (Exception exception) {
				EMobileCreditNoteVoucher creditNoteVoucher = new EMobileCreditNoteVoucher();

				creditNoteVoucher.Status = 1;
				creditNoteVoucher.Error = httpResult.Message;
				creditNoteVoucher.MID = syncSyncCreditNoteVoucherRequest.CreditNoteVoucher.MID;

				syncCreditNoteVoucherResponse = new SyncCreditNoteVoucherResponse();
				syncCreditNoteVoucherResponse.CreditNoteVoucher = creditNoteVoucher;
			}
			updateVoucher(syncCreditNoteVoucherResponse.CreditNoteVoucher);
		}
	}

	// Vouchers method
	private void updateVoucher(EMobileVoucher voucher) throws Exception {
		// Writes any EMobileVoucher subtype through a short-lived SyncData session that is
		// destroyed in finally. Every voucher posting overload funnels its result through here,
		// both error records and server responses.
		SyncData data = null;
		try {
			data = new SyncData(context);
			data.updateVoucher(voucher);
		} catch (Exception exception) {
			throw exception;
		} finally {
			if (data != null) {
				data.destroy();
			}
		}
	}

	/**
	 * Returns the stored lock byte for a voucher MID; each voucher overload skips the record when
	 * this returns 1. The store is destroyed after the value has been read.
	 */
	private byte getVoucherLock(long mid) throws Exception {
		SyncData data = null;
		try {
			data = new SyncData(context);
			return data.getVoucherLock(mid);
		} catch (Exception exception) {
			throw exception;
		} finally {
			if (data != null) {
				data.destroy();
			}
		}
	}

	/**
	 * Writes a lock byte for a voucher MID in its own SyncData session. Every caller in this class
	 * passes 2.
	 */
	private void setVoucherLock(long mid, byte flag) throws Exception {
		SyncData data = null;
		try {
			data = new SyncData(context);
			data.setVoucherLock(mid, flag);
		} catch (Exception exception) {
			throw exception;
		} finally {
			if (data != null) {
				data.destroy();
			}
		}
	}

	/**
	 * Lists the vouchers that are due for sync, using the same configured interval as the master
	 * listing. A null result becomes an empty ArrayList, so SyncVouchers can call size() directly.
	 */
	private List<EMobileVoucher> listVouchers() throws Exception {
		SyncData data = null;
		try {
			data = new SyncData(context);
			List<EMobileVoucher> eMobileVoucherList = data.listVoucher(getSyncDataInterval());
			if (eMobileVoucherList == null) {
				eMobileVoucherList = new ArrayList<EMobileVoucher>();
			}
			return eMobileVoucherList;
		} catch (Exception exception) {
			throw exception;
		} finally {
			if (data != null) {
				data.destroy();
			}
		}
	}

	/**
	 * Parses the interval setting as a base-10 int; for example "15" gives 15. A null or
	 * non-numeric value makes Integer.parseInt throw, which aborts that listing pass.
	 */
	private int getSyncDataInterval() throws Exception {
		return Integer.parseInt(Configuration.getSyncDataInterval(context));
	}
}
