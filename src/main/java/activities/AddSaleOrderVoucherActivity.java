/*
 * Builds a sale order voucher across Header, Item and Sundries tabs, saves it through
 * MobileSaleOrderVoucher, and then opens EditSaleOrderVoucherActivity on the saved record. A
 * company choice reloads every header drop-down and resets the in-memory voucher. Items, per-item
 * taxes, item parameters and bill sundries are entered in dialogs whose freshly inflated views are
 * rebound to this activity's fields, so the shared listeners act on whichever dialog is open. Rows
 * collect in itemInfo and taxInfo, and each change recomputes the item total, serial numbers,
 * sundry amounts, sundry total and grand total, in that order.
 */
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
import aloof.peddle.R;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.Button;
import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobileMasterSupport;
import business.MobileParameter;
import com.google.android.gms.ads.AdSize;
import controls.ArrayAdapterEx;
import entities.EMobileMasterConfigurations;
import entities.EMobileParameter;
import entities.EMobileParameterValue;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Screen for entering a sale order voucher. Each listener catches every exception, logs it and
 * shows its message, so a failed load never ends the activity.
 *
 * Unchecked is suppressed for the cast of the parameter label's tag to a typed list in the
 * parameter click handler.
 *
 * The sale order voucher screen. Items, their taxes and their parameters are entered through modal
 * popups whose OK handlers update the voucher totals.
 *
 * The type Add sale order voucher activity.
 */
@SuppressWarnings("unchecked")
public class AddSaleOrderVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {
	
	/**
	 * Tabs are added as Header, Item and Sundries in that order, and onTabChanged relies on the
	 * Item tab being index 1.
	 */
	TabHost tabHost;
	
	/**
	 * The item, item-group, unit, parameter and bill-sundry drop-downs are bound only when
	 * openItemPopup, openParameterPopup or openTaxPopup inflates its dialog. Each new dialog
	 * replaces the previous reference, so code that reads them needs the matching dialog to have
	 * opened at least once; until then the fields are null.
	 */
	DropDownListEx ddlCompany, ddlSeries, ddlParty, ddlSaleType, ddlItemGroup, ddlItem, ddlUnit, ddlParameter1, ddlParameter2, ddlParameter3, ddlBillSundry, 
	ddlBillSundryPartyAccount, ddlBillSundrySaleAccount, ddlGodown;
	/**
	 * txtQuantity, txtPrice, txtAmount, txtMRP, txtDescription1 and the discount boxes belong to
	 * the item dialog. txtTaxPercent, txtTaxAmount and txtTaxNarration belong to the sundry
	 * dialog. The txtParameter boxes and txtParameterQuantity belong to the parameter dialog.
	 */
	EditText txtQuantity, txtPrice, txtDescription1, txtParameter1, txtParameter2, txtParameter3, txtDiscountValue, txtDiscountAmount, txtMRP, txtAmount,
	txtTaxPercent, txtTaxAmount,txtNarration, txtTaxNarration, txtParameterQuantity;
	/**
	 * lblParameter's view tag doubles as storage for the current item's parameter list until
	 * preserveItem copies it into the item row.
	 */
	TextView lblEffectivePrice, txtEffectivePrice, lblItemMrp, lblStock, lblParameter,lblBillSundrySaleAccount,lblBillSundryParty,
	lblParameter1, lblParameter2, lblParameter3;
	
	/**
	 * Rebuilt by populateItemList over itemInfo each time an item is saved. The contextual delete
	 * and the row menu both remove rows through it.
	 */
	SaleOrderItemAdapter adapter;
	SaleOrderVoucherTaxAdapter taxAdapter;
	ListViewEx lstItems,lstTaxes;
	/**
	 * itemTotal shows the sum of item AmountWithTax values. adjustGrandTotal, updateSundries and
	 * the sundry watchers parse it back as a number, so it must hold rounded numeric text.
	 * lblTaxDetail's tag carries the EMobileItemTax of the item being entered.
	 */
	TextView itemTotal, taxTotal, lblTaxDetail, lblGrandTotal, lblMRP, lblDiscountAmount, lblDiscountValue, lblTaxPercent, lblAmountWithTax,
	lblCGSTRate, lblCGSTAmount,lblSGSTRate,lblSGSTAmount, lblIGSTRate,lblIGSTAmount,lblCessRate,lblCessAmount;
	
	ImageView btnAdd, btnAddTax, btnOK,btnAddParameter;
	
    /**
     * Taken from the selected company's AmountDecimals and passed to every roundOffDecimals call.
     * Choosing the blank company leaves the previous value in place.
     */
    int amountDecimals;
	/**
	 * Set from the parsed price box each time a unit is chosen.
	 */
	double salePrice;
	
	/**
	 * preserveHeader copies the header fields in, and preserveVoucher attaches the item and sundry
	 * lists just before saving. initializeVoucher replaces it with a fresh object.
	 */
	EMobileSaleOrderVoucher voucherInfo;
	
	/**
	 * Created in loadData and released in onDestroy. It looks up sundry names for the round-off
	 * row and performs the final save.
	 */
	MobileSaleOrderVoucher bal;
	
	/**
	 * Checked positions returned by an adapter, read while a contextual delete of items or
	 * sundries walks them.
	 */
	SparseBooleanArray selected;
	
	RelativeLayout pnlSaleType,pnlGodown;
	
	/**
	 * The latest breakdown built by preserveItemTax from the tax dialog. That dialog's OK handler
	 * stores it as lblTaxDetail's tag and adds its TotalGstAmount to the item's amount with tax.
	 */
	EMobileItemTax itemTaxDetail;
	
	/**
	 * Item rows of the voucher in entry order. preserveItem appends or edits them, and the adjust
	 * methods keep SerialNo numbered from 1.
	 */
	java.util.List<EMobileItem> itemInfo;
	/**
	 * Sundry rows in entry order, and the order matters. updateSundries can base a sundry on the
	 * row just before it, and getTaxableAmount stops at the first row of certain kinds.
	 */
	List<EMobileVoucherTax> taxInfo;	
	
	ListView lstParameters;
	TextView lblOutstanding, lblCount;
	DateTimePickerEx dtpDate;
	EditTextEx txtNumber;
	EditText txtAmountWithTax,txtCGSTRate,txtCGSTAmount,txtSGSTRate,txtSGSTAmount,txtIGSTRate,txtIGSTAmount,txtCessRate,txtCessAmount;
	ParameterItemAdapter parameterAdapter;
	/**
	 * Working copy of the parameter entries while the parameter dialog is open. It is filled from
	 * lblParameter's tag and written back only by that dialog's OK handler, so Cancel keeps the
	 * item's earlier entries.
	 */
	List<EMobileItemParameter> parameterList;
	
	boolean IsSyncedOnline = false;
	
	View.OnClickListener btnAddClickListener = new View.OnClickListener() {
		
		// Opens a fresh item dialog for a new row; editing an existing row goes through editItem
		// instead.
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
				// Sundries are computed from the item rows, so the sundry dialog opens only once
				// at least one item exists.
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
				// Reloads series, date, number, parties, sale types and godowns for the chosen
				// company's SID. When the blank entry is picked, 0 is used instead, which leaves
				// the date and number fields empty.
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				if (company != null)
				{			
					loadSeries(cache.getUserId(), company.SID);
					loadDate(cache.getUserId(), company.SID);
					loadNumber(cache.getUserId(), company.SID);
					loadParties(cache.getUserId(), company.SID);
					loadSaleTypes(cache.getUserId(), company.SID);
					loadGodowns(cache.getUserId(), company.SID);
					
					// The sale type panel appears only for companies with TaxApplicable set, and
					// the godown panel only with MultiGodown. validateVoucher and preserveHeader
					// check the same flags before requiring or storing those values.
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
				
				// Starts a new voucher with empty item and sundry lists, so rows entered under a
				// previous company are not carried over to the new one.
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
						// A negative PD1 is shown as its positive value followed by Dr., and any
						// other value is shown as is with Cr. For example, -250 shows the rounded
						// 250 with Dr. Without the permission, or with no party, the label is
						// cleared.
						if (party.PD1 < 0)
						{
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
				
				// The chosen group is not passed in: loadItems reads it from ddlItemGroup itself
				// and receives only the company SID, or 0 when no company is chosen.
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
				
				// A missing company becomes SID 0, so the unit and series lookups below still get
				// a number.
				long CompanyId = company == null ? 0 : company.SID;
				if (company != null && item != null)
				{					
					// company.PackagingUnit decides whether listUnits returns the package unit as
					// well. This matters because the unit listener and preserveItem read units by
					// their position in the list.
					loadUnits(cache.getUserId(), CompanyId, item.Code,company.PackagingUnit);

					// With the stock permission, the stock figure PD1 is shown rounded. Without
					// it, only In Stock is shown for a positive figure and Out of Stock for zero
					// or less.
					if (userPermissions.hasShowStockQuantityPermission(cache.getUserId()))
					{
				        lblStock.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, item.PD1));    		
					}
					else
					{
						if (item.PD1>0){
					        lblStock.setText("In Stock");
						}
						else{
					        lblStock.setText("Out of Stock");
						}
			    		
					}
					
					// The permission locks the price, effective price and amount boxes, so the
					// price can only come from unit defaulting.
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
					
					// The parameter link is offered only when the item's group has parameters
					// defined and the item's B25 flag is set.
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
				// Series configuration is fetched only when a series is chosen. B3 reveals the
				// discount and effective price fields, and B61 reveals MRP, prefilled with the
				// item's D2. Nothing in this listener hides them again.
				EMobileVoucherConfiguration config = series != null ? bal.getSeriesConfiguration(cache.getUserId(), CompanyId, series.Code) : null;
				if (company != null && series != null)
				{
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
					// The unit's position decides the default price. Position 0 is the blank entry
					// and clears the price, and 1 and 2 are the first two units after it. Later
					// positions default only when the company Version is "16" or "17" and
					// PackagingUnit is set, using D25.
					if (arg2 == 0)
					{
						txtPrice.setText("");
						lblItemMrp.setText("");
					}
					else if (arg2 == 1)
					{
						if (!userPermissions.hasStopPriceDefaultingPermission(cache.getUserId()))
						{
							// For position 1 on Version "16" or "17", the price is D21 times D1
							// when I7 is 1, and D3 otherwise. On other versions it is D3 times D1
							// when B20 is set, and D3 otherwise.
							if("16".equals(company.Version) || "17".equals(company.Version)) 
							{
								if(item.I7==1) 							
								{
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
							// For position 2 the fields divide instead. The price is D3 divided by
							// D1 when I7 is 0, or when B20 is clear on other versions, and D21 or
							// D3 as is otherwise. With D3 120 and D1 12, the divided price is 10.
							if("16".equals(company.Version) || "17".equals(company.Version)) 
							{
								if(item.I7==0) 							
								{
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
					
					// Writing txtPrice above has already fired the price watcher, which recomputes
					// the amount when the quantity is numeric. The effective price then starts
					// equal to the list price until a discount is entered.
					salePrice = Utility.parseDouble(txtPrice.getText().toString());
                    txtEffectivePrice.setText(txtPrice.getText().toString());
                        
					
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


    /**
     * Recomputes the line amount when the quantity changes: price times quantity, less a
     * percentage discount when the discount box is not empty. With price 100, quantity 3 and
     * discount 10, the discount amount is 30 and the amount 270. A non-numeric quantity sets the
     * amount to 0.00.
     */
    TextWatcher txtQuantityTextChangedListener = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // The amount watcher is detached while txtAmount is written. Otherwise it would
                // rewrite txtPrice, whose watcher would write txtAmount again.
                txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
                String priceString = txtPrice.getText().toString();
                if ( !Utility.isNumber(s)) {
                    txtAmount.setText("0.00");
                } else if (Utility.isNumber(priceString)) {
                    double quantity = Utility.parseDouble(s);
                    double price = Utility.parseDouble(priceString);
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    double amount = price * quantity;
                    if ( ! txtDiscountValue.getText().toString().isEmpty()) {
                        double discount = ((price * Double.parseDouble(txtDiscountValue.getText().toString()) / 100) * quantity);
                        txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discount));
                        txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount-discount));
                    } else {
                        txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    }
                    // The amount with tax is reset to the plain amount, so any item tax added
                    // earlier has to be applied again through the tax dialog.
                    txtAmountWithTax.setText(txtAmount.getText());
                }
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher txtPriceTextChangedListener = new TextWatcher() {
        // Runs the same calculation as the quantity watcher but is driven by the price, and it
        // also sets the effective price to amount divided by quantity: 270 over 3 gives 90. A
        // non-numeric price sets the amount to 0.00, and a non-numeric quantity changes nothing.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                String quantityString = txtQuantity.getText().toString();
                if (!Utility.isNumber(s)) {
                    txtAmount.setText("0.00");
                } else if (Utility.isNumber(quantityString)) {
                    double quantity = 0;
                    double discount = Utility.parseDouble(txtDiscountAmount.getText().toString());
                    if (Utility.isNumber(quantityString))
                        quantity = Utility.parseDouble(quantityString);
                    double price = Utility.parseDouble(s);
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                    double amount = price * quantity;
                    if ( ! txtDiscountValue.getText().toString().isEmpty()) {
                        double discountAmount = ((price * Double.parseDouble(txtDiscountValue.getText().toString()) / 100) * quantity);
                        amount = amount - discountAmount;
                        txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountAmount));
                        txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    } else {
                        txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    }
                    txtEffectivePrice.setText(String.valueOf(amount / quantity));
                    txtAmountWithTax.setText(txtAmount.getText());
                }
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher txtAmountTextChangedListener = new TextWatcher() {
        // Works backward from an edited amount. Price becomes the discount amount plus the amount,
        // over quantity, and the effective price becomes the amount over quantity, so amount 270
        // with discount 30 and quantity 3 gives price 100 and effective price 90. A zero or
        // non-numeric quantity leaves both unchanged.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // The price watcher is detached while txtPrice is written, so the new price does
                // not recompute the amount that triggered it.
                txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
                double quantity = 0;
                String amountString = txtAmount.getText().toString();
                String quantityString = txtQuantity.getText().toString();
                double removeDiscount = Utility.parseDouble(txtDiscountAmount.getText().toString());
                double amount = Utility.parseDouble(amountString);
                if(Utility.isNumber(quantityString))
                    quantity = Utility.parseDouble(quantityString);
                if(quantity != 0) {
                    txtPrice.setText(String.valueOf((removeDiscount + amount) / quantity));
                    txtEffectivePrice.setText(String.valueOf(amount / quantity));
                }
                txtPrice.addTextChangedListener(txtPriceTextChangedListener);
            }  catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher txtDiscountValueTextChangedListener = new TextWatcher() {
        // Applies a percentage discount per unit. The per-unit discount is price over 100 times
        // the percent, and the effective price is price minus that. The discount and line amounts
        // are per-unit figures times quantity. Price 200, 5 percent and quantity 4 give 10 per
        // unit, effective price 190, discount amount 40 and amount 760. An empty price changes
        // nothing.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Both the discount-amount and amount watchers are detached while this writes their
            // boxes, so the two discount fields do not keep recomputing each other.
            txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                double amount = 0;
                double discountValue = 0;
                String priceString = txtPrice.getText().toString();
                if ( priceString.isEmpty()){

                }else{
                    try {
                        amount = Utility.parseDouble(priceString);
                        if (txtDiscountValue.getText().toString() != "0.0") {
                            discountValue=amount/100 * Utility.parseDouble(txtDiscountValue.getText().toString());
                            amount = amount - discountValue;
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                        // A parse failure inside the block is printed and treated as an amount of
                        // 0, so the boxes below are still written.
                        amount = 0;
                    }
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountValue * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtAmountWithTax.setText(txtAmount.getText());
                }
                txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher txtDiscountAmountTextChangedListener = new TextWatcher() {
        // Works as the inverse of the discount value watcher. From the total discount amount it
        // derives the per-unit discount (amount over quantity), the percent (per-unit discount
        // times 100 over price) and the effective price. Discount 40, quantity 4 and price 200
        // give 10 per unit, 5 percent, effective price 190 and amount 760.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
            txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
            try {
                double amount = 0;
                double discountPercent = 0;
                String priceString = txtPrice.getText().toString();
                if (priceString.isEmpty()){

                }else{
                    try {
                        amount = Utility.parseDouble(priceString);
                        if (txtDiscountAmount.getText().toString() != "0.0") {
                            discountPercent = (Utility.parseDouble(txtDiscountAmount.getText().toString()) / Utility.parseDouble(txtQuantity.getText().toString())) * 100 / amount;
                            double discount = (Utility.parseDouble(txtDiscountAmount.getText().toString()) / Utility.parseDouble(txtQuantity.getText().toString()));
                            amount = amount - discount;
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                        amount = 0;
                    }
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtDiscountValue.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountPercent));
                    txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                    txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount * Utility.parseDouble(txtQuantity.getText().toString())));
                    txtAmountWithTax.setText(txtAmount.getText());
                }
                txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
                txtAmount.addTextChangedListener(txtAmountTextChangedListener);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void afterTextChanged(Editable s) {

        }
    };

    View.OnClickListener lblParameterClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                if (lblParameter.getTag() == null)
                    lblParameter.setTag(new ArrayList<EMobileItemParameter>());

                // The dialog edits a fresh copy of the stored list, so its additions and deletions
                // reach lblParameter's tag only through the dialog's OK handler.
                parameterList = new ArrayList<EMobileItemParameter>();
                parameterList.addAll((List<EMobileItemParameter>) lblParameter.getTag());

                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                EMobileMasterFull master = (EMobileMasterFull) ddlItem.getSelectedItem();
                // Parameter definitions are looked up by the user id, the company SID and the
                // selected item's Group.
                List list = loadParameters(cache.getUserId(), company.SID, master.Group);
                openParameterPopup(list);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    View.OnClickListener lblTaxDetailClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // On the first open for an item, the tag gets an empty EMobileItemTax.
                // itemTaxDetail then refers to the same object held in the tag.
                if (lblTaxDetail.getTag() == null)
                    lblTaxDetail.setTag(new EMobileItemTax());

                itemTaxDetail = new EMobileItemTax();
                itemTaxDetail = (EMobileItemTax) lblTaxDetail.getTag();
                openItemTaxPopup(itemTaxDetail);
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
    };

    TextWatcher txtSGSTRateTextChangedListener = new TextWatcher() {
        // Keeps the SGST amount equal to the item's amount times the rate over 100, so 1000 at 9
        // gives 90. An empty rate shows 0.00. The CGST, cess and IGST watchers apply the same rule
        // to their own boxes.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if ( s.toString().isEmpty()){
                    txtSGSTAmount.setText("0.00");
                }else {
                    double amount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtSGSTRate.getText().toString()) / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtSGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount ));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher txtCGSTRateTextChangedListener = new TextWatcher() {
        // CGST counterpart of the SGST watcher, reading txtCGSTRate and writing txtCGSTAmount from
        // the current item amount.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if ( s.toString().isEmpty()){
                    txtCGSTAmount.setText("0.00");
                }else {
                    double amount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCGSTRate.getText().toString()) / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void afterTextChanged(Editable s) {

        }
    };

