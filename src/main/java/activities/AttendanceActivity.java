/*
 * Records one attendance entry: the user picks a company and a date, takes a camera photo and adds
 * a description, and the save menu item stores it through MobileAttendance. onCreate binds the
 * views, asks the fused location client for the last known location and calls loadData, which
 * creates the attendanceInfo object that both the location callback and the save path fill. Saving
 * runs preserveAttendance, which copies the form, the photo and a reverse-geocoded address into
 * attendanceInfo. It then runs validateAttendance and the save call, and finally returns result
 * code 1 with a MESSAGE extra and finishes.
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

import business.MobileAttendance;
import business.MobileCompanyFull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import controls.ArrayAdapterEx;
import controls.DateTimePickerEx;
import controls.DropDownListEx;
import controls.EditTextEx;

import entities.EMobileAttendance;
import entities.EMobileCompanyFull;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import utilities.LogHelper;
import utilities.Utility;

public class AttendanceActivity extends ActivityBase {
    DateTimePickerEx dtpDate;
    DropDownListEx ddlCompany;
    EditTextEx txtName;
    EditText txtDescription;
    ImageView imgLivePhoto;

    /**
     * Text form of the image shown when the screen loads, captured in loadData; validateAttendance
     * treats a photo whose text still equals it as no photo taken.
     */
    String take_photo_data;
    /**
     * Request code for the camera intent; onActivityResult only accepts results that carry this
     * code.
     */
    private static final int CAMERA_REQUEST = 1888;

    /**
     * Kept for the activity's life so saveAttendance can reuse it; released in onDestroy.
     */
    MobileAttendance bal;
    /**
     * Filled from two sources: the location callback sets Latitude and Longitude, and
     * preserveHeader sets the rest just before validation.
     */
    EMobileAttendance attendanceInfo;

    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Choosing a company with an SID above 0 sets the date picker's date; a null selection or an
     * SID of 0 or less clears the field, which then fails the date check in validateAttendance.
     */
    AdapterView.OnItemClickListener ddlCompanyClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
                if (company != null) loadDate(cache.getUserId(), company.SID);
                else loadDate(cache.getUserId(), 0L);
            } catch (Exception e) {
                LogHelper.writeLog(e);
                showMessageBox(e.getMessage());
            }
        }
    };

    View.OnClickListener imageOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without an output location extra, the camera app returns a small bitmap in the
            // "data" extra, which onActivityResult reads.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        }
    };

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Releases the business object created in loadData; the null check covers an onCreate
            // that failed before loadData ran.
            if (bal != null) bal.destroy();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    public void onBackPressed () {
        // Exits only when the previous press was less than BACK_PRESS_DELAY ago: with a press at
        // time t, a second press before t plus the delay closes the screen, and a later one shows
        // the toast again. Updating backPressed on every press makes each press start a new
        // window.
        if (backPressed + BACK_PRESS_DELAY > System.currentTimeMillis()) super.close();
        else showMessageToast("Press BACK again to exit", false);
        backPressed = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the master_action_menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.master_action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            //noinspection SimplifiableIfStatement
            if (id == R.id.save_menu) {
                // Returning true marks the save item as handled; every other item falls through to
                // the base class.
                saveAttendance();
                return true;
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.attendance_screen, true, true);

            dtpDate = findViewById(R.id.dtpDate);
            ddlCompany = findViewById(R.id.ddlCompany); ddlCompany.setOnItemClickListener(ddlCompanyClickListener);
            txtName = findViewById(R.id.txtName);
            txtDescription = findViewById(R.id.txtDescription);
            imgLivePhoto = findViewById(R.id.imgLivePhoto); imgLivePhoto.setOnClickListener(imageOnClickListener);

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // The location arrives asynchronously and its callback writes into attendanceInfo, so
            // it needs loadData below to have created that object. A null location, which the
            // provider can return when no fix is cached, leaves the coordinates unchanged.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                attendanceInfo.Latitude = location.getLatitude(); // your current location latitude
                                attendanceInfo.Longitude = location.getLongitude(); // your current location longitude
                            }
                        }
                    });

            loadData();
        } catch (Exception e) {
            LogHelper.writeLog(e);
            showMessageBox(e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Without a "data" extra, for example when the capture returns no intent, the current
            // image stays and the photo check in validateAttendance still fails.
            if (requestCode == CAMERA_REQUEST && data != null && data.hasExtra("data")) {
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                imgLivePhoto.setImageBitmap(photo);
            }
        } catch (Exception e) {
            LogHelper.writeLog(e);
        }
    }

    private void loadData() throws Exception {
        bal = new MobileAttendance(this);
        attendanceInfo = new EMobileAttendance();
        loadCompanies(cache.getUserId());
        txtName.setText(cache.getUserName());
        // Snapshot of the layout's starting image, taken before any capture, so later comparisons
        // can tell whether the user replaced it. The cast here and in preserveHeader requires the
        // image view to hold a BitmapDrawable.
        take_photo_data = Utility.imageToString(((BitmapDrawable)imgLivePhoto.getDrawable()).getBitmap());
    }

    private void loadCompanies(long userId) throws Exception {
        // Local instance, separate from the bal field; it is destroyed in finally even when
        // listCompany throws, and the exception still propagates after cleanup.
        MobileCompanyFull bal = null;
        List data = null;

        try {
            bal = new MobileCompanyFull(this);
            data = bal.listCompany(userId);
        } finally {
            if (bal != null) bal.destroy();
        }

        // A null list becomes empty so the default entry below always has a list to go into.
        if (data == null) data = new ArrayList<>();

        // The default entry sits at index 0, ahead of the user's companies.
        data.add(0, getDefaultCompanyDataObject());

        ArrayAdapterEx adapter = new ArrayAdapterEx(this,
                R.layout.gen_spinner_item, data, null);
        ddlCompany.setAdapter(adapter, data);

        // Size 2 means exactly one real company besides the default entry, so it is selected
        // directly without consulting the saved preference.
        if (data.size() == 2) ddlCompany.setSelectedItem(1);
        else {
            // The company of the last saved attendance; an id that matches no entry (index below 0)
            // leaves the default selection.
            String preferenceString = getPreference("AttendanceCompany", "0");
            long companyId = Long.parseLong(preferenceString);

            int index = getCompanyPosition(data, companyId);
            if (index >= 0) ddlCompany.setSelectedItem(index);
        }
    }

    private void loadDate(long userId, long companyId) throws Exception {
        // userId is unused here; only the sign of companyId decides between setting the date and
        // clearing the field.
        if (companyId > 0) dtpDate.setDate();
        else dtpDate.setText("");
    }

    /**
     * Copies the form into attendanceInfo. Every exception is logged and passed on, so the
     * attendance is not saved half filled.
     */
    private void preserveHeader() throws ParseException {
        try {
            EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
            // With no selection nothing is copied, and validateAttendance then stops with "Company
            // is required."
            if (company == null) return;

            attendanceInfo.CompanyID = company.SID;
            attendanceInfo.CompanyName = company.Name;
            // The company is remembered for loadCompanies before validation runs, so it is stored
            // even when the save is later rejected.
            setPreference("AttendanceCompany", String.valueOf(company.SID));

            attendanceInfo.DateString = dtpDate.getDateString();
            attendanceInfo.Username = txtName.getText().toString();
            Bitmap photo = ((BitmapDrawable)imgLivePhoto.getDrawable()).getBitmap();
            attendanceInfo.LivePhoto = Utility.imageToString(photo);
            attendanceInfo.UserID = cache.getUserId();
            attendanceInfo.Description = txtDescription.getText().toString();

            try {
                Geocoder geo = new Geocoder(this, Locale.getDefault());
                // Uses whatever coordinates the location callback set and asks for at most one
                // result. Failures here are only logged, so the attendance can still be saved
                // without a Location text.
                List<Address> addresses = geo.getFromLocation(attendanceInfo.Latitude, attendanceInfo.Longitude, 1);
                if (addresses != null) {
                    String address = "";
                    for (Address adrs : addresses) {
                        // Multi-line addresses get " --- " before each line, so lines A and B give
                        // " --- A --- B"; an address whose only line is index 0 uses that line as
                        // is.
                        if (adrs.getMaxAddressLineIndex() > 0) {
                            for (int i = 0; i <= adrs.getMaxAddressLineIndex(); i++) {
                                address += " --- " + adrs.getAddressLine(i);
                            }
                        } else {
                            address = adrs.getAddressLine(0); // Only one address line is present
                        }
                    }

                    attendanceInfo.Location = address;
                }
            }
            catch (Exception e) { LogHelper.writeLog(e); }

            attendanceInfo.Status = 0;
        } catch (Exception e) {
            LogHelper.writeLog(e);
            throw new RuntimeException(e);
        }
    }

    private void preserveAttendance() throws ParseException {
        preserveHeader();
    }

    /**
     * Checks run in order and stop at the first failure with a message: company selected, company
     * SID not 0, date filled in, date valid, name filled in, photo changed.
     */
    private boolean validateAttendance() {
        if (ddlCompany.getSelectedItem() == null) {
            showMessageBox("Company is required.");
            return false;
        }

        EMobileCompanyFull company = (EMobileCompanyFull) ddlCompany.getSelectedItem();
        if (company.SID == 0L) {
            showMessageBox("Company is required.");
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

        if (txtName.getText().toString().trim().isEmpty()) {
            showMessageBox("Name is required.");
            return false;
        }

        // Relies on preserveHeader having just set LivePhoto; an unchanged image encodes to the
        // same text as take_photo_data and is rejected.
        if(take_photo_data.contentEquals(attendanceInfo.LivePhoto)) {
            showMessageBox("Attendance photo is required.");
            return false;
        }

        return true;
    }

    private void saveAttendance() throws ParseException {
        // Copying comes first because the photo check reads attendanceInfo.LivePhoto, which
        // preserveHeader fills.
        preserveAttendance();
        if (!validateAttendance ()) return;

        bal.save(cache.getUserId(), attendanceInfo);

        showMessageToast("Attendance saved successfully.");

        Intent intent = new Intent();
        intent.putExtra("MESSAGE", "Attendance saved successfully.");
        // Result code 1 and the MESSAGE extra are returned only on success; an invalid form
        // returns above without finishing.
        setResult(1, intent);
        finish();
    }
}
