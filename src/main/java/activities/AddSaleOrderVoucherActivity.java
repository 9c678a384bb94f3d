package activities;

import adapters.ParameterItemAdapter;
import adapters.SaleOrderItemAdapter;
import adapters.SaleOrderVoucherTaxAdapter;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileSaleOrderVoucher;
import business.MobileVoucherConfiguration;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;

import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterFull;
import entities.EMobileSaleOrderVoucher;
import entities.EMobileVoucherConfiguration;
import entities.EMobileVoucherTax;
import java.util.List;

import utilities.LogHelper;
import utilities.Utility;

/**
 * Screen for entering a sale order voucher. Each listener catches every exception, logs it and
 * shows its message, so a failed load never ends the activity.
 */
public class AddSaleOrderVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
	
	TabHost tabHost;
	
	DropDownListEx ddlCompany, ddlSeries, ddlParty, ddlSaleType, ddlItemGroup, ddlItem, ddlUnit, ddlParameter1, ddlParameter2, ddlParameter3, ddlBillSundry, 
	ddlBillSundryPartyAccount, ddlBillSundrySaleAccount, ddlGodown;
	EditText txtQuantity, txtPrice, txtDescription1, txtParameter1, txtParameter2, txtParameter3, txtDiscountValue, txtDiscountAmount, txtMRP, txtAmount,
	txtTaxPercent, txtTaxAmount,txtNarration, txtTaxNarration, txtParameterQuantity;
	TextView lblEffectivePrice, txtEffectivePrice, lblItemMrp, lblStock, lblParameter,lblBillSundrySaleAccount,lblBillSundryParty,
	lblParameter1, lblParameter2, lblParameter3;
	
	SaleOrderItemAdapter adapter;
	SaleOrderVoucherTaxAdapter taxAdapter;
	ListViewEx lstItems,lstTaxes;
	TextView itemTotal, taxTotal, lblTaxDetail, lblGrandTotal, lblMRP, lblDiscountAmount, lblDiscountValue, lblTaxPercent, lblAmountWithTax,
	lblCGSTRate, lblCGSTAmount,lblSGSTRate,lblSGSTAmount, lblIGSTRate,lblIGSTAmount,lblCessRate,lblCessAmount;
	
	ImageView btnAdd, btnAddTax, btnOK,btnAddParameter;
	
	int amountDecimals;
	double salePrice;
	
	EMobileSaleOrderVoucher voucherInfo;
	
	MobileSaleOrderVoucher bal;
	
	SparseBooleanArray selected;
	
	RelativeLayout pnlSaleType,pnlGodown;
	
	EMobileItemTax itemTaxDetail;
	
	List<EMobileItem> itemInfo;
	List<EMobileVoucherTax> taxInfo;	
	
	ListView lstParameters;
	TextView lblOutstanding, lblCount;
	DateTimePickerEx dtpDate;
	EditTextEx txtNumber;
	EditText txtAmountWithTax,txtCGSTRate,txtCGSTAmount,txtSGSTRate,txtSGSTAmount,txtIGSTRate,txtIGSTAmount,txtCessRate,txtCessAmount;
	ParameterItemAdapter parameterAdapter;
	List<EMobileItemParameter> parameterList;
	
	boolean IsSyncedOnline = false;
	
	View.OnClickListener btnAddClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try
			{
				openItemPopup();
			}
			catch (Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};
	
	View.OnClickListener btnAddTaxClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try
			{
				// Taxes can be added only once at least one item line exists.
				if (itemInfo.size()>0) {
					openTaxPopup();
				}
				else{
					showMessageBox("Item is required.");
				}
			}
			catch (Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};
	
	/*************************************
	 * Events Listeners
	 ************************************/
	AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
			try 
			{
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				if (company != null)
				{			
					// Every company-dependent list is reloaded with the new SID. With no company
					// selected, 0 is passed instead.
					loadSeries(cache.getUserId(), company.SID);
					loadDate(cache.getUserId(), company.SID);
					loadNumber(cache.getUserId(), company.SID);
					loadParties(cache.getUserId(), company.SID);
					loadSaleTypes(cache.getUserId(), company.SID);
					loadGodowns(cache.getUserId(), company.SID);
					
					if (company.TaxApplicable)
					{
						pnlSaleType.setVisibility(View.VISIBLE);
					}
					else
					{
						pnlSaleType.setVisibility(View.GONE);
					}
					
					if(company.MultiGodown)
					{
						pnlGodown.setVisibility(View.VISIBLE);
					}
					else
					{
						pnlGodown.setVisibility(View.GONE);
					}
					
					// amountDecimals changes only when a company is selected, so clearing the
					// company keeps the previous precision.
					amountDecimals = company.AmountDecimals;
				}
				else
				{					
					loadSeries(cache.getUserId(), 0);
					loadDate(cache.getUserId(), 0);
					loadNumber(cache.getUserId(), 0);
					loadParties(cache.getUserId(), 0);
					loadSaleTypes(cache.getUserId(), 0);
					loadGodowns(cache.getUserId(), 0);
					
					pnlSaleType.setVisibility(View.GONE);
					pnlGodown.setVisibility(View.GONE);
				}
				
				txtNarration.setText("");
				
				// Runs after every company change, including a cleared selection, and after the
				// narration is emptied.
				initializeVoucher();
			} 
			catch (Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};
	
	AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			try 
			{
				EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
				if (party != null)
				{
					if (userPermissions.hasShowPartyOutstandingPermission(cache.getUserId()))
					{
						EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
						if (party.PD1 < 0)
						{
							// A negative PD1 is shown as a positive amount marked "Dr."; zero or
							// more is marked "Cr.". Example: -250 shows as "250 Dr.", rounded to
							// amountDecimals.
							lblOutstanding.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, party.PD1 * -1) + " Dr." );     		
						}
						else
						{
							lblOutstanding.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, party.PD1) + " Cr." );
						}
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
			catch (Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};
	
	AdapterView.OnItemClickListener ddlItemGroupClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
			try 
			{
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				
				if (company != null)
				{					
					loadItems(cache.getUserId(), company.SID);
				}
				else
				{					
					loadItems(cache.getUserId(), 0);
				}
			} 
			catch (Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};
	
	AdapterView.OnItemClickListener ddlItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long id) {
			try 
			{
				
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
				EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();
				
				// 0 is passed as the company id when no company is selected.
				long CompanyId = company == null ? 0 : company.SID;
				if (company != null && item != null)
				{					
					loadUnits(cache.getUserId(), CompanyId, item.Code,company.PackagingUnit);

					if (userPermissions.hasShowStockQuantityPermission(cache.getUserId()))
					{
				        lblStock.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, item.PD1));    		
					}
					else
					{
						// Without the stock-quantity permission, only a status is shown. A PD1 of
						// zero or below counts as out of stock.
						if (item.PD1>0){
					        lblStock.setText("In Stock");
						}
						else{
					        lblStock.setText("Out of Stock");
						}
			    		
					}
					
					// Price, effective price and amount stay editable only for users without the
					// stop-price-editing permission.
					if (userPermissions.hasStopPriceEditingPermission(cache.getUserId()))
					{
						txtPrice.setEnabled(false);
						txtEffectivePrice.setEnabled(false);
						txtAmount.setEnabled(false);
					}
					else
					{
						txtPrice.setEnabled(true);
						txtEffectivePrice.setEnabled(true);
						txtAmount.setEnabled(true);
					}
					
					// The parameter label appears only when the item's group has parameters and
					// the item's B25 is set.
					if (isParameterExists(cache.getUserId(),company.SID,item.Group) && item.B25) 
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
					loadUnits(cache.getUserId(), CompanyId, 0,company.PackagingUnit);
					lblStock.setText("");
					lblParameter.setVisibility(View.GONE);
				}
				
				
				MobileVoucherConfiguration bal = new MobileVoucherConfiguration(getBaseContext());
				EMobileVoucherConfiguration config = bal.getSeriesConfiguration(cache.getUserId(), CompanyId, series.Code);
				if (company != null && series != null)
				{
					// These fields are only ever made visible here and never hidden again, so they
					// stay visible after switching to a series without B3.
					if (config.B3)
					{
						lblDiscountValue.setVisibility(View.VISIBLE);
						txtDiscountValue.setVisibility(View.VISIBLE);
						lblDiscountAmount.setVisibility(View.VISIBLE);
						txtDiscountAmount.setVisibility(View.VISIBLE);
						lblEffectivePrice.setVisibility(View.VISIBLE);
						txtEffectivePrice.setVisibility(View.VISIBLE);
					}
					if(config.B61)
					{
						lblMRP.setVisibility(View.VISIBLE);
						txtMRP.setVisibility(View.VISIBLE);
						// MRP is filled in only when an item is selected. Otherwise the box keeps
						// its earlier text.
						if(item!=null)
						{
							txtMRP.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, item.D2));
						}
					}

				}
			} 
			catch (Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};
	
	AdapterView.OnItemClickListener ddlUnitClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long id) {
			try 
			{
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
				EMobileMasterFull unit = (EMobileMasterFull) ddlUnit.getSelectedItem();
				
				if (company != null && item != null && unit != null)
				{					
					// arg2 is the position of the chosen unit row. Row 0 clears the price, rows 1
					// and 2 default it from item fields, and later rows get a price only for
					// versions "16" or "17" with PackagingUnit set.
					if (arg2 == 0)
					{
						txtPrice.setText("");
						lblItemMrp.setText("");
					}
					else if (arg2 == 1)
					{
						if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId()))
						{
							// For versions "16" and "17", whether D1 multiplies or divides depends
							// on I7. Other versions decide on B20 instead.
							if("16".equals(company.Version) || "17".equals(company.Version)) 
							{
								if(item.I7==1) 							
								{
									// Example: with D21 = 10 and D1 = 12, the price becomes 120.
									txtPrice.setText(String.valueOf(item.D21 * item.D1));
								}
								else
								{
									txtPrice.setText(String.valueOf(item.D3));
								}
							}
							else
							{
								if (item.B20)
								{
									txtPrice.setText(String.valueOf(item.D3 * item.D1));
								}
								else
								{
									txtPrice.setText(String.valueOf(item.D3));
								}
							}
						}
					}
					else if (arg2 == 2)
					{	
						if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId()))
						{
							if("16".equals(company.Version) || "17".equals(company.Version)) 
							{
								if(item.I7==0) 							
								{
									// Example: with D3 = 120 and D1 = 12, the price becomes 10.
									// This is double division, so a D1 of 0 yields Infinity or NaN
									// rather than throwing.
									txtPrice.setText(String.valueOf(item.D3 / item.D1));
								}
								else
								{
									txtPrice.setText(String.valueOf(item.D21));
								}
							}
							else
							{
								if (!item.B20)
								{
									txtPrice.setText(String.valueOf(item.D3 / item.D1));
								}
								else
								{
									txtPrice.setText(String.valueOf(item.D3));
								}
							}
						}
					}
					else			
					{					
						// When no branch sets the price, the box keeps whatever text it already
						// held.
						if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId()))
						{
							if("16".equals(company.Version) || "17".equals(company.Version)) 
							{
								if(company.PackagingUnit)
								{
									txtPrice.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, item.D25));
								}
							}
						}
					}
					
					// salePrice is read back from the box, not from the item, so it matches
					// whatever the branches above left there. The effective price starts equal to
					// it.
					salePrice = Utility.parseDouble(txtPrice.getText().toString());
                    txtEffectivePrice.setText(txtPrice.getText().toString());
                        
					
					// The item MRP label is set only with the show-MRP permission. Otherwise it
					// keeps its earlier text, which row 0 clears.
					if (userPermissions.hasShowItemMRPPermission(cache.getUserId()))
					{			
						lblItemMrp.setText(String.valueOf(item.D2));   
					}

				}
				else
				{					
					txtPrice.setText("");
					lblItemMrp.setText("");
				}
			} 
			catch (Exception ex)
			{
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};
	
	
	}
