/*
 * Builds a FragmentTabHost with inbox, locations and preferences tabs, where the locations tab
 * class depends on UniversalSettings.defaultLocationsLayout. When removeInbox has been called,
 * every later tab position shifts down by one, so each index calculation checks removedInbox. A
 * tab chosen before the view exists is parked in showTabIndexOnStart and applied by setupTabHost.
 * A tab change recolours the labels and records currentTabIndex, which the host activity reads,
 * and a static flag set by showInboxOnLoad is consumed on the next onResume to jump to the inbox.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

public class AlertsContainerFragment extends Fragment {
	/**
	 * Static, so it is shared by every instance and stays set until any one of them resumes.
	 */
	private static boolean showInboxOnResume = false;
	
	/**
	 * Set in onAttach; used for strings and for invalidating the host's options menu.
	 */
	private FragmentActivity context;
	private FragmentTabHost tabHost = null;
    private boolean tabHostSetup = false;

	/**
	 * -1 means no pending tab; any other value is selected and reset to -1 by setupTabHost.
	 */
	private int showTabIndexOnStart = -1;
    private boolean removedInbox = false;
    /**
     * Updated by the tab change listener only; the activity compares it with the locations index
     * before forwarding results.
     */
    private int currentTabIndex = 0;
	
	public static void showInboxOnLoad() {
		showInboxOnResume = true;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View view = inflater.inflate(R.layout.fragment_alerts_container, container, false);
        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);

        // Runs on every view creation, so a recreated view gets its tabs and initial selection
        // again.
        setupTabHost();

        return view;
	}

    private void setupTabHost() {
        // Tabs are added in the order inbox, locations, preferences; all index arithmetic in this
        // class assumes those positions.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        if (!removedInbox) {
            tabHost.addTab(tabHost.newTabSpec("inbox").setIndicator(getTabIndicator(getActivity(), StringManager.getInstance(context).containerTabInboxText)),
                    (Class<?>) AlertInboxFragment.class, null);
        }
        if (UniversalSettings.defaultLocationsLayout) {
            tabHost.addTab(tabHost.newTabSpec("locations").setIndicator(getTabIndicator(getActivity(), StringManager.getInstance(context).containerTabLocationsText)),
                    (Class<?>) AlertDefaultLocationsFragment.class, null);
        } else {
            tabHost.addTab(tabHost.newTabSpec("locations").setIndicator(getTabIndicator(getActivity(), StringManager.getInstance(context).containerTabLocationsText)),
                    (Class<?>) AlertLocationsFragment.class, null);
        }
        tabHost.addTab(tabHost.newTabSpec("preferences").setIndicator(getTabIndicator(getActivity(), StringManager.getInstance(context).containerTabPreferencesText)),
                (Class<?>) AlertPreferencesFragment.class, null);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Any tag other than locations or preferences, which here means inbox, maps to 0;
                // for example, with the inbox removed, "preferences" gives 1.
                int index = 0;
                if (tabId.equals("locations")) {
                    index = removedInbox ? 0 : 1;
                } else if (tabId.equals("preferences")) {
                    index = removedInbox ? 1 : 2;
                }
                currentTabIndex = index;
                updateTabHostTextColor(index);
            }
        });

        // A pending index from showInbox, showLocations or showPreferences wins; otherwise the
        // locations tab opens, at index 1, or 0 without the inbox.
        if (showTabIndexOnStart >= 0) {
            updateTabHostTextColor(showTabIndexOnStart);
            tabHost.setCurrentTab(showTabIndexOnStart);
            showTabIndexOnStart = -1;
        } else {
            updateTabHostTextColor(removedInbox ? 0 : 1);
            tabHost.setCurrentTab(removedInbox ? 0 : 1);
        }

        tabHost.getTabWidget().setDividerDrawable(null);

        tabHostSetup = true;
    }

	public AlertLocationsFragment getLocationFragment() {
		// The tag matches the tab spec tag; the result is null until the tab host has created that
		// tab's fragment.
		return (AlertLocationsFragment) getChildFragmentManager().findFragmentByTag("locations");
	}

    public void removeInbox() {
        removedInbox = true;
        // If the tabs already exist, setupTabHost runs again with the flag set; otherwise the flag
        // is read later when the view is created.
        if (tabHostSetup) {
            setupTabHost();
        }
    }

    @Override
    public void onAttach(Activity activity) {
    	// The host must be a FragmentActivity, or this cast throws.
    	context = (FragmentActivity) activity;
    	super.onAttach(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getLocationFragment() != null) {
            getLocationFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

	@Override
	public void onResume() {
		super.onResume();

        // Re-checked on each resume so the tabs cannot be switched after a logout.
        tabHost.getTabWidget().setEnabled(NotificationsManager.getInstance(getActivity()).isLoggedIn()); //in case we've logged out
		context.invalidateOptionsMenu();
		if (showInboxOnResume) {
			// Cleared before showInbox so the request is acted on once.
			showInboxOnResume = false;
			showInbox();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.alerts_container_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
		int id = item.getItemId();
		if (id == R.id.settings) {
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.putExtra("fromAlertsContainerActivity", true);
			startActivity(intent);
		} else {
            result = super.onOptionsItemSelected(item);
        }

		return result;
	}

    public int getCurrentTabIndex() {
        return currentTabIndex;
    }

    /*
    * Selects the Inbox tab (index 0), or remembers it for when the tab host is set up.
    * Does nothing if the Inbox tab has been removed.
    */
	public void showInbox() {
        if (!removedInbox) {
    		if (tabHost != null) {
                // Colours are set directly because TabHost does not call the change listener when
                // the requested tab is already current.
                updateTabHostTextColor(0);
    			tabHost.setCurrentTab(0);
    		} else {
    			showTabIndexOnStart = 0;
    		}
        }
	}
	public void showLocations() {
		// Without the inbox, locations is index 0 and preferences index 1.
		int index = removedInbox ? 0 : 1;
		if (tabHost != null) {
            updateTabHostTextColor(index);
			tabHost.setCurrentTab(index);
		} else {
			showTabIndexOnStart = index;
		}
	}
	public void showPreferences() {
		int index = removedInbox ? 1 : 2;
		if (tabHost != null) {
            updateTabHostTextColor(index);
			tabHost.setCurrentTab(index);
		} else {
			showTabIndexOnStart = index;
		}
	}

	/**
	 * Iterates over 2 or 3 tab views, depending on removedInbox; for example, with the inbox
	 * present and index 2, tabs 0 and 1 get containerTabFontColor and tab 2 the selected colour.
	 * The tabs must already be added.
	 */
	private void updateTabHostTextColor(int index) {
		for (int i = 0; i < (removedInbox ? 2 : 3); i++) {
			View view = tabHost.getTabWidget().getChildTabViewAt(i);
		    TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setTextSize(FontColorManager.getInstance(getActivity()).containerTabFontSize);
		    if (i == index) {
		    	textView.setTextColor(FontColorManager.getInstance(getActivity()).containerTabSelectedFontColor);
		    } else {
		    	textView.setTextColor(FontColorManager.getInstance(getActivity()).containerTabFontColor);
		    }
		}
	}

    private View getTabIndicator(Context context, String title) {
        // Inflated without a parent; the tab host attaches the view as the tab's indicator.
        View view = LayoutInflater.from(context).inflate(R.layout.container_tab_layout, null);
        if (UniversalSettings.darkBlueTabSelector) {
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.container_layout_root_layout);
            ll.setBackgroundResource(R.drawable.container_tab_indicator_dark);
        }
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }
}
