/*
 * Hosts either the alerts tab container or a settings screen in a single fragment slot with id
 * alerts_container_fragment. Which one appears depends on whether NotificationsManager reports a
 * login when onCreate runs. While settings is showing, its logged-in handler swaps in an
 * AlertsContainerFragment, and the flags fragmentAdded and showingAlerts decide between add and
 * replace and whether the options menu appears. A restored activity adds no fragment, so
 * containerFragment is recovered from the fragment manager in onResume and onActivityResult.
 * Results other than request 282 go to the locations fragment, but only while the locations tab is
 * current.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AlertsContainerActivity extends ActionBarActivity {
    /**
     * Set once a fragment has been placed in the slot, so that every later placement uses replace
     * instead of add.
     */
    private boolean fragmentAdded = false;
    /**
     * Becomes true when showAlertsContainer runs, including on restore, and stays true; it gates
     * the options menu and the container lookup.
     */
    private boolean showingAlerts = false;
    /**
     * Null until showAlertsContainer adds a new container or findRestoredContainerFragment finds
     * the restored one, so every use checks for null.
     */
    private AlertsContainerFragment containerFragment = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alerts_container);
        // The returned instance is not kept; only the call is made here, before either screen is
        // set up.
        AlertStorageManager.getInstance(this);

        // if logged in, show alerts tab bar container
        // if not, show settings
        boolean isLoggedIn = NotificationsManager.getInstance(this).isLoggedIn();
        if (isLoggedIn) {
            showAlertsContainer(savedInstanceState);
        } else {
            showSettings(savedInstanceState);
        }

        if (getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Replaces the standard title with a custom view that shows the activity title, using the
        // typeface, colour and size (in sp) from FontColorManager.
        if (UniversalSettings.centerToolbarTitleText) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.center_toolbar);
            TextView textview = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title);
            textview.setText(getTitle());
            textview.setTypeface(FontColorManager.getInstance(this).toolbarTextTypeface);
            textview.setTextColor(FontColorManager.getInstance(this).toolbarTextColor);
            textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontColorManager.getInstance(this).toolbarTextSize);
            textview.invalidate();
        }
        // When enabled, the up arrow is shown; onOptionsItemSelected turns it into a back press.
        if (UniversalSettings.backButtonAlertsContainer) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        // The menu is inflated only after the alerts container is showing, and not when the
        // register toggle is placed in preferences instead. The invalidateOptionsMenu call in
        // showAlertsContainer reruns this after the switch from settings.
        if (showingAlerts && !UniversalSettings.addRegisterToggleToPreferences) {
            inflater.inflate(R.menu.alerts_container_menu, menu);
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
		int id = item.getItemId();
		// The settings item opens SettingsActivity with a flag marking where it came from, and
		// reports the item as handled.
		if (id == R.id.settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("fromAlertsContainerActivity", true);
			startActivity(intent);
		} else {
            // The up button acts as a back press, and the item is still passed to super, whose
            // return value becomes the result.
            if (id == android.R.id.home) {
                onBackPressed();
            }
            result = super.onOptionsItemSelected(item);
        }

		return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// For request 282, a successful result whose ADDED_NEW_LOC extra is true shows an
		// informational dialog; its button only dismisses it.
		case 282:
			if (resultCode == RESULT_OK) {
				boolean addedNewLoc = data.getBooleanExtra("ADDED_NEW_LOC", false);
				if (addedNewLoc) {
					new AlertDialog.Builder(this)
			        .setMessage(StringManager.getInstance(this).addLocationPopupMessage)
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            }
			        })
			     .show();
					
				}
			}
			break;
		default:
            // After a restore the result arrives before onResume, so the container is looked up
            // here too.
            findRestoredContainerFragment();
            // Every other result is forwarded to the locations fragment, and only while the
            // Locations tab (index 1, or 0 without the inbox) is current.
            if (containerFragment != null && containerFragment.getCurrentTabIndex() == (getIntent().getBooleanExtra("removeInbox", false) ? 0 : 1)) {
                AlertLocationsFragment fragment = containerFragment.getLocationFragment();
			    if (fragment != null) {
				    fragment.onActivityResult(requestCode, resultCode, data);
			    }
            }
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        NotificationsManager.getInstance(this).ping();
        findRestoredContainerFragment();
	}

    /**
     * On restore, onCreate adds no new fragment, so the reference is looked up from the fragment
     * manager.
     */
    private void findRestoredContainerFragment() {
        // The lookup happens only while alerts are shown and no reference is held yet, so a
        // settings screen in the slot is never cast.
        if (containerFragment == null && showingAlerts) {
            containerFragment = (AlertsContainerFragment) getSupportFragmentManager().findFragmentById(R.id.alerts_container_fragment);
        }
    }

    private void showSettings(Bundle savedInstanceState) {
        // create empty frame layout
        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.alerts_container_fragment);
        // Replaces the layout set in onCreate with a bare full-screen frame carrying the same
        // container id.
        setContentView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // A non-null bundle means the fragment manager is restoring the previous fragment, so no
        // new one is created here.
        if (savedInstanceState == null) {
            SettingsFragment newFragment = new SettingsFragment();

            // add settings fragment to frame layout
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (!fragmentAdded) {
                transaction.add(R.id.alerts_container_fragment, newFragment).commit();
                fragmentAdded = true;
            } else {
                transaction.replace(R.id.alerts_container_fragment, newFragment).commit();
            }

            // when we get back from being successfully logged in, we want to switch out to the
            // alerts tab layout
            newFragment.setOnLoggedInHandler(new CompletionHandler() {
                public void handle() {
                    showAlertsContainer(null);
                }
            });
        } else if (getSupportFragmentManager().findFragmentById(R.id.alerts_container_fragment) instanceof SettingsFragment) {
            // The restored settings fragment needs the handler again, and the container then
            // replaces it.
            fragmentAdded = true;
            ((SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.alerts_container_fragment)).setOnLoggedInHandler(new CompletionHandler() {
                public void handle() {
                    showAlertsContainer(null);
                }
            });
        }
    }

	private void showAlertsContainer(Bundle savedInstanceState) {
        // Set before the bundle check so a restored activity still counts as showing alerts for
        // the menu and the container lookup.
        showingAlerts = true;

		if (savedInstanceState == null) {
            Fragment newFragment = new AlertsContainerFragment();

	        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The first placement adds into the empty slot; after settings has occupied it, the
            // same slot is replaced.
            if (!fragmentAdded) {
                fragmentAdded = true;
                transaction.add(R.id.alerts_container_fragment, newFragment).commit();
            } else {
                // If we're returning from the settings activity after having changed push
                // notification enabled status, "replace" will show the alerts container again
                transaction.replace(R.id.alerts_container_fragment, newFragment).commit();
                this.invalidateOptionsMenu();
            }
            // Kept so that onActivityResult can reach the container's current tab and locations
            // fragment without a lookup.
            containerFragment = (AlertsContainerFragment) newFragment;

            // removeInbox is called right after commit, which runs later, so the fragment only
            // records the flag and its tab host setup reads it when the view is created.
            boolean removeInbox = getIntent().getBooleanExtra("removeInbox", false);
            if (removeInbox) {
                containerFragment.removeInbox();
            }
        }
	}
}
