/*
 * Manages the user's saved alert locations: a swipe list of stored locations, and a search box
 * whose results list temporarily replaces that list and the header while the box has focus. Typing
 * three or more characters asks NotificationsManager for matches, and tapping a match either
 * returns to the list (already stored), refuses it (eight non-mobile locations already stored) or
 * registers it through initLocation behind a progress dialog. The adapter calls back into
 * deleteLocation and toggleLocationEnabled, which also go through NotificationsManager and then
 * rebuild the list with refreshListView. Tapping a row's front view marks it as the only checked
 * location and saves both managers. The progress dialog is held in one shared field that
 * showProgress replaces and hideProgress clears.
 */
package com.sybemex.bsalerts.bsalerts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;

import java.util.ArrayList;
import java.util.List;

public class AlertDefaultLocationsFragment extends Fragment implements AlertDefaultLocationsAdapterListener {
    private SwipeListView listView;
    private AlertDefaultLocationsAdapter adapter;
    /**
     * Current search results; the search click listener indexes into this list by row position, so
     * it must stay the same list handed to the search adapter. It is null until setSearchLocations
     * is first called.
     */
    private List<NotificationsManager.SearchLocation> searchLocations;
    private ListView searchListView;
    private EditText searchEditText;
    private RelativeLayout header;
    private TextView locationTextView;
    private TextView alertsTextView;
    /**
     * Dialog currently shown by showProgress, or null once hideProgress has dismissed it.
     */
    private ProgressDialog progress;

    @Override
    @TargetApi(11)
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the view, styles the header labels and search box from the FontColorManager and
        // StringManager singletons, wires the search, focus and swipe listeners, and then fills
        // the saved-location list.
        View view = inflater.inflate(R.layout.fragment_alert_default_locations, container, false);
        header = (RelativeLayout) view.findViewById(R.id.default_locations_header);
        searchListView = (ListView) view.findViewById(R.id.location_search_listview);
        // Clears the divider drawable so search result rows are drawn without separators.
        searchListView.setDivider(null);
        listView = (SwipeListView) view.findViewById(R.id.listview);

        locationTextView = (TextView) view.findViewById(R.id.location_text_view);
        locationTextView.setTextColor(FontColorManager.getInstance(getActivity()).locationTextViewColor);
        locationTextView.setTypeface(FontColorManager.getInstance(getActivity()).locationTextViewFont);
        locationTextView.setText(StringManager.getInstance(getActivity()).alertDefaultLocationsLocationText);
        locationTextView.setTextSize(FontColorManager.getInstance(getActivity()).locationTextViewFontSize);
        locationTextView.setLayoutParams(FontColorManager.getInstance(getActivity()).locationTextViewParams);

        alertsTextView = (TextView) view.findViewById(R.id.alerts_text_view);
        alertsTextView.setTextColor(FontColorManager.getInstance(getActivity()).alertsTextViewColor);
        alertsTextView.setTypeface(FontColorManager.getInstance(getActivity()).alertsTextViewFont);
        alertsTextView.setText(StringManager.getInstance(getActivity()).alertDefaultLocationsAlertsText);
        alertsTextView.setTextSize(FontColorManager.getInstance(getActivity()).alertsTextViewFontSize);
        alertsTextView.setLayoutParams(FontColorManager.getInstance(getActivity()).alertTextViewParams);
        searchEditText = (EditText) view.findViewById(R.id.searchview);
        searchEditText.setHintTextColor(FontColorManager.getInstance(getActivity()).searchViewHintColor);
        searchEditText.setTypeface(FontColorManager.getInstance(getActivity()).searchViewFont);
        searchEditText.setTextSize(FontColorManager.getInstance(getActivity()).searchViewHintTextSize);
        searchEditText.setHint(StringManager.getInstance(getActivity()).searchBoxHintText);

        final AlertDefaultLocationsFragment fragment = this;

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position maps straight into searchLocations because setSearchLocations builds
                // the adapter from that same list.
                final NotificationsManager.SearchLocation searchLocation = searchLocations.get(position);

