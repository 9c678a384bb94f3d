package activities;

import adapters.ParameterItemAdapter;
import adapters.PurchaseQuotationItemAdapter;
import adapters.PurchaseQuotationVoucherTaxAdapter;

import aloof.peddle.R;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobilePurchaseQuotationVoucher;
import business.MobileVoucherConfiguration;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;
import controls.ListViewEx;
import controls.SignatureView;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterFull;
import entities.EMobilePurchaseQuotationVoucher;
import entities.EMobileVoucherConfiguration;
import entities.EMobileVoucherTax;
import java.util.List;

import utilities.BTPrintWrapper;
import utilities.LogHelper;
import utilities.Utility;

public class EditPurchaseQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

	TabHost tabHost;

	DropDownListEx ddlSeries;
	DateTimePickerEx dtpDate;
	EditTextEx txtNumber;
	DropDownListEx ddlCompany;
	RelativeLayout pnlPurchaseType;
	DropDownListEx ddlPurchaseType;
	RelativeLayout pnlGodown;
	DropDownListEx ddlGodown;
	DropDownListEx ddlParty;
	TextView lblOutstanding;
	DropDownListEx ddlBillSundryPurchaseAccount;
	TextView lblBillSundryPurchaseAccount;
	DropDownListEx ddlBillSundry;
	TextView lblBillSundryParty;
	DropDownListEx ddlBillSundryPartyAccount;
	ListViewEx lstItems;
	ListViewEx lstTaxes;
	TextView itemTotal;
	TextView taxTotal;
	TextView lblGrandTotal;
	EditText txtNarration;
	SignatureView svSignature;
	CheckBox chkIgnoreSignature;

	ImageView btnAdd;
	ImageView btnOK;

	DropDownListEx ddlItemGroup;
	DropDownListEx ddlItem;
	DropDownListEx ddlParameter1;
	DropDownListEx ddlParameter2;
	DropDownListEx ddlParameter3;
	TextView lblStock;
	TextView lblCount;
	EditText txtParameter1;
	EditText txtParameter2;
	EditText txtParameter3;
	ImageView btnAddParameter;
	TextView lblParameter;
	TextView lblParameter1;
	TextView lblParameter2;
	TextView lblParameter3;
	EditText txtQuantity;
	DropDownListEx ddlUnit;
	EditText txtPrice;
	EditText txtMRP;
	TextView txtEffectivePrice;
	EditText txtAmount;
	TextView lblDiscountValue;
	EditText txtDiscountValue;
	TextView lblDiscountAmount;
	EditText txtDiscountAmount;
	EditText txtDescription1;
	TextView lblMRP;
	TextView lblEffectivePrice;

	ImageView btnAddTax;
	EditText txtTaxNarration;
	EditText txtTaxPercent;
	EditText txtTaxAmount;
	EditText txtAmountWithTax;
	TextView lblTaxPercent;
	TextView lblAmountWithTax;

	ListView lstParameters;
	TextView lblClearSignature;

	TextView lblItemMrp;

	TextView lblTaxDetail;

	EditText txtIGSTRate;
	EditText txtIGSTAmount;
	EditText txtCGSTRate;
	EditText txtCGSTAmount;
	EditText txtSGSTRate;
	EditText txtSGSTAmount;
	EditText txtCessRate;
	EditText txtCessAmount;

	TextView lblIGSTRate;
	TextView lblCGSTRate;
	TextView lblSGSTRate;
	TextView lblCessRate;

	TextView lblIGSTAmount;
	TextView lblCGSTAmount;
	TextView lblSGSTAmount;
	TextView lblCessAmount;

	EditText txtParameterQuantity;

	BTPrintWrapper mBTWrapper;

	boolean firstTimeEdit;
	List<EMobileItemParameter> parameterList;
	ParameterItemAdapter parameterAdapter;
	boolean signLocChangesSaved;
	SparseBooleanArray selected;

	EMobilePurchaseQuotationVoucher voucherInfo;
	MobilePurchaseQuotationVoucher bal;
	EMobileCompanyFull companyInfo;
	EMobileItemTax itemTaxDetail;
	List<EMobileItem> itemInfo;

	List<EMobileVoucherTax> taxInfo;
	PurchaseQuotationItemAdapter adapter;
	PurchaseQuotationVoucherTaxAdapter taxAdapter;
	double purchasePrice;
	/**
	 * Amounts are rounded to 0 decimals until a company selection supplies its own precision.
	 */
	int amountDecimals = 0;
	boolean IsSyncedOnline = false;

	/**
	 * Each handler logs any exception and shows its message instead of letting it escape the UI
	 * callback.
	 */
	View.OnClickListener btnAddClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			try {

				openItemPopup();
			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}
		}
	};

	View.OnClickListener btnAddTaxClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			try {
				// Taxes can be added only after at least one item is on the voucher.
				if (itemInfo.size() > 0)

					openTaxPopup();
				else
					showMessageBox("Item is required.");
			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}
		}
	};

	CompoundButton.OnCheckedChangeListener chkIgnoreSignCheckedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Ignoring the signature puts a placeholder image on the pad and disables the pad and
			// its clear link. Unchecking wipes that image so it is not kept as a drawn signature.
			if (isChecked) {
				svSignature.setSignature(R.drawable.ignored);
				svSignature.setEnabled(false);
				lblClearSignature.setEnabled(false);
			} else {
				svSignature.clearSignature();
				svSignature.setEnabled(true);
				lblClearSignature.setEnabled(true);
			}
		}
	};

	View.OnClickListener lblClearSignClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				svSignature.clearSignature();
			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}
		}
	};

	AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {

				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

				// Every dependent list is reloaded for the chosen company. With none chosen, id 0
				// is passed and the type and godown panels are hidden.
				if (company != null) {
					loadSeries(cache.getUserId(), company.SID);
					loadDate(cache.getUserId(), company.SID);
					loadNumber(cache.getUserId(), company.SID);

					loadParties(cache.getUserId(), company.SID);
					loadPurchaseTypes(cache.getUserId(), company.SID);
					loadGodowns(cache.getUserId(), company.SID);

					// The purchase type panel is shown only for tax-applicable companies, and the
					// godown panel only for multi-godown companies.
					if (company.TaxApplicable)
						pnlPurchaseType.setVisibility(View.VISIBLE);
					else
						pnlPurchaseType.setVisibility(View.GONE);

					if (company.MultiGodown)
						pnlGodown.setVisibility(View.VISIBLE);
					else
						pnlGodown.setVisibility(View.GONE);

					// Later rounding of amounts uses this precision. When no company is selected
					// it keeps its previous value.
					amountDecimals = company.AmountDecimals;
				} else {
					loadSeries(cache.getUserId(), 0);
					loadDate(cache.getUserId(), 0);
					loadNumber(cache.getUserId(), 0);

					loadParties(cache.getUserId(), 0);
					loadPurchaseTypes(cache.getUserId(), 0);
					loadGodowns(cache.getUserId(), 0);

					pnlPurchaseType.setVisibility(View.GONE);
					pnlGodown.setVisibility(View.GONE);
				}

				// The voucher's narration is put back after the reloads, whether or not a company
				// was found.
				txtNarration.setText(voucherInfo.Narration);
			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}
		}
	};

	AdapterView.OnItemClickListener ddlPartyClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				EMobileMasterFull party = (EMobileMasterFull) ddlParty.getSelectedItem();

				if (party != null) {
					if (userPermissions.hasShowPartyOutstandingPermission(cache.getUserId())) {
						EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
						// With no company picked in the drop-down, companyInfo supplies the
						// country code used to format the outstanding amount.
						if (company == null)
							company = companyInfo;

						// A negative PD1 is shown with its sign flipped as "Dr." and any other
						// value as "Cr.", so -150 shows as "150 Dr.", 150 as "150 Cr.", and zero
						// as "0 Cr.".
						if (party.PD1 < 0)
							lblOutstanding.setText(
									Utility.roundOffDecimals(company.CountryCode, amountDecimals, party.PD1 * -1) + " Dr.");
						else
							lblOutstanding.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, party.PD1) + " Cr.");
					} else
						lblOutstanding.setText("");
				} else {
					lblOutstanding.setText("");
				}

			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}
		}
	};

	AdapterView.OnItemClickListener ddlItemGroupClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

				if (company != null) {
					loadItems(cache.getUserId(), company.SID);
				} else {
					loadItems(cache.getUserId(), 0);
				}
			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}

		}

	};

	AdapterView.OnItemClickListener ddlItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				long companyId = 0;

				EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
				if (company == null)
					company = companyInfo;

				EMobileMasterFull item = (EMobileMasterFull) ddlItem.getSelectedItem();
				EMobileMasterFull series = (EMobileMasterFull) ddlSeries.getSelectedItem();

				// A missing company falls back to id 0, the same value used for "no company" in
				// the other loaders.
				if (company == null)
					companyId = 0;
				else
					companyId = company.SID;

				if (company != null && item != null) {
					loadUnits(cache.getUserId(), company.SID, item.Code, company.PackagingUnit);

					if (userPermissions.hasShowStockQuantityPermission(cache.getUserId()))
						lblStock.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.PD1));
					else {
						// Without the stock quantity permission only a status is shown, and a
						// stock of zero or less counts as out of stock.
						if (item.PD1 > 0)
							lblStock.setText("In Stock");
						else
							lblStock.setText("Out of Stock");
					}

					// Holding this permission locks the price, effective price and amount fields,
					// and lacking it unlocks them. Both branches set the state because it carries
					// over from the previous item.
					if (userPermissions.hasStopPriceEditingPermission(cache.getUserId())) {
						txtPrice.setEnabled(false);
						txtEffectivePrice.setEnabled(false);
						txtAmount.setEnabled(false);
					} else {
						txtPrice.setEnabled(true);
						txtEffectivePrice.setEnabled(true);
						txtAmount.setEnabled(true);
					}

					// The parameter label is shown only when the item's group has parameters and
					// the item's B25 flag is set.
					if (isParameterExists(cache.getUserId(), company.SID, item.Group) && item.B25)
						lblParameter.setVisibility(View.VISIBLE);
					else
						lblParameter.setVisibility(View.GONE);
				} else {
					loadUnits(cache.getUserId(), companyId, 0, company.PackagingUnit);
					lblStock.setText("");
					lblParameter.setVisibility(View.GONE);

				}

				// Series configuration needs both a company and a series. Here companyId always
				// equals company.SID.
				if (company != null && series != null) {
					MobileVoucherConfiguration mvc = new MobileVoucherConfiguration(getBaseContext());
					EMobileVoucherConfiguration config = mvc.getSeriesConfiguration(cache.getUserId(), companyId, series.Code);

					// These fields are only ever made visible here and nothing in this handler
					// hides them, so once a series turns them on they stay on for later item
					// selections.
					if (config.B3) {
						lblDiscountValue.setVisibility(View.VISIBLE);
						txtDiscountValue.setVisibility(View.VISIBLE);
						lblDiscountAmount.setVisibility(View.VISIBLE);
						txtDiscountAmount.setVisibility(View.VISIBLE);
						lblEffectivePrice.setVisibility(View.VISIBLE);
						txtEffectivePrice.setVisibility(View.VISIBLE);

					}
					if (config.B61) {
						lblMRP.setVisibility(View.VISIBLE);
						txtMRP.setVisibility(View.VISIBLE);
						// The MRP is filled in only when an item is selected; otherwise the field
						// is shown with whatever text it already holds.
						if (item != null)
							txtMRP.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, item.D2));
					}
				}

			} catch (Exception e) {
				LogHelper.writeLog(e);
				showMessageBox(e.getMessage());
			}
		}
	};

}
