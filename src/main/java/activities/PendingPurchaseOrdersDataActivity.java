/*
 * Shows a pending purchase orders report read from a saved file, and lets the user open an order
 * or share the report as a PDF. onCreate binds the labels and list, then calls loadData, which
 * creates the MobileReports helper and reads and deserializes the file named by the FilePath
 * extra. populateReport then fills any missing parts with empty objects, stores the report, and
 * fills the totals and the list. Menu share actions go through optionMenuClick to shareReport,
 * which needs both bal and report already set by that load path.
 */
package activities;

import adapters.PendingPurchaseOrdersAdapter;

import aloof.peddle.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import business.MobileCompanyFull;
import business.MobileReports;

import com.google.android.gms.ads.AdSize;

import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileOrder;
import entities.EMobilePendingPurchaseOrders;

import java.io.File;
import java.util.ArrayList;

import responses.PendingPurchaseOrdersResponse;

import utilities.LogHelper;
import utilities.Utility;

public class PendingPurchaseOrdersDataActivity extends ActivityBase 
{	
	/**
	 * Created in loadData and used again by shareReport to build the PDF; stays null if onCreate
	 * fails before loadData runs.
	 */
	MobileReports bal;
	/**
	 * The report shown on screen, kept so shareReport can render the same data into the PDF.
	 */
	EMobilePendingPurchaseOrders report;
	PendingPurchaseOrdersAdapter adapter;
	
	@Override
	public void onDestroy() { try { super.onDestroy();
		// bal is null when loadData was never reached, so this guard keeps destroy from being
		// called on nothing.
		if (bal != null)
			bal.destroy();
		} catch (Exception e) { LogHelper.writeLog(e); showMessageBox(e.getMessage()); } }
		
