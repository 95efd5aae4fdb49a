/*
 * Lists stored alerts in a SwipeListView, building a new AlertInboxAdapter from getAlerts on view
 * creation, resume, refresh and every deletion. Tapping a row's front view opens
 * AlertDetailsActivity, or passes the alert to an AlertsInboxFragmentListener if one is set. The
 * swipe listener blocks swiping on rows without an alert, and sizes each row's swipe menu from
 * orientation, screen width and whether the alert has locations with phone numbers. As the
 * adapter's ArticleCellAdapterListener, the fragment handles share, dial, delete and the seven-day
 * auto-delete preference.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Displays a list of alerts (alerts inbox).
 */
public class AlertsListFragment extends Fragment implements ArticleCellAdapterListener {
    protected SwipeListView listView;
    protected AlertInboxAdapter adapter;
    protected View bottomBorder;
    protected TextView noAlertsTextView;
    /**
     * Copied into each new adapter, so orientation survives the frequent adapter rebuilds.
     */
    private boolean isLandscape;
    /**
     * Holds the last text built by selectedShare.
     */
    private String emailText;
    /**
     * When null, row taps open AlertDetailsActivity directly; when set, the listener receives the
     * alert instead.
     */
    private AlertsInboxFragmentListener alertsInboxFragmentListener;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alerts_today_inbox, container, false);

        bottomBorder = view.findViewById(R.id.bottom_border);
        noAlertsTextView = (TextView) view.findViewById(R.id.no_alerts_text_view);
        listView = (SwipeListView)view.findViewById(R.id.listview);
        listView.setDivider(null);

        setupAdapter();
        setupSwipeListener();

        return view;
	}

    protected void setupSwipeListener() {
        // The activity is captured once when the listener is installed and is used later by every
        // width calculation.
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
                // Navigation happens first, then the tapped row is marked selected on the current
                // adapter and the list is redrawn.
                goToDetails(position);
                adapter.setSelectedRow(position);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onClickBackView(int position) {

            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {

            }

            @Override
            public int onChangeSwipeMode(int position) {
                Alert alert = adapter.getAlert(position);
                // rows without an alert can't be swiped
                return alert == null ? 0 : 3;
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
                // Landscape uses a fixed 540; portrait passes the screen width in pixels through
                // Util.adjustWidthToDpi. Then 132 is subtracted for three icons, or 86 for two,
                // and the value is converted back with Util.adjustedDpiWidthToPixels. For example,
                // in landscape without a phone this gives 540 - 86 = 454 before conversion.
                Alert alert = adapter.getAlert(position);
                int width;
                if(alert != null) {
                    if(isLandscape) {
                        width = 540;
                    } else {
                        width = Util.adjustWidthToDpi(finalActivity.getApplicationContext().getResources().getDisplayMetrics().widthPixels, finalActivity);
                    }
                    boolean isPhone = getResources().getBoolean(R.bool.portrait_only);
                    // The third icon counts only where the portrait_only resource is true and the
                    // alert has at least one location with a phone.
                    boolean hasPhone = alert != null && isPhone && alert.getLocationsWithPhone(finalActivity) != null && alert.getLocationsWithPhone(finalActivity).size() > 0;
                    if(hasPhone) {
                        width -= 132; //3 list item icons
                    } else {
                        width -= 86; //2 list item icons
                    }
                    width = Util.adjustedDpiWidthToPixels(width, finalActivity);
                } else {
                    width = 0;
                }
                return width;
            }
        });

    }


    public int convertDpToPixel(float dp){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Scales by densityDpi / 160 and truncates; for example, 10 dp at 480 dpi gives 30 px, and
        // at 240 dpi gives 15 px.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    @Override
	public void onResume() {
		super.onResume();
		// Rebuilding on resume picks up alerts that were stored or removed while the fragment was
		// paused.
		refresh();
	}

    public void refresh() {
        setupAdapter();
    }

    /**
     * Overridable source of rows; setupAdapter always reads through this method.
     */
    protected List<Alert> getAlerts() {
        return AlertStorageManager.getInstance(getActivity()).getAlerts();
    }


    private void goToDetails(int index) {
        Alert alert = adapter.getAlert(index);
        // With a listener set, the alert is passed even when it is null; without one, a null alert
        // does nothing.
        if(alertsInboxFragmentListener == null) {
            if(alert != null) {
                Intent intent = new Intent(getActivity(), AlertDetailsActivity.class);
                intent.putExtra("alert", alert);
                this.getActivity().startActivity(intent);
            }
        } else {
            alertsInboxFragmentListener.selectedAlert(alert);
        }
    }

    protected void setupAdapter() {
        // A fresh adapter each time, so a selected row set on the old adapter is dropped.
        adapter = new AlertInboxAdapter(getActivity(), R.layout.cell_alert_inbox, getAlerts());
        adapter.setAdapterListener(this);
        adapter.setLandscape(isLandscape);
        listView.setAdapter(adapter);
    }

    public void setIsLandscape(boolean isLandscape) {
        this.isLandscape = isLandscape;
        // Before onCreateView there is no adapter; the stored value is then applied by the next
        // setupAdapter.
        if(adapter != null) {
            adapter.setLandscape(isLandscape);
        }
    }

    private void deleteOldAlerts() {
        final Activity finalActivity = getActivity();
        List<Alert> alerts = AlertStorageManager.getInstance(finalActivity).getAlerts();
        ArrayList<Alert> toDelete = new ArrayList<Alert>();
        for (Alert alert : alerts){
            // 604800000 ms is 7 × 24 × 3600 × 1000, or seven days, and the comparison is strict.
            // An alert eight days old (691200000 ms) is deleted, while one exactly seven days old
            // is kept.
            if (new Date().getTime() - alert.getIssueDate().getTime() > 604800000L){
                toDelete.add(alert);
            }
        }
        // Deleting in a second pass keeps the first loop from iterating a list that deleteAlert
        // might change.
        for (Alert alert : toDelete){
            AlertStorageManager.getInstance(finalActivity).deleteAlert(alert);
        }
        setupAdapter();
    }

    @Override
    public void selectedShare(Alert alert, int position) {
        //share the Alert info.
        AlertType type =  alert.getAlertType(getActivity());
        String alertTypeTitle ="";
        // The title stays empty when the alert type or its title is null.
        if (type != null) {
            if(type.getAlertTitle(getActivity()) != null) {
                alertTypeTitle = type.getAlertTitle(getActivity());
            }
        }
        // The BTI is appended only when it is nonzero.
        if (alert.getBti() != 0.0f) {
            emailText = StringManager.getInstance(getActivity()).alertDetailsAText + alertTypeTitle + " was issued for this location " + alert.getFormattedTimeAgoString() + " with a BTI of " + alert.getBti();
        }
        else {
            emailText = StringManager.getInstance(getActivity()).alertDetailsAText + alertTypeTitle + " was issued for this location " + alert.getFormattedTimeAgoString();
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "A Safety Net Alert has been issued");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
        startActivity(Intent.createChooser(sharingIntent,"Share via"));
    }

    @Override
    public void changedDeleteSevenDays(boolean isChecked) {
        // Checking deletes old alerts right away; unchecking only stores false.
        if (isChecked) {
            deleteOldAlerts();
            setupAdapter();
        }
        SharedPreferences prefs = getActivity().getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("deleteAfter7Days", isChecked);
        // commit writes synchronously before the list is redrawn.
        editor.commit();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void selectedPhone(Alert alert, int position){

        final List<StnLocation> locations = alert.getLocationsWithPhone(getActivity());
        // With exactly one location, its number is dialled directly; ACTION_DIAL opens the dialer
        // with the number but does not place the call. Any other count, including zero, goes to
        // the dialog branch, which with zero locations shows only a title.
        if (locations.size() == 1){
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + locations.get(0).getPhone()));
            startActivity(callIntent);
        }
        else{
            int i = 0;
            // Titles are filled in the same order as locations, so the clicked index picks the
            // matching location.
            CharSequence[] titles = new CharSequence[locations.size()];
            for (StnLocation location : locations){
                titles[i] = location.getName();
                i++;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Select location to call:");

            builder.setItems(titles, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    StnLocation location = locations.get(which);
                    Intent call = new Intent(Intent.ACTION_DIAL);
                    String number = location.getPhone();
                    call.setData(Uri.parse("tel:" + number));
                    startActivity(call);
                }});
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void selectedDelete(Alert alert, int position) {
        AlertStorageManager.getInstance(getActivity()).deleteAlert(alert);
        // The adapter is rebuilt from storage so the deleted row disappears.
        setupAdapter();
        adapter.notifyDataSetChanged();
    }

    public AlertsInboxFragmentListener getAlertsInboxFragmentListener() {
        return alertsInboxFragmentListener;
    }

    public void setAlertsInboxFragmentListener(AlertsInboxFragmentListener alertsInboxFragmentListener) {
        this.alertsInboxFragmentListener = alertsInboxFragmentListener;
    }
}
