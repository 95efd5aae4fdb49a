/*
 * Binds a list of StnLocation objects to rows that show the name, a checkmark, an enabled switch
 * and a delete button, all styled from FontColorManager. setLocations, which the constructor
 * calls, sorts the given list in place: the mobile location first, then non-default locations
 * before default ones, then by creation date. getView recycles rows through a ViewHolder and
 * rebinds each row's switch and delete listeners to its location. Those listeners forward user
 * actions to an optional AlertDefaultLocationsAdapterListener.
 */
package com.sybemex.bsalerts.bsalerts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlertDefaultLocationsAdapter extends BaseAdapter {
    private Activity activity;
    private List<StnLocation> locations;
    private LayoutInflater inflater;

    /**
     * Receives switch toggles and delete taps from the rows; it may stay null, in which case those
     * actions are ignored.
     */
    private AlertDefaultLocationsAdapterListener menuListener;

    public AlertDefaultLocationsAdapter(Activity parentActivity, int resource,
                                        List<StnLocation> objects) {
        // The list passed in is stored and sorted itself, so the caller's list is reordered too.
        setLocations(objects);
        activity = parentActivity;
        inflater = LayoutInflater.from(activity);
    }

    public void setMenuListener(final AlertDefaultLocationsAdapterListener menuListener) {
        this.menuListener = menuListener;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // The row count comes straight from the stored list, so it reflects any later changes made
        // to that same list object.
        return locations.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is offered; a recycled row reuses the
        // ViewHolder kept in its tag.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.cell_alert_default_location, null);
            holder = new ViewHolder();
            holder.checkmark = (ImageView) convertView.findViewById(R.id.checkmark);
            holder.locationNameTextView = (TextView) convertView
                    .findViewById(R.id.location_name_text_view);
            holder.enabledSwitch = (SwitchCompat) convertView.findViewById(R.id.alert_switch);
            holder.deleteButton = (Button) convertView.findViewById(R.id.location_delete);

            holder.divider1 = convertView.findViewById(R.id.divider1);
            holder.divider2 = convertView.findViewById(R.id.divider2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Declared final so the listeners created below capture the location of this position
        // rather than that of a recycled row.
        final StnLocation location = locations.get(position);

        // The mobile location's internal name is replaced by the localized label from
        // StringManager; every other location shows its stored name.
        holder.locationNameTextView.setText(location.getName().equals(
                NotificationsManager.kMobileLocationName) ? StringManager.getInstance(getActivity()).mobileLocationName : location.getName());
        // The listener is cleared before setChecked so binding a row does not fire the previous
        // binding's listener.
        holder.enabledSwitch.setOnCheckedChangeListener(null);
        holder.enabledSwitch.setChecked(location.isEnabled());
        // INVISIBLE rather than GONE keeps the checkmark's space, so names stay aligned whether or
        // not the row is checked.
        holder.checkmark.setVisibility(location.isChecked() ? View.VISIBLE : View.INVISIBLE);

        holder.locationNameTextView.setTextColor(FontColorManager.getInstance(activity).defaultLocationsNameTextViewColor);
        holder.locationNameTextView.setTypeface(FontColorManager.getInstance(activity).defaultLocationsNameTextViewFont);
        holder.locationNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,FontColorManager.getInstance(activity).defaultLocationsNameTextViewTextSize);


        holder.divider1.setBackgroundColor(FontColorManager.getInstance(activity).defaultLocationsDividerColor);
        holder.divider2.setBackgroundColor(FontColorManager.getInstance(activity).defaultLocationsDividerColor);

        // Listeners
        holder.enabledSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Because the listener was cleared before setChecked above, this fires only on
                // user toggles, not while the row is being bound.
                if (menuListener != null) {
                    menuListener.toggleLocationEnabled(location, isChecked);
                }
            }
        });

        holder.deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (menuListener != null) {
                    menuListener.deleteLocation(location);
                }
            }
        });

        return convertView;
    }

    /**
     * Caches the row's child views so that recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        public ImageView checkmark;
        public TextView locationNameTextView;
        public SwitchCompat enabledSwitch;
        public Button deleteButton;
        public View divider1;
        public View divider2;
    }

    // Getters and setters
    // -------------------------------------------------------------------------------------------------

    /**
     * @return the locations
     */
    public List<StnLocation> getLocations() {
        return locations;
    }

    /**
     * @param locations
     *            the locations to set
     */
    public void setLocations(List<StnLocation> locations) {
        this.locations = locations;

        // Sorts the caller's list in place; sorting a null list would throw at this point.
        Collections.sort(this.locations, new Comparator<StnLocation>() {

            @Override
            public int compare(StnLocation lhs, StnLocation rhs) {

                // The mobile location always sorts first, ahead of every other rule.
                if (lhs.getName().equals(NotificationsManager.kMobileLocationName)) {
                    return -1;
                }
                if (rhs.getName().equals(NotificationsManager.kMobileLocationName)) {
                    return 1;
                }

                // Non-default locations come before default ones.
                if (lhs.isDefault() && !rhs.isDefault()) {
                    return 1;
                }
                if (!lhs.isDefault() && rhs.isDefault()) {
                    return -1;
                }

                // A location without a creation date sorts before one with a date; two undated
                // locations compare as equal.
                if (lhs.getCreateDate() != null && rhs.getCreateDate() == null) {
                    return 1;
                }
                if (lhs.getCreateDate() == null && rhs.getCreateDate() != null) {
                    return -1;
                }
                if (lhs.getCreateDate() == null && rhs.getCreateDate() == null) {
                    return 0;
                }

                // Dated locations sort in ascending order, oldest first: one created earlier comes
                // before one created later.
                return lhs.getCreateDate().compareTo(rhs.getCreateDate());
            }
        });

    }

    /**
     * @return the activity
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * @param activity
     *            the activity to set
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

}
