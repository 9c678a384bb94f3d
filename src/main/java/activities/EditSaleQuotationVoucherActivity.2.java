package activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import controls.DropDownListEx;
import entities.EMobileCompanyFull;
import entities.EMobileItemParameter;
import entities.EMobileItemTax;
import entities.EMobileMasterFull;
import entities.EMobileParameter;
import java.util.ArrayList;
import java.util.List;
import utilities.LogHelper;
import utilities.Utility;

/**
 * Edits one line of a sale quotation. Quantity, price, discount, amount and tax fields recompute
 * each other through text watchers. A watcher that writes into a field with its own watcher
 * detaches that watcher first, so the two do not keep triggering each other.
 */
public class EditSaleQuotationVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener {

	DropDownListEx ddlCompany, ddlItem;
	TextView lblParameter, lblTaxDetail, txtEffectivePrice;
	EditText txtQuantity, txtPrice, txtDiscountValue, txtDiscountAmount, txtAmount, txtAmountWithTax, txtSGSTRate, txtSGSTAmount, txtCGSTRate, txtCGSTAmount, txtIGSTRate, txtIGSTAmount, txtCessRate, txtCessAmount;
	List<EMobileItemParameter> parameterList;
	EMobileItemTax itemTaxDetail;
	EMobileCompanyFull companyInfo;
	int amountDecimals;

