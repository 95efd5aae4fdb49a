/*
 * Builds the inbox list from alerts split into "today" (not older than 24 hours) and "recent"
 * (older), each sorted newest first. The rows are a today header, then today's alerts or one
 * placeholder, then the recent header, then recent alerts or one placeholder. getCount,
 * getItemViewType and getAlert must all use this same index layout, so changing one means changing
 * all three. Row button taps and the header checkbox are passed on to an
 * ArticleCellAdapterListener. The owner sets selectedRow and isLandscape, which change how rows
 * are highlighted.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlertInboxAdapter extends BaseAdapter {

    /**
     * Changes row colors and enables the selected-row highlight; set through setLandscape.
     */
    private boolean isLandscape = false;
    private LayoutInflater inflater;
    /**
     * Alerts not older than 24 hours, newest first. They fill the rows from position 1 on.
     */
    private List<Alert> todayAlerts;
    /**
     * Alerts older than 24 hours, newest first. They follow the recent header.
     */
    private List<Alert> recentAlerts;
    private Activity context;
    /**
     * Position of the highlighted row in landscape. -1 matches no position, so nothing is
     * highlighted.
     */
    private int selectedRow = -1;
    private ArticleCellAdapterListener adapterListener;

	/**
	 * resourceId is not used. The list passed in is sorted in place, so the caller sees its own
	 * list reordered.
	 */
	public AlertInboxAdapter(Activity fragment, int resourceId, List<Alert> resourceList) {
        sortAlerts(resourceList);
        inflater = LayoutInflater.from(fragment);
        context = fragment;
	}

    private void sortAlerts(List<Alert> resourceList) {
        //Sort alerts according to issueDate descending

        Collections.sort(resourceList, new Comparator<Alert>() {
            @Override
            public int compare(Alert lhs, Alert rhs) {
                // rhs before lhs gives descending order, so the newest issue date comes first.
                return rhs.getIssueDate().compareTo(lhs.getIssueDate());
            }
        });

        List<Alert> today = new ArrayList<Alert>();
        List<Alert> recent = new ArrayList<Alert>();

        for (Alert alert : resourceList) {
            // Each alert goes to exactly one of the two lists, keeping the sorted order.
            if (alert.isOlderThan24Hours()) {
                recent.add(alert);
            }
            else {
                today.add(alert);
            }
        }

        this.todayAlerts = today;
        this.recentAlerts = recent;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the four values getItemViewType returns (0 to 3). The list recycles a
        // convertView only into rows of the same type, which is why getView can cast the tags it
        // finds.
        return 4;
    }


    @Override
    public int getItemViewType(int position) {

        int TODAY_HEADER = 0;
        int TODAY_ALERT = 1;
        int FUTURE_HEADER = 2;
        int EMPTY_FUTURE_HEADER = 3;

        // Example with 2 today and 3 recent alerts: 0 is the today header, 1 and 2 are alerts, 3
        // (2 + 1) is the recent header, and 4 to 6 are alerts. With today empty, position 1 is the
        // placeholder and the recent header moves to 2.
        if (position == 0) {
            return TODAY_HEADER;
        }
        else if (position == (todayAlerts.size() == 0 ? 1 : todayAlerts.size()) + 1) {
            return FUTURE_HEADER;
        }
        else if (position == 1 && todayAlerts.size() == 0){
            return EMPTY_FUTURE_HEADER;
        }
        else {
            // With no recent alerts, the single row after the recent header is a placeholder.
            // Example: with today empty, disp = 1 + 2 = 3.
            if (recentAlerts.size() == 0) {
                int disp = (todayAlerts.size() == 0 ? 1 : todayAlerts.size()) + 2;
                if (position == disp) {
                    return EMPTY_FUTURE_HEADER;
                }
            }

            // Type 1 covers alerts in both sections, not only today's.
            return TODAY_ALERT;
        }

    }

    @Override
    public int getCount() {
        // Each section takes at least one row, because an empty section shows a placeholder.
        // Example: 2 today and 3 recent give (2 + 2) + 3 = 7 rows; with none at all, (1 + 2) + 1 =
        // 4.
        int today = (todayAlerts.size() == 0 ? 1 : todayAlerts.size()) + 2; //2 is to account for 2 headers today and future
        int future = (recentAlerts.size() == 0 ? 1 : recentAlerts.size());

        return today + future;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item object; callers get the alert at a position through getAlert.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        if (type == 1) { //Alert Cell
            ViewHolder holder;

            if(convertView == null) {
                // Children are looked up and styled only once per inflated row, and the holder is
                // kept in the tag for reuse.
                convertView = inflater.inflate(R.layout.cell_alert_inbox, null);

                holder = new ViewHolder();
                holder.locationImageContainerLayout = (RelativeLayout) convertView.findViewById(R.id.location_image_container_layout);
                holder.btiLayout = (RelativeLayout) convertView.findViewById(R.id.bti_layout);
                holder.locationImageView = (ImageView) convertView.findViewById(R.id.image_view);
                holder.locationTextView = (TextView) convertView.findViewById(R.id.alert_location_text_view);
                holder.locationTextView.setTextColor(FontColorManager.getInstance(context).alertLocationTextViewColor);
                holder.locationTextView.setTypeface(FontColorManager.getInstance(context).alertLocationTextViewFont);

                holder.alertTitleTextView = (TextView) convertView.findViewById(R.id.alert_type_text_view);
                holder.alertTitleTextView.setTypeface(FontColorManager.getInstance(context).alertTypeCellTextViewFont);

                holder.btiTextView = (TextView) convertView.findViewById(R.id.bti_text_view);
                holder.btiTextView.setTextColor(FontColorManager.getInstance(context).btiTextViewColor);
                holder.btiTextView.setTypeface(FontColorManager.getInstance(context).btiTextViewFont);

                holder.issueDateTextView = (TextView) convertView.findViewById(R.id.issue_date_text_view);
                holder.issueDateTextView.setTextColor(FontColorManager.getInstance(context).alertTimeTextViewColor);
                holder.issueDateTextView.setTypeface(FontColorManager.getInstance(context).alertTimeTextViewFont);

                holder.unreadMarkerImageView = (ImageView) convertView.findViewById(R.id.unread_marker);

                holder.frontBackground = (LinearLayout) convertView.findViewById(R.id.front);

                holder.multiLocation1ImageView = (ImageView) convertView.findViewById(R.id.multi_rec1);
                holder.multiLocation2ImageView = (ImageView) convertView.findViewById(R.id.multi_rec2);

                holder.phoneButton = (ImageButton) convertView.findViewById(R.id.phone_button);
                holder.shareButton = (ImageButton) convertView.findViewById(R.id.share_button);
                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete_button);



                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Alert alert = getAlert(position);

            AlertType alertType = alert.getAlertType(context);
            if (alertType != null) {
                holder.alertTitleTextView.setText(alertType.getAlertTitle(context));
            }
            // The BTI label is always filled in, but it stays hidden below unless the value is
            // above zero.
            holder.btiTextView.setText("BTI " + alert.getBti());

            StnLocation location = alert.getLocation(context);

            // The image of the alert the row showed before is cleared, and a late image is set
            // only while the row still shows this alert.
            holder.locationImageView.setImageDrawable(null);
            holder.locationImageView.setTag(alert);

            if ( location != null) {
                final ViewHolder finalHolder = holder;
                alert.getFirstLocationImage(context, new ImageCompletionHandler() {
                    @Override
                    public void handle(Bitmap bitmap) {
                        final Bitmap finalBitmap = bitmap;
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (finalHolder.locationImageView.getTag() == alert) {
                                    finalHolder.locationImageView.setImageBitmap(finalBitmap);
                                }
                            }
                        });
                    }
                });
            }

            if (alert.getLocations(context).size() > 1) {
                holder.multiLocation1ImageView.setVisibility(View.VISIBLE);
                holder.multiLocation2ImageView.setVisibility(View.VISIBLE);
            }
            else {
                holder.multiLocation1ImageView.setVisibility(View.GONE);
                holder.multiLocation2ImageView.setVisibility(View.GONE);
            }

            holder.locationTextView.setText(alert.getLocationsListString(context));
            holder.unreadMarkerImageView.setVisibility(alert.isRead() ? View.INVISIBLE : View.VISIBLE);
            // Read rows get #F4F4F4 in portrait and #FFFFFF in landscape; unread rows are always
            // #FFFFFF. The title uses the read color only when the alert is read and the view is
            // not landscape.
            holder.frontBackground.setBackgroundColor(alert.isRead() ? (isLandscape? Color.parseColor("#FFFFFF") : Color.parseColor("#F4F4F4")) : Color.parseColor("#FFFFFF"));
            holder.alertTitleTextView.setTextColor(alert.isRead() && !isLandscape ? FontColorManager.getInstance(context).alertTypeCellTextViewReadColor : FontColorManager.getInstance(context).alertTypeCellTextViewUnreadColor);

            // The selected row's colors replace the ones just set, and only in landscape.
            if (isLandscape) {
                if (position == selectedRow) {
                    holder.frontBackground.setBackgroundColor(Color.parseColor("#E7F9FF"));
                    holder.alertTitleTextView.setTextColor(Color.parseColor("#34B5E5"));
                }
            }

            if (alert.getBti() > 0) {
                holder.btiTextView.setVisibility(View.VISIBLE);
                holder.btiLayout.setVisibility(View.VISIBLE);
            }
            else {
                holder.btiTextView.setVisibility(View.GONE);
                holder.btiLayout.setVisibility(View.GONE);
            }

            // Position and alert are captured for the listeners below. They are set again on every
            // bind, so a recycled row never reports the alert it showed before.
            final int finalPosition = position;

            // The phone button is shown only when this resource flag is true and the alert has a
            // location with a phone number.
            boolean landscape = context.getResources().getBoolean(R.bool.portrait_only) ;

            if (alert.associatedLocationHasPhone(context) && landscape) {
                holder.phoneButton.setVisibility(View.VISIBLE);
            }
            else {
                holder.phoneButton.setVisibility(View.GONE);
            }

            holder.phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapterListener != null) {
                        adapterListener.selectedPhone(alert, finalPosition);
                    }
                }
            });

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapterListener != null) {
                        adapterListener.selectedShare(alert, finalPosition);
                    }
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapterListener != null) {
                        adapterListener.selectedDelete(alert, finalPosition);
                    }
                }
            });

            // Filled on every bind, so the relative time is current only as of the last time the
            // row was drawn.
            holder.issueDateTextView.setText(alert.getFormattedTimeAgoString());

        }
        else if (type == 0) { //Today alerts heading

            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            if (convertView == null) {
                // Only the styling is done here; the header text comes from the layout.
                convertView = inflater.inflate( R.layout.cell_alert_inbox_header_today, parent, false );
                HeaderViewHolder holder = new HeaderViewHolder();
                holder.headerTextView = (TextView)convertView.findViewById( R.id.header_title );
                holder.headerTextView.setTextColor(FontColorManager.getInstance(context).headerTitleTextViewColor);
                holder.headerTextView.setTypeface((FontColorManager.getInstance(context).headerTitleTextViewFont));
                convertView.setTag( holder );
            }
        }
        else if (type == 2) { //Recent alerts heading

            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            if (convertView == null) {
                // The recent header is inflated through a clone of the inflater that carries the
                // AppCompat Light theme, so its views, the checkbox among them, are styled by that
                // theme.
                Context contextThemeWrapper =  new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light);
                LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
                convertView = localInflater.inflate(R.layout.cell_alert_inbox_header_recent, parent, false);

                RecentHeaderViewHolder holder = new RecentHeaderViewHolder();
                holder.recentHeaderTextView = (TextView)convertView.findViewById( R.id.header_title);
                holder.recentHeaderTextView.setTextColor(FontColorManager.getInstance(context).recentHeaderTitleTextViewColor);
                holder.recentHeaderTextView.setTypeface((FontColorManager.getInstance(context).recentHeaderTitleTextViewFont));
                holder.deleteSevenDays = (CheckBox) convertView.findViewById( R.id.delete_alerts_checkbox );
                holder.deleteExpiredAlertsTextView = (TextView) convertView.findViewById( R.id.delete_expired_alerts_text);
                holder.deleteExpiredAlertsTextView.setTextColor(FontColorManager.getInstance(context).deleteExpiredAlertsTextViewColor);
                holder.deleteExpiredAlertsTextView.setTypeface((FontColorManager.getInstance(context).deleteExpiredAlertsTextViewFont));
                convertView.setTag( holder );


            }

            RecentHeaderViewHolder holder = (RecentHeaderViewHolder)convertView.getTag();

            // The checkbox shows the stored "deleteAfter7Days" preference, false by default. The
            // adapter never writes that preference; it only reports changes to the listener.
            SharedPreferences sp = context.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
            boolean isDeleteOn = sp.getBoolean("deleteAfter7Days", false);
            holder.deleteSevenDays.setChecked(isDeleteOn);

            holder.deleteSevenDays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (adapterListener != null) {
                        adapterListener.changedDeleteSevenDays(isChecked);
                    }
                }
            });
        }
        else { //no alerts today or future
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_alert_no_alerts, parent, false);
                NoAlertsViewHolder holder = new NoAlertsViewHolder();
                holder.noAlertsTextView = (TextView) convertView.findViewById((R.id.no_alerts_text_view));
                holder.noAlertsTextView.setTextColor(FontColorManager.getInstance(context).noAlertsTextViewColor);
                holder.noAlertsTextView.setTypeface(FontColorManager.getInstance(context).noAlertsTextViewFont);
                convertView.setTag(holder);
            }

            NoAlertsViewHolder holder = (NoAlertsViewHolder)convertView.getTag();
            // Position 1 can only be the today placeholder, so it gets the today message. A
            // placeholder at any other position is the recent one.
            holder.noAlertsTextView.setText(position == 1 ? StringManager.getInstance(context).youHaveNoAlertsTodayMessage: StringManager.getInstance(context).youHaveNoAlertsRecentMessage);
        }

        return convertView;
    }

    /**
     * Caches the alert row's child views in the row's tag, so rebinding a recycled row skips the
     * findViewById lookups.
     */
    private static class ViewHolder {

        TextView alertTitleTextView;
        RelativeLayout btiLayout;
        TextView btiTextView;
        TextView locationTextView;
        TextView issueDateTextView;
        ImageView locationImageView;
        ImageView unreadMarkerImageView;
        LinearLayout frontBackground;
        ImageView multiLocation1ImageView;
        ImageView multiLocation2ImageView;
        ImageButton phoneButton;
        ImageButton shareButton;
        ImageButton deleteButton;

        RelativeLayout locationImageContainerLayout;

    }



    private static class HeaderViewHolder {
        TextView headerTextView;
    }

    private static class RecentHeaderViewHolder {
        TextView recentHeaderTextView;
        CheckBox deleteSevenDays;
        TextView deleteExpiredAlertsTextView;
    }

    private static class NoAlertsViewHolder {
        TextView noAlertsTextView;
    }

    /**
     * Position of the highlighted row, or -1 when no row is highlighted.
     */
    public int getSelectedRow() {
        return selectedRow;
    }

    /**
     * The new value only shows once the list redraws its rows.
     */
    public void setSelectedRow(int selectedRow) {
        this.selectedRow = selectedRow;
    }

    public void setLandscape(boolean landscape) {
        isLandscape = landscape;
    }

    /**
     * Maps a list position back to its alert, or returns null for headers and placeholders.
     * Example with 2 today and 3 recent: todayBox = 3, so position 5 gives 5 - 2 - 2 = 1, the
     * second recent alert. With today empty, todayBox = 1, and position 3 gives 3 - 1 - 2 = 0.
     */
    public Alert getAlert(int position) {
        if (getItemViewType(position) == 1) {

            int todayBox = todayAlerts.size() + 1;
            if  (position < todayBox) {
                return todayAlerts.get(position - 1);
            }
            else {
                int placeInRecent = position - ((todayAlerts.size() != 0 ? todayAlerts.size() : 1)) - 2;
                return recentAlerts.get(placeInRecent);
            }
        }
        else {
            return null;
        }
    }

    /**
     * Until a listener is set, row button taps and checkbox changes are ignored.
     */
    public void setAdapterListener(ArticleCellAdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

}
