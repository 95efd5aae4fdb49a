/*
 * Collects the fixed strings and numbers that tie code to JSON button-bar and menu definitions:
 * file names for phone, tablet and article layouts, the keys found inside those files, the
 * function names that identify button actions, and the permitted values of a few keys. It also
 * pairs actions with drawable resource ids from the imported R class and fixes small integer codes
 * for more-menu slots and share types. Every member is a public static final field and there are
 * no methods or instance state, so code reads the values directly without creating an object.
 */
package com.brasavia.android.ModuleClasses.Object;

import com.telsavio.gridview.app.R;

/**
 * The String fields here are compile-time constants, so Java copies their values into each class
 * that uses them; after a value changes, every user must be recompiled or it keeps the old text.
 */
public class JsonKeys {

	//JSON
	public static final String FILE_BUTTONS_PHONE_SEARCH = "buttonBarSearchPhone.json";
	public static final String FILE_BUTTONS_PHONE_ARTICLE = "buttonBarArticlePhone.json";
	public static final String FILE_BUTTONS_PHONE_BROWSE = "buttonBarBrowsePhone.json";
    public static final String FILE_BUTTONS_PHONE_INDEX = "buttonBarIndexPhone.json";
	public static final String FILE_MORE_MENU_PHONE = "moreMenuPhone.json";
	public static final String FILE_BUTTONS_PHONE_HYBRID = "buttonBarPhoneHybrid.json";

	/**
	 * Tablet button bars are split by size into seven and ten, while the more-menu and hybrid
	 * files have a single tablet version each.
	 */
	public static final String FILE_BUTTONS_TABLET_SEVEN = "buttonBarTabletSeven.json";
	public static final String FILE_BUTTONS_TABLET_TEN = "buttonBarTabletTen.json";
	public static final String FILE_MORE_MENU_TABLET = "moreMenuTablet.json";
	public static final String FILE_BUTTONS_TABLET_HYBRID = "buttonBarTabletHybrid.json";

    /**
     * Despite their FILE_BUTTONS prefix these name articleMode files, not the buttonBar files
     * above.
     */
    public static final String FILE_BUTTONS_ARTICLE_PHONE = "articleModePhone.json";
    public static final String FILE_BUTTONS_ARTICLE_TABLET = "articleModeTablet.json";

	//ITEM
	public static final String BUTTONS_KEY = "buttons";
	public static final String BUTTON_BAR_PHONE_ARTICLE = "buttonBarPhoneArticle";
	public static final String BUTTON_BAR_PHONE_BROWSE = "buttonBarPhoneBrowse";
	public static final String NUM_BUTTONS_KEY = "numberOfButtons";
	public static final String PERCENT_WIDTH_KEY = "percentWidth";
	public static final String BACKGROUND_COLOR_KEY = "backgroundColor";
	public static final String BUTTON_HIGHLIGHT_KEY = "buttonHighlightColor";
	public static final String HEADER_BUTTONS_KEY = "headerButtonTablet";
	public static final String HEADER_TOP_KEY = "headerTop";
	public static final String RIGHT_BUTTONS_KEY = "rightButtons";
	public static final String LEFT_BUTTONS_KEY = "leftButtons";

	public static final String MORE_MENU_KEY = "moreMenu";
	/**
	 * The more-menu id key is the generic name "id"; the numeric constants MORE_MENU_ID_ONE to
	 * MORE_MENU_ID_EIGHT further down hold the values 1 through 8.
	 */
	public static final String MORE_MENU_ID_KEY = "id";
	public static final String LEFT_SECTION_BUTTON_KEY = "leftSectionButton";
	public static final String RIGHT_SECTION_BUTTON_KEY = "rightSectionButton";

