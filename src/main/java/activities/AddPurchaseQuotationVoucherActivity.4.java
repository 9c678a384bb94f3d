package activities;

import aloof.peddle.R;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobilePurchaseQuotationVoucher;
import business.MobileVoucherConfiguration;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileMasterFull;
import entities.EMobilePurchaseQuotationVoucher;
import entities.EMobileVoucherConfiguration;
import entities.EMobileVoucherTax;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

/**
 * Screen for entering a purchase quotation voucher across Header, Item and Sundries tabs. Every
 * dropdown it fills gets a placeholder entry at position 0, so real entries start at 1.
 */
public class AddPurchaseQuotationVoucherActivity extends ActivityBase  implements TabHost.OnTabChangeListener {
	MobilePurchaseQuotationVoucher bal;
	TabHost tabHost;
	DateTimePickerEx dtpDate;
	EditTextEx txtNumber;
	DropDownListEx ddlCompany;
	DropDownListEx ddlSeries;
	DropDownListEx ddlParty;
	DropDownListEx ddlPurchaseType;
	DropDownListEx ddlGodown;
	DropDownListEx ddlItemGroup;
	DropDownListEx ddlItem;
	DropDownListEx ddlUnit;
	EditText txtNarration;
	TextView lblOutstanding;
	ImageView btnAdd;
	ImageView btnAddTax;
	ListViewEx lstItems;
	ListViewEx lstTaxes;
	TextView itemTotal;
	TextView taxTotal;
	TextView lblGrandTotal;
	TextView lblCount;
	RelativeLayout pnlPurchaseType;
	RelativeLayout pnlGodown;
	EMobilePurchaseQuotationVoucher voucherInfo;
	List<EMobileVoucherTax> taxInfo;
	int amountDecimals;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == R.id.save_menu) {
				EMobileCompanyFull cmp = (EMobileCompanyFull)ddlCompany.getSelectedItem();
				EMobileVoucherTax tax = new EMobileVoucherTax();
				EMobileMasterFull series = (EMobileMasterFull)ddlSeries.getSelectedItem();
				EMobileVoucherConfiguration vc = new MobileVoucherConfiguration(this).getSeriesConfiguration(cache.getUserId(), cmp.SID, series.Code);
				
				// With B63 set, saving first adds one sundry that absorbs the fractional part of
				// the grand total. The displayed total must contain a point, because the fraction
				// digits are read from index 1.
				if (vc.B63) {
					// The point is escaped because split takes a regular expression.
					String[] arrDecimalAmount = lblGrandTotal.getText().toString().split("\\.");
					
					// A fraction of exactly "0" needs no adjustment, so no sundry is built.
					if (!arrDecimalAmount[1].equals("0")) {
						// Example for 120.35: the amount is 1 - 0.35 = 0.65, under code L12 with
						// TaxNature 1.
						if (vc.I20 == 1) {
							// The new sundry is numbered after the ones already in the list.
							tax.SerialNo = taxInfo.size() + 1;
							tax.Code = vc.L12;
							tax.BillSundryName = getSundryName((int)vc.L12);
							tax.TaxNature = 1;
							tax.Amount = 1 - Utility.parseDouble("0." + arrDecimalAmount[1]);
						} else if (vc.I20 == 2) {
							tax.SerialNo = taxInfo.size() + 1;	
							tax.Code = vc.L11;
							tax.TaxNature = 0;
							tax.BillSundryName = getSundryName((int)vc.L11);
							tax.Amount = Utility.parseDouble("0." + arrDecimalAmount[1]);
						} else if (vc.I20 == 3) {
							// Only the digit count of amountDecimals is used, not its value. For 2
							// the count is 1, the loop runs twice and gives ".500", which is still
							// 0.5.
							int decimal = String.valueOf(amountDecimals).length();
							StringBuilder zeroes = new StringBuilder();
							
							for (int i=0; i<= decimal; i++) {
								zeroes = zeroes.append(0);
							}
							
							// Example: .65 is at least .5, so 0.35 goes under L12. .35 is below,
							// so 0.35 goes under L11.
							if (Utility.parseDouble("." + arrDecimalAmount[1]) >= Utility.parseDouble(".5" + zeroes)) {
								tax.SerialNo = taxInfo.size() + 1;
								tax.Code = vc.L12;
								tax.TaxNature = 1;
								tax.BillSundryName = getSundryName((int)vc.L12);
								tax.Amount = 1 - Utility.parseDouble("0." + arrDecimalAmount[1]);
							} else {
								tax.SerialNo = taxInfo.size() + 1;
								tax.Code = vc.L11;
								tax.TaxNature = 0;
								tax.BillSundryName = getSundryName((int)vc.L11);
								tax.Amount = Utility.parseDouble("0." + arrDecimalAmount[1]);
							}
						}
					}
					
					// Only a sundry whose code was set to a non-zero value by a branch above is
					// added.
					if (tax.Code != 0) {
						taxInfo.add(tax);
						populateTaxList();
						// The tax total is refreshed here so that it already includes the new
						// sundry before the grand total is adjusted and the voucher saved.
						taxTotal.setText(Utility.roundOffDecimals(cmp.CountryCode, amountDecimals, adjustTaxTotal()));
					}
				}
				
				adjustGrandTotal();
				saveVoucher();
				return true;
			}
		} catch (Exception e) {
			LogHelper.writeLog(e);
			showMessageBox(e.getMessage());
		}
		
		// Other menu items, and a save that threw, fall through to the base handling.
		return super.onOptionsItemSelected(item);
	}
	
	private String getSundryName(int serialNo) {
		EMobileCompanyFull cmp = (EMobileCompanyFull)ddlCompany.getSelectedItem();
		return bal.getSundryName(serialNo, cmp.SID);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		try{	
			super.onCreate(savedInstanceState, R.layout.inv_add_purchase_quotation_voucher_screen, true, true);
			// Loading the base layout must come first, since every findViewById below depends on
			// it.
			super.loadAds(findViewById(R.id.adContainer), R.string.add_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);
			
			tabHost = (TabHost)findViewById(R.id.tabHost);
			tabHost.setOnTabChangedListener(this);
			tabHost.setup();
			
			TabHost.TabSpec header = tabHost.newTabSpec("Header");
			header.setIndicator("Header");
			header.setContent(R.id.header_tab);
			TabHost.TabSpec item = tabHost.newTabSpec("Item");
			item.setIndicator("Item");
			item.setContent(R.id.item_tab);
			TabHost.TabSpec sundries = tabHost.newTabSpec("Sundries");
			sundries.setIndicator("Sundries");
			sundries.setContent(R.id.tax_tab);
			
			// The order of these calls fixes the tab indexes, and onTabChanged treats index 1 as
			// the Item tab.
			tabHost.addTab(header);
			tabHost.addTab(item);
			tabHost.addTab(sundries);
			
			dtpDate = (DateTimePickerEx)findViewById(R.id.dtpDate);
			txtNumber = (EditTextEx)findViewById(R.id.txtNumber);
			ddlCompany = (DropDownListEx)findViewById(R.id.ddlCompany);
			ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
			ddlSeries = (DropDownListEx)findViewById(R.id.ddlSeries);
			ddlParty = (DropDownListEx)findViewById(R.id.ddlParty);
			ddlParty.setOnItemClickListener(ddlPartyClickListener);
			lblOutstanding = (TextView)findViewById(R.id.lblOutstanding);
			pnlPurchaseType = (RelativeLayout)findViewById(R.id.pnlPurchaseType);
			ddlPurchaseType = (DropDownListEx)findViewById(R.id.ddlPurchaseType);
			pnlGodown = (RelativeLayout)findViewById(R.id.pnlGodown);
			ddlGodown = (DropDownListEx)findViewById(R.id.ddlGodown);
			txtNarration = (EditText)findViewById(R.id.txtNarration);
			lstItems = (ListViewEx)findViewById(R.id.lstItems);
			btnAdd = (ImageView)findViewById(R.id.btnAdd);
			btnAdd.setOnClickListener(btnAddClickListener);
			lstTaxes = (ListViewEx)findViewById(R.id.lstTaxes);
			btnAddTax = (ImageView)findViewById(R.id.btnAddTax);
			btnAddTax.setOnClickListener(btnAddTaxClickListener);
			itemTotal = (TextView)findViewById(R.id.itemTotal);
			taxTotal = (TextView)findViewById(R.id.taxTotal);
			lblCount = (TextView)findViewById(R.id.lblCount);
			lblGrandTotal = (TextView)findViewById(R.id.lblGrandTotal);
			
			// Runs last because the loaders fill the views found above.
			loadData();
		} catch (Exception e) {
			LogHelper.writeLog(e);
			showMessageBox(e.getMessage());
		}
	}
	
	private void loadData() throws Exception {
		bal = new MobilePurchaseQuotationVoucher(this);
		initializeVoucher();
		loadCompanies(cache.getUserId());
	}
	
	@Override
	public void onTabChanged(String tabId) {
		try {
			// Header values are kept each time the user moves to the Item tab.
			if(tabHost.getCurrentTab() == 1) {
				preserveHeader();
			}
		} catch(Exception e) {
			LogHelper.writeLog(e);
			showMessageBox(e.getMessage());
		}
	}
	
	private void loadCompanies(long salesmanId) throws Exception {
		MobileCompanyFull companyBAL = null;
		List<EMobileCompanyFull> companyList;
		ArrayAdapterEx<EMobileCompanyFull> companyAdapter;
		
		try {
			companyBAL = new MobileCompanyFull(this);
			// The helper is destroyed in finally, so it is released even when listing throws.
			companyList = companyBAL.listCompany(salesmanId);
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(companyBAL != null) {
				companyBAL.destroy();
			}
		}
		
		if(companyList == null) {
			companyList = new ArrayList<EMobileCompanyFull>();
		}
		
		// The placeholder goes first, so a size of 2 means exactly one real company, which is then
		// selected automatically.
		companyList.add(0, getDefaultCompanyDataObject());

		companyAdapter = new ArrayAdapterEx<EMobileCompanyFull>(this, R.layout.gen_spinner_item, companyList, null);
		ddlCompany.setAdapter(companyAdapter, companyList);
		
		if(companyList.size() == 2) {
			ddlCompany.setSelectedItem(1);
		} else {
			// The stored company is a global preference, with "0" as its default. A stored value
			// that is not numeric makes parseLong throw. A negative position means it was not
			// found, and the selection is left alone.
			int defaultCompanyPosition = getCompanyPosition(companyList, Long.parseLong(super.getPreference("PurchaseQuotationCompany", "0")));
			
			if(defaultCompanyPosition >= 0) {
				ddlCompany.setSelectedItem(defaultCompanyPosition);
			}
		}
	}
	
	private void loadSeries(long companyId, long salesmanId) throws Exception {
		MobileMasterFull seriesBAL = null;
		List<EMobileMasterFull> seriesList;
		ArrayAdapterEx<EMobileMasterFull> seriesAdapter;
		
		try {
			seriesBAL = new MobileMasterFull(this);
			seriesList = seriesBAL.listSeries(companyId, salesmanId, voucherInfo.Type);
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(seriesBAL != null) {
				seriesBAL.destroy();
			}
		}
		
		if(seriesList == null) {
			seriesList = new ArrayList<EMobileMasterFull>();
		}
		
		seriesList.add(0, getDefaultMasterDataObject());

		seriesAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, seriesList, null);
		ddlSeries.setAdapter(seriesAdapter, seriesList);
		
		if(seriesList.size() == 2) {
			ddlSeries.setSelectedItem(1);
		} else {
			// Unlike the company, the default series is stored per salesman id.
			int defaultSeriesPosition = getMasterPosition(seriesList, Long.parseLong(super.getPreference(salesmanId, "PurchaseQuotationSeries", "0")));
			
			if(defaultSeriesPosition >= 0) {
				ddlSeries.setSelectedItem(defaultSeriesPosition);
			}
		}
	}
	
	private void loadDate(long companyId, long salesmanId) throws Exception {
		// A salesman id of 0 or less clears the field instead of filling it.
		if(salesmanId > 0) {
			dtpDate.setDate();
		} else {
			dtpDate.setText("");
		}
	}
	
    private void loadNumber(long companyId, long salesmanId) throws Exception {
    	if(salesmanId > 0) {
    		// The number is generated from the company id alone.
    		txtNumber.setText(Utility.getUniqueVoucherNumber(companyId));
		} else {
			txtNumber.setText("");
		}
    }
    
	private void loadParties(long companyId, long salesmanId) throws Exception {
		MobileMasterFull partyBAL = null;
		List<EMobileMasterFull> partyList;
		ArrayAdapterEx<EMobileMasterFull> partyAdapter;
		
		try {
			partyBAL = new MobileMasterFull(this);
			partyList = partyBAL.listPartyAccounts(companyId, salesmanId);
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(partyBAL != null) {
				partyBAL.destroy();
			}
		}
		
		if(partyList == null) {
			partyList = new ArrayList<EMobileMasterFull>();
		}
		
		partyList.add(0, getDefaultMasterDataObject());

		partyAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, partyList, "Alias");
		ddlParty.setAdapter(partyAdapter, partyList);
		
		// Parties have no stored default, so only a single real party is preselected. Entries
		// display their Alias.
		if(partyList.size() == 2) {
			ddlParty.setSelectedItem(1);
		}
	}
	
	private void loadPurchaseTypes(long companyId, long salesmanId) throws Exception {
		MobileMasterFull purchaseTypeBAL = null;
		List<EMobileMasterFull> purchaseTypeList;
		ArrayAdapterEx<EMobileMasterFull> purchaseTypeAdapter;
		
		try {
			purchaseTypeBAL = new MobileMasterFull(this);
			purchaseTypeList = purchaseTypeBAL.listPurchaseTypes(companyId, salesmanId);
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(purchaseTypeBAL != null) {
				purchaseTypeBAL.destroy();
			}
		}
		
		if(purchaseTypeList == null) {
			purchaseTypeList = new ArrayList<EMobileMasterFull>();
		}
		
		purchaseTypeList.add(0, getDefaultMasterDataObject());
		
		purchaseTypeAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, purchaseTypeList, null);
		ddlPurchaseType.setAdapter(purchaseTypeAdapter, purchaseTypeList);
		
		if(purchaseTypeList.size() == 2) {
			ddlPurchaseType.setSelectedItem(1);
		} else {
			// The default purchase type is stored per salesman id.
			int defaultPurchaseTypePosition = getMasterPosition(purchaseTypeList, Long.parseLong(super.getPreference(salesmanId, "PurchaseQuotationPurchaseType", "0")));
			
			if(defaultPurchaseTypePosition >= 0) {
				ddlPurchaseType.setSelectedItem(defaultPurchaseTypePosition);
			}
		}
	}
	
	private void loadGodowns(long companyId, long salesmanId) throws Exception {
		MobileMasterFull godownBAL = null;
		List<EMobileMasterFull> godownList;
		ArrayAdapterEx<EMobileMasterFull> godownAdapter;
		
		try {
			godownBAL = new MobileMasterFull(this);
			godownList = godownBAL.listGodowns(companyId, salesmanId);
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(godownBAL != null) {
				godownBAL.destroy();
			}
		}
		
		if(godownList == null) {
			godownList = new ArrayList<EMobileMasterFull>();
		}
		
		godownList.add(0, getDefaultMasterDataObject());

		godownAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, godownList, null);
		ddlGodown.setAdapter(godownAdapter, godownList);
		
		if(godownList.size() == 2) {
			ddlGodown.setSelectedItem(1);
		} else {
			// The default godown is stored per salesman id.
			int defaultGodownPosition = getMasterPosition(godownList, Long.parseLong(super.getPreference(salesmanId, "PurchaseQuotationGodown", "0")));
			
			if(defaultGodownPosition >= 0) {
				ddlGodown.setSelectedItem(defaultGodownPosition);
			}
		}
	}
	
	private void loadItemGroups(long companyId, long salesmanId) throws Exception {
		MobileMasterFull itemGroupBAL = null;
		List<EMobileMasterFull> itemGroupList;
		ArrayAdapterEx<EMobileMasterFull> itemGroupAdapter;
		
		try {
			itemGroupBAL = new MobileMasterFull(this);
			itemGroupList = itemGroupBAL.listItemGroups(companyId, salesmanId);
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(itemGroupBAL != null) {
				itemGroupBAL.destroy();
			}
		}
		
		if(itemGroupList == null) {
			itemGroupList = new ArrayList<EMobileMasterFull>();
		}
		
		EMobileMasterFull defaultItemBean = getDefaultMasterDataObject();
		// The placeholder reads "All" for a positive salesman id and is blank otherwise.
		defaultItemBean.Name = (salesmanId > 0) ? "All" : "";
		itemGroupList.add(0, defaultItemBean);
		
		itemGroupAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, itemGroupList, "Alias");
		ddlItemGroup.setAdapter(itemGroupAdapter, itemGroupList);
		
		// The list always holds at least the placeholder, so position 0 is always selected.
		if(itemGroupList.size() > 0) {
			ddlItemGroup.setSelectedItem(0);
		}
	}
	
	private void loadItems(long companyId, long salesmanId) throws Exception {
		MobileMasterFull itemBAL = null;
		List<EMobileMasterFull> itemList;
		EMobileMasterFull selItemGroupBean;
		ArrayAdapterEx<EMobileMasterFull> itemAdapter;
		
		try {
			selItemGroupBean = (EMobileMasterFull)ddlItemGroup.getSelectedItem();
			itemBAL = new MobileMasterFull(this);
			
			// With no group selected, or a group code of 0 or less, every item of the company is
			// listed.
			if(selItemGroupBean != null && selItemGroupBean.Code > 0) {
				itemList = itemBAL.listItems(companyId, salesmanId, selItemGroupBean.Code);
			} else {
				itemList = itemBAL.listItems(companyId, salesmanId);
			}
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(itemBAL != null) {
				itemBAL.destroy();
			}
		}
		
		if(itemList == null) {
			itemList = new ArrayList<EMobileMasterFull>();
		}
		
		itemList.add(0, getDefaultMasterDataObject());

		itemAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, itemList, "Alias");
		ddlItem.setAdapter(itemAdapter, itemList);
		
		if(itemList.size() == 2) {
			ddlItem.setSelectedItem(1);
		}
	}
	
	private void loadUnits(long companyId, long salesmanId, long itemId, boolean isStock) throws Exception {
		MobileMasterFull unitBAL = null;
		List<EMobileMasterFull> unitList;
		ArrayAdapterEx<EMobileMasterFull> UnitAdapter;
		
		try {
			unitBAL = new MobileMasterFull(this);
			unitList = unitBAL.listUnits(companyId, salesmanId, itemId, isStock);
		} catch(Exception ex) {
			throw ex;
		} finally {
			if(unitBAL != null) {
				unitBAL.destroy();
			}
		}
		
		if(unitList == null) {
			unitList = new ArrayList<EMobileMasterFull>();
		}
		
		unitList.add(0, getDefaultMasterDataObject());

		UnitAdapter = new ArrayAdapterEx<EMobileMasterFull>(this, R.layout.gen_spinner_item, unitList, null);
		ddlUnit.setAdapter(UnitAdapter, unitList);
		
		// The first real unit is preselected unless the user holds the stop-defaulting permission.
		// A count above 1 means at least one unit exists besides the placeholder.
		if(!this.userPermissions.hasStopUnitDefaultingPermission(this.cache.getUserId()) && ddlUnit.getCount() > 1) {
			ddlUnit.setSelectedItem(1);
		}
	}
	
}
