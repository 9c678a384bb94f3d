/*
 * Builds and saves one visit record from a form. Choosing a company fills the date and the party
 * list. Tapping the image starts the camera, and the returned thumbnail replaces the picture. On
 * save, the widgets are copied into visitInfo, the coordinates are reverse-geocoded into a place
 * name, and the record is validated, then stored through the MobileVisit object before the screen
 * closes. The last known device location is written into the same visitInfo asynchronously, so
 * visitInfo must exist before that callback runs.
 */
package activities;

import aloof.peddle.R;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import business.MobileCompanyFull;
import business.MobileMasterFull;
import business.MobileVisit;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;

import entities.EMobileCompanyFull;
import entities.EMobileMasterFull;
import entities.EMobileVisit;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import utilities.LogHelper;
import utilities.Utility;

public class VisitActivity  extends ActivityBase {

    /**
     * Created in loadData, used by saveVisit to store the visit, and released in onDestroy.
     */
    MobileVisit bal;
    DateTimePickerEx dtpDate;
    DropDownListEx ddlCompany;
    DropDownListEx ddlParty;
    EditText txtDescription;
    ImageView imgLivePhoto;
    /**
     * Request code that onActivityResult matches to recognise the camera's result.
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * The record being filled: the location callback sets its coordinates and preserveHeader sets
     * every other field before saving.
     */
    EMobileVisit visitInfo;
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Encoded form of the image shown when the screen loads; validateVisit compares it with the
     * saved photo to tell whether a new picture was taken.
     */
    String take_photo_data;

