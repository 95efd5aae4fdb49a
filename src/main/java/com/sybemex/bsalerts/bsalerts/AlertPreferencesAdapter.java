/*
 * Flattens a map from category to alert types into one list. Each category appears as a header row
 * followed by its alert types in list order, and both getCount and the position lookups walk the
 * same structure. getView binds each alert type's title, description and subscription state to a
 * checkbox or a switch, whichever UniversalSettings selects. Toggles are reported with the
 * category's index to changeListener. The click handler installed by setListView expands and
 * collapses descriptions directly on the visible views. It records the expanded position in
 * selectedIndex so that rebinding in getView draws the same state.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlertPreferencesAdapter extends BaseAdapter {

	/**
	 * Holds both a checkbox and a switch; getView shows only one of them, according to
	 * UniversalSettings.switchesOnPreferencesCell.
	 */
	private static class AlertTypeViewHolder {
		TextView alertTypeTitleTextView;
		TextView alertTypeDescriptionTextView;
        ImageView expandedArrowImageView;
        CheckBox alertTypeToggleCheckBox;
        SwitchCompat alertTypeToggleSwitch;
	}

    private static class CategoryViewHolder {
        TextView categoryTextView;
        LinearLayout categoryBackgroundView;
    }

	/**
	 * Every name in categories must map to a non-null list here, because the position lookups
	 * iterate each list directly.
	 */
	private HashMap<String, ArrayList<AlertType>> alertTypes;
	private List<String> categories;
	private AlertPreferencesAdapterChangeListener changeListener = null;
    private AlertPreferencesAdapterItemClickListener itemClickListener = null;
    /**
     * Adapter position of the one alert type whose description is expanded, or -1 when none is.
     */
    private int selectedIndex = -1;
    private Context context;
    private boolean isTablet;
    private ListView listView;

	/**
	 * Installs the click handler on listView right away, so listView must be non-null.
	 */
	public AlertPreferencesAdapter(Context context, List<String> groupsList, HashMap<String, ArrayList<AlertType>> childCheckBoxesMap, ListView listView, boolean isTablet) {
        this.isTablet = isTablet;
        this.context = context;
        this.alertTypes = childCheckBoxesMap;
        this.categories = groupsList;
        this.setListView(listView);
	}

	public AlertPreferencesAdapterChangeListener getChangeListener() {
		return changeListener;
	}

	public void setChangeListener(
            AlertPreferencesAdapterChangeListener changeListener) {
		this.changeListener = changeListener;
	}

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows with no alert type at their position are category headers (type 0); all other rows
        // are type 1.
        return (getAlertTypeAtPosition(position) == null) ? 0 : 1;
    }

	// here we find out what category exists at the provided position
	private String getCategoryAtPosition(int position) {
		// Walks the rows in display order. Each category takes one index and each of its types one
		// more. With A holding 2 types and B holding 1, A is at 0 and B at 3: A misses at 0, then
		// index goes 0 → 1 → 3, and B matches at 3. Returns null for a position that falls on an
		// alert type.
		int index = 0;
		for (String entry : this.categories) {
			if (index == position) {
				return entry;
			} else {
				index++;
			}
			// Only the size of the list matters here; the loop moves the index past this
			// category's types.
			List<AlertType> aTypes = this.alertTypes.get(entry);
			for (AlertType aType : aTypes) {
				index++;
			}
		}
		return null;
	}

	// here we find the alert type that exists at the provided position
	public AlertType getAlertTypeAtPosition(int position) {
		// The same walk as getCategoryAtPosition, but it skips the category index before checking.
		// With A holding 2 types and B holding 1, positions 1 and 2 give A's types and position 4
		// gives B's only type. Positions 0 and 3 return null.
		int index = 0;
		for (String category : this.categories) {
			index++;
			List<AlertType> categoryTypes = this.alertTypes.get(category);
			for (AlertType alertType : categoryTypes) {
				if (index == position) {
					return alertType;
				}
				index++;
			}
		}
		return null;
	}

	/**
	 * Adds one row per category to every alert type in the map, so positions line up with the
	 * lookups only when the map holds lists for exactly the listed categories. With 2 categories
	 * and 3 types the count is 5.
	 */
	@Override
	public int getCount() {
		int count = 0;
		for (List<AlertType> childItemList : this.alertTypes.values()) {
			count += childItemList.size();
		}
		return this.categories.size() + count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
		// Views are inflated and given their fixed fonts and colours only when nothing is
		// recycled. Everything that depends on the row is set below on every bind.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (type == 0) {
                convertView = inflater.inflate(R.layout.cell_alert_type_category, parent, false);
                CategoryViewHolder holder = new CategoryViewHolder();

                holder.categoryTextView = (TextView) convertView.findViewById(R.id.category_text_view);
                holder.categoryTextView.setTextColor(FontColorManager.getInstance(this.context).alertTypeCategoryTextViewColor);
                holder.categoryTextView.setTypeface(FontColorManager.getInstance(this.context).alertTypeCategoryTextViewFont);
                holder.categoryBackgroundView = (LinearLayout) convertView.findViewById(R.id.alert_type_category_text_view);
                holder.categoryBackgroundView.setBackgroundColor(FontColorManager.getInstance(this.context).alertTypeCategoryTextViewBackgroundColor);
                convertView.setTag(holder);
            } else {
                convertView = inflater.inflate(R.layout.cell_alert_type, parent, false);

                AlertTypeViewHolder holder = new AlertTypeViewHolder();
                holder.alertTypeDescriptionTextView = (TextView) convertView.findViewById(R.id.alert_type_description_text_view);
                holder.alertTypeDescriptionTextView.setTextColor(FontColorManager.getInstance(this.context).alertTypeDescriptionTextViewColor);
                holder.alertTypeDescriptionTextView.setTypeface(FontColorManager.getInstance(this.context).alertTypeDescriptionTextViewFont);

                holder.alertTypeTitleTextView = (TextView) convertView.findViewById(R.id.alert_type_title_text_view);
                holder.alertTypeTitleTextView.setTypeface(FontColorManager.getInstance(this.context).alertTypeTextViewFont);
                holder.alertTypeTitleTextView.setTextSize(FontColorManager.getInstance(this.context).alertTypeTextViewFontSize);

                holder.alertTypeToggleCheckBox = (CheckBox) convertView.findViewById(R.id.alert_type_toggle);
                holder.expandedArrowImageView = (ImageView) convertView.findViewById(R.id.arrow_image_view);
                holder.alertTypeToggleSwitch = (SwitchCompat) convertView.findViewById(R.id.enable_pref_switch);
                convertView.setTag(holder);
            }
		}

        if (type == 0) {
            CategoryViewHolder holder = (CategoryViewHolder) convertView.getTag();
			holder.categoryTextView.setText(getCategoryAtPosition(position));
        } else {
            AlertTypeViewHolder holder = (AlertTypeViewHolder) convertView.getTag();
            final AlertType alertType = getAlertTypeAtPosition(position);
            // Tablets hide the expand arrow, while the description still follows selectedIndex.
            holder.expandedArrowImageView.setVisibility(this.isTablet ? View.GONE : View.VISIBLE);
            // Only the expanded row shows its description and the down arrow, so a recycled row
            // does not keep the state of the alert type it showed before.
            if (UniversalSettings.customPreferenceArrows) {
                if (selectedIndex == position)
                    holder.expandedArrowImageView.setImageResource(R.drawable.arrow_custom_down);
                else
                    holder.expandedArrowImageView.setImageResource(R.drawable.arrow_custom_up);
            } else {
                holder.expandedArrowImageView.setImageResource(selectedIndex == position ? R.drawable.arrow_down : R.drawable.arrow_up);
            }
            holder.alertTypeDescriptionTextView.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            holder.alertTypeTitleTextView.setText(alertType.getAlertTitle(context));
            holder.alertTypeDescriptionTextView.setText(alertType.getDescription(context));
            // Both controls have their listeners removed before setChecked, so restoring the saved
            // state on rebind does not report a toggle.
            holder.alertTypeToggleCheckBox.setOnCheckedChangeListener(null);
            holder.alertTypeToggleCheckBox.setChecked(alertType.isSubscribed());
            holder.alertTypeToggleSwitch.setOnCheckedChangeListener(null);
            holder.alertTypeToggleSwitch.setChecked(alertType.isSubscribed());
            holder.alertTypeTitleTextView.setTextColor(alertType.isSubscribed() ?
                    FontColorManager.getInstance(this.context).alertTypeTextViewColorIsSubscribed
                    : FontColorManager.getInstance(this.context).alertTypeTextViewColorIsNotSubscribed);

            // The index is the category's place in categories, or -1 if the alert type's category
            // is not in that list.
            final int categoryIndex = this.categories.indexOf(alertType.getCategory());
            holder.alertTypeToggleCheckBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (changeListener != null) {
                                changeListener.toggledCheckBox(categoryIndex, isChecked, alertType);
                            }

                        }
                    });

            holder.alertTypeToggleSwitch
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (changeListener != null) {
                                changeListener.toggledCheckBox(categoryIndex, isChecked, alertType);
                            }

                        }
                    });

            // Only one control is visible per row, though both carry the same listener and state.
            if (UniversalSettings.switchesOnPreferencesCell) {
                holder.alertTypeToggleSwitch.setVisibility(View.VISIBLE);
                holder.alertTypeToggleCheckBox.setVisibility(View.GONE);
            } else {
                holder.alertTypeToggleSwitch.setVisibility(View.GONE);
                holder.alertTypeToggleCheckBox.setVisibility(View.VISIBLE);
            }
        }

		return convertView;
	}

	/**
	 * These replace the backing data without redrawing; notifyDataSetChanged is still needed, and
	 * the two must stay consistent for getCount and the lookups.
	 */
	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

	public void setAlertTypes(HashMap<String, ArrayList<AlertType>> alertTypes) {
		this.alertTypes = alertTypes;
	}

	public interface AlertPreferencesAdapterChangeListener {
		void toggledCheckBox(int section, boolean isChecked, AlertType type);
	}

    public interface AlertPreferencesAdapterItemClickListener {
        void itemClicked(AlertType type);
    }

    public void setItemClickListener(AlertPreferencesAdapterItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Replaces any item-click listener already on the ListView. The handler refers to the final
     * copy of listView, so it keeps working with this same list.
     */
    public void setListView(ListView listView) {
        this.listView = listView;
        final ListView finalListView = listView;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // findViewById on a row without these views returns null, and the click is then
                // ignored, which leaves selectedIndex unchanged.
                TextView descriptionView = (TextView)view.findViewById(R.id.alert_type_description_text_view);
                ImageView arrowImageView = (ImageView)view.findViewById(R.id.arrow_image_view);
                if (descriptionView != null && arrowImageView != null) {
                    // The current visibility decides the action, so a second click on an expanded
                    // row collapses it.
                    boolean isShowing = (descriptionView.getVisibility() == View.VISIBLE);
                    if (isShowing) {
                        descriptionView.setVisibility(View.GONE);
                        if (UniversalSettings.customPreferenceArrows)
                            arrowImageView.setImageResource(R.drawable.arrow_custom_up);
                        else
                            arrowImageView.setImageResource(R.drawable.arrow_up);
                    } else {
                        descriptionView.setVisibility(View.VISIBLE);
                        if (UniversalSettings.customPreferenceArrows)
                            arrowImageView.setImageResource(R.drawable.arrow_custom_down);
                        else
                            arrowImageView.setImageResource(R.drawable.arrow_down);
                    }
                    // collapse the previously expanded row if it is still on screen
                    if (selectedIndex >= 0 && selectedIndex != position) {
                        // getChildAt takes an index among visible children, so the adapter
                        // position is shifted by the first visible position: with selectedIndex 5
                        // and first visible 3, child 2 is used. If the row has scrolled off,
                        // getChildAt returns null and getView collapses it later through
                        // selectedIndex.
                        View oldSelectedView = finalListView.getChildAt(selectedIndex - finalListView.getFirstVisiblePosition());
                        if (oldSelectedView != null) {
                            descriptionView = (TextView)oldSelectedView.findViewById(R.id.alert_type_description_text_view);
                            arrowImageView = (ImageView)oldSelectedView.findViewById(R.id.arrow_image_view);
                            if (descriptionView != null)
                                descriptionView.setVisibility(View.GONE);
                            if (arrowImageView != null) {
                                if (UniversalSettings.customPreferenceArrows)
                                    arrowImageView.setImageResource(R.drawable.arrow_custom_up);
                                else
                                    arrowImageView.setImageResource(R.drawable.arrow_up);
                            }
                        }
                    }
                    // A collapsed row leaves no row expanded, so its rebind stays collapsed.
                    selectedIndex = isShowing ? -1 : position;
                }
            }
        });
    }
}