                // Matches on display name only, so a result whose name is already stored just
                // closes the search and nothing is sent to NotificationsManager.
                if (NotificationsManager.getInstance(fragment.getActivity()).getLocationWithName(searchLocation.displayName()) != null) {
                    // Already have location
                    setSearchToHidden(true);
                    refreshListView();
                } else {
                    // The cap counts only non-mobile locations: with eight already stored, a ninth
                    // is refused with a dialog, while the mobile location does not count toward
                    // the limit.
                    if (NotificationsManager.getInstance(fragment.getActivity()).getNonMobileLocations().size() >= 8) {
                        // Too many locs
                        new AlertDialog.Builder(AlertDefaultLocationsFragment.this.getActivity())
                         .setTitle("Error")
                         .setMessage("You've reached your maximum number of locations.")
                         .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                             }
                         })
                         .show();
                        setSearchToHidden(true);
                        refreshListView();
                    } else {
                        // The progress dialog stays up until one of the two callbacks below runs
                        // hideProgress.
                        showProgress();

                        // The new location is named by the result's display name, which is the
                        // same key the duplicate check above uses.
                        StnLocation location = new StnLocation(searchLocation.displayName());
                        location.setLat(searchLocation.lat);
                        location.setLng(searchLocation.lon);
                        NotificationsManager.getInstance(fragment.getActivity()).initLocation(location, new CompletionHandler() {
                                    @Override
                                    public void handle() {
                                        hideProgress();
                                        setSearchToHidden(true);
                                        refreshListView();
                                    }
                                }, new CompletionHandler() {
                                    @Override
                                    public void handle() {
                                        // On failure the search list is left visible with its
                                        // results, so the user can pick again.
                                        hideProgress();

                                        new AlertDialog.Builder(AlertDefaultLocationsFragment.this.getActivity())
                                         .setTitle("Error")
                                         .setMessage("There was a problem adding your location.")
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
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fewer than three characters starts no request and leaves the previous results in
                // place; for example "Lo" does nothing, while "Lon" sends a search for "Lon".
                String newText = editable.toString();
                if (newText.length() >= 3) {
                    NotificationsManager.getInstance(fragment.getActivity()).searchLocations(newText, new NotificationsManager.LocationSearchCompletionHandler() {
                                @Override
                                public void handle(List<NotificationsManager.SearchLocation> locations) {
                                    // Each successful reply replaces the results list and its
                                    // adapter.
                                    fragment.setSearchLocations(locations);
                                }
                            }, new CompletionHandler() {
                                @Override
                                public void handle() {
                                    // Failed, but we don't need to do anything
                                }
                            }
                    );
                }
            }
        });
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus shows the results list and hides the saved list and header; losing
                // focus runs the full reset in setSearchToHidden.
                setSearchToHidden(!hasFocus);
            }
        });

        // The swipe listener is set before the first refresh, so the list's first adapter is
        // attached to a list that already handles taps and swipes.
        setupSwipeListener();
        refreshListView();

        return view;
    }

    /**
     * Switches between the two modes: false shows search results in place of the saved list and
     * header; true hides the keyboard, empties the box and the results, and shows the saved list
     * again.
     */
    public void setSearchToHidden(boolean hidden) {
        if (!hidden) {
            listView.setVisibility(View.GONE);
            searchListView.setVisibility(View.VISIBLE);
            header.setVisibility(View.GONE);
        } else {
            // Hiding the soft keyboard needs the window token of the view that holds input focus,
            // which is the search box here.
            InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

            ArrayAdapter adapter = (ArrayAdapter) searchListView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            listView.setVisibility(View.VISIBLE);
            searchListView.setVisibility(View.GONE);
            // Clearing the text also fires afterTextChanged, but an empty string is below the
            // three-character limit, so it starts no search.
            searchEditText.setText("");
            searchEditText.clearFocus();
            // An empty list rather than null, because setSearchLocations reads its size and hands
            // it to an adapter.
            setSearchLocations(new ArrayList<NotificationsManager.SearchLocation>());
            header.setVisibility(View.VISIBLE);
        }
    }

    public List<NotificationsManager.SearchLocation> getSearchLocations() {
        return searchLocations;
    }

    /**
     * Precondition: the list must not be null, because its size is read right away. A non-empty
     * list gives the box the outline background, and an empty one the drop-shadow background.
     */
    public void setSearchLocations(List<NotificationsManager.SearchLocation> searchLocations) {
        this.searchLocations = searchLocations;
        if (this.searchLocations.size() > 0) {
            searchEditText.setBackgroundResource(R.drawable.edit_text_outline);
        } else {
            searchEditText.setBackgroundResource(R.drawable.drop_shadow);
        }

        // A new adapter is built for each result set instead of refilling an old one, which keeps
        // the adapter's backing list and searchLocations the same object.
        ListAdapter adapter = new ArrayAdapter<NotificationsManager.SearchLocation>(getActivity(), R.layout.cell_location_search, this.searchLocations) {
            public View getView(int position, View view, ViewGroup parent) {
                NotificationsManager.SearchLocation l = getItem(position);

                // Reuses a recycled row view when the list supplies one and inflates a cell only
                // when none is given.
                if (view == null) {
                   view = LayoutInflater.from(getActivity()).inflate(R.layout.cell_location_search, parent, false);
                }

                TextView textView = (TextView)view.findViewById(R.id.locaton_text_view);
                textView.setTextColor(FontColorManager.getInstance(getActivity()).searchListViewTextColor);
                textView.setTypeface(FontColorManager.getInstance(getActivity()).searchListViewFont);
                // The size is given in scaled pixels, so it follows the user's font-size setting.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontColorManager.getInstance(getActivity()).searchListViewTextSize);
                // Only a left padding is set; the FontColorManager value goes through
                // Util.adjustedDpiWidthToPixels before use.
                textView.setPadding(Util.adjustedDpiWidthToPixels(FontColorManager.getInstance(getActivity()).searchListViewTextLeftPadding, getActivity()),0,0,0);
                textView.setText(l.displayName());

                return view;
            }
        };
        searchListView.setAdapter(adapter);
    }

    /**
     * Rebuilds the saved-location list from NotificationsManager's map of locations, using a fresh
     * copy of its values so the adapter works on its own list.
     */
    private void refreshListView() {
        NotificationsManager notificationsManager = NotificationsManager.getInstance(getActivity());
        notificationsManager.getLocationWithName(NotificationsManager.kMobileLocationName);

        // Row order follows the iteration order of the map returned by getLocations().
        ArrayList<StnLocation> locations = new ArrayList<StnLocation>(NotificationsManager.getInstance(getActivity()).getLocations().values());
        // The first call creates the adapter and attaches it; later calls keep the same adapter
        // and push in the new list.
        if (adapter == null) {
            adapter = new AlertDefaultLocationsAdapter(getActivity(), R.layout.cell_alert_location, locations);
            listView.setAdapter(adapter);
            adapter.setMenuListener(this);
        } else {
            adapter.setMenuListener(this);
            adapter.setLocations(locations);
            // Rebinds the adapter to the fragment's current activity on each refresh, since the
            // fragment's activity can differ from the one the adapter was built with.
            adapter.setActivity(getActivity());
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    protected void setupSwipeListener() {
        // The activity is captured when the listener is set up, and the save calls and width sums
        // below use that captured instance.
        final Activity finalActivity = getActivity();
        listView.setSwipeListViewListener(new SwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {

            }

            @Override
            public void onClosed(int position, boolean fromRight) {

            }

            @Override
            public void onListChanged() {

            }

            @Override
            public void onMove(int position, float x) {

            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {

            }

            @Override
            public void onStartClose(int position, boolean right) {

            }

            @Override
            public void onClickFrontView(int position) {

                // Reads the adapter's own list, so the tapped position matches what is drawn.
                StnLocation location = adapter.getLocations().get(position);
                // Tapping the mobile location when neither the GPS nor the network provider is
                // enabled shows a prompt instead of selecting it.
                if (location.getName().equals(NotificationsManager.kMobileLocationName) && !hasLocationPermission()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle("Location Services is Disabled");
                    dialog.setMessage("In order to determine your current location, please turn on Location Services in your device settings.");
                    dialog.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            goToLocationsSettings();
                        }
                    });

                    dialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                } else {
                    // Clears every row before checking the tapped one, so exactly one location is
                    // checked after a tap.
                    for (StnLocation loc : adapter.getLocations()) {
                        loc.setIsChecked(false);
                    }
                    location.setIsChecked(true);
                    // Both managers are saved before the rows are redrawn, so the checked state is
                    // persisted as well as shown.
                    AlertStorageManager.getInstance(finalActivity).save();
                    NotificationsManager.getInstance(finalActivity).save();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onClickBackView(int position) {

            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {

            }

            @Override
            public int onChangeSwipeMode(int position) {
                // Every row swipes left only, whatever its position.
                return SwipeListView.SWIPE_MODE_LEFT;
            }

            @Override
            public void onChoiceChanged(int position, boolean selected) {

            }

            @Override
            public void onChoiceStarted() {

            }

            @Override
            public void onChoiceEnded() {

            }

            @Override
            public void onFirstListItem() {

            }

            @Override
            public void onLastListItem() {

            }

            @Override
            public int swipeMenuWidth(int position) {
                // Screen width is turned into Util.adjustWidthToDpi units, 80 of those units are
                // removed, and the rest is converted back to pixels; for example, an adjusted
                // width of 360 gives a 280-unit menu, which leaves 80 units of the row visible.
                int widthAdjustedToDPI = Util.adjustWidthToDpi(finalActivity.getApplicationContext().getResources().getDisplayMetrics().widthPixels, finalActivity);
                return Util.adjustedDpiWidthToPixels(widthAdjustedToDPI - 80, finalActivity);
            }
        });
    }

    private void hideProgress() {
        // A null check lets a second call do nothing after the dialog has already been dismissed.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    private void showProgress() {
        // Creates a new dialog each time and overwrites the field without dismissing any dialog
        // already shown.
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Loading");
        progress.show();
    }

    @Override
    public void deleteLocation(final StnLocation location) {
        showProgress();
        // This path passes true as the second argument, while the toggle and resume paths pass
        // false.
        NotificationsManager.getInstance(getActivity()).deleteLocation(location, true, new CompletionHandler() {
                    @Override
                    public void handle() {
                        hideProgress();
                        refreshListView();
                    }
                }, new CompletionHandler() {
                    @Override
                    public void handle() {
                        hideProgress();
                        // The list is not refreshed on failure, so the rows stay as they were
                        // before the delete was tried.
                        new AlertDialog.Builder(AlertDefaultLocationsFragment.this.getActivity())
                                .setTitle("Error")
                                .setMessage("There was a problem deleting your location.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
        );
    }

    private void goToLocationsSettings() {
        Intent myIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        getActivity().startActivity(myIntent);
    }

    /**
     * Returns true when either the GPS or the network location provider is enabled. A provider
     * query that throws counts as disabled.
     */
    private boolean hasLocationPermission() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {}

        // True if at least one of the two providers is on; for example, GPS off and network on
        // returns true.
        return gps_enabled || network_enabled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume, checks whether the mobile location is enabled and has a uuid, and
        // removes it when neither location provider is on.
        StnLocation mobileLocation = NotificationsManager.getInstance(getActivity()).getLocationWithName(NotificationsManager.kMobileLocationName);
        if (mobileLocation != null && mobileLocation.isEnabled() && mobileLocation.getUuid() != null) {
            // If we have the local location on and have a uuid, then we've registered for it so check to see if we still have permission
            if (!hasLocationPermission()) {
                // Delete the location because we don't have permission anymore.
                NotificationsManager.getInstance(getActivity()).deleteLocation(mobileLocation, false, new CompletionHandler() {
                            @Override
                            public void handle() {
                                refreshListView();
                            }
                        },
                        null);
            }
        }
    }

    @Override
    public void toggleLocationEnabled(final StnLocation location, boolean isEnabled) {
        // The dialog is shown first; each branch below dismisses it through hideProgress, either
        // right away or in a callback.
        showProgress();

        if (!isEnabled) {
            // Disabling goes through deleteLocation with false rather than any edit call, and the
            // list is rebuilt when it succeeds.
            NotificationsManager.getInstance(getActivity()).deleteLocation(location, false, new CompletionHandler() {
                @Override
                public void handle() {
                    hideProgress();
                    refreshListView();
                }
            }, new CompletionHandler() {
                @Override
                public void handle() {
                    hideProgress();
                    new AlertDialog.Builder(AlertDefaultLocationsFragment.this.getActivity())
                            .setTitle("Error")
                            .setMessage("There was a problem editing your location.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            });
        } else {
            // Enabling the mobile location with both providers off stops early: the dialog is
            // dismissed and the settings prompt is shown.
            if (location.getName().equals(NotificationsManager.kMobileLocationName) && !hasLocationPermission()) {
                hideProgress();

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("Location Services is Disabled");
                dialog.setMessage("In order to determine your current location, please turn on Location Services in your device settings.");
                dialog.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        goToLocationsSettings();
                    }
                });

                dialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.show();

                // Redraws the rows from the stored locations, which this branch has not changed.
                adapter.notifyDataSetChanged();
            } else {
                // Any other enable registers the location through initLocation, the same call used
                // to add a search result.
                NotificationsManager.getInstance(getActivity()).initLocation(location, new CompletionHandler() {
                            @Override
                            public void handle() {
                                hideProgress();
                                refreshListView();
                            }
                        }, new CompletionHandler() {
                            @Override
                            public void handle() {
                                hideProgress();
                                new AlertDialog.Builder(AlertDefaultLocationsFragment.this.getActivity())
                                        .setTitle("Error")
                                        .setMessage("There was a problem editing your location.")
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
}
