package activities;

import aloof.peddle.R;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobileSaleOrderVoucher;
import business.MobileVoucherConfiguration;

import com.google.android.gms.ads.AdSize;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileMasterFull;
import entities.EMobileSaleOrderVoucher;
import entities.EMobileVoucherConfiguration;
import entities.EMobileVoucherTax;
import java.util.ArrayList;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

public class AddSaleOrderVoucherActivity extends ActivityBase
        implements TabHost.OnTabChangeListener
{
	TabHost tabHost;
	DateTimePickerEx dtpDate;
	EditTextEx txtNumber;
	EditText txtNarration;
	DropDownListEx ddlCompany ;
	DropDownListEx ddlSeries ;
	DropDownListEx ddlParty ;
	TextView lblOutstanding;
	DropDownListEx ddlSaleType ;
	DropDownListEx ddlGodown ;
	TextView lblCount ;
	DropDownListEx ddlItemGroup ;
	DropDownListEx ddlItem;
	DropDownListEx ddlUnit ;
	TextView itemTotal;
	TextView taxTotal;
	TextView lblGrandTotal ;
	EMobileSaleOrderVoucher voucherInfo;
	List<EMobileVoucherTax> taxInfo;
  int  amountDecimals;
	MobileSaleOrderVoucher bal;
	ImageView btnAdd;
	ImageView btnAddTax;
	ListViewEx lstItems;
	ListViewEx lstTaxes;
	RelativeLayout pnlSaleType;
	RelativeLayout pnlGodown;

	View.OnClickListener btnAddClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
				openItemPopup() ;
			}
			catch(Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};

	@Override
  public boolean onOptionsItemSelected(MenuItem item) {
    try
    {
	    EMobileCompanyFull com = null;
	    switch (item.getItemId()) {
				case R.id.save_menu:
					com = (EMobileCompanyFull)ddlCompany.getSelectedItem();

          EMobileMasterFull ser = null ;
					EMobileVoucherTax tAX = new EMobileVoucherTax() ;
					ser = ((EMobileMasterFull)ddlSeries.getSelectedItem());
					//check roundoff flag for series

					EMobileVoucherConfiguration seriesConfiguration = new MobileVoucherConfiguration(this).getSeriesConfiguration(cache.getUserId(), com.SID, ser.Code) ;
					// When the series configuration sets B63, the fractional part of the grand
					// total is booked as a round-off sundry before saving. The branch chosen
					// depends on I20 (1, 2 or 3); any other value adds nothing.
					if(seriesConfiguration.B63) {
						double amount = 0.0;
						// Expects the displayed grand total to contain a '.'. The digits after it
						// become the fraction. For example, "123.45" gives the fraction 0.45, and
						// a fraction of exactly "0" adds no sundry.
						String[] splitedToal = lblGrandTotal.getText().toString().split("\\.");
						if (!splitedToal[1].equals("0")) {
							if (seriesConfiguration.I20 == 1) {
								// The serial number continues after the existing sundries and is
								// 1-based.
								tAX.SerialNo = taxInfo.size() + 1;
								tAX.Code = seriesConfiguration.L12;
								tAX.BillSundryName = getSundryName((int) seriesConfiguration.L12);
								tAX.TaxNature = 1;
								// For 123.45 this adds 1 - 0.45 = 0.55 under code L12 with nature
								// 1, which lifts the total to the next whole unit.
								tAX.Amount = 1 - Utility.parseDouble('0' + "." + splitedToal[1]);

							} else if (seriesConfiguration.I20 == 2) {
								tAX.SerialNo = taxInfo.size() + 1;
								tAX.Code = seriesConfiguration.L11;
								tAX.TaxNature = 0;
								tAX.BillSundryName = getSundryName((int) seriesConfiguration.L11);
								// For 123.45 this adds 0.45 under code L11 with nature 0, the
								// opposite direction to the I20 == 1 branch.
								tAX.Amount = Utility.parseDouble('0' + "." + splitedToal[1]);
							} else if (seriesConfiguration.I20 == 3) {
								// Builds a threshold of ".5" followed by zeros. With
								// amountDecimals = 2, r is 1 and the loop appends two zeros,
								// giving ".500". Trailing zeros do not change the value, so the
								// cut-off is always 0.5.
								int r = String.valueOf(amountDecimals).length();
								StringBuilder val = new StringBuilder();
								for (int i = 0; i <= r; i++) {
									val.append(0);
								}
								// A fraction of 0.5 or more takes the L12 branch (1 - fraction).
								// Anything smaller takes the L11 branch (the fraction itself). So
								// 0.45 goes to L11 and 0.50 goes to L12.
								if (Utility.parseDouble('.' + splitedToal[1]) >= Utility.parseDouble(".5" + val)) {
									tAX.SerialNo = taxInfo.size() + 1;
									tAX.Code = seriesConfiguration.L12;
									tAX.TaxNature = 1;
									tAX.BillSundryName = getSundryName((int) seriesConfiguration.L12);
									tAX.Amount = 1 - Utility.parseDouble('0' + "." + splitedToal[1]);

								} else {
									tAX.SerialNo = taxInfo.size() + 1;
									tAX.Code = seriesConfiguration.L11;
									tAX.TaxNature = 0;
									tAX.BillSundryName = getSundryName((int) seriesConfiguration.L11);
									tAX.Amount = Utility.parseDouble('0' + "." + splitedToal[1]);
								}
							}
						}
						// A sundry is appended only when a branch set a non-zero code. Otherwise
						// the sundry list and tax total stay as they were.
						if (tAX.Code != 0) {
							taxInfo.add(tAX);
							populateTaxList();
							amount = adjustTaxTotal();
							taxTotal.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, amount));
						}

					}

					// The grand total is recomputed after any round-off sundry is added, so the
					// saved voucher includes it.
					adjustGrandTotal() ;
          saveVoucher() ;
          return true;
      }
    }
    catch(Exception ex)
    {
      LogHelper.writeLog(ex);
      showMessageBox(ex.getMessage());
    }

    // Reached for other menu items, and also after a save that failed and was reported.
    return super.onOptionsItemSelected(item);
  }


  private String getSundryName(int sa) {
		EMobileCompanyFull com = null;
		com = (EMobileCompanyFull)ddlCompany.getSelectedItem();
	  // Sundry names are looked up under the currently selected company.
	  return  bal.getSundryName(sa, com.SID);
  }

  @Override
	protected void onCreate(Bundle savedInstanceState) {
		try
		{
			super.onCreate(savedInstanceState, R.layout.inv_add_sale_order_voucher_screen, true, true) ;

			super.loadAds(findViewById(R.id.adContainer), R.string.add_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);
			tabHost = (TabHost)findViewById(R.id.tabHost);
			// The listener is attached before tabs are added, so tab changes during setup also
			// reach onTabChanged.
			tabHost.setOnTabChangedListener(this);
			tabHost.setup();
			TabHost.TabSpec spec = tabHost.newTabSpec("Header");
			spec.setIndicator("Header");
			spec.setContent(R.id.header_tab);

			TabHost.TabSpec spec2 = tabHost.newTabSpec("Item");
			spec2.setIndicator("Item");
			spec2.setContent(R.id.item_tab);

			TabHost.TabSpec spec3 = tabHost.newTabSpec("Sundries");
			spec3.setIndicator("Sundries");
			spec3.setContent(R.id.tax_tab);

			// Tabs are added in this order, which makes index 1 the "Item" tab. Reordering them
			// changes which tab triggers preserveHeader.
			tabHost.addTab(spec);
			tabHost.addTab(spec2);
			tabHost.addTab(spec3);

			dtpDate = (DateTimePickerEx)findViewById(R.id.dtpDate);
			txtNumber = (EditTextEx)findViewById(R.id.txtNumber);
			ddlCompany = (DropDownListEx)findViewById(R.id.ddlCompany) ;
			ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
			ddlSeries = (DropDownListEx)findViewById(R.id.ddlSeries) ;
			ddlParty = (DropDownListEx)findViewById(R.id.ddlParty) ;
			ddlParty.setOnItemClickListener(ddlPartyClickListener);
			lblOutstanding = (TextView)findViewById(R.id.lblOutstanding);

			pnlSaleType = (RelativeLayout)findViewById(R.id.pnlSaleType);
			ddlSaleType = (DropDownListEx)findViewById(R.id.ddlSaleType) ;
			pnlGodown = (RelativeLayout)findViewById(R.id.pnlGodown);
			ddlGodown = (DropDownListEx)findViewById(R.id.ddlGodown) ;
			txtNarration = (EditText)findViewById(R.id.txtNarration);
			lstItems = (ListViewEx)findViewById(R.id.lstItems);

			btnAdd  = (ImageView)findViewById(R.id.btnAdd);
			btnAdd.setOnClickListener(btnAddClickListener);
			lstTaxes = (ListViewEx)findViewById(R.id.lstTaxes);
			btnAddTax  = (ImageView)findViewById(R.id.btnAddTax);
			btnAddTax.setOnClickListener(btnAddTaxClickListener);
			itemTotal = (TextView)findViewById(R.id.itemTotal);
			taxTotal = (TextView)findViewById(R.id.taxTotal);
			lblCount = (TextView)findViewById(R.id.lblCount);
			lblGrandTotal = (TextView)findViewById(R.id.lblGrandTotal);
			loadData() ;
		}
		catch(Exception ex)
		{
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}

	private void loadData() throws Exception
	{
		// bal is created before any loading, since later lookups such as getSundryName go through
		// it.
		bal =new MobileSaleOrderVoucher(this) ;
		initializeVoucher();
		loadCompanies(cache.getUserId());
	}

	@Override
	public void onTabChanged(String tabId) {
		try{
			// The header is preserved whenever the user moves onto the Item tab.
			if(tabHost.getCurrentTab() == 1) {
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
		MobileCompanyFull dal = null;

		try
		{
			dal = new MobileCompanyFull(this);
			List<EMobileCompanyFull> list =  dal.listCompany(userId) ;

			if (list == null)
				list = new ArrayList<EMobileCompanyFull>();
			// Index 0 is always the default placeholder, so a list of size 2 means exactly one
			// real company.
			list.add(0, getDefaultCompanyDataObject()) ;

			ArrayAdapterEx<EMobileCompanyFull> ad = new ArrayAdapterEx<EMobileCompanyFull>(this,R.layout.gen_spinner_item,list,null) ;
			ddlCompany.setAdapter(ad, list);
			if (list.size() == 2) {
				ddlCompany.setSelectedItem(1);
			} else {
				// With several companies, the company last saved under "SaleOrderCompany" is
				// restored. A negative index means it was not found, and nothing is selected.
				int index =	getCompanyPosition(list, Long.parseLong(getPreference("SaleOrderCompany", "0"))) ;

				if (index >= 0)
					ddlCompany.setSelectedItem(index);
			}
		}
		finally
		{
			// The data object is released even when listing throws.
			if (dal != null)
				dal.destroy();
		}
	}

	private void loadSeries(long userId , long comId) throws Exception
	{
		MobileMasterFull dal = null ;

		try
		{
			dal =  new MobileMasterFull(this) ;
			List<EMobileMasterFull> list  = dal.listSeries(userId, comId, voucherInfo.Type) ;

			if (list == null)
				list = new ArrayList<EMobileMasterFull>();

			list.add(0, this.getDefaultMasterDataObject()) ;

			ArrayAdapterEx<EMobileMasterFull> ad =  new ArrayAdapterEx<EMobileMasterFull>(this,R.layout.gen_spinner_item,list,null) ;
			ddlSeries.setAdapter(ad, list);
			if (list.size() == 2) {
				ddlSeries.setSelectedItem(1);
			}
			else
			{
				// The remembered series preference is stored per company.
				int index = getMasterPosition(list,Long.parseLong(getPreference(comId, "SaleOrderSeries","0"))) ;
				if (index >= 0)
					ddlSeries.setSelectedItem(index);
			}
		}
		finally
		{
			if (dal != null)
				dal.destroy();
		}
	}

	private void loadDate(long comId, long serCode) throws  Exception{
		// Without a real series (code 0 or below), the date and number are cleared rather than
		// filled.
		if(serCode > 0)
			dtpDate.setDate();
		else
			dtpDate.setText("");
	}
	private void loadNumber(long comId, long serCode) throws  Exception{
		if(serCode > 0)
			txtNumber.setText(Utility.getUniqueVoucherNumber(comId));
		else
			txtNumber.setText("");
	}

	private void loadParties(long userId , long serCode) throws Exception
	{
		MobileMasterFull dal = null ;

		try
		{
			dal =  new MobileMasterFull(this) ;
			List<EMobileMasterFull> list  = dal.listPartyAccounts(userId, serCode) ;

			if (list == null)
				list = new ArrayList<EMobileMasterFull>();

			list.add(0, this.getDefaultMasterDataObject()) ;

			ArrayAdapterEx<EMobileMasterFull> ad =  new ArrayAdapterEx<EMobileMasterFull>(this,R.layout.gen_spinner_item,list,"Alias") ;
			ddlParty.setAdapter(ad, list);
			// Parties are only auto-selected when there is exactly one. No saved preference is
			// restored.
			if (list.size() == 2) {
				ddlParty.setSelectedItem(1);
			}
		}
		finally
		{
			if (dal != null)
				dal.destroy();
		}
	}

	private void loadSaleTypes(long userId , long serCode) throws Exception
	{
		MobileMasterFull dal = null ;

		try
		{
			dal =  new MobileMasterFull(this) ;
			List<EMobileMasterFull> list  = dal.listSaleTypes(userId, serCode) ;

			if (list == null)
				list = new ArrayList<EMobileMasterFull>();

			list.add(0, this.getDefaultMasterDataObject()) ;

			ArrayAdapterEx<EMobileMasterFull> ad =  new ArrayAdapterEx<EMobileMasterFull>(this,R.layout.gen_spinner_item,list,null) ;
			ddlSaleType.setAdapter(ad, list);
			if(list.size() == 2)
				ddlSaleType.setSelectedItem(1);
			else {
				// Sale type and godown preferences are stored per series.
				int index = getMasterPosition(list, Long.parseLong(getPreference(serCode, "SaleOrderSaleType", "0"))) ;

				if (index >= 0)
					ddlSaleType.setSelectedItem(index);
			}
		}
		finally
		{
			if (dal != null)
				dal.destroy();
		}
	}

	private void loadGodowns(long userId , long serCode) throws Exception
	{
		MobileMasterFull dal = null ;

		try
		{
			dal =  new MobileMasterFull(this) ;
			List<EMobileMasterFull> list  = dal.listGodowns(userId, serCode) ;

			if (list == null)
				list = new ArrayList<EMobileMasterFull>();

			list.add(0, this.getDefaultMasterDataObject()) ;

			ArrayAdapterEx<EMobileMasterFull> ad =  new ArrayAdapterEx<EMobileMasterFull>(this,R.layout.gen_spinner_item,list,null) ;
			ddlGodown.setAdapter(ad, list);
			if(list.size() == 2)
				ddlGodown.setSelectedItem(1);
			else {
				int index = getMasterPosition(list, Long.parseLong(getPreference(serCode, "SaleOrderGodown", "0"))) ;
				if (index >= 0)
					ddlGodown.setSelectedItem(index);
			}
		}
		finally
		{
			if (dal != null)
				dal.destroy();
		}
	}

	private void loadItemGroups(long userId , long comId) throws Exception
	{
		MobileMasterFull dal = null ;

		try
		{
			dal =  new MobileMasterFull(this) ;
			List<EMobileMasterFull> list  = dal.listItemGroups(userId, comId) ;

			if (list == null)
				list = new ArrayList<EMobileMasterFull>();

			EMobileMasterFull grp = this.getDefaultMasterDataObject() ;
			// The placeholder reads "All" once a company is chosen and is blank otherwise.
			grp.Name = comId > 0 ? "All" : "" ;

			list.add(0, grp) ;

			ArrayAdapterEx<EMobileMasterFull> ad =  new ArrayAdapterEx<EMobileMasterFull>(this,R.layout.gen_spinner_item,list,"Alias") ;
			ddlItemGroup.setAdapter(ad, list);

			// The list always holds at least the placeholder, so index 0 is always selected.
			if(list.size() > 0)
				ddlItemGroup.setSelectedItem(0);
		}
		finally
		{
			if (dal != null)
				dal.destroy();
		}
	}

	private void loadItems(long userId , long itemGroup) throws Exception
	{
		MobileMasterFull dal = null ;

		try
		{
			EMobileMasterFull grp = (EMobileMasterFull) ddlItemGroup.getSelectedItem() ;

			dal =  new MobileMasterFull(this) ;
			List<EMobileMasterFull> list =null;

			if(grp != null) {
				// A positive group code filters items by that group. The placeholder or no
				// selection lists every item for itemGroup.
				if(grp.Code > 0)
					list  = dal.listItems(userId, itemGroup, grp.Code) ;
				else
					list  = dal.listItems(userId, itemGroup) ;
			}
			else
				list  = dal.listItems(userId, itemGroup) ;

			if (list == null)
				list = new ArrayList<EMobileMasterFull>();

			list.add(0, this.getDefaultMasterDataObject()) ;

			ArrayAdapterEx<EMobileMasterFull> ad =  new ArrayAdapterEx<EMobileMasterFull>(this,R.layout.gen_spinner_item,list,"Alias") ;
			ddlItem.setAdapter(ad, list);
			if(list.size() == 2)
				ddlItem.setSelectedItem(1);
		}
		finally
		{
			if (dal != null)
				dal.destroy();
		}
	}

	private void loadUnits(long userId , long itemGroup, long itemCode, boolean hasAlternate) throws Exception
	{
		MobileMasterFull dal = null ;

		try
		{
			dal =  new MobileMasterFull(this) ;
			List<EMobileMasterFull> list  = dal.listUnits(userId,itemGroup, itemCode, hasAlternate) ;

			if (list == null)
				list = new ArrayList<EMobileMasterFull>();

			list.add(0, this.getDefaultMasterDataObject()) ;

			ArrayAdapterEx<EMobileMasterFull> ad =  new ArrayAdapterEx<EMobileMasterFull>(this,R.layout.gen_spinner_item,list,null) ;
			ddlUnit.setAdapter(ad, list);
			// The first real unit is preselected unless the user has the stop-unit-defaulting
			// permission.
			if (!userPermissions.hasStopUnitDefaultingPermission(cache.getUserId()) && ddlUnit.getCount() > 1)
				ddlUnit.setSelectedItem(1);
		}
		finally
		{
			if (dal != null)
				dal.destroy();
		}
	}

}
