package activities;

import adapters.ParameterItemAdapter;
import adapters.SaleVoucherTaxAdapter;

import aloof.peddle.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import business.MobileMasterFull;

import controls.ArrayAdapterEx;
import controls.DropDownListEx;
import entities.EMobileCompanyFull;
import entities.EMobileItem;
import entities.EMobileItemParameter;
import entities.EMobileMasterFull;
import entities.EMobileParameter;
import entities.EMobileParameterValue;
import entities.EMobileSalesVoucher;
import entities.EMobileVoucherTax;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import utilities.LogHelper;
import utilities.Utility;

/**
 * Edits a sale voucher's item parameters and its tax (bill sundry) lines, and keeps the tax and
 * grand totals in step.
 */
public class EditSaleVoucherActivity extends ActivityBase implements TabHost.OnTabChangeListener{

    // region Fields

    int amountDecimals;
    EMobileCompanyFull companyInfo;
    DropDownListEx ddlCompany,ddlParameter1,ddlParameter2,ddlParameter3;
    DropDownListEx ddlBillSundry,ddlBillSundrySaleAccount,ddlBillSundryPartyAccount;
    List<EMobileItem> itemInfo;
    List<EMobileVoucherTax> taxInfo;
    SaleVoucherTaxAdapter taxAdapter;
    EMobileSalesVoucher voucherInfo;

    ImageView btnAdd,btnAddParameter;
    EditText txtNarration,txtAmount,txtTaxAmount,txtTaxPercent,txtTaxNarration,txtParameter1,txtParameter2,txtParameter3;
    EditText txtQuantity,txtParameterQuantity;

    TabHost tabHost;
    ListView lstParameters;
    ParameterItemAdapter parameterAdapter;

    TextView lblBillSundrySaleAccount,lblBillSundryParty;
    TextView lblTaxPercent,lblParameter,lblParameter1,lblParameter2,lblParameter3;
    TextView taxTotal;

    /**
     * This is the working list behind the parameter dialog. The copy kept on lblParameter's tag is
     * what OK saved.
     */
    List<EMobileItemParameter> parameterList;

    // endregion

    // region Parameter

    private void openParameterPopup(List<EMobileParameter> parameters) throws Exception{
        // Builds the parameter dialog with an Add tab and a List tab. The caller passes at least
        // one parameter. Three or more take the last branch, and only the first three are shown.
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.inv_item_parameter_screen, null);

        TabHost host = (TabHost)dialogView.findViewById(R.id.tabHost);

        host.setup();

        TabHost.TabSpec spec1 = host.newTabSpec("Add");
        spec1.setIndicator("Add");
        spec1.setContent(R.id.add_parameter_tab);

        TabHost.TabSpec spec2 = host.newTabSpec("List");
        spec2.setIndicator("List");
        spec2.setContent(R.id.list_parameter_tab);

        host.addTab(spec1);
        host.addTab(spec2);

        lblParameter1 = (TextView)dialogView.findViewById(R.id.lblParameter1);
        txtParameter1 = (EditText) dialogView.findViewById(R.id.txtParameter1);
        ddlParameter1 = (DropDownListEx) dialogView.findViewById(R.id.ddlParameter1);

        lblParameter2 = (TextView)dialogView.findViewById(R.id.lblParameter2);
        txtParameter2 = (EditText) dialogView.findViewById(R.id.txtParameter2);
        ddlParameter2 = (DropDownListEx) dialogView.findViewById(R.id.ddlParameter2);

        lblParameter3 = (TextView)dialogView.findViewById(R.id.lblParameter3);
        txtParameter3 = (EditText) dialogView.findViewById(R.id.txtParameter3);
        ddlParameter3 = (DropDownListEx) dialogView.findViewById(R.id.ddlParameter3);

        txtParameterQuantity = (EditText)dialogView.findViewById(R.id.txtQuantity);

        this.btnAddParameter = (ImageView)dialogView.findViewById(R.id.btnAdd);

