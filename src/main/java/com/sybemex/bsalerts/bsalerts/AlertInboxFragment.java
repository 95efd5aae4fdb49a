/*
 * Runs the alert inbox: a child AlertsListFragment lists the alerts, and when the inflated layout
 * holds the detail image view, a details pane beside it shows the alert picked in the list. The
 * list reports taps through selectedAlert, which marks the alert read, saves it and rebuilds the
 * pane from selectedAlert, the field that the delete, share, phone and map actions all read. A
 * child Google map shows markers for the alert's locations, and sharing attaches a snapshot of it.
 * onResume looks the map up again if it is still missing and, for a logged-in user, fetches alerts
 * and refreshes the list.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class AlertInboxFragment extends Fragment implements AlertsInboxFragmentListener {

    /**
     * List shown in the child fragment manager; found or created in onCreateView and refreshed
     * after a delete and after a successful fetch.
     */
    private AlertsListFragment inboxFragment;
    private LinearLayout noAlertLayout;
    private LinearLayout alertDetailsLayout;
    private TextView noAlertTextView;
    private TextView detailsLocationTextView;
    private TextView detailsMessageTextView;
    private ImageView detailsLocationsImageView;
    private ImageView multiLocationImage1;
    private ImageView multiLocationImage2;
    private ImageButton detailsDeleteButton;
    private ImageButton detailsPhoneButton;
    private ImageButton detailsShareButton;
    /**
     * Stays null until a map fragment hands one back; shareAlert and setupDetailsView check it
     * before use.
     */
    private GoogleMap map;
    /**
     * Alert shown in the details pane; null makes setupDetailsView show the empty-state layout
     * instead.
     */
    private Alert selectedAlert;

    /**
     * Dialog shown while a share snapshot is prepared, or null when none is showing.
     */
    private ProgressDialog progress;

    private ImageButton detailsMapButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        View view = null;
        // A global setting picks which layout to inflate; both layouts are handled by the same
        // lookups below.
        if (UniversalSettings.defaultLocationsLayout) {
            view = inflater.inflate(R.layout.fragment_force_phone_alert_inbox, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_alert_inbox, container, false);
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        // Looking the child up first means a rebuilt view reuses the existing list rather than
        // adding a second copy.
        inboxFragment = (AlertsListFragment) fragmentManager.findFragmentById(R.id.alerts_inbox_fragment);
        if (inboxFragment == null) {
            inboxFragment = new AlertsListFragment();
            fragmentManager.beginTransaction().add(R.id.alerts_inbox_fragment, inboxFragment).commit();
        }

        // Two-pane mode is detected by whether the layout contains the details image. In the other
        // layout none of the detail views below are bound and the listener is not registered, so
        // the list never calls selectedAlert.
        boolean isTablet = (view.findViewById(R.id.alert_details_location_image) != null);

        if (isTablet) {

            inboxFragment.setIsLandscape(isTablet);

            alertDetailsLayout = (LinearLayout)view.findViewById(R.id.inbox_details_layout);
            noAlertLayout = (LinearLayout)view.findViewById(R.id.no_alert_layout);
            noAlertTextView = (TextView)view.findViewById(R.id.no_alerts_text_view);
            detailsLocationsImageView = (ImageView) view.findViewById(R.id.alert_details_location_image);
            detailsLocationTextView = (TextView)view.findViewById(R.id.alert_details_location_title);

            detailsDeleteButton = (ImageButton)view.findViewById(R.id.delete_details);
            detailsPhoneButton = (ImageButton)view.findViewById(R.id.phone_details);
            detailsShareButton = (ImageButton)view.findViewById(R.id.share_details);
            detailsMapButton = (ImageButton)view.findViewById(R.id.map_details);
            // Hidden until an alert is selected; setupDetailsView then shows it only if the global
            // setting allows.
            detailsMapButton.setVisibility(View.GONE);

            detailsDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAlert();
                }
            });

            detailsShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareAlert();
                }
            });

            detailsPhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    phoneAlert();
                }
            });

            detailsMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMap();
                }
            });

            detailsMessageTextView = (TextView)view.findViewById(R.id.alert_details_message_text_view);

            if (map == null) {

                // Transaction commits are asynchronous, so getMap may still return null here;
                // onResume looks the fragment up by R.id.map and tries again.
                SupportMapFragment mMapFragment = SupportMapFragment.newInstance();
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.map, mMapFragment).commit();

                map = mMapFragment.getMap();

            }

            // From here on, taps in the list reach selectedAlert and so the details pane.
            inboxFragment.setAlertsInboxFragmentListener(this);

            multiLocationImage1 = (ImageView) view.findViewById(R.id.multi_rec1);
            multiLocationImage2 = (ImageView) view.findViewById(R.id.multi_rec2);
            // Passing null starts with the empty-state text, chosen by whether the list has any
            // alerts yet.
            setSelectedAlert(null);

        }

        return view;
    }

    private void hideProgress() {
        // Does nothing when no dialog is showing; clearing the field lets the next showProgress
        // start over.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    private void showProgress() {
        // A new dialog is made on each call and replaces the stored reference.
        progress = new ProgressDialog(this.getActivity());
        progress.setTitle("Loading");
        progress.show();
    }

    private void deleteAlert() {
        // Only acts with a selection. The selection is cleared before the list refresh so the pane
        // switches to the empty state in the same step.
        if (selectedAlert != null) {
            AlertStorageManager storageManager = AlertStorageManager.getInstance(getActivity());
            storageManager.deleteAlert(selectedAlert);
            setSelectedAlert(null);
            inboxFragment.refresh();
        }
    }

    private void shareAlert() {
        // Until onResume has obtained the map there is nothing to snapshot, and the tap does
        // nothing.
        if (map == null) {
            return;
        }
        showProgress();

        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

            Bitmap bitmap;

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                bitmap = snapshot;
                // The path is fixed, so each share overwrites the previous snapshot file.
                String filePath = Environment.getExternalStorageDirectory() + File.separator + "Pictures/screenshot.png";
                File imagePath = new File(filePath);

                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(imagePath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    Log.d("ImageCapture", "FileNotFoundException");
                    Log.d("ImageCapture", e.getMessage());
                    // A null path marks the failed write for the check that builds the intent
                    // below.
                    filePath = null;
                } catch (IOException e) {
                    Log.d("ImageCapture", "IOException");
                    Log.d("ImageCapture", e.getMessage());
                    filePath = null;
                }

                // The dialog is dismissed before the chooser opens, on both success and failure.
                hideProgress();

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "A Safety Net Alert has been issued");
                // selectedAlert is read when the snapshot arrives, not when the button was tapped,
                // and the plain-text form of the message is used.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, selectedAlert.getMessageText(getActivity(), false));
                // With a written snapshot, setType replaces the earlier "text/plain", so the intent
                // is sent as image/png with the text as an extra. A failed write shares the text
                // alone.
                if (filePath != null) {
                    sharingIntent.setType("image/png");
                    Uri myUri = Uri.parse("file://" + filePath);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                }
                startActivity(Intent.createChooser(sharingIntent, "Share via"));

            }
        };

        // The snapshot is taken asynchronously; everything above runs later, in the callback.
        map.snapshot(callback);

    }

    public void showMap() {
        // Does nothing unless a global handler is registered. Each location becomes a LatLng in
        // the same order, so two locations give an array of length two.
        if (UniversalSettings.mapButtonHander != null) {
            List<StnLocation> locations = selectedAlert.getLocations(getActivity());

            LatLng[] positions = new LatLng[locations.size()];

            for (int i=0; i<locations.size(); i++) {
                positions[i] = new LatLng(locations.get(i).getLat(),
                        locations.get(i).getLng());
            }

            UniversalSettings.mapButtonHander.showMapAtLatLon(positions);
        }
    }

    private void phoneAlert() {
        // Only locations that have a phone number are offered; with exactly one, the dialer opens
        // directly.
        final List<StnLocation> locations = selectedAlert.getLocationsWithPhone(getActivity());
        if (locations.size() == 1) {
            // ACTION_DIAL opens the dialer with the number filled in; the user still places the
            // call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + locations.get(0).getPhone()));
            startActivity(intent);
        } else {
            // Zero or several locations lead to a picker; with none, the dialog has a title and no
            // items.
            CharSequence[] titles = new CharSequence[locations.size()];
            for(int i=0; i<locations.size(); i++) {
                titles[i] = locations.get(i).getName();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Select location to call:");
            builder.setItems(titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is an index into titles, which were built in the same order as
                    // locations, so item 1 dials locations.get(1).
                    StnLocation location = locations.get(which);
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + location.getPhone()));
                    startActivity(intent);
                }
            });
            AlertDialog dg = builder.create();
            dg.show();
        }
    }

    public void setSelectedAlert(Alert alert) {

        // The alert is marked read and written back before the pane is drawn; null skips storage
        // and only redraws.
        selectedAlert = alert;

        if (selectedAlert != null) {
            selectedAlert.setRead(true);
            AlertStorageManager storageManager = AlertStorageManager.getInstance(getActivity());
            storageManager.updateAlertOrAdd(selectedAlert);
        }

        setupDetailsView();
    }

    private void setupDetailsView() {

        if (selectedAlert != null) {

            noAlertLayout.setVisibility(View.GONE);
            alertDetailsLayout.setVisibility(View.VISIBLE);

            detailsMapButton.setVisibility(UniversalSettings.showMapButtonInAlertDetails ? View.VISIBLE : View.GONE);

            // The phone button needs both a location with a phone and the portrait_only resource
            // set to true.
            boolean isPhone = getResources().getBoolean(R.bool.portrait_only);

            detailsPhoneButton.setVisibility((selectedAlert.associatedLocationHasPhone(getActivity()) && isPhone) ? View.VISIBLE : View.GONE);

            // The marker and camera block runs only when the alert has a primary location.
            StnLocation location = selectedAlert.getLocation(getActivity());

            if (location != null) {

                detailsLocationTextView.setText(selectedAlert.getLocationsListString(getActivity()));
                // The image arrives through a handler that may run off the main thread, so it is
                // posted to the UI thread; a null bitmap falls back to the default drawable. This
                // can replace the image set synchronously further down.
                selectedAlert.getFirstLocationImage(getActivity(), new ImageCompletionHandler() {
                    @Override
                    public void handle(final Bitmap bitmap) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                detailsLocationsImageView.setImageBitmap((bitmap == null) ? BitmapFactory.decodeResource(getResources(), R.drawable.default_loc) : bitmap);
                            }
                        });
                    }
                });

                if (map != null) {
                    // Old markers are cleared so only the current alert's locations show.
                    map.clear();

                    List<StnLocation> alertLocations = selectedAlert.getLocations(getActivity());

                    for (int i=0; i<alertLocations.size(); i++) {

                        final StnLocation l = alertLocations.get(i);

                        MapUtil.placeMarkerAt(l.getLat(), l.getLng(), l.getImage(getActivity()), map, getActivity());

                        // The camera moves once, after the last marker: one location centres on it
                        // at zoom 10, several fit all of them in view.
                        if (i == alertLocations.size() - 1) {

                            if (alertLocations.size() == 1) {

                                CameraUpdate yourLocation = CameraUpdateFactory
                                    .newLatLngZoom(new LatLng(l.getLat(), l.getLng()), 10);
                                map.moveCamera(yourLocation);

                            } else {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                for (StnLocation al : alertLocations) {
                                    LatLng coordinate = new LatLng(al.getLat(), al.getLng());
                                    builder.include(coordinate);
                                }
                                LatLngBounds bounds = builder.build();
                                int padding = 40; // offset from edges of the map in pixels
                                // A bounds update needs the map to be laid out, so it is deferred
                                // to onMapLoaded; the padding is 40 pixels.
                                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                    @Override
                                    public void onMapLoaded() {
                                        map.moveCamera(cu);
                                    }
                                });

                            }

                        }

                    }

                }

            }

            // Synchronous pick: the first location with an image, else the default drawable. For
            // locations [A without image, B with image], B's image is shown.
            Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_loc);

            for (StnLocation l : selectedAlert.getLocations(getActivity())) {
                if (l.getImage(getActivity()) != null) {
                    bitmap = l.getImage(getActivity());
                    break;
                }
            }

            detailsLocationsImageView.setImageBitmap(bitmap);

            // Set again here so the text is filled even when no primary location was found above.
            detailsLocationTextView.setText(selectedAlert.getLocationsListString(getActivity()));

            // The message is requested with true and rendered as HTML, unlike the plain form used
            // for sharing.
            detailsMessageTextView.setText(Html.fromHtml(selectedAlert.getMessageText(getActivity(), true)));

            // With zero or one location the stacked images are hidden and the image gets plain
            // square params; with more, they show and the image is pinned bottom-left over them.
            if (selectedAlert.getLocations(getActivity()).size() <= 1) {
                multiLocationImage1.setVisibility(View.GONE);
                multiLocationImage2.setVisibility(View.GONE);
                RelativeLayout relativeLayout = new RelativeLayout(getActivity());
                relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                        Util.adjustedDpiWidthToPixels(37, getActivity()),
                        Util.adjustedDpiWidthToPixels(37, getActivity())));
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)relativeLayout.getLayoutParams();
                detailsLocationsImageView.setLayoutParams(relativeParams);
            } else {
                multiLocationImage1.setVisibility(View.VISIBLE);
                multiLocationImage2.setVisibility(View.VISIBLE);
                RelativeLayout relativeLayout = new RelativeLayout(getActivity());
                relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                        Util.adjustedDpiWidthToPixels(37, getActivity()),
                        Util.adjustedDpiWidthToPixels(37, getActivity())));
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)relativeLayout.getLayoutParams();
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                detailsLocationsImageView.setLayoutParams(relativeParams);
            }

        } else {

            noAlertLayout.setVisibility(View.VISIBLE);
            alertDetailsLayout.setVisibility(View.GONE);

            // Welcome text when the list is empty, otherwise a prompt to tap an alert.
            noAlertTextView.setText((inboxFragment.getAlerts().size() == 0) ?
                    getActivity().getResources().getString(R.string.welcome_inbox_tablet_text) : getActivity().getResources().getString(R.string.tap_an_alert_inbox_tablet_text));

        }

    }

    @Override
    public void selectedAlert(Alert alert) {
        setSelectedAlert(alert);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Picks up the map that onCreateView could not get right after its commit.
        if (map == null) {
            SupportMapFragment mMapFragment = (SupportMapFragment) getChildFragmentManager()
                                                                  .findFragmentById(R.id.map);

            if (mMapFragment != null) {
                map = mMapFragment.getMap();
            }
        }

        // Alerts are fetched only for a logged-in user. Success refreshes the list if it exists;
        // failure shows an error dialog whose button only dismisses it.
        if (NotificationsManager.getInstance(getActivity()).isLoggedIn()) {
            // Kept so the failure handler can reach the activity current when it runs.
            final Fragment fragment = this;
            NotificationsManager.getInstance(getActivity()).retrieveAlerts(
                getActivity(),
                new CompletionHandler() {
                    @Override
                    public void handle() {
                        if (inboxFragment != null) {
                            inboxFragment.refresh();
                        }
                    }
                },
                new CompletionHandler() {
                    @Override
                    public void handle() {
                        new AlertDialog.Builder(fragment.getActivity())
                                .setTitle("Error")
                                .setMessage("There was a problem retrieving your alerts.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
            );
        }

    }

}
