package activities;

import adapters.ParameterItemAdapter;
import adapters.PurchaseOrderItemAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import business.Configuration;
import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobileParameter;
import business.MobilePurchaseOrderVoucher;
import business.SyncData;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;
import controls.SignatureView;

import entities.EKeyValuePair;
import entities.EKeyValuePairEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileMasterFull;
import entities.EMobileParameter;
import entities.EMobileParameterValue;
import entities.EMobilePurchaseOrderVoucher;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import requests.SyncPurchaseOrderVoucherRequest;
import requests.TestConnectionRequest;

import responses.SyncPurchaseOrderVoucherResponse;
import responses.TestConnectionResponse;

import utilities.Constants;
import utilities.HttpResult;
import utilities.LogHelper;
import utilities.ServiceHelper;
import utilities.Utility;

/**
 * Edits one saved purchase order, chosen by the "MID" intent extra, across Header, Item and, with
 * the enforce-signature permission, Signature tabs. The voucher is locked while this screen holds
 * it and unlocked on the double BACK exit. It can be saved, deleted, shared as text and synced;
 * syncing first tests the connection, then uploads to the data service that answered.
 */
public class EditPurchaseOrderVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener
{
	TabHost tabHost;
	
	DateTimePickerEx dtpDate;
	EditTextEx txtNumber;
	DropDownListEx ddlCompany;
	DropDownListEx ddlSeries;
	DropDownListEx ddlParty;
	TextView lblOutstanding;
	RelativeLayout pnlPurchaseType;
	DropDownListEx ddlPurchaseType;
	RelativeLayout pnlGodown;
	DropDownListEx ddlGodown;
	EditText txtNarration;
	
	ListViewEx lstItems;
	ImageView btnAdd;
	TextView lblCount;
	TextView lblGrandTotal;
	
	CheckBox chkIgnoreSignature;
	TextView lblClearSignature;
	SignatureView svSignature;
	
	DropDownListEx ddlItem;
	TextView lblStock;
	DropDownListEx ddlUnit;
	EditText txtQuantity;
	TextView lblParameter;
	EditText txtPrice;
	TextView lblMrp;
	EditText txtAmount;
	EditText txtDescription1;
	
	TextView lblParameter1;
	EditText txtParameter1;
	TextView lblParameter2;
	EditText txtParameter2;
	TextView lblParameter3;
	EditText txtParameter3;
	
	DropDownListEx ddlParameter1;
	DropDownListEx ddlParameter2;
	DropDownListEx ddlParameter3;
	
	EditText txtParameterQuantity;
	View.OnClickListener btnAddClickListener;
		
	ImageView btnAddParameter;
	ListView lstParameters;
	ParameterItemAdapter parameterAdapter;
	
	SparseBooleanArray selected;
    PurchaseOrderItemAdapter adapter;
	
	MobilePurchaseOrderVoucher bal;
	EMobilePurchaseOrderVoucher voucherInfo;
	EMobileCompanyFull companyInfo;
	boolean firstTimeEdit;
	boolean signLocChangesSaved;
	List<EMobileItem> itemInfo;
	List<EMobileItemParameter> parameterList;
	