        btnAddParameter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    preserveParameter();

                }catch(Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

        this.lstParameters = (ListView)dialogView.findViewById(R.id.lstParameters);

        // The adapter is built over parameterList itself, so rows added or removed there are the
        // ones listed.
        parameterAdapter = new ParameterItemAdapter(this, parameterList);

        this.lstParameters.setAdapter(parameterAdapter);

        int no = parameters.size();

        if(no == 1){
            parseParameter1(parameters);

            lblParameter2.setVisibility(View.GONE);
            txtParameter2.setVisibility(View.GONE);
            ddlParameter2.setVisibility(View.GONE);

            lblParameter3.setVisibility(View.GONE);
            txtParameter3.setVisibility(View.GONE);
            ddlParameter3.setVisibility(View.GONE);
        }
        else if(no == 2){
            parseParameter1(parameters);

            parseParameter2(parameters);

            lblParameter3.setVisibility(View.GONE);
            txtParameter3.setVisibility(View.GONE);
            ddlParameter3.setVisibility(View.GONE);
        }
        else{
            parseParameter1(parameters);

            parseParameter2(parameters);

            parseParameter3(parameters);
        }

        AlertDialog.Builder builder =  new AlertDialog.Builder(new ContextThemeWrapper(this,android.R.style.Theme_Holo_Light_Dialog));

        builder.setView(dialogView);
        builder.setTitle("Parameters");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Overridden after show() so the dialog stays open until the input is handled.
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final android.app.AlertDialog dialog = builder.create();

        dialog.show();

        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        btnPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try{
                    double quantity = 0.0D;

                    for(EMobileItemParameter p: parameterList){
                        quantity += p.QuantityEntered;
                    }

                    // With no rows, the item quantity is left as it was. Otherwise it becomes the
                    // sum of the entered quantities.
                    if(parameterList.size() > 0)
                        txtQuantity.setText(String.valueOf(quantity));

                    //Save parameter list.
                    List<EMobileItemParameter> dataList = new ArrayList<>();

                    // The tag gets its own list, so later additions to or removals from
                    // parameterList do not change what was saved. The entries themselves are
                    // shared.
                    dataList.addAll(parameterList);

                    lblParameter.setTag(dataList);

                    //Close dialog.
                    dialog.dismiss();
                }catch(Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });
    }


    /**
     * Appends one row built from the visible parameter fields, then clears the inputs for the next
     * row.
     */
    private void preserveParameter() {
        if(!validateParameter())
            return;

        EMobileItemParameter newList = new EMobileItemParameter();

        // Serial numbers are 1-based and follow the list order.
        newList.SerialNo = parameterList.size()+1;

        // Only visible parameters are recorded. A text parameter stores an empty alias, and a
        // dropdown with nothing selected leaves its value unset.
        if(lblParameter1.isShown()){
            newList.P1Name = lblParameter1.getText().toString();
            if(txtParameter1.isShown()){
                newList.P1Value = txtParameter1.getText().toString();
                newList.P1Alias = "";
            }
            else{
                EMobileParameterValue selectedItem = (EMobileParameterValue) ddlParameter1.getSelectedItem();
                if (selectedItem != null) {
                    newList.P1Value = selectedItem.Name;
                    newList.P1Alias = selectedItem.Alias;
                }
            }
        }

        if(lblParameter2.isShown()){
            newList.P2Name = lblParameter2.getText().toString();
            if(txtParameter2.isShown()){
                newList.P2Value = txtParameter2.getText().toString();
                newList.P2Alias = "";
            }
            else{
                EMobileParameterValue selectedItem = (EMobileParameterValue) ddlParameter2.getSelectedItem();
                if (selectedItem != null) {
                    newList.P2Value = selectedItem.Name;
                    newList.P2Alias = selectedItem.Alias;
                }
            }
        }

        if(lblParameter3.isShown()){
            newList.P3Name = lblParameter3.getText().toString();
            if(txtParameter3.isShown()){
                newList.P3Value = txtParameter3.getText().toString();
                newList.P3Alias = "";
            }
            else{
                EMobileParameterValue selectedItem = (EMobileParameterValue) ddlParameter3.getSelectedItem();
                if (selectedItem != null) {
                    newList.P3Value = selectedItem.Name;
                    newList.P3Alias = selectedItem.Alias;
                }
            }
        }

        // validateParameter has already checked that the quantity is not empty and is above 0.
        newList.QuantityEntered = Double.parseDouble(txtParameterQuantity.getText().toString());

        this.parameterList.add(newList);

        this.parameterAdapter = new ParameterItemAdapter(EditSaleVoucherActivity.this, this.parameterList);

        this.lstParameters.setAdapter(this.parameterAdapter);

        //Reset.
        txtParameter1.setText("");
        ddlParameter1.setText("");

        txtParameter2.setText("");
        ddlParameter2.setText("");

        txtParameter3.setText("");
        ddlParameter3.setText("");

        txtParameterQuantity.setText("");
    }

    /**
     * Requires at least one visible parameter that is filled or selected, and a quantity above 0.
     */
    private boolean validateParameter() {
        boolean error = true;

        //Any shown and filled parameter field clears the error.
        if(txtParameter1.isShown() && !txtParameter1.getText().toString().trim().isEmpty())
            error = false;

        if(txtParameter2.isShown() && !txtParameter2.getText().toString().trim().isEmpty())
            error = false;

        if(txtParameter3.isShown() && !txtParameter3.getText().toString().trim().isEmpty())
            error = false;

        if(ddlParameter1.isShown() && ddlParameter1.getSelectedItem() != null)
            error = false;

        if(ddlParameter2.isShown() && ddlParameter2.getSelectedItem() != null)
            error = false;

        if(ddlParameter3.isShown() && ddlParameter3.getSelectedItem() != null)
            error = false;


        if(error){
            showMessageBox("Item parameters are required.");
            return false;
        }
        else if(txtParameterQuantity.getText().toString().isEmpty()){
            showMessageBox("Quantity is required.");
            return false;
        }
        else if(Double.parseDouble(txtParameterQuantity.getText().toString()) <= 0d){
            showMessageBox("Quantity is required.");
            return false;
        }


        return true;
    }


    /**
     * Type 1 is a text field prefilled with Value, and type 2 is a dropdown built from the packed
     * Value. For any other type, both controls stay visible.
     */
    private void parseParameter1(List<EMobileParameter> parameters){
        EMobileParameter parameter1 = parameters.get(0);

        lblParameter1.setText(parameter1.Name);

        if(parameter1.Type == 1){
            txtParameter1.setText(parameter1.Value);
            ddlParameter1.setVisibility(View.GONE);
        }
        else if(parameter1.Type == 2){
            txtParameter1.setVisibility(View.GONE);
            //Populate list.
            List<EMobileParameterValue> values = parseParameterValues(parameter1.Value);

            ArrayAdapterEx adapter = new ArrayAdapterEx(this,R.layout.gen_spinner_item,values,"Alias");

            ddlParameter1.setAdapter(adapter,values);
        }
    }

    private void parseParameter2(List<EMobileParameter> parameters){
        EMobileParameter parameter2 = parameters.get(1);

        lblParameter2.setText(parameter2.Name);

        if(parameter2.Type == 1){
            txtParameter2.setText(parameter2.Value);
            ddlParameter2.setVisibility(View.GONE);
        }
        else if(parameter2.Type == 2){
            txtParameter2.setVisibility(View.GONE);
            //Populate list.
            List<EMobileParameterValue> values = parseParameterValues(parameter2.Value);

            ArrayAdapterEx adapter = new ArrayAdapterEx(this,R.layout.gen_spinner_item,values,"Alias");

            ddlParameter2.setAdapter(adapter,values);
        }
    }

    private void parseParameter3(List<EMobileParameter> parameters){
        EMobileParameter parameter3 = parameters.get(2);

        lblParameter3.setText(parameter3.Name);

        if(parameter3.Type == 1){
            txtParameter3.setText(parameter3.Value);
            ddlParameter3.setVisibility(View.GONE);
        }
        else if(parameter3.Type == 2){
            txtParameter3.setVisibility(View.GONE);
            //Populate list.
            List<EMobileParameterValue> values = parseParameterValues(parameter3.Value);

            ArrayAdapterEx adapter = new ArrayAdapterEx(this,R.layout.gen_spinner_item,values,"Alias");

            ddlParameter3.setAdapter(adapter,values);
        }
    }

    /**
     * Splits a packed value list: char 255 separates entries and '\n' separates the fields of one
     * entry, in the order name, alias, conversion factor. For example, "Red\nR\n2" gives Name
     * "Red", Alias "R" and ConversionFactor 2.0. Entries equal to the text "null" are skipped.
     */
    private List<EMobileParameterValue> parseParameterValues(String params){
        List<EMobileParameterValue> values = new ArrayList();

        EMobileParameterValue value = null;

        char c1 = 255, c2 = '\n';

        String[] items = params.split(String.valueOf(c1));

        String[] subItem;

        for(int i = 0; i < items.length; i++){
            if(items[i].equals("null") == false){
                subItem = items[i].split(String.valueOf(c2));

                value = new EMobileParameterValue();

                value.Name = subItem[0];

                // With only a name, Alias is never assigned and keeps the entity's default.
                if(subItem.length > 1)
                    value.Alias = subItem[1] == null ? "" : subItem[1];

                // A third field that is not numeric makes parseDouble throw, which aborts the
                // whole list.
                if(subItem.length > 2)
                    value.ConversionFactor = Double.parseDouble(subItem[2]);

                values.add(value);
            }
        }

        return values;
    }

    /**
     * Only the delete entry is handled, and other ids are ignored. Failures are logged and shown
     * instead of being thrown to the caller.
     */
    public void adapterParameterMenuClick(int itemId, int position){
        switch(itemId) {
            case R.id.delete:
                try{
                    deleteParameter(position);
                }catch(Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                break;
        }
    }

    /**
     * Renumbers the remaining rows 1..n, so serial numbers stay contiguous and the next row still
     * gets size+1.
     */
    private void deleteParameter(int position){
        this.parameterAdapter.remove(position);

        int no = parameterList.size();

        //Adjust serial number.//
        EMobileItemParameter p = null;

        for(int i = 0; i < no; i++){
            p = parameterList.get(i);

            if(p != null){
                p.SerialNo = i+1;
            }
        }
    }

    // endregion

    // region Tax

    private boolean preserveTax() throws ParseException {
        boolean isValid = validateTax();

        if(isValid == false)
            return false;

        EMobileMasterFull taxInfo = (EMobileMasterFull) ddlBillSundry.getSelectedItem();

        if(taxInfo == null){
            return false;
        }

        //If the view is tagged, then treat this as a modification.
        boolean isModified = ddlBillSundry.getTag() != null && ddlBillSundry.getTag() instanceof EMobileVoucherTax;

        EMobileVoucherTax voucherTax = null;

        if(isModified){
            // The edited line is found through equals on the tagged object.
            int index = this.taxInfo.indexOf(ddlBillSundry.getTag());

            voucherTax = this.taxInfo.get(index);
        }
        else{
            voucherTax = new EMobileVoucherTax();

            voucherTax.SerialNo = this.taxInfo.size()+1;

            voucherTax.Code = taxInfo.Code;

            voucherTax.BillSundryName = taxInfo.Name;

            voucherTax.I2 = taxInfo.I2;

            voucherTax.D2 = taxInfo.D2;
        }

        voucherTax.TaxNature = (byte)taxInfo.I1;

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        // The rate is taken only for percentage sundries (I2 not 0). Otherwise a new line keeps
        // its default rate and an edited line keeps its old rate.
        if(taxInfo.I2 != 0)
            voucherTax.Rate = Utility.parseDouble(txtTaxPercent.getText().toString());

        voucherTax.Amount = Utility.parseDouble(txtTaxAmount.getText().toString());

        voucherTax.Narration = txtTaxNarration.getText().toString();

        //Sale Account.
        taxInfo = (EMobileMasterFull) ddlBillSundrySaleAccount.getSelectedItem();

        if(taxInfo != null){
            voucherTax.SaleAccountCode = taxInfo.Code;

            voucherTax.SaleAccountName = taxInfo.Name;
        }

        //Party Account.
        taxInfo = (EMobileMasterFull) ddlBillSundryPartyAccount.getSelectedItem();

        if(taxInfo != null){
            voucherTax.PartyAccountCode = taxInfo.Code;

            voucherTax.PartyAccountName = taxInfo.Name;
        }

        if(isModified == false)
            this.taxInfo.add(voucherTax);

        // Locks the company once a tax line exists, so later lookups by code use the same company.
        ddlCompany.setEnabled(false);

        return true;
    }

    /**
     * Handles the edit and delete entries for a tax row. Failures are logged and shown.
     */
    public void adapterTaxMenuClick(int itemId, int position){
        switch(itemId) {
            case R.id.edit:
                try{
                    editTax(position);
                }catch(Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                break;
            case R.id.delete:
                try{
                    deleteTax(position);
                }catch(Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
                break;
        }
    }

    /**
     * openTaxPopup must run first, because it creates the fields and attaches their listeners.
     */
    private void editTax(int position) throws Exception{
        EMobileVoucherTax voucherTax = this.taxAdapter.getItem(position);

        openTaxPopup();

        // Both listeners are detached while the fields are filled, so the text set below does not
        // start percent and amount recalculating each other. They are attached again at the end.
        txtTaxPercent.removeTextChangedListener(txtTaxPercentTextChangedListener);

        txtTaxAmount.removeTextChangedListener(txtTaxAmountTextChangedListener);

        ddlBillSundry.setSelectedItem("Code", voucherTax.Code);

        EMobileMasterFull billSundry = (EMobileMasterFull)ddlBillSundry.getSelectedItem();

        ddlBillSundry.setTag(voucherTax);//Tag is used to check if it is an update.

        // The bill sundry cannot change during an edit, since the line is matched by the tag and
        // keeps its original code.
        ddlBillSundry.setEnabled(false);

        if(!billSundry.B9 && billSundry.B11)//Sale Account
            ddlBillSundrySaleAccount.setSelectedItem("Code", voucherTax.SaleAccountCode);

        if(!billSundry.B9 && billSundry.B12)//Party Account
            ddlBillSundryPartyAccount.setSelectedItem("Code", voucherTax.PartyAccountCode);

        if(billSundry.I2 == 0){//Amount
            txtTaxPercent.setText("0.0");
            txtTaxPercent.setEnabled(false);
        }
        else{//Percentage
            txtTaxPercent.setEnabled(true);
            txtTaxPercent.setText(String.valueOf(voucherTax.Rate));
        }

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        // With no company selected, companyInfo supplies the country code used for rounding.
        if(company == null)
            company = companyInfo;

        txtTaxNarration.setText(voucherTax.Narration);

        txtTaxAmount.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, voucherTax.Amount));

        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);

        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);
    }

    /**
     * After removal, the tax total and the grand total are both recomputed, falling back to
     * companyInfo for rounding when no company is selected.
     */
    private void deleteTax(int position){
        this.taxAdapter.remove(position);

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        if(company == null)
            company = companyInfo;

        this.taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));

        //Adjust grand total.
        adjustGrandTotal();
    }

    /**
     * Each call inflates new views and replaces the bill sundry and tax field references. Bill
     * sundries are loaded for the selected company's SID, or for 0 when none is selected.
     */
    private void openTaxPopup() throws Exception{
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.inv_voucher_billsundry_screen, null);

        ddlBillSundry = (DropDownListEx) dialogView.findViewById(R.id.ddlBillSundry);

        ddlBillSundry.setOnItemClickListener(ddlBillSundryClickListener);

        lblBillSundrySaleAccount = (TextView) dialogView.findViewById(R.id.lblBillSundryAccount);

        ddlBillSundrySaleAccount = (DropDownListEx) dialogView.findViewById(R.id.ddlBillSundryAccount);

        lblBillSundryParty = (TextView) dialogView.findViewById(R.id.lblBillSundryParty);

        ddlBillSundryPartyAccount = (DropDownListEx) dialogView.findViewById(R.id.ddlBillSundryParty);

        lblTaxPercent = (TextView) dialogView.findViewById(R.id.lblTaxPercent);

        txtTaxPercent = (EditText) dialogView.findViewById(R.id.txtTaxPercent);

        txtTaxPercent.addTextChangedListener(txtTaxPercentTextChangedListener);

        txtTaxAmount = (EditText) dialogView.findViewById(R.id.txtAmount);

        txtTaxAmount.addTextChangedListener(txtTaxAmountTextChangedListener);

        txtTaxNarration = (EditText) dialogView.findViewById(R.id.txtNarration);

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        if(company != null)
            this.loadBillSundry(cache.getUserId(), company.SID);
        else
            this.loadBillSundry(cache.getUserId(), 0L);

        AlertDialog.Builder builder =  new AlertDialog.Builder(new ContextThemeWrapper(this,android.R.style.Theme_Holo_Light_Dialog));

        builder.setView(dialogView);
        builder.setTitle("Tax");

        // OK is offered only when the voucher Status is not 2.
        if(voucherInfo.Status != 2) {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Overridden after show() so the dialog stays open until the input is saved.
                }
            });
        }

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final android.app.AlertDialog dialog = builder.create();

        dialog.show();

        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        btnPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try{
                    boolean isSaved = preserveTax();

                    // On a failed save the dialog stays open, so the user can correct the input.
                    if(isSaved){
                        populateTaxList();

                        //Adjust Tax Total.
                        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();

                        if (company == null)
                            company = companyInfo;

                        taxTotal.setText(Utility.roundOffDecimals(company.CountryCode, amountDecimals, adjustTaxTotal()));

                        //Adjust grand total.
                        adjustGrandTotal();

                        //Close dialog.
                        dialog.dismiss();
                    }
                }catch(Exception ex){
                    LogHelper.writeLog(ex);
                    showMessageBox(ex.getMessage());
                }
            }
        });

    }

    /**
     * Returns the item total plus bill sundries, added in list order up to the first sundry whose
     * master I5 is 51, 52, 53 or 1.
     */
    private double getTaxableAmount(){
        MobileMasterFull sqLiteData = new MobileMasterFull(this);

        EMobileCompanyFull company = (EMobileCompanyFull)ddlCompany.getSelectedItem();

        EMobileMasterFull billSundry;

        double taxable = 0D;

        for(EMobileItem i : this.itemInfo){
            taxable += i.Price * i.Quantity;
        }

        double sundry = 0D;

        for(EMobileVoucherTax t: this.taxInfo){
            // Looks each sundry up by code under the selected company's SID, so the company must
            // stay the one the taxes were added with.
            billSundry = sqLiteData.getMaster(cache.getUserId(), company.SID, t.Code);

            // That sundry and every one after it are left out of the total.
            if(billSundry.I5 == 51 || billSundry.I5 == 52 || billSundry.I5 == 53 || billSundry.I5 == 1)//Terminate
                break;

            // TaxNature 1 adds the amount and any other nature subtracts it. For example, items of
            // 100 with sundries +10 (nature 1) and 5 (nature 2) give 105.
            sundry += t.TaxNature == 1 ? t.Amount : (t.Amount * -1D);
        }

        return taxable + sundry;
    }

    // endregion
}