	/**
	 * Keys under leftSectionPageInfo; direction, alignment and font have matching value constants
	 * further down, while size, color, padding and the line keys do not.
	 */
	public static final String LEFT_SECTION_INFO_KEY = "leftSectionPageInfo";
	public static final String LEFT_SECTION_INFO_DIRECTION_KEY = "direction";
	public static final String LEFT_SECTION_INFO_SIZE_KEY = "size";
    public static final String LEFT_SECTION_INFO_COLOR_KEY = "color";
    public static final String LEFT_SECTION_INFO_PADDING_KEY = "padding";
    public static final String LEFT_SECTION_INFO_BOTTOM_LINE_KEY = "bottomLine";
    public static final String LEFT_SECTION_INFO_TOP_LINE_KEY = "topLine";
    public static final String LEFT_SECTION_INFO_ALIGNMENT_KEY = "alignment";
    public static final String LEFT_SECTION_INFO_FONT_KEY = "font";
	
	//MINI ITEM
	public static final String TEXT_KEY = "text";
	public static final String FUNCTION_TOGGLE_GRAPHIC_KEY = "toggleGraphic";
	public static final String FUNCTION_FIT = "fitPageToggle";
    public static final String FUNCTION_FONT_DECREASE_KEY = "fontDecrease";
    public static final String FUNCTION_FONT_INCREASE_KEY = "fontIncrease";
	public static final String FORCE_TEXT_KEY = "forceText";
	public static final String ENABLED_KEY = "enabled";
	public static final String EXTRA_PARAM_KEY = "extraParameter";
    public static final String TEXT_COLOR_KEY = "textColor";
	
	public static final String FUNCTION_BROWSE = "openBrowse";
	public static final String FUNCTION_INDEX = "openIndex";
	public static final String FUNCTION_INDEX_ALT = "openIndexAlt";
	public static final String FUNCTION_SEARCH = "openSearch";

    public static final String FUNCTION_OPEN_SIMPLE = "openSimpleEdition";
    /**
     * FUNCTION_OPEN_SEARCH repeats the value of FUNCTION_SEARCH, "openSearch", so the two cannot
     * be told apart by value and cannot both be case labels in one string switch, since that would
     * be a duplicate label.
     */
    public static final String FUNCTION_OPEN_SEARCH = "openSearch";

	public static final String FUNCTION_AKTUELL = "openAktuell";
	public static final String FUNCTION_THUMBNAIL = "openThumbnail";
    public static final String FUNCTION_MORE = "openMore";
	public static final String FUNCTION_NEXT_ART = "nextArticle";
	public static final String FUNCTION_PREV_ART = "previousArticle";
	public static final String FUNCTION_DOWNLOAD = "downloadEdition";
    public static final String FUNCTION_LIVE_NEWS = "openLiveNews";
    public static final String FUNCTION_LINK = "openLink";

	public static final String HR_TOP_KEY = "hrTop";
	
	/**
	 * "openOptionPage" is a prefix of each of the three option-page values below, so a startsWith
	 * test on it would also accept those.
	 */
	public static final String FUNCTION_OPTION = "openOptionPage";

	//OPTION
	public static final String FUNCTION_OPTION_PAGE_SETTINGS = "openOptionPageSettings";
	public static final String FUNCTION_OPTION_PAGE_EDITIONS = "openOptionPageEditions";
	public static final String FUNCTION_OPTION_PAGE_HELP = "openOptionPageHelp";
	public static final String FUNCTION_OPTION_SETTINGS = "openOptionPageSettings";
	public static final String FUNCTION_OPTION_EDITIONS = "openOptionPageEditions";
	public static final String FUNCTION_OPTION_HELP = "openOptionPageHelp";
	
	public static final String HR_BOTTOM_KEY = "hrBottom";
	/**
	 * Icon keys: url and function are bare names, while the on, off and special variants carry the
	 * iconUrl prefix.
	 */
	public static final String ICON_URL_KEY = "url";
	public static final String ICON_FUNCTION_KEY = "function";
	public static final String ICON_WIDTH_KEY = "width";
	public static final String ICON_HEIGHT_KEY = "height";
	public static final String ICON_URL_ON_KEY = "iconUrlOn";
	public static final String ICON_URL_OFF_KEY = "iconUrlOff";
    public static final String ICON_URL_SPECIAL_KEY = "iconUrlSpecial";

	/**
	 * Relabel names use two styles, snake case ending in _button and the camel case Offline pair,
	 * so a lookup must use the exact string.
	 */
	public static final String BUTTON_RELABEL_HELP = "help_button";

	public static final String BUTTON_RELABEL_PHODIR = "phodir_button";

