/*
 * Fills the form from the intent's StnLocation when one is given. On the button press it checks
 * login, name, position and name uniqueness, then copies the form text and coordinates onto the
 * location. It then calls initLocation or updateLocation with handlers that dismiss the progress
 * dialog and clear savingLocation. A new location ends the activity with an ADDED_NEW_LOC result;
 * an edit shows a message and finishes when OK is pressed.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

/**
 * Phone form for a new location, or for the one passed as "location". The position comes from
 * geocoding the address or zip; when that finds nothing an edited location keeps its own.
 */
public class AlertsAddLocationActivity extends ActionBarActivity {

    private StnLocation location;
    private EditText locationNameField;
    private EditText addressZipField;
    private EditText phoneField;
    /**
     * Set when the edited location supplies coordinates or geocoding succeeds; lat and lng mean
     * something only while this is true.
     */
    private boolean hasPosition = false;
    private double lat;
    private double lng;
    /**
     * Blocks a second save while one is in flight; both completion handlers reset it.
     */
    private boolean savingLocation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts_add_location);

        locationNameField = (EditText) findViewById(R.id.location_name_field);
        locationNameField.setHintTextColor(FontColorManager.getInstance(this).nameYourLocationEditTextHintColor);
        locationNameField.setTextColor(FontColorManager.getInstance(this).nameYourLocationEditTextColor);
        locationNameField.setTypeface(FontColorManager.getInstance(this).nameYourLocationEditTextFont);

        addressZipField = (EditText) findViewById(R.id.address_field);
        addressZipField.setHintTextColor(FontColorManager.getInstance(this).addressZipCodeEditTextHintColor);
        addressZipField.setTextColor(FontColorManager.getInstance(this).addressZipCodeEditTextColor);
        addressZipField.setTypeface(FontColorManager.getInstance(this).addressZipCodeEditTextFont);

        phoneField = (EditText) findViewById(R.id.phone_field);
        phoneField.setHintTextColor(FontColorManager.getInstance(this).phoneNumberEditTextHintColor);
        phoneField.setTextColor(FontColorManager.getInstance(this).phoneNumberEditTextColor);
        phoneField.setTypeface(FontColorManager.getInstance(this).phoneNumberEditTextFont);

        location = (StnLocation) getIntent().getSerializableExtra("location");
        if (location != null) {
            locationNameField.setText(location.getName());
            addressZipField.setText(location.getAddressAndZip());
            phoneField.setText(location.getPhone());
            hasPosition = true;
            lat = location.getLat();
            lng = location.getLng();
        }

        findViewById(R.id.add_location_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doneButtonPressed();
            }
        });
    }

    /**
     * The lookup AlertLocationsFragment.geoLocate makes: up to 5 matches, the first one used.
     */
    private void geoLocate() throws IOException {
        String addressOrZip = addressZipField.getText().toString();
        if (addressOrZip.length() == 0) {
            return;
        }
        // Runs on the calling thread, here the UI thread, and Geocoder throws IOException when its
        // service or network is unavailable.
        List<Address> list = new Geocoder(this).getFromLocationName(addressOrZip, 5);
        // No match, like an empty field, leaves hasPosition and the previous coordinates
        // unchanged.
        if (list == null || list.isEmpty()) {
            return;
        }
        hasPosition = true;
        lat = list.get(0).getLatitude();
        lng = list.get(0).getLongitude();
    }

    private void doneButtonPressed() {
        NotificationsManager nm = NotificationsManager.getInstance(this);

        // The checks run in this order, each stopping with a toast: login, a non-empty name, a
        // position, then a name not already taken when adding.
        if (!nm.isLoggedIn()) {
            Toast.makeText(getApplicationContext(), "Please enable alerts", Toast.LENGTH_LONG).show();
            return;
        }

        if (locationNameField.getText().toString().length() == 0) {
            Toast.makeText(getApplicationContext(), "Please enter a location name", Toast.LENGTH_LONG).show();
            return;
        }

        // An I/O failure is ignored, and the hasPosition check below decides whether the save goes
        // on.
        try {
            geoLocate();
        } catch (IOException e) {
        }
        if (!hasPosition) {
            Toast.makeText(getApplicationContext(), "Please specify a location", Toast.LENGTH_LONG).show();
            return;
        }

        // The duplicate check applies only when adding, so an edit can keep its own name.
        if (nm.getLocationWithName(locationNameField.getText().toString()) != null && location == null) {
            Toast.makeText(getApplicationContext(), "Location name already exists", Toast.LENGTH_LONG).show();
            return;
        }

        // Set only after every check passes, so a failed validation never blocks a later press.
        if (savingLocation) {
            return;
        }
        savingLocation = true;

        // Captured as final because location is reassigned here and in the failure handler, and
        // the handlers must know which branch ran.
        final boolean adding = location == null;
        if (adding) {
            location = new StnLocation(locationNameField.getText().toString());
        } else {
            location.setName(locationNameField.getText().toString());
        }
        location.setAddressAndZip(addressZipField.getText().toString());
        location.setPhone(phoneField.getText().toString());
        location.setLat(lat);
        location.setLng(lng);

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Loading");
        progress.show();

        CompletionHandler success = new CompletionHandler() {
            public void handle() {
                progress.dismiss();
                savingLocation = false;
                if (adding) {
                    // Returns RESULT_OK with ADDED_NEW_LOC set to true to the starting activity.
                    setResult(RESULT_OK, new Intent().putExtra("ADDED_NEW_LOC", true));
                    finish();
                } else {
                    showMessage("Success", "Location Updated", true);
                }
            }
        };
        CompletionHandler failure = new CompletionHandler() {
            public void handle() {
                progress.dismiss();
                savingLocation = false;
                if (adding) {
                    // Dropping the new object means a retry builds a fresh one and runs the
                    // duplicate check again as an add.
                    location = null;
                }
                showMessage("Error", adding ? "Failed to create new location." : "Failed to update location.", false);
            }
        };
        if (adding) {
            nm.initLocation(location, success, failure);
        } else {
            nm.updateLocation(location, success, failure);
        }
    }

    /**
     * Dialog with one OK button; finishOnOk, true only after a successful update, decides whether
     * pressing it closes the activity.
     */
    private void showMessage(String title, String message, final boolean finishOnOk) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnOk) {
                            finish();
                        }
                    }
                }).show();
    }
}
