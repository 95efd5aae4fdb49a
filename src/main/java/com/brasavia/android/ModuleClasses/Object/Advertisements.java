/*
 * Holds one ad's settings as strings plus a map from rule name to rule value. Setters fill the
 * fields, and only name, type, ad unit id and the rules have getters. testJson is a sample
 * configuration with one object per ad, keyed by its name, under result and then noticeconfig.cfg.
 */
package com.brasavia.android.ModuleClasses.Object;

import java.util.HashMap;

public class Advertisements {

    // Parsed by AdvertisementParser when it is given no JSON.
    public static String testJson = "{\"result\":{\"noticeconfig.cfg\":{\"test_between_pages\":{\"name\":\"test_between_pages\",\"type\":\"between_pages\",\"unit_id\":\"test-interstitial\",\"is_android\":1,\"time_to_show_first\":\"30\",\"time_to_show_after_first\":\"5\"}}}}";

    /**
     * Each field starts as an empty string, so a field that is never set reads as "" and not null.
     */
    String name = "";
    String type = "";
    String width = "";
    String height = "";
    String align = "";
    String bgcolor = "";
    String adUnitId = "";
    String is_device_phoneLandscape_Android = "";
    String is_device_phonePortrait_Android = "";
    String is_device_tabletLandscape_Android = "";
    String last_modified = "";
    HashMap<String, String> adRules = new HashMap<>();

    /**
     * Adds a rule, or replaces the value when ruleName is already present; a HashMap also accepts
     * a null name or value.
     */
    public void adRule(String ruleName, String ruleValue) {
        adRules.put(ruleName, ruleValue);
    }

    /**
     * Returns the live map rather than a copy, so changes a caller makes show up here.
     */
    public HashMap<String, String> getAdRules() {
        return adRules;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public void setBgcolor(String bgcolor) {
        this.bgcolor = bgcolor;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setIs_device_phoneLandscape_Android(String is_device_phoneLandscape_Android) {
        this.is_device_phoneLandscape_Android = is_device_phoneLandscape_Android;
    }

    public void setIs_device_phonePortrait_Android(String is_device_phonePortrait_Android) {
        this.is_device_phonePortrait_Android = is_device_phonePortrait_Android;
    }

    public void setIs_device_tabletLandscape_Android(String is_device_tabletLandscape_Android) {
        this.is_device_tabletLandscape_Android = is_device_tabletLandscape_Android;
    }

    public void setLast_modified(String last_modified) {
        this.last_modified = last_modified;
    }
}