	public static final String BUTTON_RELABEL_DOWNLOAD = "OfflineActionLabel";


	public static final String BUTTON_RELABEL_SEARCH = "search_button";

	public static final String BUTTON_RELABEL_EBOOK = "ebook_button";

	public static final String BUTTON_RELABEL_FEED = "feed_button";

	public static final String BUTTON_RELABEL_FIT = "fitPageImg_button";

	public static final String BUTTON_RELABEL_OPTION = "option_button";

	public static final String BUTTON_RELABEL_GBOOK = "gbook_button";

	public static final String BUTTON_RELABEL_SETTING = "setting_button";

    public static final String BUTTON_RELABEL_FEED_DOWNLOAD_ALT = "OfflineActionDownloadText";

    /**
     * deviceEnabled pairs with the two values below, android and all.
     */
    public static final String PLATFORM_RESTRICTION_KEY = "deviceEnabled";

    public static final String PLATFORM_RESTRICTION_VALUE_ANDROID = "android";
    public static final String PLATFORM_RESTRICTION_VALUE_ALL = "all";

    public static final String FUNCTION_EMAIL_KEY = "shareEmail";
    public static final String FUNCTION_FACEBOOK_KEY = "shareFacebook";
    public static final String FUNCTION_TWITTER_KEY = "shareTwitter";
    public static final String FUNCTION_REDDIT_KEY = "shareReddit";
    public static final String FUNCTION_SHARE_KEY = "share";
    public static final String FUNCTION_SHARE_ALT = "shareAlt";
    public static final String FUNCTION_CLOSE_ARTICLE_KEY = "closeArticle";
    public static final String FUNCTION_FULL_SCREEN = "toggleFullScreen";
    public static final String FUNCTION_TEXT_TO_SPEECH_KEY = "toggleTextToSpeech";

    /**
     * Allowed values for the direction key defined above.
     */
    public static final String LEFT_SECTION_INFO_DIRECTION_VALUE_TOP = "topToBottom";
    public static final String LEFT_SECTION_INFO_DIRECTION_VALUE_LEFT = "leftToRight";

    public static final String LEFT_SECTION_INFO_ALIGNMENT_VALUE_LEFT = "left";
    public static final String LEFT_SECTION_INFO_ALIGNMENT_VALUE_CENTER = "center";
    public static final String LEFT_SECTION_INFO_ALIGNMENT_VALUE_RIGHT = "right";

    /**
     * Allowed values for the font key; sansSerif is written in camel case.
     */
    public static final String LEFT_SECTION_INFO_FONT_VALUE_BOLD = "bold";
    public static final String LEFT_SECTION_INFO_FONT_VALUE_ITALIC = "italic";
    public static final String LEFT_SECTION_INFO_FONT_VALUE_SERIF = "serif";
    public static final String LEFT_SECTION_INFO_FONT_VALUE_SANS_SERIF = "sansSerif";
    public static final String LEFT_SECTION_INFO_FONT_VALUE_DEFAULT = "default";

    /**
     * More-menu slot numbers run from 1, not 0, through 8.
     */
    public static final int MORE_MENU_ID_ONE = 1;
    public static final int MORE_MENU_ID_TWO = 2;
    public static final int MORE_MENU_ID_THREE = 3;
    public static final int MORE_MENU_ID_FOUR = 4;
    public static final int MORE_MENU_ID_FIVE = 5;
    public static final int MORE_MENU_ID_SIX = 6;
    public static final int MORE_MENU_ID_SEVEN = 7;
    public static final int MORE_MENU_ID_EIGHT = 8;

    public static final String DEFAULT_BUTTON_HIGHLIGHT_KEY = "defaultButtonHighlightColor";
    public static final String ENABLE_HIGHLIGHT_KEY = "enableHighlighting";

    /**
     * Unlike the surrounding entries this is a path string beginning with a slash, not a key or
     * file name.
     */
    public static final String DEFAULT_BANNER_IMAGE_LOCATION = "/exec/code/images/article-banner.png";

