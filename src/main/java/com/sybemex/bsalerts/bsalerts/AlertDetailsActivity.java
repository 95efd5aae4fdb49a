/*
 * Shows one alert received in the launching intent under the "alert" extra: it marks the alert
 * read and stores it, puts a marker for each of its locations on the embedded map and frames the
 * camera, then fills the text views and wires four action buttons. Sharing takes an asynchronous
 * map snapshot, writes it to a PNG and hands it to shareAlert with the alert text. Deleting and
 * the map button both end in finish(). Calling asks which location to dial when more than one has
 * a phone number.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class AlertDetailsActivity extends ActionBarActivity {

    /**
     * Stays null when the layout has no map fragment or the fragment returns no map, so each map
     * use below checks it first.
     */
    private GoogleMap mMap;
    /**
     * Last map snapshot, set inside the snapshot callback just before it is written to disk.
     */
    private Bitmap mBitmap;
    private TextView locationNameTextView;
    private TextView alertDescriptionTextView;
    private TextView contentTextView;
    /**
     * Alert shown on this screen, read from the intent in onCreate and used by every button
     * handler afterwards.
     */
    private Alert alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they find nothing.
        this.setContentView(R.layout.activity_alert_details);

        // Each text view takes its color and typeface from the FontColorManager singleton, one
        // field pair per view.
        locationNameTextView = (TextView) findViewById(R.id.location_name_text_view);
        locationNameTextView.setTextColor(FontColorManager.getInstance(this).alertDetailsAlertLocationTextViewColor);
        locationNameTextView.setTypeface(FontColorManager.getInstance(this).alertDetailsAlertLocationTextViewFont);


        alertDescriptionTextView = (TextView) findViewById(R.id.message_text_view);
        alertDescriptionTextView.setTextColor(FontColorManager.getInstance(this).alertDetailsAlertDetailsTextViewColor);
        alertDescriptionTextView.setTypeface(FontColorManager.getInstance(this).alertDetailsAlertDetailsTextViewFont);

        contentTextView =  (TextView) findViewById(R.id.content_message);
        contentTextView.setTextColor(FontColorManager.getInstance(this).alertDetailsAlertContentTextViewColor);
        contentTextView.setTypeface(FontColorManager.getInstance(this).alertDetailsAlertContentTextViewFont);

        ImageView locationImageView = (ImageView) findViewById(R.id.alert_location_image_view);

        // Stacked images that mark a multi-location alert; they are hidden below when there is at
        // most one location.
        ImageView multiLocationImage1 = (ImageView) findViewById(R.id.multi_rec1);
        ImageView multiLocationImage2 = (ImageView) findViewById(R.id.multi_rec2);


        if (mMap == null) {
            SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            if (supportMapFragment != null) {
                mMap = supportMapFragment.getMap();
            }
        }

        // Setting the read flag before updateAlertOrAdd is what makes the read state persist, so
        // the inbox stops showing this alert as unread.
        alert = (Alert) getIntent().getSerializableExtra("alert");

        alert.setRead(true);
        AlertStorageManager.getInstance(this).updateAlertOrAdd(alert);

        StnLocation location = alert.getLocation(this);

        // Map setup happens only when the alert's main location resolves and a map is present;
        // otherwise the map keeps its default camera.
        if(location != null) {
            if(mMap != null) {
                for(StnLocation l : alert.getLocations(this)) {
                    MapUtil.placeMarkerAt(l.getLat(), l.getLng(), l.getImage(this), mMap, this);
                }

                // With one location, the camera centers on it at zoom 10 right away. With several,
                // it fits a box around all of them.
                if(alert.getLocations(this).size() == 1) {
                    CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom (new LatLng(location.getLat(), location.getLng()), 10);
                    mMap.moveCamera( yourLocation );
                }
                else {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (StnLocation al : alert.getLocations(this)) {
                        LatLng coordinate = new LatLng(al.getLat(), al.getLng());
                        builder.include(coordinate);
                    }

                    // newLatLngBounds needs the map to be laid out, so the move waits for the
                    // map-loaded callback instead of running now.
                    final LatLngBounds bounds = builder.build();
                    // Pixels kept between the bounding box and the map edges.
                    int padding = 40;
                    final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

                    mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {//callback after map has been completely loaded
                        @Override
                        public void onMapLoaded() {
                            mMap.moveCamera(cu);
                        }
                    });


                }
            }
        }

        // With no location or exactly one, the stacked images are hidden. The image view gets
        // MATCH_PARENT params with 10 px left and bottom margins; the new RelativeLayout only
        // supplies the params object.
        if(location == null || alert.getLocations(this).size() == 1) {
            multiLocationImage1.setVisibility(View.GONE);
            multiLocationImage2.setVisibility(View.GONE);
            RelativeLayout relativeLayout = new RelativeLayout(this);
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)relativeLayout.getLayoutParams();
            relativeParams.setMargins(10, 0, 0, 10); // left, top, right, bottom
            locationImageView.setLayoutParams(relativeParams);
        }


        // The description is rendered from HTML built with getMessageText(this, true), while
        // sharing sends getMessageText(this, false) as plain text.
        if (alert != null) {
            locationImageView.setImageBitmap(alert.getFirstLocationImage(this));
            locationNameTextView.setText(alert.getLocationsListString(this));
            alertDescriptionTextView.setText(Html.fromHtml(alert.getMessageText(this, true)));
            contentTextView.setText(alert.getMessage());
        }

        ImageButton share = (ImageButton) findViewById(R.id.share_details);
        ImageButton phone = (ImageButton) findViewById(R.id.phone_details);
        ImageButton delete = (ImageButton) findViewById(R.id.delete_details);
        ImageButton map = (ImageButton) findViewById(R.id.details_map);

        // A global switch decides whether the map button appears at all.
        if (UniversalSettings.showMapButtonInAlertDetails) {
            map.setVisibility(View.VISIBLE);
        }else {
            map.setVisibility(View.GONE);
        }

        // The phone button appears only when this resource flag is true and at least one
        // associated location has a phone number.
        boolean landscape = getResources().getBoolean(R.bool.portrait_only) ;

        if (alert.associatedLocationHasPhone(this) && landscape) {
            phone.setVisibility(View.VISIBLE);
        }
        else {
            phone.setVisibility(View.GONE);
        }

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureScreen();
            }
        });

        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneLocation();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAlert();
            }
        });

        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMap();
            }
        });

        // Falls back to the title "Alert" when the alert has no resolvable type.
        String alertTitle = "Alert";

        if (alert.getAlertType(this) != null) {
            alertTitle = alert.getAlertType(this).getAlertTitle(this);
        }

        getSupportActionBar().setTitle(alertTitle);

    }



    ///////////////////////////////////////
    /////Share Anything Button//////////
    //////////////////////////////////////
    public void captureScreen() {
        // The snapshot arrives asynchronously, and the PNG is written and shared from inside the
        // callback. Without a map there is no snapshot, and the alert is shared as text alone.
        if (mMap == null) {
            shareAlert(null);
            return;
        }
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                mBitmap = snapshot;


                // Every share writes to the same file under the external Pictures directory, so
                // each snapshot replaces the one before.
                String path = Environment.getExternalStorageDirectory() + File.separator + "Pictures/screenshot.png";

                // create a File object for the output file
                File imagePath = new File(path);
                FileOutputStream fos = null;

                try
                {
                    fos = new FileOutputStream(imagePath);
                    // write the image to the sd card
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                }
                catch (FileNotFoundException e)
                {
                    Log.d("ImageCapture", "FileNotFoundException");
                    Log.d("ImageCapture", e.getMessage());
                    path = null;
                }
                catch (IOException e)
                {
                    Log.d("ImageCapture", "IOException");
                    Log.d("ImageCapture", e.getMessage());
                    path = null;
                }

                // This runs after the write attempt whether it succeeded or not; a failed write
                // shares the text without the screenshot.
                shareAlert(path);
    	}
        };

        // Returns at once; the callback above runs later, when the snapshot is ready.
        mMap.snapshot(callback);
    }

    /**
     * Subject comes from StringManager and body from getMessageText(this, false). A non-null path
     * must point to a file that has already been written.
     */
    public void shareAlert(String path) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, StringManager.getInstance(this).alertShareSubjectText);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, alert.getMessageText(this, false));
        // With a screenshot, this replaces the text/plain type set above, so the intent goes out
        // as image/png with the text extras attached. A null path shares the text alone.
        if (path != null) {
            sharingIntent.setType("image/png");

            Uri myUri = Uri.parse("file://" + path);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, myUri);
        }
        // The chooser lets the user pick the receiving app; "Share via" is its title.
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    ///////////////////////
    /////Map Button//////////
    //////////////////////////
    public void showMap() {
        // Does nothing if no handler is registered. Otherwise each location becomes one LatLng in
        // the same order, so 3 locations give an array of length 3, and the screen closes after
        // the handoff.
        if (UniversalSettings.mapButtonHander != null) {
            List<StnLocation> stnArray = alert.getLocations(this);
            int n = stnArray.size();
            LatLng[] latLonArray = new LatLng[n];

            for(int i = 0; i < stnArray.size(); i++) {
                latLonArray[i] = new LatLng(stnArray.get(i).getLat(), stnArray.get(i).getLng());
            }

            UniversalSettings.mapButtonHander.showMapAtLatLon(latLonArray);

            finish();
        }
    }

    ///////////////////////
    /////Delete Button//////////
    //////////////////////////
    private void deleteAlert() {
        // Removes the alert from storage and closes the screen. The inbox must rebuild its list to
        // drop the row.
        AlertStorageManager.getInstance(this).deleteAlert(alert);
        finish();
    }

    //////////////
    /////Phone//////
    /////////////////
    private void phoneLocation() {

        // ACTION_DIAL opens the dialer with the number filled in and places no call. With exactly
        // one phone location it dials at once. Otherwise it lists the location names, and with
        // zero locations the dialog shows only its title.
        final List<StnLocation> locations = alert.getLocationsWithPhone(this);

        if (locations.size() == 1) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + locations.get(0).getPhone()));
            startActivity(intent);
        }
        else {
            // Item i in the dialog is the name of locations.get(i), so the index of a tapped item
            // picks the matching location.
            CharSequence phoneLocationOptions[] = new CharSequence[locations.size()];

            for (int i = 0; i < locations.size(); i++) {
                phoneLocationOptions[i] = locations.get(i).getName();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select location to call:");

            builder.setItems(phoneLocationOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    StnLocation location = locations.get(which);

                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + location.getPhone()));
                    startActivity(intent);
                }
            });
            builder.create().show();
        }
    }

}