    @Override
    public void onDestroy() {
        try
        {
            super.onDestroy();
            if(bal != null)
            {
                bal.destroy();
            }
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within BACK_PRESS_DELAY milliseconds close the screen. The time is recorded
        // on every press, so a slow second press only shows the toast again.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) {
            super.close();
        } else {
            showMessageToast("Press BACK again to exit", false);
        }
        backPressed = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.master_action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Only the save item is handled here; exceptions from saveVisit, including the
            // RuntimeException thrown by preserveHeader, are logged and shown instead of ending
            // the app.
            if (item.getItemId() == R.id.save_menu) {
                saveVisit();
                return true;
            }
        } catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState, R.layout.visit_screen, true, true);

            dtpDate = (DateTimePickerEx) findViewById(R.id.dtpDate);

            ddlCompany = (DropDownListEx) findViewById(R.id.ddlCompany);
            ddlCompany.setOnItemClickListener(ddlCompanyClickListener);

            ddlParty = (DropDownListEx) findViewById(R.id.ddlParty);
            txtDescription = (EditText) findViewById(R.id.txtDescription);
            imgLivePhoto = (ImageView) findViewById(R.id.imgLivePhoto);

            imgLivePhoto.setOnClickListener(imageOnClickListener);

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            // The last known location can be null when the device has no fix, and then the
            // coordinates stay unchanged. The callback writes into visitInfo, which loadData
            // creates below.
            fusedLocationClient.getLastLocation().addOnSuccessListener(
                    this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null)
                            {
                                visitInfo.Latitude = location.getLatitude();
                                visitInfo.Longitude = location.getLongitude();
                            }
                        }
                    });

            loadData();
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
            showMessageBox(ex.getMessage());
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            // A camera capture started without an output file returns its thumbnail in the "data"
            // extra. A cancelled capture gives no such extra, so the current image stays.
            if (requestCode == CAMERA_REQUEST && intent != null && intent.hasExtra("data")) {
                Bitmap bmp = (Bitmap) intent.getExtras().get("data");
                imgLivePhoto.setImageBitmap(bmp);
            }
        }
        catch (Exception ex) {
            LogHelper.writeLog(ex);
        }
    }

    private void loadData() throws Exception
    {
        bal = new MobileVisit(this);
        visitInfo = new EMobileVisit();

        // Fills the company list for the cached user, which can in turn select a company.
        loadCompanies(cache.getUserId());

        // Encodes the image shown at load time, which serves as the reference for detecting that
        // no photo was taken.
        take_photo_data = Utility.imageToString(
                ((BitmapDrawable)imgLivePhoto.getDrawable()).getBitmap());
    }

    private void loadParties(long UserID, long CompanyID) throws Exception
    {
        // Local object, separate from the field of the same name, destroyed in the finally block
        // even when the lookup throws.
        MobileMasterFull bal = null;
        List lstParties;
        try {
            bal = new MobileMasterFull(this);
            lstParties = bal.listPartyAccounts(UserID, CompanyID);
        }
        finally {
            if(bal != null)
                bal.destroy();
        }
        // A null result becomes an empty list so the placeholder entry can still be inserted.
        if (lstParties == null)
            lstParties = new ArrayList();
        // Placeholder at position 0, so a size of 2 means exactly one real party, which is then
        // selected automatically.
        lstParties.add(0, getDefaultMasterDataObject());
        ArrayAdapterEx dataAdapter = new ArrayAdapterEx<>(
                this, R.layout.gen_spinner_item, lstParties, "Alias");
        ddlParty.setAdapter(dataAdapter, lstParties);

        if(lstParties.size() == 2)
            ddlParty.setSelectedItem(1);
    }

    private void loadCompanies(long UserID) throws Exception
    {
        MobileCompanyFull bal = null;
        List lstCompany;
        try {
            bal = new MobileCompanyFull(this);
            lstCompany = bal.listCompany(UserID);
        }
        finally {
            if(bal != null)
                bal.destroy();
        }
        if (lstCompany == null)
            lstCompany = new ArrayList();
        lstCompany.add(0, getDefaultCompanyDataObject());
        ArrayAdapterEx dataAdapter = new ArrayAdapterEx<>(
                this, R.layout.gen_spinner_item, lstCompany, null);
        ddlCompany.setAdapter(dataAdapter, lstCompany);

        // For example, with one company the list holds the placeholder plus that company, and
        // index 1 is chosen without user input.
        if(lstCompany.size() == 2)
            ddlCompany.setSelectedItem(1);
        else{
            // With several companies, the company of the last saved visit, stored under
            // "AttendanceCompany", is restored (default "0"). A negative position keeps the selection.
            int lastUsedCompany = super.getCompanyPosition(lstCompany,
                    Long.parseLong(super.getPreference("AttendanceCompany", "0")));
            if(lastUsedCompany >= 0)
                ddlCompany.setSelectedItem(lastUsedCompany);
        }
    }

    private void loadDate(long UserID, long CompanyID) throws Exception
    {
        // Only a real company (SID above 0) sets the date; the placeholder or no selection clears
        // the field, which validateVisit then reports as missing.
        if(CompanyID > 0) {
            dtpDate.setDate();
        }
        else
            dtpDate.setText("");
    }

    View.OnClickListener imageOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Starts the camera app; the result returns to onActivityResult under CAMERA_REQUEST.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        }
    };

    //Company drop down list
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            try
            {
                // Reads the control's selection instead of using pos, so both branches load the
                // date and parties from that one value.
                EMobileCompanyFull obj = (EMobileCompanyFull)ddlCompany.getSelectedItem();
                if(obj != null) {
                    loadDate(cache.getUserId(), obj.SID);
                    loadParties(cache.getUserId(), obj.SID);
                }
                else {
                    // With nothing selected, company 0 clears the date and loads the parties for
                    // company 0.
                    loadDate(cache.getUserId(), 0);
                    loadParties(cache.getUserId(), 0);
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
     * Every exception is logged and passed on, so the visit is not saved half filled.
     * With no company selected, nothing is copied at all.
     */
    private void preserveHeader() throws ParseException {
        try
        {
            final EMobileCompanyFull objCompany = (EMobileCompanyFull)ddlCompany.getSelectedItem();
            if(objCompany == null)
                return;
            visitInfo.CompanyID = objCompany.SID;
            visitInfo.CompanyName = objCompany.Name;
            // Remembered before validation runs, so the company is stored even when the save is
            // later refused.
            super.setPreference("AttendanceCompany", String.valueOf(objCompany.SID));

            // Copies the date text unchecked; validateVisit checks the field itself afterwards.
            visitInfo.DateString = dtpDate.getDateString();

            final EMobileMasterFull objParty = (EMobileMasterFull)ddlParty.getSelectedItem();
            String LocationName = "";
            if(objParty == null)
            {
                visitInfo.PartyName = "";
                visitInfo.PartyCode = 0;
            }
            else {
                visitInfo.PartyName = objParty.Name;
                visitInfo.PartyCode = objParty.Code;
            }

            // Encodes whatever image is displayed, either the load-time image or a capture;
            // validateVisit relies on this to spot a missing photo.
            Bitmap bmp = ((BitmapDrawable)imgLivePhoto.getDrawable()).getBitmap();
            visitInfo.LivePhoto = Utility.imageToString(bmp);
            visitInfo.UserID = cache.getUserId();
            visitInfo.Description = txtDescription.getText().toString();

            try
            {
                // Looks up one address for the stored coordinates. Any failure is only logged, so
                // Location is left unset and the save goes on.
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(visitInfo.Latitude, visitInfo.Longitude, 1);

                if(addresses != null) {
                    for (Address address : addresses) {
                        if (address.getMaxAddressLineIndex() > 0) {
                            for (int index = 0; index <= address.getMaxAddressLineIndex(); index++) {
                                LocationName += (" --- " + address.getAddressLine(index));
                            }
                        } else {
                            LocationName = address.getAddressLine(0);
                        }
                    }
                    // Set whenever the geocoder returns a list, even an empty one, which gives an
                    // empty name.
                    visitInfo.Location = LocationName;
                }
            }
            catch (Exception ex)
            {
                LogHelper.writeLog(ex);
            }

            // Every visit prepared here gets status 0.
            visitInfo.Status = 0;
        }
        catch (Exception ex)
        {
            LogHelper.writeLog(ex);
            throw new RuntimeException(ex);
        }
    }

    private void preserveVisit() throws ParseException {

        preserveHeader();
    }

    private boolean validateVisit() {

        //Validate company
        if(ddlCompany.getSelectedItem() == null)
        {
            showMessageBox("Company is required.");
            return false;
        }
        else if(((EMobileCompanyFull)ddlCompany.getSelectedItem()).SID == 0)
        {
            showMessageBox("Company is required.");
            return false;
        }

        //Validate Date
        if(dtpDate.getText().toString().trim().isEmpty())
        {
            showMessageBox("Date is required.");
            return false;
        }
        else if(!dtpDate.validateDate())
        {
            showMessageBox("Date is not valid.");
            return false;
        }

        //Validate Name
        if(ddlParty.getSelectedItem() == null)
        {
            showMessageBox("Name is required.");
            return false;
        }
        else if(((EMobileMasterFull)ddlParty.getSelectedItem()).Code == 0)
        {
            showMessageBox("Name is required.");
            return false;
        }

        // Depends on preserveVisit having set LivePhoto first; if it matches the load-time image,
        // no new picture was taken.
        if(take_photo_data.contentEquals(visitInfo.LivePhoto))
        {
            showMessageBox("Visit photo is required.");
            return false;
        }

        return true;
    }

    private void saveVisit() throws  ParseException
    {
        // Runs before validation because validateVisit reads visitInfo.LivePhoto, which only
        // preserveHeader fills.
        preserveVisit();

        if(!validateVisit())
            return;

        // The toast and close happen only if save returns normally; an exception reaches
        // onOptionsItemSelected and the screen stays open.
        bal.save(cache.getUserId(), visitInfo);
        super.showMessageToast("Visit saved successfully.");
        close();
    }
}
