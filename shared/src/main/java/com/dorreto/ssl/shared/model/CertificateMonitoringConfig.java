/*
 * Holds the expiration monitor's settings and converts them to and from JSON through JsonUtils:
 * fromJson builds an instance, and toJson writes this one back. The field initialisers give a new
 * instance its defaults. These are disabled, 30 days, WARNING level, "02:00", empty recipient and
 * method lists, the alert link off, and an empty server URL.
 */
package com.dorreto.ssl.shared.model;

import com.dorreto.ssl.shared.utilities.other.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the certificate expiration monitor, stored as JSON.
 */
public class CertificateMonitoringConfig {

    public enum NotificationMethod { DASHBOARD, EMAIL, EVENT_LOG }

    public enum AlertLevel { WARNING, ERROR }

    private boolean enabled;
    /**
     * No range check here; the setter accepts zero or negative values as given.
     */
    private int warningThresholdDays = 30;
    private AlertLevel alertLevel = AlertLevel.WARNING;
    /**
     * Kept as text; nothing in this class parses or checks the form, so a malformed value is
     * stored as is.
     */
    private String dailyCheckTime = "02:00";
    private List<String> emailRecipients = new ArrayList<>();
    /**
     * Empty by default, so isEventLogEnabled is false until EVENT_LOG is added. Duplicates are
     * allowed because this is a List.
     */
    private List<NotificationMethod> notificationMethods = new ArrayList<>();
    private boolean includeAlertPageLink;
    private String serverUrl = "";

    public static CertificateMonitoringConfig fromJson(String json) {
        return JsonUtils.fromJson(json, CertificateMonitoringConfig.class);
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }

    /**
     * Derived from the notification methods; not stored.
     */
    @JsonIgnore
    public boolean isEventLogEnabled() {
        // Relies on notificationMethods never being null, which the initialiser and the copying
        // setter guarantee.
        return notificationMethods.contains(NotificationMethod.EVENT_LOG);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getWarningThresholdDays() {
        return warningThresholdDays;
    }

    public void setWarningThresholdDays(int warningThresholdDays) {
        this.warningThresholdDays = warningThresholdDays;
    }

    public AlertLevel getAlertLevel() {
        return alertLevel;
    }

    public void setAlertLevel(AlertLevel alertLevel) {
        this.alertLevel = alertLevel;
    }

    /**
     * "HH:mm", 24-hour.
     */
    public String getDailyCheckTime() {
        return dailyCheckTime;
    }

    public void setDailyCheckTime(String dailyCheckTime) {
        this.dailyCheckTime = dailyCheckTime;
    }

    /**
     * Returns the live list, so edits made through it are kept and appear in toJson.
     */
    public List<String> getEmailRecipients() {
        return emailRecipients;
    }

    public void setEmailRecipients(List<String> emailRecipients) {
        // Copies the given list, so later edits to the caller's list do not change this config.
        // Null turns into an empty list.
        this.emailRecipients = emailRecipients != null ? new ArrayList<>(emailRecipients) : new ArrayList<>();
    }

    public List<NotificationMethod> getNotificationMethods() {
        return notificationMethods;
    }

    public void setNotificationMethods(List<NotificationMethod> notificationMethods) {
        this.notificationMethods = notificationMethods != null ? new ArrayList<>(notificationMethods) : new ArrayList<>();
    }

    public boolean isIncludeAlertPageLink() {
        return includeAlertPageLink;
    }

    public void setIncludeAlertPageLink(boolean includeAlertPageLink) {
        this.includeAlertPageLink = includeAlertPageLink;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