	@Override
	public void onBackPressed() { super.close(); }
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) { 
		MenuInflater menuInflater = getMenuInflater(); 
		// Boolean.parseBoolean gives true only for the text true in any letter case; a missing
		// Mode extra gives false and selects report_action_menu_1.
		if (Boolean.parseBoolean(getIntent().getStringExtra("Mode")))
			menuInflater.inflate(R.menu.report_action_menu, menu); 
		else
			menuInflater.inflate(R.menu.report_action_menu_1, menu);
		return true; 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			// The online and offline items only tell the user which mode is showing, read from the
			// same Mode extra; every other item goes to optionMenuClick.
			if (item.getItemId() == R.id.offline_menu || item.getItemId() == R.id.online_menu)
				showMessageBox(String.format("You are seeing %s report.", Boolean.parseBoolean(getIntent().getStringExtra("Mode")) ? "Online".toUpperCase() : "Offline".toUpperCase()));
			else
				optionMenuClick(item.getItemId());
		}					
		catch (Exception e) { LogHelper.writeLog(e); showMessageBox(e.getMessage()); return super.onOptionsItemSelected(item); }			
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { try { super.onCreate(savedInstanceState, R.layout.inv_pending_purchase_order_data_screen);		
		super.loadAds(findViewById(R.id.adContainer), R.string.pending_purchase_orders_screen_ad_unit_id, AdSize.SMART_BANNER);
		lblTotalPendingQuantity = (TextView)findViewById(R.id.lblTotalPendingQuantity);
		lblTotalPendingAmount = (TextView)findViewById(R.id.lblTotalPendingAmount);
		lblCount = (TextView)findViewById(R.id.lblCount);
		lstData = (ListViewEx)findViewById(R.id.lstData);
		// Runs last so the labels and list are bound before populateReport writes to them; any
		// exception thrown inside, such as a bad SID, is caught below and shown in a message box.
		loadData();
		} catch (Exception e) { LogHelper.writeLog(e); showMessageBox(e.getMessage()); } }
	
	TextView lblTotalPendingQuantity, lblTotalPendingAmount, lblCount;
	ListViewEx lstData;
	
	private void loadData() throws Exception
	{
		bal = new MobileReports(this);
		String filePath = getIntent().getStringExtra("FilePath");
		// A null or empty FilePath skips loading and passes null, which populateReport turns into
		// a report with an empty order list.
		PendingPurchaseOrdersResponse pendingPurchaseOrdersResponse = filePath != null && !filePath.isEmpty() ? deserializeData(bal.load(filePath), PendingPurchaseOrdersResponse.class) : null;
		populateReport(pendingPurchaseOrdersResponse);
	}
	
	private void populateReport(PendingPurchaseOrdersResponse pendingPurchaseOrdersResponse)
	{		
		// Each level is filled in when missing, so the code below can read report fields and hand
		// report.Orders to the adapter without null checks.
		if (pendingPurchaseOrdersResponse == null)
			pendingPurchaseOrdersResponse = new PendingPurchaseOrdersResponse();
		if (pendingPurchaseOrdersResponse.PendingPurchaseOrders == null)
			pendingPurchaseOrdersResponse.PendingPurchaseOrders = new EMobilePendingPurchaseOrders();
		if (pendingPurchaseOrdersResponse.PendingPurchaseOrders.Orders == null)
			pendingPurchaseOrdersResponse.PendingPurchaseOrders.Orders = new ArrayList<EMobileOrder>();
		report = pendingPurchaseOrdersResponse.PendingPurchaseOrders;
		
		MobileCompanyFull busCompany = new MobileCompanyFull(this);
		// SID must hold a number; Long.parseLong throws on a missing or non-numeric value, which
		// stops the labels and list from being filled.
		long sessionId = Long.parseLong(getIntent().getStringExtra("SID"));
		EMobileCompanyFull company = busCompany.getCompany(cache.getUserId(), sessionId);
		
		// Negative totals are shown without their sign: a quantity of -4.5 is passed as 4.5 to
		// roundOff3Decimal, and both branches set the same colour.
		if (report.TotalPendingQuantity < 0)
		{
			lblTotalPendingQuantity.setText(String.valueOf(Utility.roundOff3Decimal(company.CountryCode, report.TotalPendingQuantity * -1)));
			lblTotalPendingQuantity.setTextColor(getResourceColor(R.color.brown));
		}
		else
		{
			lblTotalPendingQuantity.setText(String.valueOf(Utility.roundOff3Decimal(company.CountryCode, report.TotalPendingQuantity)));
			lblTotalPendingQuantity.setTextColor(getResourceColor(R.color.brown));
		}
		if (report.TotalPendingAmount < 0)
		{
			lblTotalPendingAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalPendingAmount * -1));
			lblTotalPendingAmount.setTextColor(getResourceColor(R.color.blue));
		}
		else
		{
			lblTotalPendingAmount.setText(Utility.roundOff3Decimal(company.CountryCode, report.TotalPendingAmount));
			lblTotalPendingAmount.setTextColor(getResourceColor(R.color.blue));
		}
		lblCount.setText(String.valueOf(report.OrderCount));

		// The adapter gets the report's own order list, so the click listener can map a row
		// position back to its EMobileOrder through adapter.getItem.
		adapter = new PendingPurchaseOrdersAdapter(this, report.Orders, company.CountryCode);
		lstData.setAdapter(adapter);
		lstData.setOnItemClickListener(onItemClickListener); 
	}
	
	/**
	 * Opens ItemDetailsActivity for the clicked order, passing the order object with Type 55 and
	 * Value First; it is attached only once the adapter exists.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() { @Override public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{ try { EMobileOrder item = adapter.getItem(position);
			
				Intent intent = new Intent(PendingPurchaseOrdersDataActivity.this, ItemDetailsActivity.class);
				intent.putExtra("Type", String.valueOf(55));
				intent.putExtra("Item", item);
				intent.putExtra("Value", "First");
				navigateFromRightToLeft(intent, false);

				} catch (Exception e) { LogHelper.writeLog(e); showMessageBox(e.getMessage()); } } };	
	
	private void optionMenuClick(int menuId)
	{
		// Each case has its own catch, so a failed share is logged and shown here instead of
		// reaching onOptionsItemSelected; ids not listed do nothing.
		switch (menuId)
		{
			case R.id.print: try { showMessageToast("Coming soon..."); } catch (Exception e) { LogHelper.writeLog(e); showMessageBox(e.getMessage()); } break;
			case R.id.email: try { shareReport(menuId); } catch (Exception e) { LogHelper.writeLog(e); showMessageBox(e.getMessage()); } break;
			case R.id.whatsapp: try { shareReport(menuId); } catch (Exception e) { LogHelper.writeLog(e); showMessageBox(e.getMessage()); } break;
			case R.id.whatsappb: try { shareReport(menuId); } catch (Exception e) { LogHelper.writeLog(e); showMessageBox(e.getMessage()); } break;
		}
	}
	
	private void shareReport(int menuId) throws Exception
	{
		// The company is looked up again only for its country code, which both createPdf and the
		// on-screen totals use.
		MobileCompanyFull busCompany = new MobileCompanyFull(this);
		long sessionId = Long.parseLong(getIntent().getStringExtra("SID"));
		EMobileCompanyFull company = busCompany.getCompany(cache.getUserId(), sessionId);
		// The false flag is what this screen passes to createPdf; the returned path is wrapped in
		// a File for whichever channel the menu id picked.
		String filePath = bal.createPdf(report, false, company.CountryCode);
		
		switch (menuId)
		{
			case R.id.email: sendEmail("", "Pending Purchase Orders", "PFA", new File(filePath)); break;
			case R.id.whatsapp: sendWhatsApp(new File(filePath)); break;
			case R.id.whatsappb: sendWhatsAppB(new File(filePath)); break;
		}
	}
}