	/**
	 * Recomputes the discount amount and amount from quantity, price and discount percentage.
	 * Nothing is recomputed until both quantity and price are numbers.
	 */
	TextWatcher txtQuantityTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try{
				// detach the amount listener so setting the amount does not recompute the price
				txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
				String strPrice = txtPrice.getText().toString();
				if(Utility.isNumber(s)){
					if(Utility.isNumber(strPrice)) {
						double quantity = Utility.parseDouble(s);
						double price = Utility.parseDouble(strPrice);
						double amount,discountVal,discountAmount;
						EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
						amount = quantity * price;
						if (!txtDiscountValue.getText().toString().isEmpty()) {
							discountVal = Double.parseDouble(txtDiscountValue.getText().toString());
							// The percentage applies to the unit price, once per unit. Price 25 at
							// 10 percent with quantity 4 gives a discount of 10 and an amount of
							// 90.
							discountAmount = (price * discountVal / 100) * quantity;

							txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, discountAmount));
							txtAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, (amount - discountAmount)));
						}
						else{
							txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, amount));
						}
						// Amount with tax starts equal to the discounted amount. No tax is added
						// here.
						txtAmountWithTax.setText(txtAmount.getText());
					}
				}
				else{
					// The amount listener is detached at this point, so resetting the amount does
					// not reset the price.
					txtAmount.setText("0.00");
				}
				txtAmount.addTextChangedListener(txtAmountTextChangedListener);
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Same calculation as the quantity watcher, driven by price, plus the effective price. Price
	 * 25, quantity 4 and 10 percent give amount 90 and effective price 22.5.
	 */
	TextWatcher txtPriceTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try{
				txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
				String strQuantity = txtQuantity.getText().toString();
				if(Utility.isNumber(s)){
					if(Utility.isNumber(strQuantity)) {
						double quantity=0;
						double oldDiscount = Utility.parseDouble(txtDiscountAmount.getText().toString());
						if(Utility.isNumber(strQuantity)){
							quantity = Utility.parseDouble(strQuantity);
						}
						double price = Utility.parseDouble(s),amount, discountVal, discountAmount;
						EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
						// Falls back to the activity's company when none is selected.
						if(company==null)
							company = companyInfo;

						amount = price * quantity;

						if (!txtDiscountValue.getText().toString().isEmpty()) {
							discountVal = Double.parseDouble(txtDiscountValue.getText().toString());
							discountAmount = (price * discountVal / 100 * quantity);
							amount-=discountAmount;

							txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, discountAmount));
							txtAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, amount));
						}
						else
							txtAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, amount));

						// The effective price is the discounted amount per unit, written
						// unrounded.
						txtEffectivePrice.setText(String.valueOf(amount/quantity));
						txtAmountWithTax.setText(txtAmount.getText());
					}
				}
				else{
					txtAmount.setText("0.00");
				}
				txtAmount.addTextChangedListener(txtAmountTextChangedListener);
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};



	/**
	 * Cess amount is the amount times the rate over 100. Amount 90 at rate 5 gives 4.5, and empty
	 * text gives 0.00.
	 */
	TextWatcher txtCessRateTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				if(s.toString().isEmpty()){
					 txtCessAmount.setText("0.00");
				}
				else {
					double taxRate = Utility.parseDouble(s.toString()), taxAmount, grossAmount = Utility.parseDouble(txtAmount.getText().toString());
					EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
					taxAmount = grossAmount * taxRate / 100;

					txtCessAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, taxAmount));
				}
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	/**
	 * Turns a discount percentage into a per unit discount. From that it sets the discount amount,
	 * effective price, amount and amount with tax.
	 */
	TextWatcher txtDiscountValueTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Both watchers are detached, or the writes below would recompute the percentage and
			// the unit price.
			txtDiscountAmount.removeTextChangedListener(txtDiscountAmountTextChangedListener);
			txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
			try{
				String strPrice = txtPrice.getText().toString();
				// With no price entered, every dependent field is left as it is.
				if(!strPrice.isEmpty()){
					double price, dis=0;
					try{
						price = Utility.parseDouble(strPrice);
						if (txtDiscountValue.getText().toString() != "0.0") {
							dis = Utility.parseDouble(txtDiscountValue.getText().toString());
							// Price 25 at 10 percent gives 2.5 off per unit, so the effective
							// price is 22.5.
							dis = price / 100 * dis;
							price= price - dis;
						}

					}catch (Exception ex){
						ex.printStackTrace();
						// If parsing fails, the effective price and amount show 0. The discount
						// amount uses whatever dis held when parsing stopped.
						price=0;
					}
					EMobileCompanyFull company= (EMobileCompanyFull)ddlCompany.getSelectedItem();
					if(company==null)
						company = companyInfo;
					txtDiscountAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, dis * Utility.parseDouble(txtQuantity.getText().toString())));
					txtEffectivePrice.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, price));
					txtAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, price * Utility.parseDouble(txtQuantity.getText().toString())));
					txtAmountWithTax.setText(txtAmount.getText());
				}
				txtDiscountAmount.addTextChangedListener(txtDiscountAmountTextChangedListener);
				txtAmount.addTextChangedListener(txtAmountTextChangedListener);
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Turns a total discount amount into a percentage. Quantity 4, price 25 and discount 10 give
	 * 2.5 per unit, 10 percent, effective price 22.5 and amount 90.
	 */
	TextWatcher txtDiscountAmountTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The discount value watcher is detached, or writing the percentage would recompute
			// the discount amount being typed.
			txtDiscountValue.removeTextChangedListener(txtDiscountValueTextChangedListener);
			txtAmount.removeTextChangedListener(txtAmountTextChangedListener);
			try{
				String strPrice = txtPrice.getText().toString();
				if(!strPrice.isEmpty()){
					double price=0, dis=0;
					try{
						price = Utility.parseDouble(strPrice);
						if (txtDiscountAmount.getText().toString() != "0.0") {
							// discount per unit, then as a percentage of the undiscounted price
							double disPerUnit = Utility.parseDouble(txtDiscountAmount.getText().toString())/Utility.parseDouble(txtQuantity.getText().toString());
							dis = disPerUnit * 100 / price;
							price=price-disPerUnit;
						}

					}catch (Exception ex){
						ex.printStackTrace();
						price=0;
					}
					EMobileCompanyFull comp = (EMobileCompanyFull)ddlCompany.getSelectedItem();
					// The percentage is rounded with the same number of decimals as the amounts.
					txtDiscountValue.setText(Utility.roundOffDecimals(comp.CountryCode,amountDecimals, dis));
					txtEffectivePrice.setText(Utility.roundOffDecimals(comp.CountryCode,amountDecimals, price));
					txtAmount.setText(Utility.roundOffDecimals(comp.CountryCode,amountDecimals, price * Utility.parseDouble(txtQuantity.getText().toString())));
					txtAmountWithTax.setText(txtAmount.getText());
				}
				txtDiscountValue.addTextChangedListener(txtDiscountValueTextChangedListener);
				txtAmount.addTextChangedListener(txtAmountTextChangedListener);
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Works the unit price back from the amount. Amount 90, discount 10 and quantity 4 give price
	 * (90 + 10) / 4 = 25 and effective price 90 / 4 = 22.5. Both are written unrounded.
	 */
	TextWatcher txtAmountTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try{
				// detach the price listener so setting the price does not recompute the amount
				txtPrice.removeTextChangedListener(txtPriceTextChangedListener);
				double price,dis=0,quantity=0;
				String amt = txtAmount.getText().toString();
				String qnt = txtQuantity.getText().toString();

				dis = Utility.parseDouble(txtDiscountAmount.getText().toString());
				price = Utility.parseDouble(amt);
				if(Utility.isNumber(qnt))
					quantity = Utility.parseDouble(qnt);

				txtPrice.setText(String.valueOf((dis + price) / quantity));
				txtEffectivePrice.setText(String.valueOf(price / quantity));
				txtPrice.addTextChangedListener(txtPriceTextChangedListener);
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * The label's tag holds the chosen item parameters and starts as an empty list on the first
	 * click. Parameters are loaded for the user, the selected company's SID and the selected
	 * item's group.
	 */
	View.OnClickListener lblParameterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
				if(lblParameter.getTag()==null)
				{
					lblParameter.setTag(new ArrayList<EMobileItemParameter>());
				}
				// A new list holding the tag's elements, so adding to or removing from
				// parameterList leaves the tag's list unchanged.
				parameterList = new ArrayList<EMobileItemParameter>();
				parameterList.addAll((List<EMobileItemParameter>)lblParameter.getTag());
				EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
				EMobileMasterFull item = (EMobileMasterFull)ddlItem.getSelectedItem();
				long userId = cache.getUserId(), masterId = company.SID, masterGroupId = item.Group;
				List<EMobileParameter> parameterInfoList=loadParameters(userId,masterId,masterGroupId);
				openParameterPopup(parameterInfoList);
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};


	/**
	 * The label's tag holds the item tax detail and starts as an empty EMobileItemTax on the first
	 * click.
	 */
	View.OnClickListener lblTaxDetailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
				if(lblTaxDetail.getTag()==null)
				{
					lblTaxDetail.setTag(new EMobileItemTax());
				}
				itemTaxDetail = new EMobileItemTax();
				// itemTaxDetail is the tag's own object, so changes made through it show in the
				// tag.
				itemTaxDetail = (EMobileItemTax)lblTaxDetail.getTag();
				openItemTaxPopup(itemTaxDetail);
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}
	};

	//region Tax amount changed events
	TextWatcher txtSGSTRateTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// SGST amount is the amount times the rate over 100, rounded to amountDecimals. Empty text
		// gives 0.00.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				if(s.toString().isEmpty())
					txtSGSTAmount.setText("0.00");
				else {
					// The tax base is the discounted amount before tax, not the amount with tax.
					double taxRate = Utility.parseDouble(s.toString()), taxAmount, grossAmount = Utility.parseDouble(txtAmount.getText().toString());
					EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
					if(company==null)
						company = companyInfo;
					taxAmount = grossAmount * taxRate / 100;

					txtSGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, taxAmount));
				}
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	TextWatcher txtCGSTRateTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// CGST amount is the amount times the rate over 100. Empty text gives 0.00.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				if(s.toString().isEmpty())
					txtCGSTAmount.setText("0.00");
				else {
					double taxRate = Utility.parseDouble(s.toString()), taxAmount, grossAmount = Utility.parseDouble(txtAmount.getText().toString());
					EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
					if(company==null)
						company = companyInfo;
					taxAmount = grossAmount * taxRate / 100;

					txtCGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, taxAmount));
				}
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	TextWatcher txtIGSTRateTextChangedListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// IGST amount is the amount times the rate over 100. Empty text gives 0.00.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				if(s.toString().isEmpty())
					txtIGSTAmount.setText("0.00");
				else {
					double taxRate = Utility.parseDouble(s.toString()), taxAmount, grossAmount = Utility.parseDouble(txtAmount.getText().toString());
					EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();
					if(company==null)
						company = companyInfo;
					taxAmount = grossAmount * taxRate / 100;

					txtIGSTAmount.setText(Utility.roundOffDecimals(company.CountryCode,amountDecimals, taxAmount));
				}
			}
			catch (Exception ex){
				LogHelper.writeLog(ex);
				showMessageBox(ex.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};



}
