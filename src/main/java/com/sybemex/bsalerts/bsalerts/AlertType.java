/*
 * A serializable holder for one alert type's code, texts, uuid, category and two flags, with plain
 * getters and setters; immutable has only a setter.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Context;

import java.io.Serializable;

/**
 * One alert type of a location's subscription profile. Title and description are the texts the
 * server sends in the subscriber's language.
 */
public class AlertType implements Serializable {
    private String code;
    private String alertTitle;
    private String description;
    private String uuid;
    private String category;
    /**
     * Starts false, the Java default, until setSubscribed is called.
     */
    private boolean subscribed;
    private boolean immutable;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The context is not used; this returns the stored server text, or null if it was never set.
     */
    public String getAlertTitle(Context context) {
        return alertTitle;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    /**
     * Like getAlertTitle, this ignores the context.
     */
    public String getDescription(Context context) {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public void setImmutable(boolean immutable) {
        this.immutable = immutable;
    }
}
