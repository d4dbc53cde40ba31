package io.jenkins.plugins.auditlogger;

/**
 * One configured webhook target. Each filter is a comma-separated list (event types AUDIT_LOG and
 * ANOMALY, severities, actions) in which a blank filter means any value.
 */
public class WebhookEndpoint {

    private final String webhookUrl;
    private final boolean enabled;
    private final String eventTypes;
    private final String severities;
    private final String actions;

    public WebhookEndpoint(String webhookUrl, boolean enabled, String eventTypes, String severities,
                           String actions) {
        this.webhookUrl = webhookUrl;
        this.enabled = enabled;
        this.eventTypes = eventTypes;
        this.severities = severities;
        this.actions = actions;
    }

    /** The trimmed URL, or an empty string when none is set; never null. */
    public String getPlainWebhookUrl() {
        return webhookUrl != null ? webhookUrl.trim() : "";
    }

    boolean isEnabled() {
        return enabled;
    }

    /** True when all three filters accept the event. */
    boolean matches(String eventType, String severity, String action) {
        return filterMatches(eventTypes, eventType)
                && filterMatches(severities, severity)
                && filterMatches(actions, action);
    }

    private static boolean filterMatches(String filter, String value) {
        // A blank filter accepts anything; otherwise a null or empty value matches no item.
        if (filter == null || filter.trim().isEmpty()) return true;
        if (value == null || value.isEmpty()) return false;
        // Items are compared ignoring case and the spaces around them.
        for (String item : filter.split(",")) {
            if (item.trim().equalsIgnoreCase(value)) return true;
        }
        return false;
    }
}