	public EditPurchaseOrderVoucherActivity()
	{
		// Opens the item dialog for a new entry, since no ddlItem tag is set on this path.
		btnAddClickListener = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				try
				{
					openItemPopup();
				}
				catch(Exception ex)
				{
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}
			}
		};
	}
		
	@Override
    public void onDestroy()
	{
		try
		{
			super.onDestroy();
			
			// bal is null when onCreate failed before loadData created it.
			if(this.bal != null)
			{
				if(this.voucherInfo != null)
					this.bal.setLock(this.voucherInfo.MID, (byte)0);
				this.bal.destroy();
			}
		}
		catch(Exception ex)
		{
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}
	
	@Override
    public void onBackPressed()
	{
		try
		{
			// On a first-time edit the signature must be saved before leaving. If that save fails
			// validation, the BACK press is consumed and the screen stays open.
			if(this.firstTimeEdit && !this.signLocChangesSaved)
			{
				if(!saveVoucherInterim(true))
					return;
			}
			
			// A second BACK within 2000 ms releases the lock set by initializeVoucher and closes
			// the screen.
			if(backPressed + BACK_PRESS_DELAY > System.currentTimeMillis())
			{
				this.bal.setLock(this.voucherInfo.MID, (byte)0);
				
				super.close();
			}
			
			else
			{
				showMessageToast("Press BACK again to exit", false);
			}
			
			backPressed = System.currentTimeMillis();
		}
		catch(Exception ex)
		{
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        
        // A synced voucher (Status 2) gets its own menu. invalidateOptionsMenu after a sync runs
        // this again, so the menu switches without reopening the screen.
        if(this.voucherInfo.Status == 2)
        	inflater.inflate(R.menu.voucher_action_menu_1, menu);
        
        else
        	inflater.inflate(R.menu.voucher_action_menu_2, menu);
        
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
	        int itemId = item.getItemId();
	        
	        if(itemId == R.id.save_menu)
	        {
	        	saveVoucher();
	        	
	        	return true;
	        }
	        
	        optionMenuClick(itemId);
		}
		catch(Exception ex)
		{
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}

        return super.onOptionsItemSelected(item);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		try
		{
			super.onCreate(savedInstanceState, R.layout.inv_edit_purchase_order_voucher_screen, true);
			super.loadAds(findViewById(R.id.adContainer), R.string.edit_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);
			
			this.tabHost = (TabHost)findViewById(R.id.tabHost);
			this.tabHost.setOnTabChangedListener(this);
			this.tabHost.setup();
			
			TabHost.TabSpec headerSpec = tabHost.newTabSpec("Header");
			headerSpec.setIndicator("Header");
			headerSpec.setContent(R.id.header_tab);
			
			TabHost.TabSpec itemSpec = tabHost.newTabSpec("Item");
			itemSpec.setIndicator("Item");
			itemSpec.setContent(R.id.item_tab);
			
			TabHost.TabSpec signatureSpec = tabHost.newTabSpec("Signature");
			signatureSpec.setIndicator("Signature");
			signatureSpec.setContent(R.id.signature_tab);
			
			tabHost.addTab(headerSpec);
			tabHost.addTab(itemSpec);
			
			// The Signature tab exists only for users with the enforce-signature permission.
			if(userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId()))
				tabHost.addTab(signatureSpec);
			
			this.dtpDate = (DateTimePickerEx)findViewById(R.id.dtpDate);
			this.txtNumber = (EditTextEx)findViewById(R.id.txtNumber);
			this.ddlCompany = (DropDownListEx)findViewById(R.id.ddlCompany);
			this.ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
			this.ddlSeries = (DropDownListEx)findViewById(R.id.ddlSeries);
			this.ddlParty = (DropDownListEx)findViewById(R.id.ddlParty);
			this.ddlParty.setOnItemClickListener(ddlPartyClickListener);
			this.lblOutstanding = (TextView)findViewById(R.id.lblOutstanding);
			this.pnlPurchaseType = (RelativeLayout)findViewById(R.id.pnlPurchaseType);
			this.ddlPurchaseType = (DropDownListEx)findViewById(R.id.ddlPurchaseType);
			this.pnlGodown = (RelativeLayout)findViewById(R.id.pnlGodown);
			this.ddlGodown = (DropDownListEx)findViewById(R.id.ddlGodown);
			this.txtNarration = (EditText)findViewById(R.id.txtNarration);
			this.lstItems = (ListViewEx)findViewById(R.id.lstItems);
			this.btnAdd = (ImageView)findViewById(R.id.btnAdd);
			this.btnAdd.setOnClickListener(btnAddClickListener);
			this.lblCount = (TextView)findViewById(R.id.lblCount);
			this.lblGrandTotal = (TextView)findViewById(R.id.lblGrandTotal);
			this.chkIgnoreSignature = (CheckBox)findViewById(R.id.chkIgnoreSignature);
			this.chkIgnoreSignature.setOnCheckedChangeListener(chkIgnoreSignCheckedListener);
			this.lblClearSignature = (TextView)findViewById(R.id.lblClearSignature);
			this.lblClearSignature.setOnClickListener(lblClearSignClickListener);
			this.svSignature = (SignatureView)findViewById(R.id.svSignature);

			loadData();
		}
		catch(Exception ex)
		{
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
    }
	
	private void loadData() throws Exception
	{
		// bal lives as long as the screen and is released in onDestroy.
		this.bal = new MobilePurchaseOrderVoucher(this);
		// The voucher must be loaded before loadCompanies, which preselects its company. The
		// company then stays fixed, and the closing preserveHeader copies the initial selections
		// back into voucherInfo.
		initializeVoucher();
		loadCompanies(cache.getUserId());
		this.ddlCompany.setEnabled(false);
		preserveHeader();
	}
			
	public void onTabChanged(String tabId)
	{
		try
		{
			// Tab 0 is Header. Moving to any other tab copies the header into voucherInfo.
			if(this.tabHost.getCurrentTab() != 0)
			{
				preserveHeader();
			}
		}
		catch(Exception ex)
		{
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}
	
	private void loadCompanies(long userId) throws Exception
	{
		MobileCompanyFull _company = null;
		List<EMobileCompanyFull> collection = null;
		
		try
		{
			// Each lookup opens its own MobileCompanyFull and releases it in finally, even when
			// the listing throws.
			_company = new MobileCompanyFull(this);
			collection = _company.listCompany(userId);
		}
		finally
		{
			if(_company != null)
				_company.destroy();
		}
		
		if(collection == null)
			collection = new ArrayList<EMobileCompanyFull>();
		
		// The placeholder at index 0 means the first real company sits at index 1.
		collection.add(0, (EMobileCompanyFull)getDefaultCompanyDataObject());
		
		ArrayAdapterEx<EMobileCompanyFull> adapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, collection, null);
	    this.ddlCompany.setAdapter(adapter, collection);
	    
	    // The voucher's own company is selected; if it is no longer listed, nothing is selected.
	    int position = super.getCompanyPosition(collection, this.voucherInfo.CompanyID);
	    
	    if(position >= 0)
	    	this.ddlCompany.setSelectedItem(position);
	}
	
	private void loadSeries(long userId, long companyId) throws Exception
	{
		MobileMasterFull _master = null;
		List<EMobileMasterFull> collection = null;
		
		try
		{
			_master = new MobileMasterFull(this);
			collection = _master.listSeries(userId, companyId, this.voucherInfo.Type);
		}
		finally
		{
			if(_master != null)
				_master.destroy();
		}
		
		if(collection == null)
			collection = new ArrayList<EMobileMasterFull>();
		
		collection.add(0, (EMobileMasterFull)getDefaultMasterDataObject());
		
		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, collection, null);
	    this.ddlSeries.setAdapter(adapter, collection);
	    
	    int position = super.getMasterPosition(collection, this.voucherInfo.SeriesCode);
	    
	    if(position >= 0)
	    	this.ddlSeries.setSelectedItem(position);
	}
	
	private void loadDate(long userId, long companyId) throws Exception
	{
		// The stored date is shown; without a company the date is cleared.
		if(companyId > 0)
			this.dtpDate.setDateString(this.voucherInfo.DateString);
		
		else
			this.dtpDate.setText("");
	}
	
	private void loadNumber(long userId, long companyId) throws Exception
	{
		if(companyId > 0)
			this.txtNumber.setText(this.voucherInfo.Number);
		
		else
			this.txtNumber.setText("");
	}
	
	private void loadParties(long userId, long companyId) throws Exception
	{
		MobileMasterFull _master = null;
		List<EMobileMasterFull> collection = null;
		
		try
		{
			_master = new MobileMasterFull(this);
			collection = _master.listPartyAccounts(userId, companyId);
		}
		finally
		{
			if(_master != null)
				_master.destroy();
		}
		
		if(collection == null)
			collection = new ArrayList<EMobileMasterFull>();
		
		collection.add(0, (EMobileMasterFull)getDefaultMasterDataObject());
		
		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, collection, "Alias");
	    this.ddlParty.setAdapter(adapter, collection);
	    
	    int position = super.getMasterPosition(collection, this.voucherInfo.PartyCode);
	    
	    if(position >= 0)
	    	this.ddlParty.setSelectedItem(position);
	}
	
	private void loadPurchaseTypes(long userId, long companyId) throws Exception
	{
		MobileMasterFull _master = null;
		List<EMobileMasterFull> collection = null;
		
		try
		{
			_master = new MobileMasterFull(this);
			collection = _master.listPurchaseTypes(userId, companyId);
		}
		finally
		{
			if(_master != null)
				_master.destroy();
		}
		
		if(collection == null)
			collection = new ArrayList<EMobileMasterFull>();
		
		collection.add(0, (EMobileMasterFull)getDefaultMasterDataObject());
		
		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, collection, null);
	    this.ddlPurchaseType.setAdapter(adapter, collection);
	    
	    int position = super.getMasterPosition(collection, this.voucherInfo.PurchaseTypeCode);
	    
	    if(position >= 0)
	    	this.ddlPurchaseType.setSelectedItem(position);
	}
	
	private void loadGodowns(long userId, long companyId) throws Exception
	{
		MobileMasterFull _master = null;
		List<EMobileMasterFull> collection = null;
		
		try
		{
			_master = new MobileMasterFull(this);
			collection = _master.listGodowns(userId, companyId);
		}
		finally
		{
			if(_master != null)
				_master.destroy();
		}
		
		if(collection == null)
			collection = new ArrayList<EMobileMasterFull>();
		
		collection.add(0, (EMobileMasterFull)getDefaultMasterDataObject());
		
		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, collection, null);
	    this.ddlGodown.setAdapter(adapter, collection);
	    
	    int position = super.getMasterPosition(collection, this.voucherInfo.GodownCode);
	    
	    if(position >= 0)
	    	this.ddlGodown.setSelectedItem(position);
	}
	
	private void loadItems(long userId, long companyId) throws Exception
	{
		MobileMasterFull _master = null;
		List<EMobileMasterFull> collection = null;
		
		try
		{
			_master = new MobileMasterFull(this);
			collection = _master.listItems(userId, companyId);
		}
		finally
		{
			if(_master != null)
				_master.destroy();
		}
		
		if(collection == null)
			collection = new ArrayList<EMobileMasterFull>();
		
		collection.add(0, (EMobileMasterFull)getDefaultMasterDataObject());
		
		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, collection, "Alias");
	    this.ddlItem.setAdapter(adapter, collection);
	    
	    if(collection.size() == 2)
	    	this.ddlItem.setSelectedItem(1);
	}
	
	private void loadUnits(long userId, long companyId, long itemCode, boolean packagingUnit) throws Exception
	{
		MobileMasterFull _master = null;
		List<EMobileMasterFull> collection = null;
		
		try
		{
			_master = new MobileMasterFull(this);
			collection = _master.listUnits(userId, companyId, itemCode, packagingUnit);
		}
		finally
		{
			if(_master != null)
				_master.destroy();
		}
		
		if(collection == null)
			collection = new ArrayList<EMobileMasterFull>();
		
		collection.add(0, (EMobileMasterFull)getDefaultMasterDataObject());
		
		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, collection, null);
	    this.ddlUnit.setAdapter(adapter, collection);
	    
	    // The base unit at index 1 is preselected unless the user's permission stops unit
	    // defaulting.
	    if(!super.userPermissions.hasStopUnitDefaultingPermission(super.cache.getUserId()) && this.ddlUnit.getCount() > 1)
	    {
	    	this.ddlUnit.setSelectedItem(1);
	    }
	}
	
	private EMobileCompanyFull getCompany(long companyId) throws Exception
	{
		MobileCompanyFull _company = null;
		
		try
		{
			_company = new MobileCompanyFull(this);
			return _company.getCompany(cache.getUserId(), companyId);
		}
		finally
		{
			if(_company != null)
				_company.destroy();
		}
	}
	
	private boolean isParameterExists(long userId, long companyId, long groupCode) throws Exception
	{
		MobileParameter _parameter = null;
		
		try
		{
			_parameter = new MobileParameter(this);
			return _parameter.isParameterExists(userId, companyId, groupCode);
		}
		finally
		{
			if(_parameter != null)
				_parameter.destroy();
		}
	}
	
	private List<EMobileParameter> loadParameters(long userId, long companyId, long groupCode) throws Exception
	{
		MobileParameter _parameter = null;
		
		try
		{
			_parameter = new MobileParameter(this);
			return _parameter.listParameter(userId, companyId, groupCode);
		}
		finally
		{
			if(_parameter != null)
				_parameter.destroy();
		}
	}
	
	private void preserveHeader() throws ParseException
	{
		EMobileCompanyFull _company = (EMobileCompanyFull)this.ddlCompany.getSelectedItem();
		
		// Without a selected company nothing is copied and no preference is written.
		if(_company == null)
			return;
		
		this.voucherInfo.CompanyID = _company.SID;
		this.voucherInfo.CompanyName = _company.Name;	    	
		super.setPreference("PurchaseOrderCompany", String.valueOf(_company.SID));
		
		EMobileMasterFull _series = (EMobileMasterFull)this.ddlSeries.getSelectedItem();
		
		if(_series != null)
		{
			this.voucherInfo.SeriesCode = _series.Code;	    	
	    	super.setPreference(_company.SID, "PurchaseOrderSeries", String.valueOf(_series.Code));
		}
		
		else
			this.voucherInfo.SeriesCode = 0;
		
		this.voucherInfo.DateString = this.dtpDate.getDateString();
		this.voucherInfo.Number = this.txtNumber.getText().toString();
		
		EMobileMasterFull _party = (EMobileMasterFull)this.ddlParty.getSelectedItem();
		
		if(_party != null)
		{
			this.voucherInfo.PartyCode = _party.Code;
			this.voucherInfo.PartyName = _party.Name;
		}
		
		else
		{
			this.voucherInfo.PartyCode = 0;
			this.voucherInfo.PartyName = "";
		}
		
		EMobileMasterFull _purchaseType = (EMobileMasterFull)this.ddlPurchaseType.getSelectedItem();
		
		// The purchase type is kept only for tax-applicable companies. Otherwise it is zeroed even
		// if the hidden dropdown has a selection. The preference key is the one loadPurchaseTypes
		// reads back.
		if(_purchaseType != null && _company.TaxApplicable)
		{
			this.voucherInfo.PurchaseTypeCode = _purchaseType.Code;	    	
			super.setPreference(_company.SID, "PurchaseOrderSaleType", String.valueOf(_purchaseType.Code));
		}
		
		else
			this.voucherInfo.PurchaseTypeCode = 0;
		
		EMobileMasterFull _godown = (EMobileMasterFull)this.ddlGodown.getSelectedItem();
		
		// The godown is kept only when the company uses multiple godowns, and zeroed otherwise.
		if(_godown != null && _company.MultiGodown)
		{
			this.voucherInfo.GodownCode = _godown.Code;
			super.setPreference(_company.SID, "PurchaseOrderGodown", String.valueOf(_godown.Code));
		}
		
		else
			this.voucherInfo.GodownCode = 0;
		
		this.voucherInfo.Narration = this.txtNarration.getText().toString();
	}
	
	private boolean preserveItem() throws ParseException
	{
		if(!validateItem())
			return false;
		
		EMobileMasterFull _item = (EMobileMasterFull)this.ddlItem.getSelectedItem();
		
		if(_item == null)
			return false;
		
		// An item opened through editItem carries its EMobileItem in the ddlItem tag. That marks
		// edit mode, where the existing entry is updated in place instead of appended.
		boolean edit = this.ddlItem.getTag() != null && this.ddlItem.getTag() instanceof EMobileItem;
	    EMobileItem itemInfo = null;
	    
	    if(edit)
	    {
	    	int position = this.itemInfo.indexOf(this.ddlItem.getTag());
	    	itemInfo = this.itemInfo.get(position);
	    }
	    
	    else
	    {
	    	itemInfo = new EMobileItem();
	    	// New entries are numbered after the current last one. adjustItemSerialNumberAndTotal
	    	// renumbers the whole list after deletes.
	    	itemInfo.SerialNo = this.itemInfo.size() + 1;
	    	itemInfo.Code = _item.Code;
	    	itemInfo.ItemName = _item.Name;
	    	itemInfo.ConversionFactor = _item.D1;
	    }
	    
	    boolean hasAltUnit;
	    
	    // Index 0 of the unit list is the placeholder and index 1 is the base unit. Index 1 stores
	    // the entry with UnitType 0, and any later index is handled below as the alternate unit
	    // with UnitType 1. Quantity and Price are always kept in the base unit, and AltQuantity
	    // and AltPrice in the alternate unit.
	    if(this.ddlUnit.getSelectedIndex() == 1)
	    {	        
	        // An alternate unit exists only when the list holds more than the placeholder and the
	        // base unit. It is then read from index 2, whatever the user picked.
	        hasAltUnit = this.ddlUnit.getCount() > 2;
	    	EMobileMasterFull _unit = (EMobileMasterFull)this.ddlUnit.getSelectedItem();
	        
	        itemInfo.Unit = _unit.Code;
	        itemInfo.UnitName = _unit.Name;
	        
	        if(hasAltUnit)
	        {
	        	_unit = (EMobileMasterFull)this.ddlUnit.getItem(2);
		        itemInfo.AltUnit = _unit.Code;
		        itemInfo.AltUnitName = _unit.Name;
	        }
	        
	        else
	        {
	        	itemInfo.AltUnit = itemInfo.Unit;
	        	itemInfo.AltUnitName = itemInfo.UnitName;
	        }
	        
	        itemInfo.UnitType = 0;
	        
	        if(!this.txtQuantity.getText().toString().isEmpty())
	        {
	        	itemInfo.Quantity = Double.parseDouble(this.txtQuantity.getText().toString());
	        	
	        	// With a factor of 12, a quantity of 2 gives an AltQuantity of 24. Without an
	        	// alternate unit both quantities are equal.
	        	if(hasAltUnit)
	        		itemInfo.AltQuantity = itemInfo.Quantity * itemInfo.ConversionFactor;
	        	
	        	else
	        		itemInfo.AltQuantity = itemInfo.Quantity;
	        }
	        
	        if(!this.txtPrice.getText().toString().isEmpty())
	        {
	        	itemInfo.Price = Double.parseDouble(this.txtPrice.getText().toString());	        

	        	// The price converts the other way. A price of 120 with a factor of 12 gives an
	        	// AltPrice of 10, so Quantity * Price equals AltQuantity * AltPrice.
	        	if(hasAltUnit)
	        		itemInfo.AltPrice = itemInfo.Price / itemInfo.ConversionFactor;
	        	
	        	else
	        		itemInfo.AltPrice = itemInfo.Price;
	        }
	        
	        List<EMobileItemParameter> parameterList = null;
	        
	        // The tag holds the parameter rows accepted in the parameter popup. Each row is
	        // recomputed here from its entered quantity and the item's price, in the unit the item
	        // was entered in.
	        if(this.lblParameter.getTag() != null)
	        {
	        	parameterList = (List<EMobileItemParameter>)this.lblParameter.getTag();
	        	
	        	for(EMobileItemParameter parameterInfo : parameterList)
				{
	        		parameterInfo.ConversionFactor = itemInfo.ConversionFactor;
	        		parameterInfo.Quantity = parameterInfo.QuantityEntered;
	        		
	        		if(hasAltUnit)
	        			parameterInfo.AltQuantity = parameterInfo.Quantity * parameterInfo.ConversionFactor;
	        		
	        		else
	        			parameterInfo.AltQuantity = parameterInfo.Quantity;
	        		
	        		parameterInfo.Price = itemInfo.Price;
	        		
	        		if(hasAltUnit)
	        			parameterInfo.AltPrice = parameterInfo.Price / parameterInfo.ConversionFactor;
	        		
	        		else
	        			parameterInfo.AltPrice = parameterInfo.Price;
	        		
	        		// Row amounts are always figured in the base unit, matching the item Amount.
	        		parameterInfo.Amount = parameterInfo.Quantity * parameterInfo.Price;
				}
	        	
	        	itemInfo.Parameters = parameterList;
	        }
	    }
	    
	    else
	    {	    	
	        // Here the entered values are in the selected alternate unit, while Unit still comes
	        // from the base unit at index 1.
	        EMobileMasterFull _unit = (EMobileMasterFull)this.ddlUnit.getSelectedItem();
	        itemInfo.AltUnit = _unit.Code;
	        itemInfo.AltUnitName = _unit.Name;
	        
	        _unit = (EMobileMasterFull)this.ddlUnit.getItem(1);
	        itemInfo.Unit = _unit.Code;
	        itemInfo.UnitName = _unit.Name;
	        
	        itemInfo.UnitType = 1;
	        
	        if(!this.txtQuantity.getText().toString().isEmpty())
	        {
	        	itemInfo.AltQuantity = Double.parseDouble(this.txtQuantity.getText().toString());
	        	// Converting back, an entered 24 with a factor of 12 gives a base Quantity of 2.
	        	itemInfo.Quantity = itemInfo.AltQuantity / itemInfo.ConversionFactor;
	        }
	        
	        if(!this.txtPrice.getText().toString().isEmpty())
	        {
	        	itemInfo.AltPrice = Double.parseDouble(this.txtPrice.getText().toString());	        
	        	// An entered AltPrice of 10 with a factor of 12 gives a base Price of 120.
	        	itemInfo.Price = itemInfo.AltPrice * itemInfo.ConversionFactor;
	        }
	        
	        List<EMobileItemParameter> parameterList = null;
	        
	        if(this.lblParameter.getTag() != null)
	        {
	        	parameterList = (List<EMobileItemParameter>)this.lblParameter.getTag();
	        	
	        	for(EMobileItemParameter parameterInfo : parameterList)
				{
	        		parameterInfo.ConversionFactor = itemInfo.ConversionFactor;
	        		// In this branch a row's entered quantity is taken as AltQuantity and
	        		// converted down to the base unit.
	        		parameterInfo.AltQuantity = parameterInfo.QuantityEntered;
	        		parameterInfo.Quantity = parameterInfo.AltQuantity / parameterInfo.ConversionFactor;
	        		parameterInfo.AltPrice = itemInfo.AltPrice;
	        		parameterInfo.Price = parameterInfo.AltPrice * parameterInfo.ConversionFactor;
	        		parameterInfo.Amount = parameterInfo.Quantity * parameterInfo.Price;
				}
	        	
	        	itemInfo.Parameters = parameterList;
	        }
	    }
	    
	    if(!this.txtQuantity.getText().toString().isEmpty() || !this.txtPrice.getText().toString().isEmpty())
	    	itemInfo.Amount = itemInfo.Quantity * itemInfo.Price;
	    
	    itemInfo.Description1 = this.txtDescription1.getText().toString();
	    
	    // Edited entries are already in the list, so only new ones are appended.
	    if(!edit)
	    	this.itemInfo.add(itemInfo);
	    
	    // The company is locked once any item exists, because items, units and prices were loaded
	    // for that company. adjustItemSerialNumberAndTotal unlocks it when the list becomes empty
	    // again.
	    this.ddlCompany.setEnabled(false);
	    
	    return true;
	}
	
	private boolean validateItem()
	{
		if(this.ddlItem.getSelectedItem() == null)
		{
			showMessageBox("Item is required.");
			return false;
		}
		
		if(((EMobileMasterFull)this.ddlItem.getSelectedItem()).Code == 0)
		{
			showMessageBox("Item is required.");
			return false;
		}
		
		if(this.ddlUnit.getSelectedItem() == null)
		{
			showMessageBox("Unit is required.");
			return false;
		}
		
		if(((EMobileMasterFull)this.ddlUnit.getSelectedItem()).Code == 0)
		{
			showMessageBox("Unit is required.");
			return false;
		}
		
		if(this.txtQuantity.getText().toString().isEmpty())
		{
			showMessageBox("Quantity is required.");
			return false;
		}
		
		// Zero or negative quantity is rejected. Price only has to be present, so 0 is accepted.
		if(Double.parseDouble(this.txtQuantity.getText().toString()) <= 0)
		{
			showMessageBox("Quantity is required.");
			return false;
		}
		
		if(this.txtPrice.getText().toString().isEmpty())
		{
			showMessageBox("Price is required.");
			return false;
		}
		
		return true;
	}
	
	private void populateItemList()
	{
		EMobileCompanyFull _company = (EMobileCompanyFull)this.ddlCompany.getSelectedItem();
		
		// initializeVoucher runs this before the companies are loaded, so the voucher's company
		// stands in while nothing is selected.
		if(_company == null)
			_company = this.companyInfo;
		
		// A new adapter is bound over the same itemInfo list each time an item is accepted.
		this.adapter = new PurchaseOrderItemAdapter(this, this.lstItems, this.itemInfo, _company.CountryCode);
		this.lstItems.setAdapter(this.adapter);
		this.lstItems.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		
		this.lstItems.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
		{
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
			{
				mode.setTitle(lstItems.getCheckedItemCount() + " item(s) selected");
				adapter.toggleSelection(position);
			}

	    	public void onDestroyActionMode(ActionMode mode)
	    	{
	    		adapter.removeSelection();
	    	}

	    	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	    	{
	    		mode.getMenuInflater().inflate(R.menu.voucher_item_action_menu, menu);
	    		
	    		return true;
	    	}

	    	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	    	{
	    		try
	    		{
		    		switch(item.getItemId())
		    		{
			    		case R.id.delete:
			    				selected = adapter.getSelectedIds();
	
			    				// Walk the selection from the last key to the first. Removing an
			    				// item then does not shift the positions of those still to be
			    				// removed, since SparseBooleanArray keeps its keys in ascending
			    				// order.
			    				for(int i = selected.size() - 1; i >= 0; i--)
			    				{
			    					if(selected.valueAt(i))
			    					{
			    						EMobileItem selectedItem = adapter.getItem(selected.keyAt(i));
			    						adapter.remove(selectedItem);
			    					}
			    				}
	
			    				adjustItemSerialNumberAndTotal();
			    				
			    				showMessageToast("Item(s) deleted successfully.");
			    				mode.finish();
			    				
			    				return true;
		    			
		    			default:
		    				return false;
		    		}
	    		}
	    		catch(Exception ex)
	    		{
	    			LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
					
					return false;
	    		}
	    	}

	    	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	    	{
				return false;
	    	}
		});
	}
	
	private void adjustItemSerialNumberAndTotal()
	{
		int count = this.itemInfo.size();
		
		double totalQuantity = 0;
		double totalAmount = 0;
		
		// Serial numbers are reassigned from 1 in list order. Null entries are skipped for totals
		// but still included in the count shown.
		for(int counter = 0; counter < count; counter++)
		{
			EMobileItem itemInfo = this.itemInfo.get(counter);
			
			if(itemInfo != null)
			{
				itemInfo.SerialNo = counter + 1;				
				totalAmount += itemInfo.Amount;				
				totalQuantity += itemInfo.Quantity;
			}
		}
		
		// Totals use base Quantity and Amount, so alternate-unit entries add their converted
		// values.
		this.voucherInfo.Quantity = totalQuantity;
		this.voucherInfo.Amount = totalAmount;
		
		EMobileCompanyFull _company = (EMobileCompanyFull)this.ddlCompany.getSelectedItem();
		
		if(_company == null)
			_company = this.companyInfo;
		
		this.lblCount.setText(String.valueOf(count));
	    this.lblGrandTotal.setText(Utility.roundOff3Decimal(_company.CountryCode, totalAmount));
	    
	    // Unlocks the company selector once no items remain, undoing the lock set in preserveItem.
	    if(count <= 0)
	    	this.ddlCompany.setEnabled(true);
	}
	
	private void preserveVoucher(boolean saveSignature) throws Exception
	{
		preserveHeader();
		
		// The signature is captured only on a first-time edit and only when asked for. A blank
		// pad stores "", otherwise it is saved as "sign-<MID>.png".
		if(saveSignature && this.firstTimeEdit)
		{
			if(this.svSignature.isEmpty())
			{
				this.voucherInfo.Signature = "";
			}
			
			else
			{
				String fileName = String.format("sign-%s.png", this.voucherInfo.MID);
				this.voucherInfo.Signature = this.svSignature.getSignature(fileName);
			}
		}
		
		this.voucherInfo.Items = itemInfo;
	}
	
	private void initializeVoucher() throws Exception
	{
		// MID and FTE arrive as strings. FTE is true only on the first edit after the Add screen.
		long mid = Long.parseLong(getIntent().getStringExtra("MID"));
		this.firstTimeEdit = Boolean.parseBoolean(getIntent().getStringExtra("FTE"));
		
		// An unknown MID gives a blank voucher rather than an error.
		this.voucherInfo = this.bal.getVoucher(cache.getUserId(), mid, true);
		
		if(this.voucherInfo == null)
			this.voucherInfo = new EMobilePurchaseOrderVoucher();
		
		this.itemInfo = this.voucherInfo.Items;
		
		if(this.itemInfo == null)
			this.itemInfo = new ArrayList<EMobileItem>();
		
		this.companyInfo = getCompany(this.voucherInfo.CompanyID);
		
		populateItemList();
		
		this.lblCount.setText(String.valueOf(this.itemInfo.size()));
		this.lblGrandTotal.setText(Utility.roundOff3Decimal(this.companyInfo.CountryCode, this.voucherInfo.Amount));
		
		// Outside the first edit the stored signature is shown read-only and cannot be replaced
		// or ignored.
		if(!this.firstTimeEdit)
		{
			this.chkIgnoreSignature.setVisibility(View.GONE);
			this.lblClearSignature.setVisibility(View.GONE);
			this.svSignature.setSignature(this.voucherInfo.Signature);
			this.svSignature.setEnabled(false);
		}
		
		// A synced voucher has its header and signature tabs disabled.
		if(this.voucherInfo.Status == 2)
		{
			enableDisableView(findViewById(R.id.header_tab), false);
			enableDisableView(findViewById(R.id.signature_tab), false);
		}
		
		// The lock is set last, so a load that throws earlier leaves the voucher unlocked.
		this.bal.setLock(mid, (byte)1);
	}
	
	private boolean validateVoucher(boolean validateSignature)
	{
		if(this.ddlCompany.getSelectedItem() == null)
		{
			showMessageBox("Company is required.");
			return false;
		}
		
		if(((EMobileCompanyFull)this.ddlCompany.getSelectedItem()).SID == 0)
		{
			showMessageBox("Company is required.");
			return false;
		}
		
		if(this.ddlSeries.getSelectedItem() == null)
		{
			showMessageBox("Series is required.");
			return false;
		}
		
		if(((EMobileMasterFull)this.ddlSeries.getSelectedItem()).Code == 0)
		{
			showMessageBox("Series is required.");
			return false;
		}
		
		if(this.dtpDate.getText().toString().trim().isEmpty())
		{
			showMessageBox("Date is required.");
			return false;
		}
		
		if(!this.dtpDate.validateDate())
		{
			showMessageBox("Date is not valid.");
			return false;
		}
		
		if(this.ddlParty.getSelectedItem() == null)
		{
			showMessageBox("Party is required.");
			return false;
		}
		
		if(((EMobileMasterFull)this.ddlParty.getSelectedItem()).Code == 0)
		{
			showMessageBox("Party is required.");
			return false;
		}
		
		EMobileCompanyFull _company = (EMobileCompanyFull)this.ddlCompany.getSelectedItem();
		
		// Purchase type and godown are required only for companies that show their panels.
		if(_company.TaxApplicable)
		{
			if(this.ddlPurchaseType.getSelectedItem() == null)
			{
				showMessageBox("Purchase Type is required.");
				return false;
			}
			
			if(((EMobileMasterFull)this.ddlPurchaseType.getSelectedItem()).Code == 0)
			{
				showMessageBox("Purchase Type is required.");
				return false;
			}
		}
		
		if(_company.MultiGodown)
		{
			if(this.ddlGodown.getSelectedItem() == null)
			{
				showMessageBox("Godown is required.");
				return false;
			}
			
			if(((EMobileMasterFull)this.ddlGodown.getSelectedItem()).Code == 0)
			{
				showMessageBox("Godown is required.");
				return false;
			}
		}
		
		// A voucher needs at least one item.
		if(this.itemInfo == null || this.itemInfo.size() <= 0)
		{
			showMessageBox("Items are required.");
			return false;
		}
		
		// A signature is demanded only on a first-time edit with the enforce permission, and the
		// ignore box waives it.
		if(validateSignature && this.firstTimeEdit)
		{
			if(userPermissions.hasEnforceSignatureEntryPermission(cache.getUserId()))
			{
				if(this.svSignature.isEmpty() && !this.chkIgnoreSignature.isChecked())
				{
					showMessageBox("Signature is required.");
					return false;
				}
			}
		}
		
		return true;
	}
	
	private void saveVoucher() throws Exception
	{
		if(!validateVoucher(true))
			return;
		
		preserveVoucher(true);
		this.bal.saveVoucher(cache.getUserId(), this.voucherInfo);
		
		// Only a first-time edit needs the flag; it lets BACK leave without another save.
		if(this.firstTimeEdit)
			this.signLocChangesSaved = true;
		
		showMessageToast("Purchase Order saved successfully.");
	}
	
	/**
	 * Synced vouchers are not saved again and count as success, so BACK, share and sync go ahead.
	 * Share passes false, which neither checks nor captures the signature.
	 */
	private boolean saveVoucherInterim(boolean saveSignature) throws Exception
	{
		if(this.voucherInfo.Status == 2)
			return true;
		
		if(!validateVoucher(saveSignature))
			return false;
		
		showMessageToast("Saving voucher changes...");
		
		preserveVoucher(saveSignature);
		this.bal.saveVoucher(cache.getUserId(), this.voucherInfo);
		
		if(this.firstTimeEdit && saveSignature)
			this.signLocChangesSaved = true;
		
		return true;
	}
	
	private void optionMenuClick(int itemId)
	{
		try
		{
			switch(itemId)
			{
				case R.id.delete:
					deleteVoucher();
					
					break;
				
				case R.id.print:
					// Bluetooth printing is not offered for purchase orders.
					showMessageToast("Coming soon...");
					
					break;
				
				case R.id.sms:
				case R.id.whatsapp:
				case R.id.whatsappb:
					optionShare(itemId);
					
					break;
				
				case R.id.sync:
					syncVoucher();
					
					break;
			}
		}
		catch(Exception ex)
		{
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}
	
	/**
	 * Saves without signature checks, then after 1.5 s builds the message from the saved voucher
	 * and hands it to SMS or one of the two WhatsApp senders. A party without PS1 gets an empty
	 * number.
	 */
	private void optionShare(final int itemId) throws Exception
	{
		if(!saveVoucherInterim(false))
			return;
		
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				try
				{
					EMobileMasterFull _party = (EMobileMasterFull)ddlParty.getSelectedItem();
					String phoneNumber = (_party.PS1 == null) ? "" : _party.PS1;
					
					String message = bal.createMessage(cache.getUserId(), voucherInfo);
					
					switch(itemId)
					{
						case R.id.sms:
							sendMessage(phoneNumber, message);
							
							break;
						
						case R.id.whatsapp:
							sendWhatsApp(phoneNumber, message);
							
							break;
						
						case R.id.whatsappb:
							sendWhatsAppB(phoneNumber, message);
							
							break;
					}
				}
				catch(Exception ex)
				{
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}
			}
		}, 1500);
	}
	
	private void deleteVoucher()
	{
		showConfirmBox(String.format("Are you sure to delete the Purchase Order \"MID-%s\"?", this.voucherInfo.MID), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				try
				{
					bal.deleteVoucher(cache.getUserId(), voucherInfo.MID, voucherInfo.CompanyID);
					showMessageToast(String.format("Purchase Order \"MID-%s\" deleted successfully.", voucherInfo.MID));
					
					// The screen closes only after the delete succeeded.
					close();
				}
				catch(Exception ex)
				{
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}
			}
		}, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
	}
	
	/**
	 * Requires the signed save first. After 1.5 s the connection test starts, and only its success
	 * starts the upload.
	 */
	private void syncVoucher() throws Exception
	{
		if(!saveVoucherInterim(true))
			return;
		
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				try
				{
					new HttpAsyncTask(EditPurchaseOrderVoucherActivity.this).execute(null, null, null);
				}
				catch(Exception ex)
				{
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}
			}
		}, 1500);
	}
	
	/**
	 * Returns false when the stored voucher ends with Status 1. A transport failure (Status -1) and
	 * a reply that cannot be read are both stored as Status 1 with the raw message as the error.
	 */
	private boolean sendDataToServer(String url, SyncPurchaseOrderVoucherRequest request) throws Exception
	{
		String authToken = buildAuthToken(request.PurchaseOrderVoucher);
		String data = serializeData(request);
		int timeOut = Configuration.getTimeOut(this, url);
		
		HttpResult httpResult = ServiceHelper.doHttpPost(this, timeOut, new String[]{url, authToken, data});
		
		if(httpResult.Status == -1)
		{
			EMobilePurchaseOrderVoucher voucherInfo = new EMobilePurchaseOrderVoucher();
			voucherInfo.Status = 1;
			voucherInfo.Error = httpResult.Message;
			voucherInfo.MID = request.PurchaseOrderVoucher.MID;
			updateVoucher(voucherInfo);
			
			return false;
		}
		
		SyncPurchaseOrderVoucherResponse response;
		
		try
		{
			response = deserializeData(httpResult.Message, SyncPurchaseOrderVoucherResponse.class);
			if (response == null)
				throw new Exception(httpResult.Message);
		}
		catch(Exception ex)
		{
			EMobilePurchaseOrderVoucher voucherInfo = new EMobilePurchaseOrderVoucher();
			voucherInfo.Status = 1;
			voucherInfo.Error = httpResult.Message;
			voucherInfo.MID = request.PurchaseOrderVoucher.MID;
			
			response = new SyncPurchaseOrderVoucherResponse();
			response.PurchaseOrderVoucher = voucherInfo;
		}
		
		updateVoucher(response.PurchaseOrderVoucher);
		
		return response.PurchaseOrderVoucher.Status != 1;
	}
	
	/**
	 * Opens its own SyncData for one update and destroys it in finally, even when the update
	 * throws.
	 */
	private void updateVoucher(EMobilePurchaseOrderVoucher voucherInfo) throws Exception
	{
		SyncData syncData = null;
		
		try
		{
			syncData = new SyncData(this);
			syncData.updateVoucher(voucherInfo);
		}
		finally
		{
			if(syncData != null)
				syncData.destroy();
		}
	}
	
	public void adapterItemMenuClick(int menuId, int position)
	{
		try
		{			
			switch(menuId)
			{
				case R.id.edit:
					editItem(position);
					
					break;
				
				case R.id.delete:
					deleteItem(position);
					
					break;
			}
		}
		catch(Exception ex)
		{
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}
	
	private void editItem(final int position) throws Exception
	{
		EMobileItem itemInfo = this.adapter.getItem(position);
		
		// openItemPopup builds fresh controls and reloads the item list, so it must run before any
		// field is filled.
		openItemPopup();
		
		this.ddlItem.setSelectedItem("Code", itemInfo.Code);		
		this.ddlItem.setTag(itemInfo);
		// The item cannot be changed while editing, since the tag ties the dialog to that entry.
		this.ddlItem.setEnabled(false);
	
	    // Values are shown in the unit the item was entered in: alternate values for UnitType 1,
	    // base values otherwise.
	    if(itemInfo.UnitType == 1)
	    {
	        this.ddlUnit.setSelectedItem("Code", itemInfo.AltUnit);
	        this.txtQuantity.setText(String.valueOf(itemInfo.AltQuantity));
	        this.txtPrice.setText(String.valueOf(itemInfo.AltPrice));
	    }
	    
	    else
	    {
	        this.ddlUnit.setSelectedItem("Code", itemInfo.Unit);
	        this.txtQuantity.setText(String.valueOf(itemInfo.Quantity));
	        this.txtPrice.setText(String.valueOf(itemInfo.Price));
	    }
		
		this.txtDescription1.setText(itemInfo.Description1);
		
		// The item's own parameter list goes back into the tag, so the parameter popup starts from
		// the rows already saved.
		this.lblParameter.setTag(itemInfo.Parameters);
	}
	
	private void deleteItem(final int position)
	{
		this.adapter.remove(position);
		adjustItemSerialNumberAndTotal();
	}
	
	private void openItemPopup() throws Exception
	{
		LayoutInflater layoutInflater = getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.inv_purchase_order_item_screen, null);
		
		this.ddlItem = (DropDownListEx)view.findViewById(R.id.ddlItem);
		this.ddlItem.setOnItemClickListener(this.ddlItemClickListener);
		this.lblStock = (TextView)view.findViewById(R.id.lblStock);
		this.ddlUnit = (DropDownListEx)view.findViewById(R.id.ddlUnit);
		this.ddlUnit.setOnItemClickListener(this.ddlUnitClickListener);
		this.txtQuantity = (EditText)view.findViewById(R.id.txtQuantity);
		this.txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
		this.lblParameter = (TextView)view.findViewById(R.id.lblParameter);
		this.lblParameter.setOnClickListener(lblParameterClickListener);
		this.txtPrice = (EditText)view.findViewById(R.id.txtPrice);
		this.txtPrice.addTextChangedListener(txtPriceTextChangedListener);
		this.lblMrp = (TextView)view.findViewById(R.id.lblMrp);		
		this.txtAmount = (EditText)view.findViewById(R.id.txtAmount);
		this.txtDescription1 = (EditText)view.findViewById(R.id.txtDescription1);
		
		EMobileCompanyFull _company = (EMobileCompanyFull)this.ddlCompany.getSelectedItem();
		
	    // Without a company, items are listed for company 0.
	    if(_company != null)
	    {
	    	loadItems(this.cache.getUserId(), _company.SID);
	    }
	    
	    else
	    	loadItems(this.cache.getUserId(), 0);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		builder.setView(view);
		builder.setTitle("Item");
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
	        {
	        }
	    });
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
	        {
	            dialog.cancel();
	        }
	    });
		
		final AlertDialog dialog = builder.create();
		
		dialog.show();
		
		// The OK handler is replaced after show() because the dialog buttons exist only then. The
		// default handler would also close the dialog even when preserveItem rejects the input.
		// This handler dismisses only when the item was accepted, so the user can correct the
		// fields.
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View view) 
            {
                try
                {
					if(preserveItem())
					{
						populateItemList();
						adjustItemSerialNumberAndTotal();
						
						dialog.dismiss();
					}
                }
                catch(Exception ex)
				{
                	LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());	
				}
            }
        });
	}
	
	AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{			
			try
			{
				EMobileCompanyFull _company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
				
				if(_company != null)
				{
					loadSeries(cache.getUserId(), _company.SID);
					loadDate(cache.getUserId(), _company.SID);
					loadNumber(cache.getUserId(), _company.SID);
					loadParties(cache.getUserId(), _company.SID);
					loadPurchaseTypes(cache.getUserId(), _company.SID);
					loadGodowns(cache.getUserId(), _company.SID);
				
					if(_company.TaxApplicable)
					{
						pnlPurchaseType.setVisibility(View.VISIBLE);
					}
					
					else
					{
						pnlPurchaseType.setVisibility(View.GONE);
					}
					
					if(_company.MultiGodown)
					{
						pnlGodown.setVisibility(View.VISIBLE);
					}
					
					else
					{
						pnlGodown.setVisibility(View.GONE);
					}
				}
				
				else
				{
					loadSeries(cache.getUserId(), 0);
					loadDate(cache.getUserId(), 0);
					loadNumber(cache.getUserId(), 0);
					loadParties(cache.getUserId(), 0);
					loadPurchaseTypes(cache.getUserId(), 0);
					loadGodowns(cache.getUserId(), 0);
					
					pnlPurchaseType.setVisibility(View.GONE);
					pnlGodown.setVisibility(View.GONE);
				}
				
				// The narration is put back from voucherInfo after the lists reload.
				txtNarration.setText(voucherInfo.Narration);
			}
			catch(Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}		
	};
	
	AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{			
			try
			{
				EMobileMasterFull _party = (EMobileMasterFull)ddlParty.getSelectedItem();
				
				if(_party != null)
				{
					if(userPermissions.hasShowPartyOutstandingPermission(cache.getUserId()))
					{
						EMobileCompanyFull _company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
						
						if(_company == null)
							_company = companyInfo;
						
						// A negative balance is shown with its sign dropped and Dr. added;
						// anything else is shown as is with Cr. For example, -250 shows as 250 Dr.
						// and 0 as 0 Cr.
						if(_party.PD1 < 0)
							lblOutstanding.setText(Utility.roundOff3Decimal(_company.CountryCode, _party.PD1 * -1) + " Dr.");
						
						else
							lblOutstanding.setText(Utility.roundOff3Decimal(_company.CountryCode, _party.PD1) + " Cr.");
					}
					
					else
					{
						lblOutstanding.setText("");
					}
				}
				
				else
				{
					lblOutstanding.setText("");
				}
			}
			catch(Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};
	
	AdapterView.OnItemClickListener ddlItemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			try
			{
				EMobileCompanyFull _company = (EMobileCompanyFull)ddlCompany.getSelectedItem();				
				EMobileMasterFull _item = (EMobileMasterFull)ddlItem.getSelectedItem();
				
				if(_company != null && _item != null)
				{
					loadUnits(cache.getUserId(), _company.SID, _item.Code, _company.PackagingUnit);
					
					if(userPermissions.hasShowStockQuantityPermission(cache.getUserId()))
					{
						lblStock.setText(Utility.roundOff3Decimal(_company.CountryCode, _item.PD1));
					}
					
					else
					{
						// Without the stock permission only in or out of stock is shown, and zero
						// or less counts as out of stock.
						if(_item.PD1 > 0)
							lblStock.setText("In Stock");
						
						else
							lblStock.setText("Out of Stock");
					}
					
					if(userPermissions.hasStopPriceEditingPermission(cache.getUserId()))
					{
						txtPrice.setEnabled(false);
					}
					
					else
					{
						txtPrice.setEnabled(true);
					}
					
					// The parameter link is shown only when parameters are defined for the item's
					// group and B25 is set.
					if(isParameterExists(cache.getUserId(), _company.SID, _item.Group) && _item.B25)
					{
						lblParameter.setVisibility(View.VISIBLE);
					}
					
					else
					{
						lblParameter.setVisibility(View.GONE);
					}
				}
				
				else
				{
					long companyId = _company == null ? 0 : _company.SID;				
					// Without a company or item, units are reloaded for item 0 and the stock and
					// parameter displays are cleared.
					loadUnits(cache.getUserId(), companyId, 0, _company != null && _company.PackagingUnit);
					
					lblStock.setText("");
					lblParameter.setVisibility(View.GONE);
				}
			}
			catch(Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}		
	};
	
	AdapterView.OnItemClickListener ddlUnitClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			try
			{
				EMobileCompanyFull _company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
				EMobileMasterFull _item = (EMobileMasterFull)ddlItem.getSelectedItem();
				EMobileMasterFull _unit = (EMobileMasterFull)ddlUnit.getSelectedItem();
				
				if(_company != null && _item != null && _unit != null)
				{
					// The clicked position picks the default price. Position 0 is the placeholder
					// and clears the price, 1 is the base unit, and any other position is an
					// alternate unit.
					switch(position)
					{
						case 0:
							txtPrice.setText("");
							lblMrp.setText("");
							
							break;
						
						case 1:
							if(!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId()))
							{								
								// Companies with Version "16" or "17" choose between D22 and D4 by
								// I8; all others choose by B20. Both branches scale by D1, the
								// same field preserveItem copies into ConversionFactor,
								// multiplying here and dividing for alternate units.
								if("16".equals(_company.Version) || "17".equals(_company.Version))
								{
									if(_item.I8 == 1)
										txtPrice.setText(String.valueOf(_item.D22 * _item.D1));
									
									else
										txtPrice.setText(String.valueOf(_item.D4));
								}
								
								else
								{
									if(_item.B20)
										txtPrice.setText(String.valueOf(_item.D4 * _item.D1));
									
									else
										txtPrice.setText(String.valueOf(_item.D4));
								}
							}
							
							break;
						
						default:
							if(!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId()))
							{
								if("16".equals(_company.Version) || "17".equals(_company.Version))
								{
									if(_item.I8 == 0)
										txtPrice.setText(String.valueOf(_item.D4 / _item.D1));
									
									else
										txtPrice.setText(String.valueOf(_item.D22));
								}
								
								else
								{
									if(_item.B20)
										txtPrice.setText(String.valueOf(_item.D4));
									
									else
										txtPrice.setText(String.valueOf(_item.D4 / _item.D1));
								}
							}	
							
							break;
					}
	
					// MRP is shown only with the permission, and it is not cleared here otherwise.
					if(userPermissions.hasShowItemMRPPermission(cache.getUserId()))
					{
						lblMrp.setText(String.valueOf(_item.D2));
					}
				}
				
				else
				{
					txtPrice.setText("");
					lblMrp.setText("");
				}
			}
			catch(Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};
	
	TextWatcher txtQuantityTextChangedListener = new TextWatcher()
	{		
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{			
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{			
			try
			{
				// Previews the line amount from the quantity being typed and the current price. A
				// value that fails to parse counts as 0, an empty quantity shows 0.00, and an
				// empty price leaves the amount unchanged.
				String quantityText = txtPrice.getText().toString();
				
				if(s.toString().isEmpty())
				{
					txtAmount.setText("0.00");
				}
				
				else if(!quantityText.isEmpty())
				{
					double quantity = 0;
					double price = 0;
					
					try
					{
						quantity = Double.parseDouble(s.toString());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					
					try
					{
						price = Double.parseDouble(quantityText.toString());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					
					EMobileCompanyFull _company = (EMobileCompanyFull)ddlCompany.getSelectedItem();					
					txtAmount.setText(Utility.roundOff3Decimal(_company.CountryCode, quantity * price));
				}
			}
			catch(Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());	
			}
		}

		public void afterTextChanged(Editable s)
		{			
		}		
	};
	
	TextWatcher txtPriceTextChangedListener = new TextWatcher()
	{		
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{			
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			try
			{
				// Mirrors the quantity watcher, with the price being typed and the current
				// quantity.
				String quantityText = txtQuantity.getText().toString();
				
				if(s.toString().isEmpty())
				{
					txtAmount.setText("0.00");
				}
				
				else if(!quantityText.isEmpty())
				{
					double price = 0;
					double quantity = 0;
					
					try
					{
						price = Double.parseDouble(s.toString());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					
					try
					{
						quantity = Double.parseDouble(quantityText.toString());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					
					EMobileCompanyFull _company = (EMobileCompanyFull)ddlCompany.getSelectedItem();					
					txtAmount.setText(Utility.roundOff3Decimal(_company.CountryCode, price * quantity));
				}
			}
			catch(Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());	
			}			
		}

		public void afterTextChanged(Editable s)
		{			
		}		
	};
	
	View.OnClickListener lblParameterClickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{				
			try
			{				
				if(lblParameter.getTag() == null)
					lblParameter.setTag(new ArrayList<EMobileItemParameter>());
				
				// The popup works on a copy of the accepted rows, so Cancel leaves the tag as it
				// was.
				parameterList = new ArrayList<EMobileItemParameter>();
				parameterList.addAll((List<EMobileItemParameter>)lblParameter.getTag());
				
				EMobileCompanyFull _company = (EMobileCompanyFull)ddlCompany.getSelectedItem();	
				EMobileMasterFull _item = (EMobileMasterFull)ddlItem.getSelectedItem();
				
				List<EMobileParameter> collection = loadParameters(cache.getUserId(), _company.SID, _item.Group);
				openParameterPopup(collection);
			}
			catch(Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};
	
	private void openParameterPopup(List<EMobileParameter> collection) throws Exception
	{
		LayoutInflater layoutInflater = getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.inv_item_parameter_screen, null);
		
		TabHost parameterTabHost = (TabHost)view.findViewById(R.id.tabHost);
		parameterTabHost.setup();
		
		TabHost.TabSpec addSpec = parameterTabHost.newTabSpec("Add");
		addSpec.setIndicator("Add");
		addSpec.setContent(R.id.add_parameter_tab);
		
		TabHost.TabSpec listSpec = parameterTabHost.newTabSpec("List");
		listSpec.setIndicator("List");
		listSpec.setContent(R.id.list_parameter_tab);
		
		parameterTabHost.addTab(addSpec);
		parameterTabHost.addTab(listSpec);
		
		this.lblParameter1 = (TextView)view.findViewById(R.id.lblParameter1);
		this.txtParameter1 = (EditText)view.findViewById(R.id.txtParameter1);
		this.ddlParameter1 = (DropDownListEx)view.findViewById(R.id.ddlParameter1);
		this.lblParameter2 = (TextView)view.findViewById(R.id.lblParameter2);
		this.txtParameter2 = (EditText)view.findViewById(R.id.txtParameter2);
		this.ddlParameter2 = (DropDownListEx)view.findViewById(R.id.ddlParameter2);
		this.lblParameter3 = (TextView)view.findViewById(R.id.lblParameter3);
		this.txtParameter3 = (EditText)view.findViewById(R.id.txtParameter3);
		this.ddlParameter3 = (DropDownListEx)view.findViewById(R.id.ddlParameter3);
		this.txtParameterQuantity = (EditText)view.findViewById(R.id.txtQuantity);
		this.btnAddParameter = (ImageView)view.findViewById(R.id.btnAdd);
		
		this.btnAddParameter.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{				
				try
				{
					preserveParameter();
				}
				catch(Exception ex)
				{
					LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());
				}
			}
		});
		
		this.lstParameters = (ListView)view.findViewById(R.id.lstParameters);	
		this.parameterAdapter = new ParameterItemAdapter(this, this.parameterList);
		this.lstParameters.setAdapter(this.parameterAdapter);
		
		int count = collection.size();
		
		// One or two parameters hide the unused rows. Three or more fill all three rows, and any
		// beyond the third are ignored.
		if(count == 1)
		{
			parseParameter1(collection);
			this.lblParameter2.setVisibility(View.GONE);
			this.txtParameter2.setVisibility(View.GONE);
			this.ddlParameter2.setVisibility(View.GONE);
			this.lblParameter3.setVisibility(View.GONE);
			this.txtParameter3.setVisibility(View.GONE);
			this.ddlParameter3.setVisibility(View.GONE);			
		}
		
		else if(count == 2)
		{
			parseParameter1(collection);
			parseParameter2(collection);			
			this.lblParameter3.setVisibility(View.GONE);
			this.txtParameter3.setVisibility(View.GONE);
			this.ddlParameter3.setVisibility(View.GONE);	
		}
		
		else
		{
			parseParameter1(collection);
			parseParameter2(collection);
			parseParameter3(collection);			
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		builder.setView(view);
		builder.setTitle("Parameters");
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
	        {
	        }
	    });
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
	        {
	            dialog.cancel();
	        }
	    });
		
		final AlertDialog dialog = builder.create();
		
		dialog.show();
		
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// OK writes the working rows back to the lblParameter tag as a fresh copy and then closes.
		// Cancel never touches the tag.
		positiveButton.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View view) 
            {
                try
                {
                	double quantity = 0;
                	
                	for(EMobileItemParameter parameterInfo: parameterList)
                	{
                		quantity = quantity + parameterInfo.QuantityEntered;
                	}
                	
                	// With no rows, the typed item quantity is kept. Otherwise it becomes the sum
                	// of the row quantities; rows of 3 and 2 give 5.0.
                	if(parameterList.size() > 0)
                		txtQuantity.setText(String.valueOf(quantity));
                	
                	List<EMobileItemParameter> collection = new ArrayList<EMobileItemParameter>();
                	collection.addAll(parameterList);                	
                	lblParameter.setTag(collection);
                	
                	dialog.dismiss();
                }
                catch(Exception ex)
				{
                	LogHelper.writeLog(ex);
					showMessageBox(ex.getMessage());	
				}
            }
        });
	}
	
	private void preserveParameter()
	{		
		if(!validateParameter())
			return;
		
		EMobileItemParameter parameterInfo = new EMobileItemParameter();
		parameterInfo.SerialNo = this.parameterList.size() + 1;
		
		// Only rows left visible by openParameterPopup contribute. Where a row's text field is
		// shown it wins over the dropdown. A dropdown with no selection leaves that row's value
		// unset.
		if(this.lblParameter1.isShown())
		{
			parameterInfo.P1Name = this.lblParameter1.getText().toString();
			
			if(this.txtParameter1.isShown())
			{
				parameterInfo.P1Value = this.txtParameter1.getText().toString();
				parameterInfo.P1Alias = "";
			}
			
			else
			{
				EMobileParameterValue parameterValue = (EMobileParameterValue)this.ddlParameter1.getSelectedItem();
				
				if(parameterValue != null)
				{
					parameterInfo.P1Value = parameterValue.Name;
					parameterInfo.P1Alias = parameterValue.Alias;
				}
			}
		}
		
		if(this.lblParameter2.isShown())
		{
			parameterInfo.P2Name = this.lblParameter2.getText().toString();
			
			if(this.txtParameter2.isShown())
			{
				parameterInfo.P2Value = this.txtParameter2.getText().toString();
				parameterInfo.P2Alias = "";
			}
			
			else
			{
				EMobileParameterValue parameterValue = (EMobileParameterValue)this.ddlParameter2.getSelectedItem();
				
				if(parameterValue != null)
				{
					parameterInfo.P2Value = parameterValue.Name;
					parameterInfo.P2Alias = parameterValue.Alias;
				}
			}
		}
		
		if(this.lblParameter3.isShown())
		{
			parameterInfo.P3Name = this.lblParameter3.getText().toString();
			
			if(this.txtParameter3.isShown())
			{
				parameterInfo.P3Value = this.txtParameter3.getText().toString();
				parameterInfo.P3Alias = "";
			}
			
			else
			{
				EMobileParameterValue parameterValue = (EMobileParameterValue)this.ddlParameter3.getSelectedItem();
				
				if(parameterValue != null)
				{
					parameterInfo.P3Value = parameterValue.Name;
					parameterInfo.P3Alias = parameterValue.Alias;
				}
			}
		}
		
		// validateParameter has already checked that this text parses to a positive number.
		parameterInfo.QuantityEntered = Double.parseDouble(this.txtParameterQuantity.getText().toString());
		this.parameterList.add(parameterInfo);	

		// The adapter is rebuilt so the list tab shows the new row.
		this.parameterAdapter = new ParameterItemAdapter(this, this.parameterList);
		this.lstParameters.setAdapter(this.parameterAdapter);
		
		// Values are cleared for the next row; the parameter names stay.
		this.txtParameter1.setText("");
		this.ddlParameter1.setText("");
		this.txtParameter2.setText("");
		this.ddlParameter2.setText("");
		this.txtParameter3.setText("");
		this.ddlParameter3.setText("");
		this.txtParameterQuantity.setText("");
	}
	
	private boolean validateParameter()
	{
		// Reports an error only when none of the shown parameter fields holds a value
		boolean parameterError = true;
		
		parameterError = (this.txtParameter1.isShown() && !this.txtParameter1.getText().toString().trim().isEmpty()) ? false : parameterError;
		parameterError = (this.txtParameter2.isShown() && !this.txtParameter2.getText().toString().trim().isEmpty()) ? false : parameterError;
		parameterError = (this.txtParameter3.isShown() && !this.txtParameter3.getText().toString().trim().isEmpty()) ? false : parameterError;
		parameterError = (this.ddlParameter1.isShown() && this.ddlParameter1.getSelectedItem() != null) ? false : parameterError;
		parameterError = (this.ddlParameter2.isShown() && this.ddlParameter2.getSelectedItem() != null) ? false : parameterError;
		parameterError = (this.ddlParameter3.isShown() && this.ddlParameter3.getSelectedItem() != null) ? false : parameterError;
		
		if(parameterError)
		{
			showMessageBox("Item parameters are required.");
			return false;
		}
		
		if(this.txtParameterQuantity.getText().toString().isEmpty())
		{
			showMessageBox("Quantity is required.");
			return false;
		}
		
		if(Double.parseDouble(this.txtParameterQuantity.getText().toString()) <= 0)
		{
			showMessageBox("Quantity is required.");
			return false;
		}
		
		return true;
	}
	
	private void parseParameter1(List<EMobileParameter> collection)
	{		
		EMobileParameter _parameter = collection.get(0);
		this.lblParameter1.setText(_parameter.Name);
		
		// Type 1 is a free-text parameter prefilled with Value. Type 2 is a dropdown built from
		// the list packed into Value.
		if(_parameter.Type == 1)
		{
			this.txtParameter1.setText(_parameter.Value);
			this.ddlParameter1.setVisibility(View.GONE);
		}
		
		else if(_parameter.Type == 2)
		{
			this.txtParameter1.setVisibility(View.GONE);
			
			List<EMobileParameterValue> parameterValues = parseParameterValues(_parameter.Value);			
		    ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<EMobileParameterValue>(this, R.layout.gen_spinner_item, parameterValues, "Alias");
		    this.ddlParameter1.setAdapter(adapter, parameterValues);
		}
	}
	
	private void parseParameter2(List<EMobileParameter> collection)
	{		
		EMobileParameter _parameter = collection.get(1);
		this.lblParameter2.setText(_parameter.Name);
		
		if(_parameter.Type == 1)
		{
			this.txtParameter2.setText(_parameter.Value);
			this.ddlParameter2.setVisibility(View.GONE);
		}
		
		else if(_parameter.Type == 2)
		{
			this.txtParameter2.setVisibility(View.GONE);
			
			List<EMobileParameterValue> parameterValues = parseParameterValues(_parameter.Value);			
		    ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<EMobileParameterValue>(this, R.layout.gen_spinner_item, parameterValues, "Alias");
		    this.ddlParameter2.setAdapter(adapter, parameterValues);
		}
	}
	
	private void parseParameter3(List<EMobileParameter> collection)
	{		
		EMobileParameter _parameter = collection.get(2);
		this.lblParameter3.setText(_parameter.Name);
		
		if(_parameter.Type == 1)
		{
			this.txtParameter3.setText(_parameter.Value);
			this.ddlParameter3.setVisibility(View.GONE);
		}
		
		else if(_parameter.Type == 2)
		{
			this.txtParameter3.setVisibility(View.GONE);
			
			List<EMobileParameterValue> parameterValues = parseParameterValues(_parameter.Value);			
		    ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<EMobileParameterValue>(this, R.layout.gen_spinner_item, parameterValues, "Alias");
		    this.ddlParameter3.setAdapter(adapter, parameterValues);
		}
	}
	
	private List<EMobileParameterValue> parseParameterValues(String parameterValues)
	{
		List<EMobileParameterValue> collection = new ArrayList<EMobileParameterValue>();			
		// Values are separated by the character with code 255. Each value holds a name, an alias
		// and a conversion factor separated by newlines, and only the name is required. Entries
		// reading "null" are skipped. For example "Red\nR\n1" gives Name Red, Alias R and
		// ConversionFactor 1.
		String seperator = String.valueOf((char)255);		
		String[] values = parameterValues.split(seperator);
		
		for(int counter = 0; counter < values.length; counter++)
		{
			if(!values[counter].equals("null"))
			{
				String[] temp = values[counter].split(String.valueOf('\n'));
				
				EMobileParameterValue parameterValue = new EMobileParameterValue();
				parameterValue.Name = temp[0];
				
				if(temp.length > 1)
				{
					parameterValue.Alias = temp[1] == null ? "" : temp[1];
				}
				
				if(temp.length > 2)
				{
					parameterValue.ConversionFactor = Double.parseDouble(temp[2]);
				}
				
				collection.add(parameterValue);
			}
		}
		
		return collection;
	}
	
	public void adapterParameterMenuClick(int menuId, int position)
	{
		try
		{			
			switch(menuId)
			{
				case R.id.delete:
					deleteParameter(position);
					
					break;
			}
		}
		catch(Exception ex)
		{
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}
	
	private void deleteParameter(final int position)
	{
		this.parameterAdapter.remove(position);
		
		// Keeps row serial numbers contiguous from 1 after a removal.
		int count = this.parameterList.size();
		
		for(int counter = 0; counter < count; counter++)
		{
			EMobileItemParameter itemInfo = this.parameterList.get(counter);
			
			if(itemInfo != null)
			{
				itemInfo.SerialNo = counter + 1;
			}
		}
	}
	
	CompoundButton.OnCheckedChangeListener chkIgnoreSignCheckedListener = new CompoundButton.OnCheckedChangeListener()
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Checked shows the "ignored" image and disables the pad; unchecking clears the pad for
			// a new signature.
			if(isChecked)
			{
				svSignature.setSignature(R.drawable.ignored);
				svSignature.setEnabled(false);
				lblClearSignature.setEnabled(false);
			}
			
			else
			{
				svSignature.clearSignature();
				svSignature.setEnabled(true);
				lblClearSignature.setEnabled(true);
			}
		}
	};
	
	View.OnClickListener lblClearSignClickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			try
			{
				svSignature.clearSignature();
			}
			catch(Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};
	
	/**
	 * Tests the primary data service and, only when its post fails, the secondary one. The result
	 * key is the base URL that answered, or "" when none is usable; the value keeps the reply of a
	 * 403 or 408 refusal so its message can be shown.
	 */
	class HttpAsyncTask extends AsyncTask<String, Void, EKeyValuePairEx>
	{
		ProgressDialog progressDialog;
		Context context;
		
		public HttpAsyncTask(Context context)
		{
			this.context = context;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Connecting to server. Please wait...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected EKeyValuePairEx doInBackground(String... params)
		{
			EKeyValuePairEx result = null;
			
			try
			{
				result = new EKeyValuePairEx();
				
				TestConnectionRequest request = new TestConnectionRequest();
				request.ConsoleIdentifier = Configuration.getConsoleIdentifier(context);
				String data = serializeData(request);
				
				String url = Configuration.getDataService(EditPurchaseOrderVoucherActivity.this, true);
				int timeOut = Configuration.getTimeOut(context, url + "/Test");
				
				HttpResult httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{url + "/Test", null, data});
				
				if(httpResult.Status == 0)
				{
					try
					{
						TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
						
						if(response == null)
							response = new TestConnectionResponse();
						
						if(response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE)
						{
							result.Key = "";
							result.Value = httpResult;
						}
						
						else
						{
							result.Key = url;
							result.Value = httpResult;
						}
					}
					catch(JSONException ex)
					{
						result.Key = "";
						result.Value = null;
					}
				}
				
				else
				{
					// The secondary service reuses the primary's timeout.
					url = Configuration.getDataService(EditPurchaseOrderVoucherActivity.this, false);
					httpResult = ServiceHelper.doHttpPost(context, timeOut, new String[]{url + "/Test", null, data});
					
					if(httpResult.Status == 0)
					{
						TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
						
						if(response == null)
							response = new TestConnectionResponse();
						
						if(response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE)
						{
							result.Key = "";
							result.Value = httpResult;
						}
						
						else
						{
							result.Key = url;
							result.Value = httpResult;
						}
					}
					
					else
					{
						result.Key = "";
						result.Value = null;
					}
				}
			}
			catch(Exception ex)
			{
				result.Key = "";
				result.Value = null;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(EKeyValuePairEx result)
		{
			super.onPostExecute(result);
			
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			try
			{
				if(result.Key.isEmpty())
				{
					if(result.Value == null)
					{
						showMessageBox("Could not connect to server.");
					}
					
					else
					{
						HttpResult httpResult = (HttpResult)result.Value;
						TestConnectionResponse response = deserializeData(httpResult.Message, TestConnectionResponse.class);
						
						if(response == null)
							response = new TestConnectionResponse();
						
						// Only a refusal with code 403 or 408 shows the server's message.
						if(!response.Status && (response.Code == Constants.INVALID_IDENTIFIER_CODE || response.Code == Constants.PROXY_TIMEOUT_CODE))
							throw new Exception(response.Message);
					}
				}
				
				else
				{
					new HttpAsyncTaskForSyncing(EditPurchaseOrderVoucherActivity.this).execute(new String[]{result.Key, null, null});
				}
			}
			catch(Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	}
	
	/**
	 * Uploads the stored copy of this voucher to params[0] + "/SyncPurchaseOrderVoucher". The result
	 * key is the MID and the value whether the server accepted it; null means the upload threw.
	 */
	class HttpAsyncTaskForSyncing extends AsyncTask<String, Void, EKeyValuePair>
	{
		ProgressDialog progressDialog;
		Context context;
		
		public HttpAsyncTaskForSyncing(Context context)
		{
			this.context = context;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Syncing the data. Please wait...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected EKeyValuePair doInBackground(String... params)
		{
			SyncData syncData = new SyncData(EditPurchaseOrderVoucherActivity.this);
			
			try
			{
				EMobilePurchaseOrderVoucher record = (EMobilePurchaseOrderVoucher)syncData.getVoucher(voucherInfo.MID);
				
				SyncPurchaseOrderVoucherRequest request = new SyncPurchaseOrderVoucherRequest();
				request.UserID = record.UserID;
				request.PurchaseOrderVoucher = record;
				
				boolean success = sendDataToServer(params[0] + "/SyncPurchaseOrderVoucher", request);
				
				return new EKeyValuePair(String.valueOf(voucherInfo.MID), success);
			}
			catch(Exception ex)
			{
				LogHelper.writeLog(ex);
			}
			finally
			{
				syncData.destroy();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(EKeyValuePair result)
		{
			super.onPostExecute(result);
			
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			
			try
			{
				if(result == null)
				{
					showMessageBox("Could not perform the operation.");
				}
				
				else if((Boolean)result.Value)
				{
					showMessageBox(String.format("Purchase Order \"MID-%s\" synced successfully.", result.Key));
					
					// A synced voucher becomes read-only here and gets the synced menu.
					voucherInfo.Status = 2;
					
					enableDisableView(findViewById(R.id.header_tab), false);
					enableDisableView(findViewById(R.id.signature_tab), false);
					
					chkIgnoreSignature.setVisibility(View.GONE);
					lblClearSignature.setVisibility(View.GONE);
					svSignature.setEnabled(false);
					
					invalidateOptionsMenu();
				}
				
				else
				{
					showMessageBox(String.format("Purchase Order \"MID-%s\" could not be synced.", result.Key));
					voucherInfo.Status = 1;
				}
			}
			catch(Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	}
}
