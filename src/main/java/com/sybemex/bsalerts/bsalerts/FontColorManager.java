/*
 * Holds the app's fixed text styling (colors, typefaces, text sizes, a padding and two
 * layout-margin objects), all set once in the constructor and read by the UI through public
 * fields. getInstance builds one shared instance on first call, using the Context it receives, and
 * later calls return that same object whatever Context they pass. The fields are public and
 * non-final, so a change made through the shared instance is seen by every caller that reads it
 * afterwards. Fields are grouped by the view they style; most groups are a color and a typeface,
 * and some add a size or a second color for another state.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;

public class FontColorManager
{
	/**
	 * Created on the first getInstance call and then kept in this static field; because it is
	 * package-visible, code in the same package can also replace or clear it directly.
	 */
	static FontColorManager sharedFontColorManager = null;
	private Context context;
	/**
	 * Once the instance exists the Context argument is ignored, so the stored context is the first
	 * caller's.
	 */
	public static FontColorManager getInstance(Context context)
	{
		if(sharedFontColorManager == null)
			sharedFontColorManager = new FontColorManager(context);
		return sharedFontColorManager;
	}

	/**
	 * The constructor is public, so code can also build separate instances that start from the
	 * same defaults but share no changes with the singleton.
	 */
	public FontColorManager(Context context)
	{
		this.context = context;
		LinearLayout.LayoutParams lp;
		// Each LayoutParams is created once and exposed as the same object, so changing its
		// margins later changes them for every reader of that field.
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes left, top, right and bottom in pixels: 15 px on the left and on the
		// right, none above or below.
		lp.setMargins(15, 0, 15, 0);
		alertTextViewParams = lp;
		
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Only a right margin: 25 px after the view and 0 on the other three sides.
		lp.setMargins(0, 0, 25, 0);
		locationTextViewParams = lp;
		
		// Kept as a plain int; its unit is whatever the code that applies it uses, and the same
		// holds for the text sizes below.
		searchListViewTextLeftPadding = 58;
		
		toolbarTextColor = Color.WHITE;
		toolbarTextSize = 18;
		toolbarTextTypeface = Typeface.DEFAULT;
		
		containerTabFontSize = 12;
		// parseColor on a six-digit "#RRGGBB" string gives a fully opaque ARGB int, the same form
		// as the Color constants, so both kinds of color field can be used the same way.
		containerTabFontColor = Color.parseColor("#9B9B9B");
		// The tab has two colors, one for the selected state, but a single size of 12.
		containerTabSelectedFontColor = Color.parseColor("#4EB3E4");		

		// This group sets a background color as well as the text color and font.
		preferencesCustomDisableAlertsBackgroundColor = Color.parseColor("#F2F2F2");
		preferencesCustomDisableAlertsTextViewColor = Color.parseColor("#9A9A9A");
		preferencesCustomDisableAlertsTextViewFont = Typeface.DEFAULT;		

		defaultLocationsDividerColor = Color.DKGRAY;
		// The default location name has two styles here: this pair has no size, and the set below
		// adds size 20 with a gray color.
		defaultLocationsNameTextViewDefaultColor = Color.BLACK;
		defaultLocationsNameTextViewDefaultFont = Typeface.DEFAULT;
		
		defaultLocationsNameTextViewColor = Color.GRAY;
		defaultLocationsNameTextViewFont = Typeface.DEFAULT;
		defaultLocationsNameTextViewTextSize = 20;
		
		locationTextViewColor = Color.parseColor("#363636");
		locationTextViewFont = Typeface.DEFAULT;
		locationTextViewFontSize = 10;
		
		alertsTextViewColor = Color.parseColor("#363636");
		alertsTextViewFont = Typeface.DEFAULT;
		alertsTextViewFontSize = 10;		

		searchListViewTextColor = Color.BLACK;
		searchListViewFont = Typeface.DEFAULT;
		// Search list text and the default location name both use size 20, while the search hint
		// below uses 14.
		searchListViewTextSize = 20;
		
		// The search view gets a hint color, hint size and font, but no separate text color field.
		searchViewHintColor = Color.parseColor("#8F8F8F");
		searchViewHintTextSize = 14;
		searchViewFont = Typeface.DEFAULT;
		
		settingsEnableAlertsTextViewColor = Color.BLACK;
		settingsEnableAlertsTextViewFont = Typeface.DEFAULT;
		
		settingsWelcomeTextViewColor = Color.BLACK;
		settingsWelcomeTextViewFont = Typeface.DEFAULT;
		
		alertPreferencesHeaderTextViewColor = Color.parseColor("#8C8C8C");
		alertPreferencesHeaderTextViewFont = Typeface.DEFAULT;
		
		alertPreferencesInformationTextViewColor = Color.parseColor("#8C8C8C");
		alertPreferencesInformationTextViewFont = Typeface.DEFAULT;
		
		emptyStateTextViewColor = Color.parseColor("#DADADA");
		emptyStateTextViewFont = Typeface.DEFAULT;
		
		// White category text is meant to sit on the blue background set next, so the two values
		// should change together.
		alertTypeCategoryTextViewColor = Color.WHITE;
		alertTypeCategoryTextViewBackgroundColor = Color.parseColor("#6CCAEE");
		alertTypeCategoryTextViewFont = Typeface.DEFAULT;
		
		// The subscribed and not-subscribed states differ only in color; both use
		// alertTypeTextViewFont and size 16.
		alertTypeTextViewColorIsSubscribed = Color.parseColor("#6CCAEE");
		alertTypeTextViewColorIsNotSubscribed = Color.parseColor("#8C8C8C");
		alertTypeTextViewFont = Typeface.DEFAULT;
		alertTypeTextViewFontSize = 16;
		
		alertTypeDescriptionTextViewColor = Color.parseColor("#8C8C8C");
		alertTypeDescriptionTextViewFont = Typeface.DEFAULT;
		
		locationsHeaderLocationServicesTextViewColor = Color.parseColor("#A0A0A0");
		locationsHeaderLocationServicesBackgroundColor = Color.parseColor("#F0F0F0");
		locationsHeaderLocationServicesTextViewFont = Typeface.DEFAULT;
		
		// As with the alert type, the two states differ only in color and share one font.
		myCurrentLocationTextViewColorIsSubscribed = Color.parseColor("#2CACE1");
		myCurrentLocationTextViewColorIsNotSubscribed = Color.parseColor("#A0A0A0");
		myCurrentLocationTextViewFont = Typeface.DEFAULT;
		
		currentLocationTextViewColor= Color.WHITE;
		currentLocationTextViewFont = Typeface.DEFAULT;
		
		customLocationsTextViewColor = Color.WHITE;
		customLocationsTextViewFont = Typeface.DEFAULT;
		
		customLocationsInstructionsTextViewColor = Color.parseColor("#A0A0A0");
		customLocationsInstructionsTextViewFont = Typeface.DEFAULT;
		
		addLocationTextViewColor = Color.parseColor("#2CACE1");
		addLocationTextViewFont = Typeface.DEFAULT;
		
		locationNameTextViewColor = Color.parseColor("#2CACE1");
		locationnameTextViewFont = Typeface.DEFAULT;
		
		headerTitleTextViewColor = Color.WHITE;
		headerTitleTextViewFont = Typeface.DEFAULT;
		
		recentHeaderTitleTextViewColor = Color.WHITE;
		recentHeaderTitleTextViewFont = Typeface.DEFAULT;	
		
		noAlertsTextViewColor = Color.parseColor("#A0A0A0");
		noAlertsTextViewFont = Typeface.DEFAULT;
		
		deleteExpiredAlertsTextViewColor = Color.parseColor("#A0A0A0");
		deleteExpiredAlertsTextViewFont = Typeface.DEFAULT;
		
		addPhotoTextViewColor = Color.BLACK;
		addPhotoTextViewFont = Typeface.DEFAULT;
		
		// The three edit-text groups use the same hint and text colors and differ only in which
		// view they style.
		nameYourLocationEditTextHintColor = Color.parseColor("#B9B9B9");
		nameYourLocationEditTextColor = Color.parseColor("#646464");
		nameYourLocationEditTextFont = Typeface.DEFAULT;
		
		addressZipCodeEditTextHintColor = Color.parseColor("#B9B9B9");
		addressZipCodeEditTextColor = Color.parseColor("#646464");
		addressZipCodeEditTextFont = Typeface.DEFAULT;
		
		phoneNumberEditTextHintColor = Color.parseColor("#B9B9B9");
		phoneNumberEditTextColor = Color.parseColor("#646464");
		phoneNumberEditTextFont = Typeface.DEFAULT;	
		
		alertTypeCellTextViewFont = Typeface.DEFAULT;
		// Read and unread cells share one font and differ only in color.
		alertTypeCellTextViewUnreadColor = Color.parseColor("#2CACE1");
		alertTypeCellTextViewReadColor = Color.parseColor("#8C8C8C");
		
		alertLocationTextViewColor = Color.BLACK;		
		alertLocationTextViewFont = Typeface.DEFAULT;
		
		alertTimeTextViewColor = Color.parseColor("#8A8A8A");
		// The only bold typeface among the values set in this constructor.
		alertTimeTextViewFont = Typeface.DEFAULT_BOLD;
		
		btiTextViewColor = Color.WHITE;
		btiTextViewFont = Typeface.DEFAULT;
		
		alertDetailsAlertLocationTextViewColor = Color.BLACK;
		alertDetailsAlertLocationTextViewFont = Typeface.DEFAULT;
		
		alertDetailsAlertDetailsTextViewColor = Color.BLACK;
		alertDetailsAlertDetailsTextViewFont = Typeface.DEFAULT;
		
		alertDetailsAlertContentTextViewColor = Color.BLACK;
		alertDetailsAlertContentTextViewFont = Typeface.DEFAULT;
	}
	
	/**
	 * These fields have no initializers, so all their values come from the constructor, which has
	 * finished before getInstance hands the object out.
	 */
	public Typeface alertsTextViewFont;
	public int alertsTextViewColor;
	public int alertsTextViewFontSize;
	
	/**
	 * Shared margin object for alert text views: 15 px left and right.
	 */
	public LinearLayout.LayoutParams alertTextViewParams;
	
	public Typeface locationTextViewFont;
	public int locationTextViewColor;
	public int locationTextViewFontSize;
	public int searchViewHintTextSize;
	
	/**
	 * Shared margin object for location text views: 25 px on the right only.
	 */
	public LinearLayout.LayoutParams locationTextViewParams;

	public Typeface searchListViewFont;
	public int searchListViewTextColor;
	public int searchListViewTextSize;
	public int searchListViewTextLeftPadding;

	public int searchViewHintColor;
	public Typeface searchViewFont;

	public int toolbarTextColor;
	public int toolbarTextSize;
	public Typeface toolbarTextTypeface;

	public Typeface preferencesCustomDisableAlertsTextViewFont;
	public int preferencesCustomDisableAlertsTextViewColor;
	public int preferencesCustomDisableAlertsBackgroundColor;
	
	public int defaultLocationsDividerColor;
	
	public int defaultLocationsNameTextViewDefaultColor;
	public Typeface defaultLocationsNameTextViewDefaultFont;
	
	public int defaultLocationsNameTextViewColor;
	public Typeface defaultLocationsNameTextViewFont;
	public int defaultLocationsNameTextViewTextSize;

	public int containerTabFontSize;
	public int containerTabFontColor;
	public int containerTabSelectedFontColor;
	
	public Typeface settingsEnableAlertsTextViewFont;
	public int settingsEnableAlertsTextViewColor;
	
	public Typeface settingsWelcomeTextViewFont;
	public int settingsWelcomeTextViewColor;
	
	public int alertPreferencesHeaderTextViewColor;
	public Typeface alertPreferencesHeaderTextViewFont;
	
	public int alertPreferencesInformationTextViewColor;
	public Typeface alertPreferencesInformationTextViewFont;
	
	public int emptyStateTextViewColor;
	public Typeface emptyStateTextViewFont;
	
	public int alertTypeCategoryTextViewColor;
	public int alertTypeCategoryTextViewBackgroundColor;
	public Typeface alertTypeCategoryTextViewFont;
	
	public int alertTypeTextViewColorIsSubscribed;
	public int alertTypeTextViewColorIsNotSubscribed;
	public Typeface alertTypeTextViewFont;
	public int alertTypeTextViewFontSize;
	
	public int alertTypeDescriptionTextViewColor;
	public Typeface alertTypeDescriptionTextViewFont;

	public int locationsHeaderLocationServicesTextViewColor;
	public int locationsHeaderLocationServicesBackgroundColor;
	public Typeface locationsHeaderLocationServicesTextViewFont;
	
	public int myCurrentLocationTextViewColorIsSubscribed;
	public int myCurrentLocationTextViewColorIsNotSubscribed;
	public Typeface myCurrentLocationTextViewFont;
	
	public int currentLocationTextViewColor;
	public Typeface currentLocationTextViewFont;
	
	public int customLocationsTextViewColor;
	public Typeface customLocationsTextViewFont;
	
	public int customLocationsInstructionsTextViewColor;
	public Typeface customLocationsInstructionsTextViewFont;
	
	public int addLocationTextViewColor;
	public Typeface addLocationTextViewFont;
	
	public int locationNameTextViewColor;
	/**
	 * Spelled with a lowercase "n" in "name", unlike locationNameTextViewColor just above; callers
	 * must use the exact spelling.
	 */
	public Typeface locationnameTextViewFont;
	
	public Typeface headerTitleTextViewFont;
	public int headerTitleTextViewColor;
	
	public Typeface recentHeaderTitleTextViewFont;
	public int recentHeaderTitleTextViewColor;

	public int noAlertsTextViewColor;
	public Typeface noAlertsTextViewFont;

	public int deleteExpiredAlertsTextViewColor;
	public Typeface deleteExpiredAlertsTextViewFont;
	
	public int addPhotoTextViewColor;
	public Typeface addPhotoTextViewFont;

	public int nameYourLocationEditTextHintColor;
	public int nameYourLocationEditTextColor;
	public Typeface nameYourLocationEditTextFont;
	
	public int addressZipCodeEditTextHintColor;
	public int addressZipCodeEditTextColor;
	public Typeface addressZipCodeEditTextFont;
	
	public int phoneNumberEditTextHintColor;
	public int phoneNumberEditTextColor;
	public Typeface phoneNumberEditTextFont;
	
	public int alertTypeCellTextViewUnreadColor;
	public int alertTypeCellTextViewReadColor;
	public Typeface alertTypeCellTextViewFont;

	public int alertLocationTextViewColor;
	public Typeface alertLocationTextViewFont;
	
	public int alertTimeTextViewColor;
	public Typeface alertTimeTextViewFont;
	
	public int btiTextViewColor;
	public Typeface btiTextViewFont;
	
	public int alertDetailsAlertLocationTextViewColor;
	public Typeface alertDetailsAlertLocationTextViewFont;
	
	public int alertDetailsAlertDetailsTextViewColor;
	public Typeface alertDetailsAlertDetailsTextViewFont;
	
	public int alertDetailsAlertContentTextViewColor;
	public Typeface alertDetailsAlertContentTextViewFont;
}
