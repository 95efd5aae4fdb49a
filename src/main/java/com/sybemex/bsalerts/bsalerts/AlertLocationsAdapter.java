/*
 * Shows a list of alert locations below one header row: adapter position 0 is the header and
 * position n (n ≥ 1) is locations.get(n - 1). getView picks one of two cell layouts by row type
 * and reuses each through its view holder. The header reads login and mobile-location state from
 * NotificationsManager on every bind. Taps on delete, on the current-location checkbox and on
 * add-location are passed to the optional menuListener, and in portrait add-location starts
 * AlertsAddLocationActivity. selectedRow is shared between the header and the rows and decides
 * which one is highlighted.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Both row kinds take fonts and colours from FontColorManager, looked up through the activity held
 * in the activity field.
 */
public class AlertLocationsAdapter extends BaseAdapter {
	/**
	 * Caches the header's views so a recycled header cell is rebound without further findViewById
	 * calls.
	 */
	public static class HeaderViewHolder {
		CheckBox enableCurrentLocationCheckBox;
        TextView myCurrentLocationText;
        LinearLayout addLocationButton;
        TextView locationsHeaderLocationServicesTextView;
        TextView currentLocationText;
        TextView customLocationsText;
        TextView customLocationsInstructionsText;
        TextView addLocationText;
	}

	/**
	 * Caches the views of one location cell, together with the delete button and the background
	 * layout used for highlighting.
	 */
	public static class ViewHolder {
		ImageView locationImageView;
		TextView locationNameTextView;
		ImageButton deleteButton;
        LinearLayout layout;
	}

	/**
	 * Selection highlighting of location rows and the in-place add-location flow apply only when
	 * this is true.
	 */
	private boolean isInLandscapeView = false;
	private List<StnLocation> locations;
	private LayoutInflater inflater;
	private Activity activity;
    private AlertLocationsAdapterMenuListener menuListener;
    /**
     * Holds an adapter position, so location i is at i + 1. The value -1 means no location is
     * selected, and the header's add-location button is then highlighted instead.
     */
    private int selectedRow = -1;