    /**
     * Share type codes are consecutive from 0 to 4, so each is distinct; print has a code here but
     * no share function string above.
     */
    public static final int SHARE_TYPE_EMAIL = 0;
    public static final int SHARE_TYPE_FACEBOOK = 1;
    public static final int SHARE_TYPE_TWITTER = 2;
    public static final int SHARE_TYPE_REDDIT = 3;
    public static final int SHARE_TYPE_PRINT = 4;

    /**
     * These ids come from the imported R resource class and identify images, unlike the string
     * keys above.
     */
    public static final int CLOSE_DRAWABLE = R.drawable.ic_action_close_nam;
    public static final int SHARE_DRAWABLE = R.drawable.ic_action_share_nam;
    public static final int ALT_SHARE_DRAWABLE = R.drawable.ic_action_share_white;
    public static final int INDEX_ALT = R.drawable.ic_action_index_alt;
    public static final int THUMBS = R.drawable.new_thumbnail;
    public static final int SEARCH_DRAWABLE = R.drawable.ic_action_search_nam;
    public static final int SHARE_ALT = R.drawable.ic_action_share_alt;
    public static final int FULL_SCREEN_DRAWABLE = R.drawable.new_toggle;
    /**
     * Graphic toggle and text-to-speech each have two drawables, marked text and graphic, and off
     * and on.
     */
    public static final int GRAPHIC_TOGGLE_DRAWABLE_TEXT = R.drawable.ic_action_graphic_toggle_text_nam;
    public static final int GRAPHIC_TOGGLE_DRAWABLE_GRAPHIC = R.drawable.ic_action_graphic_toggle_graphic_nam;
    public static final int FONT_DECREASE = R.drawable.ic_action_font_decrease;
    public static final int FONT_INCREASE = R.drawable.ic_action_font_increase;
    public static final int TTS_DRAWABLE_OFF = R.drawable.ic_action_tts_off_nam;
    public static final int TTS_DRAWABLE_ON = R.drawable.ic_action_tts_on_nam;
    public static final int FACEBOOK_DRAWABLE = R.drawable.facebook_share_icon;
    public static final int TWITTER_DRAWABLE = R.drawable.twitter_share_icon;
    public static final int REDDIT_DRAWABLE = R.drawable.reddit_share_icon;
    public static final int EMAIL_DRAWABLE = R.drawable.ipad_email_icon_2;
    /**
     * A plain number, not a resource id; its unit is not set here.
     */
    public static final int MARGIN_BETWEEN_IMAGE_ICONS = 15;


    /*
        NEW ACTION BAR ICONS
     */

    public static final int NEXT_ART_DRAWABLE = R.drawable.ic_action_next_art;
    public static final int PREV_ART_DRAWABLE = R.drawable.ic_action_prev_art;
    public static final int OPTION_PAGE_EDITIONS_DRAWABLE = R.drawable.new_calendar;
    /**
     * The _OLD editions drawable sits alongside the current one, so both ids remain available.
     */
    public static final int OPTION_PAGE_EDITIONS_DRAWABLE_OLD = R.drawable.ic_action_editions;
    public static final int OPTION_PAGE_HELP_DRAWABLE = R.drawable.new_help;
    public static final int OPTION_PAGE_SETTINGS_DRAWABLE = R.drawable.new_settings;

    public static final int LINK_DRAWABLE = R.drawable.ic_language;
    public static final int LIVE_NEWS_DRAWABLE = R.drawable.ic_action_rss_nam;
    /**
     * A second full-screen drawable with a left-to-right image, next to FULL_SCREEN_DRAWABLE
     * above.
     */
    public static final int FULL_SCREEN_DRAWABLE_LANDSCAPE = R.drawable.new_toggle_left_to_right;

    public static final int SIMPLE_DRAWABLE = R.drawable.ic_action_simple;
    public static final int DOWNLOAD_DRAWABLE = R.drawable.ic_action_download_nam;
    public static final int BROWSE = R.drawable.new_browse;
    public static final int INDEX = R.drawable.new_index;
    public static final int FIT = R.drawable.new_fit;
    /**
     * FIT and FIT_ON give two images for the fit control.
     */
    public static final int FIT_ON = R.drawable.new_fit_on;
    public static final int OPTION = R.drawable.ic_action_option;


}
