/*
 * Shows the alert-type subscriptions of the activated location as a list grouped by category, with
 * an optional switch that registers or deactivates alerts. onCreateView inflates one of two
 * layouts, styles the views, wires the switch and builds the adapter. onResume rebuilds the data
 * from stored state and refreshes the screen, then fetches subscriptions and refreshes again
 * unless a change is still being sent. Ticking a checkbox updates the local model, rebuilds the
 * lists and sends the change, and sendingPrefs is set for the whole send. updateUI then shows
 * either the list or the empty-state message, based on whether the user is logged in.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AlertPreferencesFragment extends Fragment implements AlertPreferencesAdapter.AlertPreferencesAdapterItemClickListener {

    private TextView detailsPreferenceTextView;
    private LinearLayout header;
    /**
     * toggleAlertsTextView and alertsToggle are assigned only when the register toggle setting is
     * on; otherwise they stay null, which is why updateUI checks them before use.
     */
    private TextView toggleAlertsTextView;
    private TextView alertToggleTextView;
    private TextView emptyStateTextView;
    private TextView alertPreferencesHeaderTextView;
    private TextView alertPreferencesInformationTextView;
    /**
     * Holds the loading dialog shown while activation or deactivation runs; hideProgress nulls it,
     * so a second hide does nothing.
     */
    private ProgressDialog progress;
    /**
     * True from the moment a subscription change is sent until either of its handlers runs.
     * onResume reads it to skip its fetch, so a fetched copy cannot replace the change that was
     * just made.
     */
    private boolean sendingPrefs = false;
    private SwitchCompat alertsToggle;

    private void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    private void showProgress() {
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Loading");
        progress.show();
    }

    public AlertPreferencesFragment() {
        // Required empty public constructor
    }

    private AlertType selectedAlertType;
    /**
     * Both are replaced with new objects on every getCategoriesAndPreferences call: categories
     * keeps category names in first-seen order, and preferences maps each name to its alert types.
     */
    private ArrayList<String> categories;
    private HashMap<String, ArrayList<AlertType>> preferences;
    private ListView listView;
    private AlertPreferencesAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             final Bundle savedInstanceState) {

        View view;
        // A global setting picks between two layouts; the code below expects the same view ids in
        // both.
        if (UniversalSettings.defaultLocationsLayout) {
            view = inflater.inflate(R.layout.fragment_force_phone_alert_preferences, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_alert_preferences, container, false);
        }

        this.alertToggleTextView = (TextView) view.findViewById(R.id.enable_alerts_text_view);
        this.emptyStateTextView = (TextView) view.findViewById(R.id.logged_out_message);
        this.emptyStateTextView.setTextColor(FontColorManager.getInstance(this.getActivity()).emptyStateTextViewColor);
        this.emptyStateTextView.setTypeface(FontColorManager.getInstance(this.getActivity()).emptyStateTextViewFont);
        this.header = (LinearLayout) view.findViewById(R.id.preferences_header);

        // With the toggle on, the header is hidden here and never shown again, since updateUI only
        // shows it when this setting is off.
        if (UniversalSettings.addRegisterToggleToPreferences) {
            this.header.setVisibility(View.GONE);

            LinearLayout toggleLayout = (LinearLayout) view.findViewById(R.id.toggle_registration_layout);
            toggleLayout.setBackgroundColor(FontColorManager.getInstance(this.getActivity()).preferencesCustomDisableAlertsBackgroundColor);
            toggleLayout.setVisibility(View.VISIBLE);
            this.toggleAlertsTextView = (TextView) view.findViewById(R.id.toggle_alerts_text_view);
            this.toggleAlertsTextView.setTextColor(FontColorManager.getInstance(this.getActivity()).preferencesCustomDisableAlertsTextViewColor);
            this.toggleAlertsTextView.setTypeface(FontColorManager.getInstance(this.getActivity()).preferencesCustomDisableAlertsTextViewFont);
            this.alertsToggle = (SwitchCompat) view.findViewById(R.id.alert_switch);

            this.alertsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Activation runs only when logged out, so updateUI checking the fresh
                        // switch of a logged-in user sends nothing.
                        if (NotificationsManager.getInstance(getActivity()).isLoggedIn()) {
                            return;
                        }
                        showProgress();
                        // The success and failure handlers do the same thing: close the dialog and
                        // refresh. updateUI then sets the switch from the real login state, so
                        // after a failed activation the switch goes back to unchecked.
                        NotificationsManager.getInstance(getActivity()).activeAndRegister(new CompletionHandler() {
                            @Override
                            public void handle() {
                                hideProgress();
                                updateUI();
                            }
                        }, new CompletionHandler() {
                            @Override
                            public void handle() {
                                hideProgress();
                                updateUI();
                            }
                        });
                    } else {
                        // Unchecking deactivates only a logged-in user, so updateUI unchecking the
                        // switch for a logged-out user sends nothing.
                        if (NotificationsManager.getInstance(getActivity()).isLoggedIn()) {
                            showProgress();
                            NotificationsManager.getInstance(getActivity()).deactivate(new CompletionHandler() {
                                @Override
                                public void handle() {
                                    hideProgress();
                                    updateUI();
                                }
                            }, new CompletionHandler() {
                                @Override
                                public void handle() {
                                    hideProgress();
                                    updateUI();
                                }
                            });
                        }
                    }
                }
            });
        }

        // listView is still null here, so on first creation this only builds the data, and
        // setupListViewAdapter below makes the adapter. If the view is recreated while the adapter
        // survives, this call pushes fresh data into that adapter instead.
        getCategoriesAndPreferences();

        this.alertPreferencesHeaderTextView = (TextView) view.findViewById(R.id.preferences_header_text_view);
        this.alertPreferencesHeaderTextView.setTextColor(FontColorManager.getInstance(this.getActivity()).alertPreferencesHeaderTextViewColor);
        this.alertPreferencesHeaderTextView.setTypeface(FontColorManager.getInstance(this.getActivity()).alertPreferencesHeaderTextViewFont);

        this.alertPreferencesInformationTextView = (TextView) view.findViewById(R.id.preferences_information_text_view);
        this.alertPreferencesInformationTextView.setTextColor(FontColorManager.getInstance(this.getActivity()).alertPreferencesInformationTextViewColor);
        this.alertPreferencesInformationTextView.setTypeface(FontColorManager.getInstance(this.getActivity()).alertPreferencesInformationTextViewFont);

        listView = (ListView) view.findViewById(R.id.listview);

        setupListViewAdapter();

        return view;
    }

    /**
     * Creates the adapter and its checkbox listener only once per fragment instance. Later calls
     * just bind the existing adapter to the current ListView, which is needed when the view is
     * inflated again and listView is a new widget.
     */
    private void setupListViewAdapter() {
        boolean createNewAdapter = (adapter == null);
        if (createNewAdapter) {
            this.adapter = new AlertPreferencesAdapter(getActivity(), this.categories, this.preferences, this.listView, false);

            final Fragment fragment = this;
            this.adapter.setChangeListener(new AlertPreferencesAdapter.AlertPreferencesAdapterChangeListener() {
                @Override
                public void toggledCheckBox(int position, boolean checked, AlertType alertType) {
                    // The local model is changed and rebuilt before the request is sent, so the
                    // list shows the new state at once. The failure handler only shows a dialog
                    // and leaves the local change as it is.
                    alertType.setSubscribed(checked);
                    NotificationsManager.getInstance(fragment.getActivity()).setAlertTypeEnabled(alertType.getCode(), checked);
                    Log.e("!", "SET ALERTS: (" + alertType.getCode() + ") " + checked);
                    getCategoriesAndPreferences();

                    sendingPrefs = true;
                    NotificationsManager.getInstance(fragment.getActivity()).updateSubscriptions(alertType, new CompletionHandler() {
                        @Override
                        public void handle() {
                            sendingPrefs = false;
                        }
                    }, new CompletionHandler() {
                        @Override
                        public void handle() {
                            sendingPrefs = false;
                            new AlertDialog.Builder(fragment.getActivity())
                                    .setTitle("Error")
                                    .setMessage("There was a problem updating your subscription.")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Do nothing
                                        }
                                    }).show();
                        }
                    });
                }
            });
        }
        this.adapter.setListView(listView);
        this.listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        // The screen is refreshed from stored data right away, then again when getSubscriptions
        // completes. The failure handler is null, so if the fetch fails the stored data stays on
        // screen.
        super.onResume();

        getCategoriesAndPreferences();
        updateUI();

        if  (!sendingPrefs) {
            NotificationsManager.getInstance(getActivity()).getSubscriptions(new CompletionHandler() {
                @Override
                public void handle() {
                    getCategoriesAndPreferences();
                    updateUI();
                }
            }, null);
        }
    }

    /**
     * Groups the activated location's subscriptions by category. For example, types A (category
     * X), B (Y) and C (X) give categories [X, Y] and preferences {X: [A, C], Y: [B]}; the order
     * follows how the subscriptions map iterates.
     */
    private void getCategoriesAndPreferences() {
        this.categories = new ArrayList<>();
        this.preferences = new HashMap<>();

        StnLocation activatedLocation = NotificationsManager.getInstance(getActivity()).getActivateLocation();

        // If there is no activated location, its uuid is null, or it has no subscriptions, both
        // collections stay empty and the adapter is given empty data.
        if (activatedLocation != null && activatedLocation.getUuid() != null) {
            if (activatedLocation.getSubscriptions() != null && activatedLocation.getSubscriptions().values().size() > 0) {
                for (AlertType alertType : activatedLocation.getSubscriptions().values()) {
                    if (!categories.contains(alertType.getCategory())) {
                        categories.add(alertType.getCategory());
                    }
                    ArrayList<AlertType> ats = preferences.get(alertType.getCategory());
                    if (ats == null) {
                        ats = new ArrayList<AlertType>();
                        preferences.put(alertType.getCategory(), ats);
                    }
                    ats.add(alertType);
                }
            }
        }
        // This creates the adapter only once a ListView exists; with neither a ListView nor an
        // adapter, only the collections are rebuilt.
        if (listView != null && adapter == null) {
            setupListViewAdapter();
        } else if (adapter != null) {
            adapter.setCategories(categories);
            adapter.setAlertTypes(preferences);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Must run after onCreateView, since it reads the adapter from listView and uses header and
     * emptyStateTextView. When logged in, the list is shown and the empty message hidden; when
     * logged out, the reverse.
     */
    private void updateUI() {
        ((AlertPreferencesAdapter) listView.getAdapter()).notifyDataSetChanged();
        if (NotificationsManager.getInstance(getActivity()).isLoggedIn()) {
            if (!UniversalSettings.addRegisterToggleToPreferences) {
                this.header.setVisibility(View.VISIBLE);
            }
            if (this.toggleAlertsTextView != null) {
                this.toggleAlertsTextView.setText(StringManager.getInstance(getActivity()).disableAlertsToggleText);
            }

            listView.setVisibility(View.VISIBLE);
            this.emptyStateTextView.setVisibility(View.GONE);
            if (this.alertsToggle != null) {
                // setChecked fires the switch listener, and the login checks in that listener make
                // these calls send nothing.
                this.alertsToggle.setChecked(true);
            }
        } else {
            if (this.toggleAlertsTextView != null) {
                this.toggleAlertsTextView.setText(StringManager.getInstance(getActivity()).enableAlertsToggleText);
            }
            this.header.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            this.emptyStateTextView.setVisibility(View.VISIBLE);
            if (this.alertsToggle != null) {
                this.alertsToggle.setChecked(false);
            }
        }
    }

    /**
     * A null alert type shows an empty description. No layout here has a details text view, so
     * detailsPreferenceTextView stays null and only the selection is kept.
     */
    public void setSelectedAlertType(AlertType selectedAlertType){
        this.selectedAlertType = selectedAlertType;
        if (this.detailsPreferenceTextView != null)
            this.detailsPreferenceTextView.setText(selectedAlertType == null ? "" : selectedAlertType.getDescription(getActivity()));
    }

    /**
     * Adapter callback for a tapped alert type; it only records the selection.
     */
    @Override
    public void itemClicked(AlertType data) {
        setSelectedAlertType(data);
    }
}