    TextWatcher txtCessRateTextChangedListener = new TextWatcher() {
        // Cess counterpart, computing the cess amount as the item amount times the cess rate over
        // 100.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if ( s.toString().isEmpty()){
                    txtCessAmount.setText("0.00");
                }else {
                    double amount = Utility.parseDouble(txtAmount.getText().toString()) * Utility.parseDouble(txtCessRate.getText().toString()) / 100;
                    EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                    txtCessAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
                }
            } catch (Exception ex) {
                LogHelper.writeLog(ex);
                showMessageBox(ex.getMessage());
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        public void afterTextChanged(Editable s) {

        }
    };


	@Override
	public void onDestroy() {
		try {
			// The voucher business object from loadData is released after the base class has
			// handled destruction.
			super.onDestroy();
			if(bal != null) {
				bal.destroy();
			}
		} catch(Exception ex) {
			LogHelper.writeLog(ex);
			showMessageBox(ex.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		long t = System.currentTimeMillis();
		// A second BACK within BACK_PRESS_DELAY milliseconds of the first closes the screen;
		// otherwise only a toast is shown. The time is recorded on every press, so each press
		// restarts the window.
		if (backPressed + BACK_PRESS_DELAY > t) {
			super.close();
		} else {
			showMessageToast("Press BACK again to exit", false);
		}
		backPressed = t;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The voucher action menu supplies the save item handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.voucher_action_menu, menu);
		return true;
	}

	TextWatcher txtTaxPercentTextChangedListener = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				// The amount watcher is detached so that writing txtTaxAmount does not recompute
				// the percent from the rounded amount.
				txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);
				EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
				String itemTotalAmount = itemTotal.getText().toString();
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				if (s.toString().isEmpty()) {
					txtTaxAmount.setText("0.00");
				} else if (itemTotalAmount.isEmpty()) {

				} else {
					double percent, itemTotal = 0,qtyTotal = 0, taxAmount;
					// The base starts from the item total label. I3 values 2 and 8 scale it by D1
					// percent, 0 and 1 rebuild it from item Price or MRPPrice times Quantity, and
					// 6 uses getTaxableAmount. Any I3 value not listed gives a base of 0.
					itemTotal = Utility.parseDouble(itemTotalAmount);
					if (sundry != null) {
						if (sundry.I2 == 1) {
							// With I3 0 and D1 0, items of 2 at 50 and 1 at 100 give a base of
							// 200; a D1 of 50 halves it to 100.
							if (sundry.I3 == 0) {
								itemTotal = 0;
								for (EMobileItem itm : itemInfo) {
									if (sundry.D1 == 0) {
										itemTotal += itm.Price * itm.Quantity;
									} else {
										itemTotal += (itm.Price * itm.Quantity / 100) * (sundry.D1);
									}
								}
							} else if (sundry.I3 == 1) {
								itemTotal = 0;
								for (EMobileItem itm : itemInfo) {
									if (sundry.D1 == 0) {
										itemTotal += itm.MRPPrice * itm.Quantity;
									} else {
										itemTotal += (itm.MRPPrice * itm.Quantity / 100) * (sundry.D1);
									}
								}
							} else if (sundry.I3 == 6) {
								itemTotal = getTaxableAmount();
								if (sundry.D1 != 0) {
									itemTotal = (itemTotal/100) * (sundry.D1);
								}
							} else if (sundry.I3 == 8) {
								if (sundry.D1 != 0) {
									itemTotal = (itemTotal/100) * (sundry.D1);
								}
							} else if (sundry.I3 == 4) {
								// I3 4 takes the last sundry already in taxInfo, the row the new
								// one will follow, as its base, or 0 when there is none yet.
								if (taxInfo.size() > 0) {
									EMobileVoucherTax vt = taxInfo.get(taxInfo.size() - 1);
									if (sundry.D1 == 0) {
										itemTotal = vt.Amount;
									} else {
										itemTotal = (vt.Amount/100) * (sundry.D1);
									}
								} else {
									itemTotal = 0;
								}
							} else if (sundry.I3 == 2) {
								if (sundry.D1 != 0) {
									itemTotal = (itemTotal/100) * (sundry.D1);
								}
							} else {
								itemTotal = 0;
							}
							percent = Utility.parseDouble(txtTaxPercent.getText().toString());
							// A base of 200 with percent 5 gives an amount of 10.
							taxAmount = (itemTotal / 100) * percent;
							txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
						} else if (sundry.I2 == 2) {
							for (EMobileItem itm: itemInfo) {
								qtyTotal += itm.Quantity;
							}
							percent = Utility.parseDouble(txtTaxPercent.getText().toString());
							// Here the percent acts as an amount per unit: quantities 3 and 2 at
							// 1.5 give 7.5.
							taxAmount = qtyTotal * percent;
							txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
						} else if (sundry.I2 == 3) {
							for (EMobileItem itm: itemInfo) {
								qtyTotal += itm.AltQuantity;
							}
							percent = Utility.parseDouble(txtTaxPercent.getText().toString());
							taxAmount = qtyTotal * percent;
							txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, taxAmount));
						}
					}
				}
				txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
			} catch (Exception ex) {
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};

	TextWatcher txtTaxAmountTextChangedListener = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Derives the percent from a typed sundry amount, using the same base rules as the
			// percent watcher. The percent is 100 times the amount over the base, so 10 on a base
			// of 200 gives 5. When I2 is 2 or 3, the percent is the amount divided by the total
			// Quantity or AltQuantity. An empty amount shows a percent of 0.00.
			try {
				// The percent watcher is detached so that writing the derived percent does not
				// recompute the amount just typed.
				txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
				EMobileMasterFull sundry = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
				String itemTotalAmount = itemTotal.getText().toString();
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				if (s.toString().isEmpty()) {
					txtTaxPercent.setText("0.00");
				} else if (itemTotalAmount.isEmpty()) {

				} else {
					double percent,itemTotal = 0,qtyTotal = 0, taxAmount;
					itemTotal = Utility.parseDouble(itemTotalAmount);
					if (sundry != null) {
						if (sundry.I2 == 1) {
							if (sundry.I3 == 0) {
								itemTotal = 0;
								for (EMobileItem itm : itemInfo) {
									if (sundry.D1 == 0) {
										itemTotal += itm.Price * itm.Quantity;
									} else {
										itemTotal += (itm.Price * itm.Quantity / 100) * (sundry.D1);
									}
								}
							} else if (sundry.I3 == 1) {
								itemTotal = 0;
								for (EMobileItem itm : itemInfo) {
									if (sundry.D1 == 0) {
										itemTotal += itm.MRPPrice * itm.Quantity;
									} else {
										itemTotal += (itm.MRPPrice * itm.Quantity / 100) * (sundry.D1);
									}
								}
							} else if (sundry.I3 == 6) {
								itemTotal = getTaxableAmount();
								if (sundry.D1 != 0) {
									itemTotal = (itemTotal/100) * (sundry.D1);
								}
							} else if (sundry.I3 == 8) {
								if (sundry.D1 != 0) {
									itemTotal = (itemTotal/100) * (sundry.D1);
								}
							} else if (sundry.I3 == 4) {
								if (taxInfo.size() > 0) {
									EMobileVoucherTax vt = taxInfo.get(taxInfo.size() - 1);
									if (sundry.D1 == 0) {
										itemTotal = vt.Amount;
									} else {
										itemTotal = (vt.Amount/100) * (sundry.D1);
									}
								} else {
									itemTotal = 0;
								}
							} else if (sundry.I3 == 2) {
								if (sundry.D1 != 0) {
									itemTotal = (itemTotal/100) * (sundry.D1);
								}
							} else {
								itemTotal = 0;
							}
							percent = 100 * Utility.parseDouble(txtTaxAmount.getText().toString()) / itemTotal;
							txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode,
									amountDecimals, percent));
						} else if (sundry.I2 == 2) {
							for (EMobileItem itm: itemInfo) {
								qtyTotal += itm.Quantity;
							}
							taxAmount = Utility.parseDouble(txtTaxAmount.getText().toString());
							percent = taxAmount / qtyTotal;
							txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, percent));
						} else if (sundry.I2 == 3) {
							for (EMobileItem itm: itemInfo) {
								qtyTotal += itm.AltQuantity;
							}
							taxAmount = Utility.parseDouble(txtTaxAmount.getText().toString());
							percent = taxAmount / qtyTotal;
							txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, percent));
						}
					}
				}
				txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
			} catch (Exception ex) {
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};

	TextWatcher txtIGSTRateTextChangedListener = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				// IGST counterpart of the SGST watcher; its row is the one shown when the sale
				// type's I1 is not 0.
				if (s.toString().isEmpty()) {
					txtIGSTAmount.setText("0.00");
				} else {
					double amount, percent;
					amount = Utility.parseDouble(txtAmount.getText().toString());
					percent = Utility.parseDouble(txtIGSTRate.getText().toString());
					amount = amount * percent / 100;
					EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
					txtIGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
				}
			} catch (Exception ex) {
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};

	AdapterView.OnItemClickListener ddlBillSundryClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int itemId, long arg3) {
			try {
				// Sets up the sundry dialog for the chosen sundry: which account drop-downs show,
				// whether the percent is editable, and its starting percent or amount.
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				EMobileMasterFull data = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
				if (company != null)  {
					if (data != null) {
						// An account drop-down appears only when B9 is clear. B11 governs the sale
						// account drop-down and B12 the party one. Both are filled by
						// loadBillSundryParty from the same account list.
						if (!data.B9 && data.B11) {
							ddlBillSundrySaleAccount.setVisibility(View.VISIBLE);
							lblBillSundrySaleAccount.setVisibility(View.VISIBLE);
							loadBillSundryParty(cache.getUserId(), company.SID);
						} else {
							ddlBillSundrySaleAccount.setVisibility(View.GONE);
							lblBillSundrySaleAccount.setVisibility(View.GONE);
						}
						if (!data.B9 && data.B12) {
							ddlBillSundryPartyAccount.setVisibility(View.VISIBLE);
							lblBillSundryParty.setVisibility(View.VISIBLE);
							loadBillSundryParty(cache.getUserId(), company.SID);
						} else {
							ddlBillSundryPartyAccount.setVisibility(View.GONE);
							lblBillSundryParty.setVisibility(View.GONE);
						}

						if (company.TaxApplicable) {
							EMobileMasterFull saleType = ((EMobileMasterFull)ddlSaleType.getSelectedItem());
							if (saleType != null) {
								// With I2 0, the sundry is a fixed amount: the percent is forced
								// to 0.0 and locked, and D2 is written as the amount. Both
								// watchers ignore I2 0, so these writes do not recompute each
								// other.
								if (data.I2 == 0)  {
									txtTaxPercent.setText("0.0");
									txtTaxPercent.setEnabled(false);
									txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode,
											amountDecimals,
											data.D2));
								} else {
									// Otherwise the percent is editable and prefilled, and later
									// writes win: D2 when positive, then the sale type's D4 when
									// I5 is 51, or its D1 when I5 is 52, 53 or 1. Each write fires
									// the percent watcher, which fills the amount.
									txtTaxPercent.setEnabled(true);
									if (data.D2 > 0) {
										txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,
												data.D2));
									}
									if(data.I5 == 51){
										txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode,
												amountDecimals,
												saleType.D4));
									}
									if(data.I5 == 52 || data.I5 == 53 || data.I5 == 1){
										txtTaxPercent.setText(Utility.roundOffDecimals(company.CountryCode,
												amountDecimals,
												saleType.D1));
									}
								}
							}
						} else {
							// A company without TaxApplicable gets zero percent and amount
							// whatever sundry is chosen.
							txtTaxPercent.setText("0.0");
							txtTaxAmount.setText("0.0");
						}
					} else {
						txtTaxPercent.setText("0.0");
						txtTaxAmount.setText("0.0");
						ddlBillSundrySaleAccount.setVisibility(View.GONE);
						lblBillSundrySaleAccount.setVisibility(View.GONE);
						ddlBillSundryPartyAccount.setVisibility(View.GONE);
						lblBillSundryParty.setVisibility(View.GONE);
					}
				}
			} catch (Exception ex) {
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
					// A save refused by validation must not leave a round-off sundry behind.
					if (!validateVoucher()) return true;
					com = (EMobileCompanyFull)ddlCompany.getSelectedItem();

          EMobileMasterFull ser = null ;
					EMobileVoucherTax tAX = new EMobileVoucherTax() ;
					ser = ((EMobileMasterFull)ddlSeries.getSelectedItem());
					//check roundoff flag for series

					EMobileVoucherConfiguration seriesConfiguration = new MobileVoucherConfiguration(this).getSeriesConfiguration(cache.getUserId(), com.SID, ser.Code) ;
					// Round-off is tried only for series whose configuration sets B63. The row is
					// added before adjustGrandTotal and saveVoucher, so the saved total includes
					// it.
					if(seriesConfiguration.B63) {
						double amount = 0.0;
						// The digits after the '.' of the displayed grand total become the
						// fraction. For example, "123.45" gives the fraction 0.45, and a zero or
						// missing fraction adds no sundry.
						String[] splitedToal = lblGrandTotal.getText().toString().split("\\.");
						if (splitedToal.length > 1 && Utility.parseDouble("0." + splitedToal[1]) != 0) {
							// With a grand total of 123.45, I20 1 adds a row of 0.55 with code L12
							// and TaxNature 1, which adjustGrandTotal adds to reach 124.00. I20 2
							// adds 0.45 with code L11 and TaxNature 0, which is subtracted to
							// reach 123.00.
							if (seriesConfiguration.I20 == 1) {
								tAX.SerialNo = taxInfo.size() + 1;
								tAX.Code = seriesConfiguration.L12;
								tAX.BillSundryName = getSundryName((int) seriesConfiguration.L12);
								tAX.TaxNature = 1;
								tAX.Amount = 1 - Utility.parseDouble('0' + "." + splitedToal[1]);

							} else if (seriesConfiguration.I20 == 2) {
								tAX.SerialNo = taxInfo.size() + 1;
								tAX.Code = seriesConfiguration.L11;
								tAX.TaxNature = 0;
								tAX.BillSundryName = getSundryName((int) seriesConfiguration.L11);
								tAX.Amount = Utility.parseDouble('0' + "." + splitedToal[1]);
							} else if (seriesConfiguration.I20 == 3) {
								// I20 3 chooses by a threshold built as ".5" followed by one more
								// zero than amountDecimals has digits; for 2 that is ".500".
								// Whatever the digit count, it parses as 0.5, so 0.45 is rounded
								// down and 0.55 up.
								int r = String.valueOf(amountDecimals).length();
								StringBuilder val = new StringBuilder();
								for (int i = 0; i <= r; i++) {
									val.append(0);
								}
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
						// A row is added only when one of the branches gave it a non-zero code.
						// The sundry list and its total are refreshed before the grand total is
						// recomputed.
						if (tAX.Code != 0) {
							taxInfo.add(tAX);
							populateTaxList();
							amount = adjustTaxTotal();
							taxTotal.setText(Utility.roundOffDecimals(com.CountryCode, amountDecimals, amount));
						}

					}

					adjustGrandTotal() ;
          // saveVoucher runs validateVoucher again, then saves and opens the edit screen.
          saveVoucher() ;
          return true;
      }
    }
    catch(Exception ex)
    {
      LogHelper.writeLog(ex);
      showMessageBox(ex.getMessage());
    }

    // Menu items other than save fall through to the base class.
    return super.onOptionsItemSelected(item);
  }


  private String getSundryName(int sa) {
		EMobileCompanyFull com = null;
		// Resolves a sundry name through bal for the selected company; the round-off code uses it
		// with the configured sundry codes.
		com = (EMobileCompanyFull)ddlCompany.getSelectedItem();
	  return  bal.getSundryName(sa, com.SID);
  }

  @Override
	protected void onCreate(Bundle savedInstanceState) {
		try
		{
			// The base class sets the layout, which must happen before any findViewById below.
			super.onCreate(savedInstanceState, R.layout.inv_add_sale_order_voucher_screen, true, true) ;

			super.loadAds(findViewById(R.id.adContainer), R.string.add_sale_order_voucher_ad_unit_id, AdSize.SMART_BANNER);
			tabHost = (TabHost)findViewById(R.id.tabHost);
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

			tabHost.addTab(spec);
			tabHost.addTab(spec2);
			tabHost.addTab(spec3);

			dtpDate = (DateTimePickerEx)findViewById(R.id.dtpDate);
			// Item-dialog views are not looked up here; openItemPopup binds them each time, so the
			// item watchers have no views to act on before the first item dialog.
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
			// Runs after the header views are bound, because loadCompanies fills ddlCompany.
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
		// bal and an empty voucher are created before the companies load, since later loaders and
		// listeners read voucherInfo, itemInfo and taxInfo.
		bal =new MobileSaleOrderVoucher(this) ;
		initializeVoucher();
		loadCompanies(cache.getUserId());
	}

	@Override
	public void onTabChanged(String tabId) {
		try{
			// Entering the Item tab copies the header into voucherInfo and stores the chosen
			// company, series, sale type and godown as preferences, without validating them.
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
			// Index 0 is a blank placeholder. With exactly one real company (list size 2), that
			// company is selected. Otherwise the SaleOrderCompany preference, defaulting to "0",
			// picks the position, and a negative index leaves the selection unchanged.
			list.add(0, getDefaultCompanyDataObject()) ;

			ArrayAdapterEx<EMobileCompanyFull> ad = new ArrayAdapterEx<EMobileCompanyFull>(this,R.layout.gen_spinner_item,list,null) ;
			ddlCompany.setAdapter(ad, list);
			if (list.size() == 2) {
				ddlCompany.setSelectedItem(1);
			} else {
				int index =	getCompanyPosition(list, Long.parseLong(getPreference("SaleOrderCompany", "0"))) ;

				if (index >= 0)
					ddlCompany.setSelectedItem(index);
			}
		}
		finally
		{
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
			// Series come from the company and voucherInfo.Type, with the same blank-first and
			// single-entry rule. The remembered series is read per company, matching the key
			// preserveHeader writes.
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
		// Callers pass the company SID as the second argument. A positive value sets the picker's
		// date through setDate(); otherwise the field is emptied, and validateVoucher then reports
		// a missing date.
		if(serCode > 0)
			dtpDate.setDate();
		else
			dtpDate.setText("");
	}
	private void loadNumber(long comId, long serCode) throws  Exception{
		// For a positive second argument, the number comes from Utility.getUniqueVoucherNumber on
		// the first argument, which callers pass the user id; otherwise the number is cleared.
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
			// Parties are listed for the company SID passed as the second argument and displayed
			// by Alias. A party is selected automatically only when exactly one exists; no earlier
			// choice is restored.
			List<EMobileMasterFull> list  = dal.listPartyAccounts(userId, serCode) ;

			if (list == null)
				list = new ArrayList<EMobileMasterFull>();

			list.add(0, this.getDefaultMasterDataObject()) ;

			ArrayAdapterEx<EMobileMasterFull> ad =  new ArrayAdapterEx<EMobileMasterFull>(this,R.layout.gen_spinner_item,list,"Alias") ;
			ddlParty.setAdapter(ad, list);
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
			// Sale types follow the blank-first rule. When there are several, the
			// SaleOrderSaleType preference stored for this company picks one.
			List<EMobileMasterFull> list  = dal.listSaleTypes(userId, serCode) ;

			if (list == null)
				list = new ArrayList<EMobileMasterFull>();

			list.add(0, this.getDefaultMasterDataObject()) ;

			ArrayAdapterEx<EMobileMasterFull> ad =  new ArrayAdapterEx<EMobileMasterFull>(this,R.layout.gen_spinner_item,list,null) ;
			ddlSaleType.setAdapter(ad, list);
			if(list.size() == 2)
				ddlSaleType.setSelectedItem(1);
			else {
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
			// Godowns load the same way, restoring the SaleOrderGodown preference for this
			// company.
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
			// The blank entry reads All when a company is chosen. loadItems treats a group Code of
			// 0 as no filter, and position 0 is selected on every load.
			grp.Name = comId > 0 ? "All" : "" ;

			list.add(0, grp) ;

			ArrayAdapterEx<EMobileMasterFull> ad =  new ArrayAdapterEx<EMobileMasterFull>(this,R.layout.gen_spinner_item,list,"Alias") ;
			ddlItemGroup.setAdapter(ad, list);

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
			// The second argument is the company SID from the callers. A chosen group with a
			// positive Code narrows the list; in every other case all items for the company are
			// listed.
			EMobileMasterFull grp = (EMobileMasterFull) ddlItemGroup.getSelectedItem() ;

			dal =  new MobileMasterFull(this) ;
			List<EMobileMasterFull> list =null;

			if(grp != null) {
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
			// The unit list's order matters. The unit listener and preserveItem read position 1 as
			// the base unit, position 2 as the second unit, and position 3 as the package unit
			// when three units exist.
			List<EMobileMasterFull> list  = dal.listUnits(userId,itemGroup, itemCode, hasAlternate) ;

			if (list == null)
				list = new ArrayList<EMobileMasterFull>();

			list.add(0, this.getDefaultMasterDataObject()) ;

			ArrayAdapterEx<EMobileMasterFull> ad =  new ArrayAdapterEx<EMobileMasterFull>(this,R.layout.gen_spinner_item,list,null) ;
			ddlUnit.setAdapter(ad, list);
			// Position 1 is chosen by default unless the user has the stop-unit-defaulting
			// permission; the count includes the blank entry.
			if (!userPermissions.hasStopUnitDefaultingPermission(cache.getUserId()) && ddlUnit.getCount() > 1)
				ddlUnit.setSelectedItem(1);
		}
		finally
		{
			if (dal != null)
				dal.destroy();
		}
	}


	private List<EMobileParameter> loadParameters(long companyCode,
			long groupCode, long SID) throws Exception {
		MobileParameter mobileParameter = null;
		try {
			// The MobileParameter object is released in finally, so it is freed even when the
			// lookup throws.
			mobileParameter = new MobileParameter(this);
			return mobileParameter.listParameter(companyCode, groupCode, SID);
		} finally {
			if (mobileParameter != null) {
				mobileParameter.destroy();
				mobileParameter = null;
			}
		}
	}

	private boolean isParameterExists(long companyCode, long groupCode,
			long SID) throws Exception {
		MobileParameter mobileParameter = null;
		try {
			// Same open-query-release pattern as loadParameters, answering whether any parameter
			// is defined for the given arguments.
			mobileParameter = new MobileParameter(this);
			return mobileParameter.isParameterExists(companyCode, groupCode,
					SID);
		} finally {
			if (mobileParameter != null) {
				mobileParameter.destroy();
				mobileParameter = null;
			}
		}
	}

	private void loadBillSundry(long companyCode, long fySID) throws Exception {
		java.util.List<EMobileMasterFull> data = null;

		MobileMasterFull mobileMasterFull = null;
		try {
			mobileMasterFull = new MobileMasterFull(this);
			// Sundry masters are fetched for the company and shown by Alias with a blank entry
			// first. getTaxableAmount later looks sundries up in this list by Name.
			data = mobileMasterFull.listBillSundry(companyCode, fySID);
		} finally {
			if (mobileMasterFull != null) {
				mobileMasterFull.destroy();
				mobileMasterFull = null;
			}
		}

		if (data == null)
			data = new ArrayList<EMobileMasterFull>();

		data.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(
				this, R.layout.gen_spinner_item, data, "Alias");
		ddlBillSundry.setAdapter(adapter, data);

		// Select blank item and if any one exists then select it
		if (data.size() == 2)
			ddlBillSundry.setSelectedItem(1);
	}

	private void loadBillSundryParty(long companyCode, long fySID)
			throws Exception {
		java.util.List<EMobileMasterFull> data = null;

		MobileMasterFull mobileMasterFull = null;
		try {
			mobileMasterFull = new MobileMasterFull(this);
			// Both account drop-downs get one adapter over one list, so they offer the same
			// accounts, and a single account is selected in both.
			data = mobileMasterFull.listNonPartyAccounts(companyCode, fySID);
		} finally {
			if (mobileMasterFull != null) {
				mobileMasterFull.destroy();
				mobileMasterFull = null;
			}
		}

		if (data == null)
			data = new ArrayList<EMobileMasterFull>();

		data.add(0, getDefaultMasterDataObject());

		ArrayAdapterEx<EMobileMasterFull> adapter = new ArrayAdapterEx<EMobileMasterFull>(
				this, R.layout.gen_spinner_item, data, "Alias");
		ddlBillSundrySaleAccount.setAdapter(adapter, data);
		ddlBillSundryPartyAccount.setAdapter(adapter, data);

		// Select blank item and if any one exists then select it
		if (data.size() == 2) {
			ddlBillSundrySaleAccount.setSelectedItem(1);
			ddlBillSundryPartyAccount.setSelectedItem(1);
		}
	}

	/**
	 * Copies the header choices into voucherInfo and remembers them as preferences. It returns
	 * early, leaving voucherInfo unchanged, when no company is selected.
	 */
	private void preserveHeader() throws ParseException {
		EMobileCompanyFull itemCompany = (EMobileCompanyFull) ddlCompany
				.getSelectedItem();
		if (itemCompany == null)
			return;

		voucherInfo.CompanyID = itemCompany.SID;
		voucherInfo.CompanyName = itemCompany.Name;
		voucherInfo.CompanyPrintName = itemCompany.Print;

		// The company preference is global, while series, sale type and godown preferences are
		// keyed by company SID, which is how the loaders read them back.
		super.setPreference("SaleOrderCompany", String.valueOf(itemCompany.SID));

		EMobileMasterFull itemMaster = (EMobileMasterFull) ddlSeries
				.getSelectedItem();
		if (itemMaster != null) {
			voucherInfo.SeriesCode = itemMaster.Code;
			super.setPreference(itemCompany.SID, "SaleOrderSeries",
					String.valueOf(itemMaster.Code));
		} else {
			voucherInfo.SeriesCode = 0L;
		}

		voucherInfo.DateString = dtpDate.getDateString();
		voucherInfo.Number = txtNumber.getText().toString();

		itemMaster = (EMobileMasterFull) ddlParty.getSelectedItem();
		if (itemMaster != null) {
			voucherInfo.PartyCode = itemMaster.Code;
			voucherInfo.PartyName = itemMaster.Name;
			voucherInfo.PartyStateCode = itemMaster.PL1;
			voucherInfo.PartyPrint = itemMaster.Print;
		} else {
			voucherInfo.PartyCode = 0L;
			voucherInfo.PartyName = "";
			voucherInfo.PartyPrint = "";
		}

		itemMaster = (EMobileMasterFull) ddlSaleType.getSelectedItem();
		// Sale type data is kept only for tax-applicable companies. TaxationType becomes 1 when B3
		// is set, and RegionType becomes 0 only when I1 is 0.
		if (itemMaster != null && itemCompany.TaxApplicable == true) {
			voucherInfo.SaleTypeCode = itemMaster.Code;
			voucherInfo.TaxationType = itemMaster.B3 == true ? (byte) 1
					: (byte) 0;
			voucherInfo.RegionType = itemMaster.I1 == 0 ? (byte) 0 : (byte) 1;

			super.setPreference(itemCompany.SID, "SaleOrderSaleType",
					String.valueOf(itemMaster.Code));
		} else {
			voucherInfo.SaleTypeCode = 0L;
		}

		itemMaster = (EMobileMasterFull) ddlGodown.getSelectedItem();
		if (itemMaster != null && itemCompany.MultiGodown == true) {
			voucherInfo.GodownCode = itemMaster.Code;

			super.setPreference(itemCompany.SID, "SaleOrderGodown",
					String.valueOf(itemMaster.Code));
		} else {
			voucherInfo.GodownCode = 0L;
		}

		// SaleAmount is rebuilt from scratch as the sum of item Amount values, which exclude item
		// tax.
		voucherInfo.SaleAmount = 0;
		for (EMobileItem itemListInfo : itemInfo) {
			voucherInfo.SaleAmount += itemListInfo.Amount;
		}

		voucherInfo.Narration = txtNarration.getText().toString();
	}

	/**
	 * Turns the item dialog into an item row, creating a new one or updating the edited one.
	 * Quantity and price are converted between base, second and package units according to the
	 * chosen unit. It returns false when validation fails or no item is selected, which keeps the
	 * dialog open.
	 */
	private boolean preserveItem() throws ParseException {
		// Validate Item Tab
		if (validateItem() == false)
			return false;

		EMobileMasterFull itemMaster = (EMobileMasterFull) ddlItem
				.getSelectedItem();
		if (itemMaster == null)
			return false;

		// Check If Updating Previous Object or creating new object
		boolean isEdit = false;
		// editItem marks an edit by putting the row itself in ddlItem's tag. A newly inflated
		// dialog has no tag, so new rows are not mistaken for edits.
		if (ddlItem.getTag() != null && ddlItem.getTag() instanceof EMobileItem)
			isEdit = true;

		// Create Object
		EMobileItem itemListInfo = null;
		if (isEdit == true) {
			int index = itemInfo.indexOf(ddlItem.getTag());
			itemListInfo = itemInfo.get(index);

		} else {
			// Code, names and conversion factors are copied only for a new row, because an edited
			// row cannot change its item.
			itemListInfo = new EMobileItem();
			itemListInfo.SerialNo = itemInfo.size() + 1;

			itemListInfo.Code = itemMaster.Code;
			itemListInfo.ItemName = itemMaster.Name;
			itemListInfo.ItemPrintName = itemMaster.Print;

			itemListInfo.ConversionFactor = itemMaster.D1;
			itemListInfo.PkgConversionFactor = itemMaster.D24;
		}

		boolean hasMultiUnit = false;

		EMobileMasterFull itemUnit = (EMobileMasterFull) ddlUnit
				.getSelectedItem();
		// Choosing the base unit CM1: with a second unit present (more than two entries including
		// the blank), the alternate figures are derived. For example, conversion factor 12 and
		// quantity 2 give AltQuantity 24, and effective price 60 gives AltPrice 5.
		if (itemUnit.Code == itemMaster.CM1) {
			hasMultiUnit = ddlUnit.getCount() > 2;

			itemListInfo.Unit = itemUnit.Code;
			itemListInfo.UnitName = itemUnit.Name;

			if (hasMultiUnit) {
				itemUnit = (EMobileMasterFull) ddlUnit.getItem(2);
				itemListInfo.AltUnit = itemUnit.Code;
				itemListInfo.AltUnitName = itemUnit.Name;
			} else {
				itemListInfo.AltUnit = itemListInfo.Unit;
				itemListInfo.AltUnitName = itemListInfo.UnitName;
			}

			itemListInfo.UnitType = 0;
			itemListInfo.Quantity = Utility.parseDouble(txtQuantity.getText()
					.toString());

			if (hasMultiUnit)
				itemListInfo.AltQuantity = itemListInfo.Quantity
						* itemListInfo.ConversionFactor;
			else
				itemListInfo.AltQuantity = itemListInfo.Quantity;

			itemListInfo.ListPrice = Utility.parseDouble(txtPrice.getText()
					.toString());
			itemListInfo.Price = Utility.parseDouble(txtEffectivePrice.getText()
					.toString());

			if (hasMultiUnit)
				itemListInfo.AltPrice = itemListInfo.Price
						/ itemListInfo.ConversionFactor;
			else
				itemListInfo.AltPrice = itemListInfo.Price;

			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> itemParameters = (List<EMobileItemParameter>) lblParameter
						.getTag();
				// Each parameter entry takes its own entered quantity, the item's price, and
				// amount equal to quantity times price.
				for (EMobileItemParameter itemParameter : itemParameters) {
					itemParameter.ConversionFactor = itemListInfo.ConversionFactor;
					itemParameter.Quantity = itemParameter.QuantityEntered;

					if (hasMultiUnit)
						itemParameter.AltQuantity = itemParameter.Quantity
								* itemParameter.ConversionFactor;
					else
						itemParameter.AltQuantity = itemParameter.Quantity;

					itemParameter.Price = itemListInfo.Price;
					if (hasMultiUnit)
						itemParameter.AltPrice = itemParameter.Price
								/ itemParameter.ConversionFactor;
					else
						itemParameter.AltPrice = itemParameter.Price;

					itemParameter.Amount = itemParameter.Quantity
							* itemParameter.Price;
				}
				itemListInfo.Parameters = itemParameters;
			}

		} else if (itemUnit.Code == itemMaster.CM2) {
			// Choosing the second unit CM2: the typed figures are the alternate ones. Quantity 2
			// with factor 12 gives a base Quantity of about 0.1667, and effective price 5 gives
			// Price 60, so the amount matches in both units.
			EMobileMasterFull baseUnit = (EMobileMasterFull) ddlUnit.getItem(1); // Base Unit

			itemListInfo.AltUnit = itemUnit.Code;
			itemListInfo.AltUnitName = itemUnit.Name;

			itemListInfo.Unit = baseUnit.Code;
			itemListInfo.UnitName = baseUnit.Name;

			itemListInfo.UnitType = 1;
			itemListInfo.AltQuantity = Utility.parseDouble(txtQuantity
					.getText().toString());
			itemListInfo.Quantity = itemListInfo.AltQuantity
					/ itemListInfo.ConversionFactor;

			itemListInfo.AltPrice = Utility.parseDouble(txtEffectivePrice
					.getText().toString());
			itemListInfo.Price = itemListInfo.AltPrice * itemListInfo.ConversionFactor;
			itemListInfo.ListPrice = Utility.parseDouble(txtPrice.getText()
					.toString());

			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> itemParameters = (List<EMobileItemParameter>) lblParameter
						.getTag();
				for (EMobileItemParameter itemParameter : itemParameters) {
					itemParameter.ConversionFactor = itemListInfo.ConversionFactor;
					itemParameter.AltQuantity = itemParameter.QuantityEntered;
					itemParameter.Quantity = itemParameter.AltQuantity
							/ itemParameter.ConversionFactor;
					itemParameter.AltPrice = itemListInfo.AltPrice;
					itemParameter.Price = itemParameter.AltPrice * itemParameter.ConversionFactor;
					itemParameter.Amount = itemParameter.Quantity
							* itemParameter.Price;
				}
				itemListInfo.Parameters = itemParameters;
			}

		} else {
			// Package
			EMobileMasterFull baseUnit = (EMobileMasterFull) ddlUnit.getItem(1); // Base Unit
			// The package unit: quantity times PkgConversionFactor gives the base quantity, so 3
			// packages of 10 give 30. Effective price 500 per package gives Price 50, and with a
			// second unit of factor 12 AltQuantity becomes 360.
			hasMultiUnit = ddlUnit.getCount() > 2;

			itemListInfo.PkgQuantity = Utility.parseDouble(txtQuantity
					.getText().toString());
			itemListInfo.Quantity = itemListInfo.PkgQuantity
					* itemListInfo.PkgConversionFactor;

			if (hasMultiUnit) {
				itemListInfo.AltQuantity = itemListInfo.Quantity
						* itemListInfo.ConversionFactor;

				itemListInfo.AltUnitName = ((EMobileMasterFull) ddlUnit
						.getItem(2)).Name;
				itemUnit = (EMobileMasterFull) ddlUnit.getItem(3);
			} else {
				itemListInfo.AltQuantity = itemListInfo.Quantity;

				// Without a second unit, the package unit sits at position 2 rather than 3.
				itemUnit = (EMobileMasterFull) ddlUnit.getItem(2);
			}

			itemListInfo.Unit = itemMaster.CM1;
			itemListInfo.UnitName = baseUnit.Name;

			itemListInfo.AltUnit = itemMaster.CM2;
			itemListInfo.PkgUnit = itemMaster.CM10;
			itemListInfo.PkgUnitName = itemUnit.Name;

			itemListInfo.PkgPrice = Utility.parseDouble(txtEffectivePrice
					.getText().toString());
			itemListInfo.Price = itemListInfo.PkgPrice
					/ itemListInfo.PkgConversionFactor;

			itemListInfo.ListPrice = Utility.parseDouble(txtPrice.getText()
					.toString());

			if (hasMultiUnit)
				itemListInfo.AltPrice = itemListInfo.Price
						/ itemListInfo.ConversionFactor;
			else
				itemListInfo.AltPrice = itemListInfo.Price;

			itemListInfo.UnitType = 2;

			if (lblParameter.getTag() != null) {
				List<EMobileItemParameter> itemParameters = (List<EMobileItemParameter>) lblParameter
						.getTag();
				for (EMobileItemParameter itemParameter : itemParameters) {
					// Package parameters take the package price while keeping their entered
					// quantity, so each amount is the entered quantity times PkgPrice.
					itemParameter.ConversionFactor = itemListInfo.PkgConversionFactor;
					itemParameter.Quantity = itemParameter.QuantityEntered;

					if (hasMultiUnit)
						itemParameter.AltQuantity = itemParameter.Quantity
								* itemParameter.ConversionFactor;
					else
						itemParameter.AltQuantity = itemParameter.Quantity;

					itemParameter.Price = itemListInfo.PkgPrice;
					if (hasMultiUnit)
						itemParameter.AltPrice = itemParameter.Price
								/ itemParameter.ConversionFactor;
					else
						itemParameter.AltPrice = itemParameter.Price;

					itemParameter.Amount = itemParameter.Quantity
							* itemParameter.Price;
				}
				itemListInfo.Parameters = itemParameters;
			}
		}

		// The item keeps the tax breakdown from lblTaxDetail's tag, or an empty one when the tax
		// dialog was never opened.
		if (lblTaxDetail.getTag() != null)
			itemListInfo.Tax = (EMobileItemTax) lblTaxDetail.getTag();
		else
			itemListInfo.Tax = new EMobileItemTax();
		itemListInfo.Amount = Utility.parseDouble(txtAmount.getText()
				.toString());
		itemListInfo.AmountWithTax = Utility.parseDouble(txtAmountWithTax
				.getText().toString());
		itemListInfo.Description1 = txtDescription1.getText().toString();
		itemListInfo.HsnCode = itemMaster.HsnCode;

		itemListInfo.DiscountValue = Utility.parseDouble(txtDiscountValue
				.getText().toString());
		itemListInfo.DiscountAmount = Utility.parseDouble(txtDiscountAmount
				.getText().toString());

		itemListInfo.MRPPrice = Utility.parseDouble(txtMRP.getText()
				.toString());
		// A zero MRP in the box falls back to the item master's D2.
		if (itemListInfo.MRPPrice == 0) {
			itemListInfo.MRPPrice = itemMaster.D2;
		}

		if (isEdit == false)
			itemInfo.add(itemListInfo);

		// The company is locked once a row exists. adjustItemTotal and
		// adjustItemSerialNumberAndTotal unlock it when the item list becomes empty.
		ddlCompany.setEnabled(false);
		return true;
	}

	private boolean validateItem() {
		// Checks the fields in order and stops at the first failure, showing its message. A blank
		// entry (Code 0) counts as missing, and quantity must parse above 0.
		if (ddlItem.getSelectedItem() == null) {
			showMessageBox("Item is required.");
			return false;
		}

		EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
		if (item.Code == 0L) {
			showMessageBox("Item is required.");
			return false;
		}

		if (ddlUnit.getSelectedItem() == null) {
			showMessageBox("Unit is required.");
			return false;
		}

		EMobileMasterFull unit = (EMobileMasterFull) ddlUnit.getSelectedItem();
		if (unit.Code == 0L) {
			showMessageBox("Unit is required.");
			return false;
		}

		if (txtQuantity.getText().toString().isEmpty()) {
			showMessageBox("Quantity is required.");
			return false;
		} else if (Utility.parseDouble(txtQuantity.getText().toString()) <= 0) {
			showMessageBox("Quantity is required.");
			return false;
		}

		if (txtPrice.getText().toString().isEmpty()) {
			showMessageBox("Price is required.");
			return false;
		}

		if (userPermissions.hasStopBelowMinSalePricePermission(cache
				.getUserId())) {
			// With this permission, an effective price below the item's D10 is refused.
			if (Utility.parseDouble(txtEffectivePrice.getText().toString()) < item.D10) {
				showMessageBox("Price is not allowed below min. sale price.");
				return false;
			}
		}

		return true;
	}

	private boolean validateTax() {
		// A sundry is required. A percent is needed only when I2 is not 0, and an amount is always
		// needed.
		if (ddlBillSundry.getSelectedItem() == null) {
			showMessageBox("Bill Sundry is required.");
			return false;
		}

		EMobileMasterFull billSundry = (EMobileMasterFull) ddlBillSundry
				.getSelectedItem();
		if (billSundry.Code == 0L) {
			showMessageBox("Bill Sundry is required.");
			return false;
		}

		if (billSundry.I2 != 0) {
			if (txtTaxPercent.getText().toString().isEmpty()) {
				showMessageBox("Tax Percent is required.");
				return false;
			}
		}
		if (txtTaxAmount.getText().toString().isEmpty()) {
			showMessageBox("Bill Sundry Amount are required.");
			return false;
		}

		return true;
	}



    private void populateItemList()
    {
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        // A new adapter is built over itemInfo each time, and the multi-select contextual menu is
        // attached again with it.
        adapter =new SaleOrderItemAdapter(this, lstItems,itemInfo,company.CountryCode);
        lstItems.setAdapter(adapter);

        lstItems.setChoiceMode(ListViewEx.CHOICE_MODE_MULTIPLE_MODAL);
        //Initiate action mode.
        lstItems.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // Set title
                mode.setTitle(lstItems.getCheckedItemCount() + " item(s) selected");

                // Calls toggleSelection method from the adapter
                adapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.removeSelection();

            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_item_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            // Calls getSelectedIds method from the adapter
                            selected = adapter.getSelectedIds();
                            // Captures all selected ids with a loop
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    EMobileItem selectedItem = adapter
                                            .getItem(selected.keyAt(i));
                                    // Remove selected items following the ids
                                    adapter.remove(selectedItem);
                                }
                            }

                            // After deleting, the same refresh as the item dialog's OK runs: item
                            // total, serial numbers, sundry amounts, sundry list and total, then
                            // grand total.
                            EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                            //Total
                            itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));

                            //adjust serial number and grand total
                            adjustItemSerialNumberAndTotal();
                            updateSundries();
                            populateTaxList();
                            taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
                            adjustGrandTotal();

                            showMessageToast("Item(s) deleted successfully.");

                            // Close CAB
                            mode.finish();
                            return true;
                    }
                }
                catch (Exception ex)
                {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                return false;
            }
        });

    }

    /**
     * Renumbers rows from 1 and sums their Amount, which excludes item tax, into
     * voucherInfo.Amount and the grand total label. In the refresh paths adjustGrandTotal
     * overwrites both afterwards. The item count label is updated, and an empty list unlocks the
     * company.
     */
    private void adjustItemSerialNumberAndTotal()
    {
        int itemCount=itemInfo.size();
        double amount=0;
        for(int i=0; i<itemCount;i++)
        {
            EMobileItem obj=itemInfo.get(i);
            if(obj!=null)
            {
                obj.SerialNo=i+1;
                amount+=obj.Amount;
            }
        }

        voucherInfo.Amount=amount;


        lblCount.setText(String.valueOf(itemCount));
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        lblGrandTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));

        if(itemCount<=0)
        {
            ddlCompany.setEnabled(true);
        }

    }

    private void adjustGrandTotal()
    {


        double amount, itemAmount;

        // The grand total starts from the item total label, which includes item tax. Each sundry
        // with TaxNature 1 is added and any other is subtracted. Items 1000, a +50 sundry and a 20
        // sundry of nature 0 give 1030.
        itemAmount = Utility.parseDouble(itemTotal.getText().toString());
        amount=itemAmount;
        int taxCount = taxInfo.size();
        for (int i = 0; i < taxCount; i++) {
            EMobileVoucherTax tax = taxInfo.get(i);
            if (tax != null) {

                try
                {

                    if(tax.TaxNature==1)
                        amount += tax.Amount;
                    else
                        amount -= tax.Amount;

                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }


        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        voucherInfo.Amount = amount;
        lblGrandTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
    }

    /**
     * Sums AmountWithTax for the item total label, renumbering rows as it goes, and unlocks the
     * company when there are no rows.
     */
    private double adjustItemTotal() {
        int itemCount = itemInfo.size();
        double amount = 0;
        for (int i = 0; i < itemCount; i++)
        {
            EMobileItem obj = itemInfo.get(i);
            if (obj != null) {
                obj.SerialNo = i + 1;
                amount += obj.AmountWithTax;
            }
        }

        if (itemCount <= 0)
        {
            ddlCompany.setEnabled(true);
        }

        return amount;
    }

    private double adjustTaxTotal() {
        // Adds every sundry's Amount regardless of TaxNature, so this figure is a plain sum and
        // not the signed effect on the grand total.
        int taxCount = taxInfo.size();
        double amount = 0;

        for (int i = 0; i < taxCount; i++) {
            EMobileVoucherTax tax = taxInfo.get(i);
            if (tax != null) {

                amount += tax.Amount;
            }
        }



        return amount;
    }



    private void preserveVoucher() throws ParseException {
        // The voucher holds the same list objects as the screen, not copies, so they are attached
        // just before saving.
        preserveHeader();

        voucherInfo.Items = itemInfo;
        voucherInfo.Taxes = taxInfo;

    }

    private void initializeVoucher()
    {
        // Status starts at 0, and the item and sundry lists start empty.
        voucherInfo = new EMobileSaleOrderVoucher();
        voucherInfo.Status=0;
        itemInfo=new ArrayList<>();
        taxInfo=new ArrayList<>();
    }

    /**
     * Checks company, series, date, party, then sale type and godown where the company flags
     * require them, then at least one item. The first failure shows its message and returns false.
     */
    private boolean validateVoucher() {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company.SID == 0) {
            showMessageBox("Company is required.");
            return false;
        }

        if (ddlSeries.getSelectedItem() == null) {
            showMessageBox("Series is required.");
            return false;
        }
        EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();
        if (series.Code == 0) {
            showMessageBox("Series is required.");
            return false;
        }

        if (dtpDate.getText().toString().trim().isEmpty()) {
            showMessageBox("Date is required.");
            return false;
        }

        if (!dtpDate.validateDate()) {
            showMessageBox("Date is not valid.");
            return false;
        }


        if (ddlParty.getSelectedItem() == null) {
            showMessageBox("Party is required.");
            return false;
        }

        EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();
        if (party.Code == 0) {
            showMessageBox("Party is required.");
            return false;
        }

        if (company.TaxApplicable) {
            if (ddlSaleType.getSelectedItem() == null) {
                showMessageBox("Sales Type is required.");
                return false;
            }
            EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
            if (saleType.Code == 0) {
                showMessageBox("Sales Type is required.");
                return false;
            }
        }

        if (company.MultiGodown) {

            if (ddlGodown.getSelectedItem() == null) {
                showMessageBox("Godown is required.");
                return false;
            }

            EMobileMasterFull godown = (EMobileMasterFull) ddlGodown.getSelectedItem();
            if (godown.Code == 0) {
                showMessageBox("Godown is required.");
                return false;
            }
        }


        if (itemInfo == null || itemInfo.size() <= 0) {
            showMessageBox("Items are required.");
            return false;
        }


        return true;
    }

    private void saveVoucher() throws ParseException {
        if (!validateVoucher()) return;

        // The header is copied from the controls just before saving, so choices made after leaving
        // the Header tab are included.
        preserveVoucher();

        bal.saveVoucher(cache.getUserId(), voucherInfo);

        showMessageToast("Sales Order saved successfully.");
        Intent intent = new Intent(this, EditSaleOrderVoucherActivity.class);

        // The edit screen receives the saved voucher's MID and an FTE flag, both as strings.
        intent.putExtra("MID", String.valueOf(voucherInfo.MID));
        intent.putExtra("FTE", String.valueOf(true));
        navigateFromRightToLeft(intent, true);
    }

    private void updateSundries()
    {
        // Recomputes every sundry's Amount from the current items, in list order. Sundries whose
        // master is not found keep their old amount.
        MobileMasterFull masterBal=new MobileMasterFull(this);

        String tx = itemTotal.getText().toString();

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // The base for I3 2 and 8 is the item total label, so the caller must set it before
        // calling this.
        double amount = Utility.parseDouble(tx);
        double calamount = 0;
        EMobileVoucherTax tax;
        EMobileMasterFull taxItem;

        for(int i=0; i<=taxInfo.size()-1; i++)
        {
            tax=taxInfo.get(i);
            taxItem=masterBal.getMaster(cache.getUserId(),company.SID,tax.Code);


            if(taxItem!=null)
            {
                if(taxItem.I2==1)
                {
                    // When I2 is 1, the base is reset to 0 before each sundry, so an I3 value not
                    // listed here gives an amount of 0. The amount is the base over 100 times the
                    // row's Rate.
                    calamount=0;
                    // I3 selects the base amount the rate is applied to
                    switch (taxItem.I3)
                    {
                        case 0:
                            // Items of 2 at 50 and 1 at 100 give 200. D1 of 0 keeps that, D1 of 50
                            // gives 100, and a Rate of 5 on 200 gives 10.
                            for(EMobileItem item:itemInfo)
                            {
                                if(taxItem.D1==0)
                                    calamount +=item.Price * item.Quantity;
                                else
                                calamount +=(item.Quantity*item.Price/100)*taxItem.D1;
                            }
                            break;
                        case 1:

                                for(EMobileItem item:itemInfo)
                                {
                                    if(taxItem.D1==0)
                                    calamount +=item.MRPPrice * item.Quantity;
                                    else
                                        calamount +=(item.Quantity*item.MRPPrice/100)*taxItem.D1;
                                }

                            break;
                        case 2:

                            if (taxItem.D1 != 0)
                                calamount = (amount / 100) * taxItem.D1;
                            else
                                calamount = amount;
                            break;
                        // I3 4 bases the sundry on the previous row, which this loop has already
                        // recomputed. The first row gets 0.
                        case 4:
                            if (taxInfo.size() > 0) {
                                if (i > 0) {
                                    EMobileVoucherTax mobileVoucherTax = taxInfo.get(i - 1);
                                    if (taxItem.D1 != 0) {
                                        calamount = (mobileVoucherTax.Amount / 100) * taxItem.D1;
                                    } else {
                                        calamount = mobileVoucherTax.Amount;
                                    }

                                }
                                else
                                {
                                    calamount=0;
                                }
                            }
                            break;

                        case 6:

                            // getTaxableAmount reads each row's stored Amount, so rows earlier in
                            // the list carry this pass's values and later rows their values from
                            // before it.
                            calamount=getTaxableAmount();
                            if (taxItem.D1 != 0) {
                                calamount = (calamount / 100) * taxItem.D1;

                            }
                            break;
                        case 8:
                            if (taxItem.D1 != 0)
                                calamount = (amount / 100) * taxItem.D1;
                            else
                                calamount = amount;
                            break;

                    }
                    tax.Amount=(calamount/100)*tax.Rate;

                }
                else if(taxItem.I2==2)
                {
                    // I2 2 and 3 multiply the Rate by the total Quantity or AltQuantity; for
                    // example, 5 units at a Rate of 2 give 10.
                    double quantity=0;
                    for(EMobileItem item:itemInfo)
                    {
                        quantity +=item.Quantity;
                    }
                    tax.Amount=quantity*tax.Rate;
                }
                else if(taxItem.I2==3)
                {
                    double altQuantity=0;
                    for(EMobileItem item:itemInfo)
                    {
                        altQuantity +=item.AltQuantity;
                    }
                    tax.Amount=altQuantity*tax.Rate;
                }
            }

        }
        masterBal.destroy();
    }

    private void deleteItem(int position)
    {
        // Removes the row, then resets the item total and renumbers; the caller updates sundries
        // and the grand total afterwards.
        adapter.remove(position);
        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
        itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));

        //adjust serial number and grand total
        adjustItemSerialNumberAndTotal();
    }

    public void adapterItemMenuClick(int id, int position)
    {


        try {
            // Runs a row's menu action, dispatching on the menu id. Delete runs the same refresh
            // chain as the contextual delete, and edit reopens the item dialog filled in.
            switch (id) {
                case R.id.delete:
                    deleteItem(position);

                    updateSundries();

                    populateTaxList();
                    EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                    taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));
                    adjustGrandTotal();
                    break;
                case R.id.edit:
                    editItem(position);
                    break;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    private void editItem(int position) throws Exception {


        // Opens a new item dialog filled from the row, which must be done before the fields can be
        // written.
        EMobileItem obj = adapter.getItem(position);
        openItemPopup();

        // The watchers were attached by openItemPopup and are detached here, so writing the stored
        // values does not recompute price, amount and discount from each other.
        txtQuantity.removeTextChangedListener(txtQuantityTextChangedListener);

        txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
        txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);

        txtPrice.removeTextChangedListener(txtPriceTextChangedListener);

        txtAmount.removeTextChangedListener(txtAmountTextChangedListener);

        // The group and item are locked, and the item drop-down's tag tells preserveItem to update
        // this row rather than add one.
        ddlItemGroup.setEnabled(false);

        ddlItem.setSelectedItem("Code",Long.valueOf(obj.Code));
        ddlItem.setTag(obj);

        ddlItem.setEnabled(false);




        // UnitType follows preserveItem's branches: 1 is the second unit with alternate figures, 0
        // the base unit, and anything else the package unit with package figures.
        if(obj.UnitType==1)
        {
            ddlUnit.setSelectedItem("Code",Long.valueOf(obj.AltUnit));
            txtQuantity.setText(String.valueOf(obj.AltQuantity));
            txtPrice.setText(String.valueOf(obj.ListPrice));
            txtEffectivePrice.setText(String.valueOf(obj.AltPrice));
        }
        else if(obj.UnitType==0)
        {
            ddlUnit.setSelectedItem("Code",Long.valueOf(obj.Unit));
            txtQuantity.setText(String.valueOf(obj.Quantity));
            txtPrice.setText(String.valueOf(obj.ListPrice));
            txtEffectivePrice.setText(String.valueOf(obj.Price));
        }
        else
        {
            ddlUnit.setSelectedItem("Code",Long.valueOf(obj.PkgUnit));
            txtQuantity.setText(String.valueOf(obj.PkgQuantity));
            txtPrice.setText(String.valueOf(obj.ListPrice));
            txtEffectivePrice.setText(String.valueOf(obj.PkgPrice));
        }


        txtAmount.setText(String.valueOf(obj.Amount));
        txtDescription1.setText(obj.Description1);
        txtDiscountValue.setText(String.valueOf(obj.DiscountValue));
        txtDiscountAmount.setText(String.valueOf(obj.DiscountAmount));

        // The stored parameter list and tax breakdown go back into the label tags, so saving
        // without reopening those dialogs keeps them.
        lblParameter.setTag(obj.Parameters);

        txtAmountWithTax.setText(String.valueOf(obj.AmountWithTax));
        lblTaxDetail.setTag(obj.Tax);
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);

        txtAmount.addTextChangedListener(txtAmountTextChangedListener);
    }


    private void openItemPopup() throws Exception {

        LayoutInflater li = getLayoutInflater();
        View promptsView = li.inflate(R.layout.inv_sale_order_item_screen, null);

        // Inflates a new item dialog and rebinds every item field and listener to it. The text
        // watchers attached here make later edits recompute each other.
        ddlItemGroup = (DropDownListEx)promptsView.findViewById(R.id.ddlItemGroup);
        ddlItemGroup.setOnItemClickListener(ddlItemGroupClickListener);
        ddlItem = (DropDownListEx)promptsView.findViewById(R.id.ddlItem);
        ddlItem.setOnItemClickListener(ddlItemClickListener);
        lblStock = (TextView) promptsView.findViewById(R.id.lblStock);
        ddlUnit= (DropDownListEx)promptsView.findViewById(R.id.ddlUnit);
        ddlUnit.setOnItemClickListener(ddlUnitClickListener);
        txtQuantity= (EditText)promptsView.findViewById(R.id.txtQuantity);
        txtQuantity.addTextChangedListener(txtQuantityTextChangedListener);
        lblParameter = (TextView) promptsView.findViewById(R.id.lblParameter);
        lblParameter.setOnClickListener(lblParameterClickListener);
        txtPrice= (EditText)promptsView.findViewById(R.id.txtPrice);
        txtPrice.addTextChangedListener(txtPriceTextChangedListener);
        lblItemMrp = (TextView)promptsView.findViewById(R.id.lblItemMrp);
        lblMRP = (TextView)promptsView.findViewById(R.id.lblMRP);
        txtMRP = (EditText)promptsView.findViewById(R.id.txtMRP);
        txtAmount = (EditText)promptsView.findViewById(R.id.txtAmount);
        txtAmount.addTextChangedListener(txtAmountTextChangedListener);
        lblAmountWithTax = (TextView)promptsView.findViewById(R.id.lblAmountWithTax);
        txtAmountWithTax = (EditText)promptsView.findViewById(R.id.txtAmountWithTax);
        lblTaxDetail = (TextView) promptsView.findViewById(R.id.lblTaxDetail);
        lblTaxDetail.setOnClickListener(lblTaxDetailClickListener);
        lblDiscountValue= (TextView)promptsView.findViewById(R.id.lblDiscountValue);
        txtDiscountValue= (EditText)promptsView.findViewById(R.id.txtDiscountValue);
        txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
        lblDiscountAmount= (TextView)promptsView.findViewById(R.id.lblDiscountAmount);
        txtDiscountAmount= (EditText)promptsView.findViewById(R.id.txtDiscountAmount);
        txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
        lblEffectivePrice = (TextView)promptsView.findViewById(R.id.lblEffectivePrice);
        txtEffectivePrice = (TextView)promptsView.findViewById(R.id.txtEffectivePrice);
		txtDescription1= (EditText)promptsView.findViewById(R.id.txtDescription1);

        EMobileCompanyFull company =(EMobileCompanyFull) ddlCompany.getSelectedItem();
        // Item groups load for the company. Tax detail and amount-with-tax show only when the sale
        // type's B3 or B13 is set; without a sale type their layout visibility is left as is.
        if(company != null) {
            loadItemGroups(cache.getUserId(), company.SID);

            EMobileMasterFull saleType = (EMobileMasterFull) ddlSaleType.getSelectedItem();
            if (saleType != null) {
                if (saleType.B3 || saleType.B13) {
                    lblTaxDetail.setVisibility(View.VISIBLE);
                    lblAmountWithTax.setVisibility(View.VISIBLE);
                    txtAmountWithTax.setVisibility(View.VISIBLE);
                } else {
                    lblTaxDetail.setVisibility(View.GONE);
                    lblAmountWithTax.setVisibility(View.GONE);
                    txtAmountWithTax.setVisibility(View.GONE);
                }
            }
        }
        else {
            loadItemGroups(cache.getUserId(),0);
            lblTaxDetail.setVisibility(View.GONE);
            lblAmountWithTax.setVisibility(View.GONE);
            txtAmountWithTax.setVisibility(View.GONE);
        }



        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle("Item");

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog,int id) {
                   
			   }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });


        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        //prevent dialog being dismissed when form fails validation

        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                        // Only a successful preserveItem refreshes the totals and closes the
                        // dialog; a failed validation leaves it open with its message.
                        if (preserveItem()) {
                            populateItemList();

                            //Adjust the total of Items and show it as the Item total
                            EMobileCompanyFull company =(EMobileCompanyFull) ddlCompany.getSelectedItem();
                            itemTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustItemTotal()));
                            adjustItemSerialNumberAndTotal();
                            updateSundries();
                            populateTaxList();
                            taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));

                            //Update End user total
                            adjustGrandTotal();

                            alertDialog.dismiss();
                        }
                    }
                    catch(Exception ex){
                        LogHelper.writeLog(ex);
                        showMessageBox(ex.getMessage());
                    }
            }
        });
    }

    private void openItemTaxPopup(EMobileItemTax itemTax) throws Exception {

        LayoutInflater li = getLayoutInflater();
        // Inflates the per-item tax dialog. Rates are prefilled from the tax category found by the
        // item's CM8, and the rate watchers compute each amount from txtAmount.
        View promptsView = li.inflate(R.layout.inv_item_tax_detail, null);
        lblSGSTRate = (TextView) promptsView.findViewById(R.id.lblSGSTRate);
        txtSGSTRate = (EditText) promptsView.findViewById(R.id.txtSGSTRate);
        txtSGSTRate.addTextChangedListener(txtSGSTRateTextChangedListener);
        lblSGSTAmount = (TextView) promptsView.findViewById(R.id.lblSGSTAmount);
        txtSGSTAmount = (EditText) promptsView.findViewById(R.id.txtSGSTAmount);
        lblCGSTRate = (TextView) promptsView.findViewById(R.id.lblCGSTRate);
        txtCGSTRate = (EditText) promptsView.findViewById(R.id.txtCGSTRate);
        txtCGSTRate.addTextChangedListener(txtCGSTRateTextChangedListener);
        lblCGSTAmount = (TextView) promptsView.findViewById(R.id.lblCGSTAmount);
        txtCGSTAmount = (EditText) promptsView.findViewById(R.id.txtCGSTAmount);
        lblIGSTRate = (TextView) promptsView.findViewById(R.id.lblIGSTRate);
        txtIGSTRate = (EditText) promptsView.findViewById(R.id.txtIGSTRate);
        txtIGSTRate.addTextChangedListener(txtIGSTRateTextChangedListener);
        lblIGSTAmount = (TextView) promptsView.findViewById(R.id.lblIGSTAmount);
        txtIGSTAmount = (EditText) promptsView.findViewById(R.id.txtIGSTAmount);
        lblCessRate = (TextView) promptsView.findViewById(R.id.lblCessRate);
        txtCessRate = (EditText) promptsView.findViewById(R.id.txtCessRate);
        txtCessRate.addTextChangedListener(txtCessRateTextChangedListener);
        lblCessAmount = (TextView) promptsView.findViewById(R.id.lblCessAmount);
        txtCessAmount = (EditText) promptsView.findViewById(R.id.txtCessAmount);

        EMobileMasterFull item =(EMobileMasterFull) ddlItem.getSelectedItem();
        EMobileCompanyFull company =(EMobileCompanyFull) ddlCompany.getSelectedItem();
        MobileMasterSupport masterSupport = new MobileMasterSupport(this);
        // Looks up the tax category configuration for the selected item's CM8 under the current
        // user and company.
        EMobileMasterConfigurations configurations = masterSupport.GetTaxCategoryDetail(cache.getUserId(),company.SID,item.CM8);

        //Apply to controls
        EMobileMasterFull saleType =(EMobileMasterFull) ddlSaleType.getSelectedItem();
        if (saleType != null){

            //I1 == 0 shows SGST and CGST, otherwise only IGST
            if(saleType.I1 == 0) {
                lblSGSTRate.setVisibility(View.VISIBLE);
                txtSGSTRate.setVisibility(View.VISIBLE);
                lblSGSTAmount.setVisibility(View.VISIBLE);
                txtSGSTAmount.setVisibility(View.VISIBLE);
                lblCGSTRate.setVisibility(View.VISIBLE);
                txtCGSTRate.setVisibility(View.VISIBLE);
                lblCGSTAmount.setVisibility(View.VISIBLE);
                txtCGSTAmount.setVisibility(View.VISIBLE);
                lblIGSTRate.setVisibility(View.GONE);
                txtIGSTRate.setVisibility(View.GONE);
                lblIGSTAmount.setVisibility(View.GONE);
                txtIGSTAmount.setVisibility(View.GONE);

                // The rate watchers are already attached, so these writes fill the SGST and CGST
                // amounts. For example, D8 and D1 of 9 on an amount of 1000 give 90 each.
                txtSGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,configurations.D8));
                txtCGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,configurations.D1));
            }
            else{
                lblSGSTRate.setVisibility(View.GONE);
                txtSGSTRate.setVisibility(View.GONE);
                lblSGSTAmount.setVisibility(View.GONE);
                txtSGSTAmount.setVisibility(View.GONE);
                lblCGSTRate.setVisibility(View.GONE);
                txtCGSTRate.setVisibility(View.GONE);
                lblCGSTAmount.setVisibility(View.GONE);
                txtCGSTAmount.setVisibility(View.GONE);
                lblIGSTRate.setVisibility(View.VISIBLE);
                txtIGSTRate.setVisibility(View.VISIBLE);
                lblIGSTAmount.setVisibility(View.VISIBLE);
                txtIGSTAmount.setVisibility(View.VISIBLE);

                txtIGSTRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,configurations.D2));
            }

            // The cess row is shown and prefilled from D4 only when the category's B4 is set.
            if(configurations.B4) {
                lblCessRate.setVisibility(View.VISIBLE);
                txtCessRate.setVisibility(View.VISIBLE);
                lblCessAmount.setVisibility(View.VISIBLE);
                txtCessAmount.setVisibility(View.VISIBLE);

                txtCessRate.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals,configurations.D4));
            }
            else {
                lblCessRate.setVisibility(View.GONE);
                txtCessRate.setVisibility(View.GONE);
                lblCessAmount.setVisibility(View.GONE);
                txtCessAmount.setVisibility(View.GONE);
            }
        }

        btnOK =(ImageView) promptsView.findViewById(R.id.btnOK);
        // The in-layout OK button only rebuilds itemTaxDetail; it neither stores the tag nor
        // updates the amount with tax.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    preserveItemTax();
                }
                catch(Exception ex)
                {
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle("Item wise Tax");

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });


        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        //prevent dialog being dismissed when form fails validation

        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                        // The dialog's OK stores the breakdown and adds its total to the amount:
                        // 1000 with SGST 90 and CGST 90 becomes 1180.
                        preserveItemTax();
                        lblTaxDetail.setTag(itemTaxDetail);

                        double itemAmount = Utility.parseDouble(txtAmount.getText().toString());
                        EMobileCompanyFull company =(EMobileCompanyFull) ddlCompany.getSelectedItem();
                        txtAmountWithTax.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, itemAmount + itemTaxDetail.TotalGstAmount));

                        alertDialog.dismiss();
                }
                catch(Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

    }

    private void openParameterPopup(List<EMobileParameter> parameters) throws Exception {


        LayoutInflater li = getLayoutInflater();
        // Builds the parameter dialog with an Add tab for entry and a List tab showing
        // parameterList. Up to three parameter rows are set up from the definitions.
        View promptsView = li.inflate(R.layout.inv_item_parameter_screen, null);

        TabHost tabHost = (TabHost) promptsView.findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec addParameterTab = tabHost.newTabSpec("Add");
        addParameterTab.setIndicator("Add");
        addParameterTab.setContent(R.id.add_parameter_tab);

        TabHost.TabSpec listParameterTab = tabHost.newTabSpec("List");
        listParameterTab.setIndicator("List");
        listParameterTab.setContent(R.id.list_parameter_tab);

        tabHost.addTab(addParameterTab);
        tabHost.addTab(listParameterTab);

        lblParameter1 = (TextView)promptsView.findViewById(R.id.lblParameter1);
        txtParameter1 = (EditText) promptsView.findViewById(R.id.txtParameter1);
        ddlParameter1 = (DropDownListEx) promptsView.findViewById(R.id.ddlParameter1);
        lblParameter2 = (TextView)promptsView.findViewById(R.id.lblParameter2);
        txtParameter2 = (EditText) promptsView.findViewById(R.id.txtParameter2);
        ddlParameter2 = (DropDownListEx) promptsView.findViewById(R.id.ddlParameter2);
        lblParameter3 = (TextView)promptsView.findViewById(R.id.lblParameter3);
        txtParameter3 = (EditText) promptsView.findViewById(R.id.txtParameter3);
        ddlParameter3 = (DropDownListEx) promptsView.findViewById(R.id.ddlParameter3);
        txtParameterQuantity = (EditText) promptsView.findViewById(R.id.txtQuantity);

        btnAddParameter =(ImageView) promptsView.findViewById(R.id.btnAdd);

        btnAddParameter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        lstParameters = (ListView) promptsView.findViewById(R.id.lstParameters);
        parameterAdapter = new ParameterItemAdapter(this, parameterList);
        lstParameters.setAdapter(parameterAdapter);

        int parameterCount = parameters.size();

        // One definition hides rows 2 and 3, and two hide row 3; any other count sets up all three
        // rows.
        if (parameterCount == 1) {
            parseParameter1(parameters);

            lblParameter2.setVisibility(View.GONE);
            txtParameter2.setVisibility(View.GONE);
            ddlParameter2.setVisibility(View.GONE);
            lblParameter3.setVisibility(View.GONE);
            txtParameter3.setVisibility(View.GONE);
            ddlParameter3.setVisibility(View.GONE);
        }
        else if (parameterCount == 2) {
            parseParameter1(parameters);
            parseParameter2(parameters);

            lblParameter3.setVisibility(View.GONE);
            txtParameter3.setVisibility(View.GONE);
            ddlParameter3.setVisibility(View.GONE);
        }
        else {
            parseParameter1(parameters);
            parseParameter2(parameters);
            parseParameter3(parameters);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));

        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle("Parameters");

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });


        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        //prevent dialog being dismissed when form fails validation

        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // OK sets the item quantity to the sum of the entered quantities, for example
                    // 2 and 3 give 5.0. The quantity watcher then recomputes the amount. An empty
                    // list leaves the quantity as it was.
                    double totalParameterQuantity=0;
                    for(EMobileItemParameter itemParameter:parameterList)
                    {
                        totalParameterQuantity=totalParameterQuantity+itemParameter.QuantityEntered;
                    }

                        if(parameterList.size() > 0) {
                            txtQuantity.setText(String.valueOf(totalParameterQuantity));
                        }

                        // The tag receives a new list, so the next dialog's working copy starts
                        // from what was accepted here.
                        List<EMobileItemParameter> parameters = new ArrayList<EMobileItemParameter>();
                        parameters.addAll(parameterList);
                        lblParameter.setTag(parameters);

                        alertDialog.dismiss();
                }
                catch(Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }


    private void preserveParameter() {
        // Appends one entry built from the visible parameter rows and the entered quantity, then
        // redraws the list.
        if (!validateParameter())
            return;
        EMobileItemParameter o = new EMobileItemParameter();
        o.SerialNo = parameterList.size() + 1;
        // isShown skips rows hidden for the parameter count or type. A typed value gets an empty
        // alias, and a chosen value carries its Alias.
        if (lblParameter1.isShown()) {
            o.P1Name = lblParameter1.getText().toString();
            if (txtParameter1.isShown()) {
                o.P1Value = txtParameter1.getText().toString();
                o.P1Alias = "";
            } else {
                EMobileParameterValue parameter  = (EMobileParameterValue) ddlParameter1.getSelectedItem();
                if (parameter != null){
                    o.P1Value = parameter.Name;
                    o.P1Alias = parameter.Alias;
                }
            }
        }
        if (lblParameter2.isShown()) {
            o.P2Name = lblParameter2.getText().toString();
            if (txtParameter2.isShown()) {
                o.P2Value = txtParameter2.getText().toString();
                o.P2Alias = "";
            } else {
                EMobileParameterValue parameter  = (EMobileParameterValue) ddlParameter2.getSelectedItem();
                if (parameter != null){
                    o.P2Value = parameter.Name;
                    o.P2Alias = parameter.Alias;
                }
            }
        }
        if (lblParameter3.isShown()) {
            o.P3Name = lblParameter3.getText().toString();
            if (txtParameter3.isShown()) {
                o.P3Value = txtParameter3.getText().toString();
                o.P3Alias = "";
            } else {
                EMobileParameterValue parameter  = (EMobileParameterValue) ddlParameter3.getSelectedItem();
                if (parameter != null){
                    o.P3Value = parameter.Name;
                    o.P3Alias = parameter.Alias;
                }
            }
        }
        o.QuantityEntered = Utility.parseDouble(txtParameterQuantity.getText().toString());
        parameterList.add(o);
        parameterAdapter = new ParameterItemAdapter(this, parameterList);
        lstParameters.setAdapter(parameterAdapter);
        // Clearing the inputs also removes any default Value that parseParameter put in a text
        // box.
        txtParameter1.setText("");
        ddlParameter1.setText("");
        txtParameter2.setText("");
        ddlParameter2.setText("");
        txtParameter3.setText("");
        ddlParameter3.setText("");
        txtParameterQuantity.setText("");
    }

    private void preserveItemTax() {
        // Reads all four rate and amount pairs, including hidden ones, and totals the four amounts
        // into TotalGstAmount.
        EMobileItemTax o = new EMobileItemTax();
        o.SgstRate = Utility.parseDouble(txtSGSTRate.getText().toString());
        o.SgstAmount = Utility.parseDouble(txtSGSTAmount.getText().toString());
        o.CgstRate = Utility.parseDouble(txtCGSTRate.getText().toString());
        o.CgstAmount = Utility.parseDouble(txtCGSTAmount.getText().toString());
        o.IgstRate = Utility.parseDouble(txtIGSTRate.getText().toString());
        o.IgstAmount = Utility.parseDouble(txtIGSTAmount.getText().toString());
        o.CessRate = Utility.parseDouble(txtCessRate.getText().toString());
        o.CessAmount = Utility.parseDouble(txtCessAmount.getText().toString());
        o.TotalGstAmount = o.SgstAmount + o.CgstAmount + o.IgstAmount + o.CessAmount;
        itemTaxDetail = o;
    }

    private boolean validateParameter() {
        // At least one visible text box must hold non-blank text, or one visible drop-down must
        // have a selection. The quantity must then be present and above 0.
        boolean error = true;

        if (txtParameter1.isShown() && !txtParameter1.getText().toString().trim().isEmpty()) {
            error = false;
        }
        if (txtParameter2.isShown() && !txtParameter2.getText().toString().trim().isEmpty()) {
            error = false;
        }
        if (txtParameter3.isShown() && !txtParameter3.getText().toString().trim().isEmpty()) {
            error = false;
        }
        if (ddlParameter1.isShown() && ddlParameter1.getSelectedItem() != null) {
            error = false;
        }
        if (ddlParameter2.isShown() && ddlParameter2.getSelectedItem() != null) {
            error = false;
        }
        if (ddlParameter3.isShown() && ddlParameter3.getSelectedItem() != null) {
            error = false;
        }

        if (error) {
            showMessageBox("Item parameters are required.");
            return false;
        }

        if (txtParameterQuantity.getText().toString().isEmpty()) {
            showMessageBox("Quantity is required.");
            return false;
        }
        if (Utility.parseDouble(txtParameterQuantity.getText().toString()) <= 0) {
            showMessageBox("Quantity is required.");
            return false;
        }
        return true;
    }

    private void parseParameter1(List<EMobileParameter> systemParameters) {
        // Type 1 shows a text box prefilled with Value and hides the drop-down. Type 2 hides the
        // text box and lists the values parsed from Value. Any other type leaves both visible.
        EMobileParameter parameter1 = systemParameters.get(0);
        lblParameter1.setText(parameter1.Name);
        if (parameter1.Type == 1) {
            txtParameter1.setText(parameter1.Value);
            ddlParameter1.setVisibility(View.GONE);
        } else if (parameter1.Type == 2) {
            txtParameter1.setVisibility(View.GONE);
            List<EMobileParameterValue> parameterValues = parseParameterValues(parameter1.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, parameterValues,"Alias");
            ddlParameter1.setAdapter(adapter, parameterValues);
        }
    }

    private void parseParameter2(List<EMobileParameter> systemParameters) {
        // Same setup as parseParameter1 for the second definition.
        EMobileParameter parameter2 = systemParameters.get(1);
        lblParameter2.setText(parameter2.Name);
        if (parameter2.Type == 1) {
            txtParameter2.setText(parameter2.Value);
            ddlParameter2.setVisibility(View.GONE);
        } else if (parameter2.Type == 2) {
            txtParameter2.setVisibility(View.GONE);
            List<EMobileParameterValue> parameterValues = parseParameterValues(parameter2.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, parameterValues,"Alias");
            ddlParameter2.setAdapter(adapter, parameterValues);
        }
    }

    private void parseParameter3(List<EMobileParameter> systemParameters) {
        // Same setup as parseParameter1 for the third definition.
        EMobileParameter parameter3 = systemParameters.get(2);
        lblParameter3.setText(parameter3.Name);
        if (parameter3.Type == 1) {
            txtParameter3.setText(parameter3.Value);
            ddlParameter3.setVisibility(View.GONE);
        } else if (parameter3.Type == 2) {
            txtParameter3.setVisibility(View.GONE);
            List<EMobileParameterValue> parameterValues = parseParameterValues(parameter3.Value);
            ArrayAdapterEx<EMobileParameterValue> adapter = new ArrayAdapterEx<>(this, R.layout.gen_spinner_item, parameterValues,"Alias");
            ddlParameter3.setAdapter(adapter, parameterValues);
        }
    }

    private List<EMobileParameterValue> parseParameterValues(String values) {
        List<EMobileParameterValue> parameterValues = new ArrayList<>();
        String[] temp = values.split(String.valueOf('\u00ff'));
        String[] parts;
        for (int i = 0; i < temp.length; i++) {
            // Entries that are the literal text null are skipped rather than turned into values.
            if (temp[i].equals("null")) {
                continue;
            }
            parts = temp[i].split(String.valueOf('\n'));

            EMobileParameterValue v = new EMobileParameterValue();
            v.Name = parts[0];
            if (parts.length > 1){
                v.Alias = parts[1] == null ? "" : parts[1];
            }
            if (parts.length > 2){
                v.ConversionFactor = Utility.parseDouble(parts[2]);
            }
            parameterValues.add(v);
        }
        return parameterValues;
    }

    public void adapterParameterMenuClick(int itemId, int position){
        if (itemId == R.id.delete){
            // Only the delete action is handled for parameter rows.
            try {
                deleteParameter(position);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    }

    private void deleteParameter(int position) {
        parameterAdapter.remove(position);
        // After removal through the adapter, the remaining entries in parameterList are renumbered
        // from 1.
        int size = parameterList.size();
        EMobileItemParameter parameter;
        for (int i = 0; i < size; i++) {
            parameter =  parameterList.get(i);
            if (parameter != null)
                parameter.SerialNo = (i + 1);
        }
    }

    private boolean preserveTax() throws ParseException {

        if (!validateTax())
            return false;

        EMobileMasterFull billSundry =  (EMobileMasterFull) ddlBillSundry.getSelectedItem();
        if (billSundry == null)
            return false;

        boolean edit;
        // editTax puts the row being edited in the drop-down's tag, while a newly inflated dialog
        // has none.
        if (ddlBillSundry.getTag() != null && ddlBillSundry.getTag() instanceof EMobileVoucherTax) {
            edit = true;
        } else {
            edit = false;
        }
        EMobileVoucherTax t;

        int index;
        if (edit) {
            index = taxInfo.indexOf(ddlBillSundry.getTag());
            t = taxInfo.get(index);
        } else {
            t = new EMobileVoucherTax();
            t.SerialNo = (taxInfo.size() + 1);
            t.Code = billSundry.Code;
            t.BillSundryName = billSundry.Name;
            t.I2 = billSundry.I2;
            t.D2 = billSundry.D2;
        }
        // TaxNature comes from the master's I1 on every save, including edits, and
        // adjustGrandTotal uses it to add or subtract.
        t.TaxNature = (byte) billSundry.I1;
        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // Rate is kept only for percent-based sundries (I2 not 0). A fixed-amount sundry keeps its
        // stored amount.
        if (billSundry.I2 != 0) {
            t.Rate = Utility.parseDouble(txtTaxPercent.getText().toString());
        }
        t.Amount = Utility.parseDouble(txtTaxAmount.getText().toString());
        t.Narration = txtTaxNarration.getText().toString();
        EMobileMasterFull account = (EMobileMasterFull) ddlBillSundrySaleAccount.getSelectedItem();
        if (account != null) {
            t.SaleAccountCode = account.Code;
            t.SaleAccountName = account.Name;
        }
        EMobileMasterFull party = (EMobileMasterFull) ddlBillSundryPartyAccount.getSelectedItem();
        if (party != null) {
            t.PartyAccountCode = party.Code;
            t.PartyAccountName = party.Name;
        }
        if (!edit) {
            taxInfo.add(t);
        }
        ddlCompany.setEnabled(false);
        return true;
    }

    public void adapterTaxMenuClick(int itemId, int position) {
        try {
            // Runs a sundry row's menu action: delete or edit.
            if (itemId == R.id.delete) {
                deleteTax(position);
            } else if (itemId == R.id.edit) {
                editTax(position);
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    private void editTax(int index) throws Exception {

        // Reopens the sundry dialog filled from the row. The watchers are detached while the
        // stored percent and amount are written, so neither is recomputed from the other.
        EMobileVoucherTax t = taxAdapter.getItem(index);
        openTaxPopup();
        txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

        ddlBillSundry.setSelectedItem("Code", t.Code);
        EMobileMasterFull master = (EMobileMasterFull) ddlBillSundry.getSelectedItem();
        ddlBillSundry.setTag(t);
        // The sundry cannot be switched, and the tag makes preserveTax update this row.
        ddlBillSundry.setEnabled(false);

        if (!master.B9 && master.B11)
            ddlBillSundrySaleAccount.setSelectedItem("Code",t.SaleAccountCode);
        if (!master.B9 && master.B12)
            ddlBillSundryPartyAccount.setSelectedItem("Code",t.PartyAccountCode);
        if (master.I2 == 0) {
            txtTaxPercent.setText("0.0");
            txtTaxPercent.setEnabled(false);
        } else {
            txtTaxPercent.setEnabled(true);
            txtTaxPercent.setText(String.valueOf(t.Rate));
        }

        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();

        txtTaxNarration.setText(t.Narration);
        txtTaxAmount.setText(Utility.roundOffDecimals(currentCompany.CountryCode, amountDecimals, t.Amount));
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
    }

    private void deleteTax(int position) {
        // Removes the row and recomputes the sundry total and grand total.
        taxAdapter.remove(position);
        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        taxTotal.setText(Utility.roundOffDecimals(currentCompany.CountryCode, amountDecimals, adjustTaxTotal()));
        adjustGrandTotal();
    }

    private void openTaxPopup() throws Exception {
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.inv_voucher_billsundry_screen, null);
        // Inflates a new sundry dialog, rebinds its fields and watchers, and loads the sundry list
        // for the company.
        ddlBillSundry = dialogLayout.findViewById(R.id.ddlBillSundry);
        ddlBillSundry.setOnItemClickListener(ddlBillSundryClickListener);
        lblBillSundrySaleAccount = dialogLayout.findViewById(R.id.lblBillSundryAccount);
        ddlBillSundrySaleAccount = dialogLayout.findViewById(R.id.ddlBillSundryAccount);
        lblBillSundryParty = dialogLayout.findViewById(R.id.lblBillSundryParty);
        ddlBillSundryPartyAccount = dialogLayout.findViewById(R.id.ddlBillSundryParty);
        lblTaxPercent = dialogLayout.findViewById(R.id.lblTaxPercent);
        txtTaxPercent = dialogLayout.findViewById(R.id.txtTaxPercent);
        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);
        txtTaxAmount = dialogLayout.findViewById(R.id.txtAmount);
        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
        txtTaxNarration = dialogLayout.findViewById(R.id.txtNarration);
        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (currentCompany != null) {
            loadBillSundry(cache.getUserId(), currentCompany.SID);
        }else{
            loadBillSundry(cache.getUserId(), 0);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(dialogLayout);
        builder.setTitle("Tax");
        // Click handling is attached after show() so the dialog stays open on validation failure
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id){
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A saved sundry refreshes the list, the sundry total and the grand total
                    // before the dialog closes.
                    if (preserveTax()){
                        populateTaxList();
                        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                        taxTotal.setText(Utility.roundOffDecimals(currentCompany.CountryCode, amountDecimals, adjustTaxTotal()));
                        adjustGrandTotal();
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                }
            }
        });
    }

    private double getTaxableAmount() {
        // Returns the items' Price times Quantity plus the signed sundries before the first one
        // whose master I5 is 51, 52, 53 or 1. Items of 1000 with +50 and -20 rows ahead of such a
        // row give 1030.
        double itemAmount = 0;
        double taxableAmount = 0;
        for (EMobileItem i : itemInfo) {
            itemAmount = itemAmount + (i.Price * i.Quantity);
        }
        for (EMobileVoucherTax t : taxInfo) {
            // Masters are matched by name in ddlBillSundry, so this needs the list loaded by
            // openTaxPopup.
            int index = ddlBillSundry.getItemIndex("Name", t.BillSundryName);
            EMobileMasterFull m = (EMobileMasterFull) ddlBillSundry.getItem(index);
            if (m.I5 == 51 || m.I5 == 52 || m.I5 == 53 || m.I5 == 1) {
                break;
            }
            taxableAmount = taxableAmount + (t.TaxNature == 1 ? t.Amount : t.Amount * -1);
        }
        return itemAmount + taxableAmount;
    }

    private void populateTaxList() {
        EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        // A new adapter is built over taxInfo each time, and the multi-select contextual menu is
        // attached again with it.
        taxAdapter = new SaleOrderVoucherTaxAdapter(this, lstTaxes, taxInfo, currentCompany.CountryCode);
        lstTaxes.setAdapter(taxAdapter);
        lstTaxes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lstTaxes.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                mode.setTitle(lstTaxes.getCheckedItemCount() + " tax(es) selected");
                taxAdapter.toggleSelection(position);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                taxAdapter.removeSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.voucher_tax_action_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                EMobileVoucherTax t;
                try {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            selected = taxAdapter.getSelectedIds();
                            // Removes from the highest selected position down, so earlier
                            // positions stay valid. Afterwards the sundry total and grand total
                            // are refreshed.
                            for (int i = (selected.size() - 1); i >= 0; i--) {
                                if (selected.valueAt(i)) {
                                    t = taxAdapter.getItem(selected.keyAt(i));
                                    taxAdapter.remove(t);
                                }
                            }
                            EMobileCompanyFull currentCompany = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                            taxTotal.setText(Utility.roundOffDecimals(currentCompany.CountryCode, amountDecimals, adjustTaxTotal()));
                            adjustGrandTotal();
                            showMessageToast("Tax(es) deleted successfully.");
                            mode.finish();
                            return true;
                        default:
                            return false;
                    }
                } catch (Exception e) {
                    LogHelper.writeLog(e);
                    showMessageBox(e.getMessage());
                    return false;
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });
    }
}