	/**
	 * textViewResourceId is not read. The list is kept by reference, so later edits to it appear
	 * after notifyDataSetChanged.
	 */
	public AlertLocationsAdapter(Activity parentActivity, int textViewResourceId, List<StnLocation> objects, boolean isLandscape) {
        this.isInLandscapeView = isLandscape;
		locations = objects;
		activity = parentActivity;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
        // one extra row for the header
        return this.locations.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    /**
     * With two view types, ListView keeps a separate recycle pool for each. The convertView passed
     * to getView therefore matches the row's type, and its tag casts to the matching holder.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Position 0 is the header (type 0). Every other position is a location row (type 1).
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
		final ViewHolder holder;
        final HeaderViewHolder headerHolder;

        if (type == 1) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_alert_location, null);
                holder = new ViewHolder();
                holder.locationImageView = (ImageView) convertView.findViewById(R.id.location_image_view);
                holder.locationNameTextView = (TextView) convertView.findViewById(R.id.location_name_text_view);
                holder.locationNameTextView.setTextColor(FontColorManager.getInstance(getActivity()).locationNameTextViewColor);
                holder.locationNameTextView.setTypeface(FontColorManager.getInstance(getActivity()).locationnameTextViewFont);
                holder.deleteButton = (ImageButton)convertView.findViewById(R.id.location_delete);
                holder.layout = (LinearLayout)convertView.findViewById(R.id.front);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The header takes position 0, so adapter position 3 shows locations.get(2).
            final StnLocation location = locations.get(position - 1);

            holder.locationNameTextView.setText(location.getName());
            // The bitmap is set inside runOnUiThread because views may only be touched on the UI
            // thread, and only while the row still shows this location. A null bitmap falls back
            // to default_loc.
            holder.locationImageView.setTag(location);
            location.getImageWithCompletion(activity, new ImageCompletionHandler() {

                @Override
                public void handle(final Bitmap bitmap) {
                    // runOnUiThread runs the Runnable at once when called on the UI thread, and
                    // otherwise posts it to that thread.
                    AlertLocationsAdapter.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (holder.locationImageView.getTag() != location)
                                return;
                            if (bitmap != null)
                                holder.locationImageView.setImageBitmap(bitmap);
                            else
                                holder.locationImageView.setImageResource(R.drawable.default_loc);
                        }
                    });
                }
            });

            // Both branches set a colour, so a recycled cell never keeps the highlight of the row
            // it showed before.
            if (isInLandscapeView && position == selectedRow)
                holder.layout.setBackgroundColor(Color.parseColor("#ECFAFF"));
            else
                holder.layout.setBackgroundColor(Color.parseColor("#FFFFFF"));

            // The listener is replaced on every bind, so it captures the current position. It
            // passes the adapter position, which is one more than the index into locations.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AlertLocationsAdapter.this.menuListener != null)
                        AlertLocationsAdapter.this.menuListener.deleteAtIndex(position);
                }
            });
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_locations_header, null);
                headerHolder = new HeaderViewHolder();
                headerHolder.enableCurrentLocationCheckBox = (android.widget.CheckBox) convertView
                        .findViewById(R.id.current_loc_checkbox);

                headerHolder.myCurrentLocationText = (TextView)convertView.findViewById(R.id.my_current_location_text);
                headerHolder.myCurrentLocationText.setTypeface(FontColorManager.getInstance(getActivity()).myCurrentLocationTextViewFont);
                headerHolder.addLocationButton = (LinearLayout)convertView.findViewById(R.id.add_location_button);

                headerHolder.locationsHeaderLocationServicesTextView = (TextView)convertView.findViewById(R.id.location_header_location_services);
                headerHolder.locationsHeaderLocationServicesTextView.setTextColor(FontColorManager.getInstance(getActivity()).locationsHeaderLocationServicesTextViewColor);
                headerHolder.locationsHeaderLocationServicesTextView.setBackgroundColor(FontColorManager.getInstance(getActivity()).locationsHeaderLocationServicesBackgroundColor);
                headerHolder.locationsHeaderLocationServicesTextView.setTypeface(FontColorManager.getInstance(getActivity()).locationsHeaderLocationServicesTextViewFont);
                headerHolder.currentLocationText = (TextView)convertView.findViewById(R.id.current_location_text);
                headerHolder.currentLocationText.setTextColor(FontColorManager.getInstance(getActivity()).currentLocationTextViewColor);
                headerHolder.currentLocationText.setTypeface(FontColorManager.getInstance(getActivity()).currentLocationTextViewFont);
                headerHolder.customLocationsText = (TextView)convertView.findViewById(R.id.custom_locations_text);
                headerHolder.customLocationsText.setTextColor(FontColorManager.getInstance(getActivity()).customLocationsTextViewColor);
                headerHolder.customLocationsText.setTypeface(FontColorManager.getInstance(getActivity()).customLocationsTextViewFont);
                headerHolder.customLocationsInstructionsText = (TextView)convertView.findViewById(R.id.custom_locations_instructions_text);
                headerHolder.customLocationsInstructionsText.setTextColor(FontColorManager.getInstance(getActivity()).customLocationsInstructionsTextViewColor);
                headerHolder.customLocationsInstructionsText.setTypeface(FontColorManager.getInstance(getActivity()).customLocationsInstructionsTextViewFont);
                headerHolder.addLocationText = (TextView)convertView.findViewById(R.id.add_location_text);
                headerHolder.addLocationText.setTextColor(FontColorManager.getInstance(getActivity()).addLocationTextViewColor);
                headerHolder.addLocationText.setTypeface(FontColorManager.getInstance(getActivity()).addLocationTextViewFont);

                convertView.setTag(headerHolder);
            } else {
                headerHolder = (HeaderViewHolder) convertView.getTag();
            }

            // The current-location checkbox counts as on only when the mobile location exists and
            // has a non-empty UUID. A location with a null or "" UUID shows as unchecked.
            StnLocation mobileLocation = NotificationsManager.getInstance(activity).getLocationWithName(NotificationsManager.kMobileLocationName);
            boolean mobileLocationIsEnabled = (mobileLocation != null && mobileLocation.getUuid() != null
                    && mobileLocation.getUuid().length() > 0);
            // The old listener is removed first so that setChecked below does not report the
            // rebind itself as a user change to menuListener.
            headerHolder.enableCurrentLocationCheckBox.setOnCheckedChangeListener(null);
            headerHolder.enableCurrentLocationCheckBox.setChecked(mobileLocationIsEnabled);
            // While logged out the checkbox still shows its state, but the user cannot change it.
            headerHolder.enableCurrentLocationCheckBox.setEnabled(NotificationsManager.getInstance(activity).isLoggedIn());
            headerHolder.myCurrentLocationText.setTextColor(mobileLocationIsEnabled ?
                    FontColorManager.getInstance(getActivity()).myCurrentLocationTextViewColorIsSubscribed
                    : FontColorManager.getInstance(getActivity()).myCurrentLocationTextViewColorIsNotSubscribed);
            headerHolder.enableCurrentLocationCheckBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (menuListener != null) {
                                menuListener.changedCurrentLocationCheckbox(isChecked);
                            }

                        }
                    });
            // Highlighted only while no location row is selected (selectedRow == -1), so selecting
            // a row moves the highlight off this button.
            headerHolder.addLocationButton.setBackgroundColor(selectedRow == -1 ? Color.parseColor("#ECFAFF") : Color.parseColor("#FFFFFF"));
            headerHolder.addLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the selection and redrawing moves the highlight to this button.
                    // This runs even when the user is not logged in.
                    selectedRow = -1;
                    notifyDataSetChanged();

                    if (NotificationsManager.getInstance(activity).isLoggedIn()) {
                        // In landscape the listener shows the add form within the current screen.
                        // In portrait a separate activity is started.
                        if (isInLandscapeView) {
                            if (menuListener != null)
                                menuListener.addNewLocationLandscape();
                        } else {
                            Intent intent = new Intent(activity, AlertsAddLocationActivity.class);
                            // The result comes back to the activity's onActivityResult with
                            // request code 282.
                            activity.startActivityForResult(intent, 282);
                        }
                    }
                }
            });

            // The limit counts only non-mobile locations: with 7 the button stays visible, and
            // with 8 or more it is hidden.
            if (NotificationsManager.getInstance(activity).getNonMobileLocations().size() >= 8) {
                headerHolder.addLocationButton.setVisibility(View.GONE);
            } else {
                headerHolder.addLocationButton.setVisibility(View.VISIBLE);
            }
        }

		return convertView;
	}

    public void setMenuListener(AlertLocationsAdapterMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * Takes an adapter position, compared directly with position in getView. Callers must call
     * notifyDataSetChanged for the new highlight to be drawn.
     */
    public void setSelectedRow(int row) {
        this.selectedRow = row;
    }

    public List<StnLocation> getLocations() {
        return locations;
    }

    public void setLocations(List<StnLocation> locations) {
        this.locations = locations;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
