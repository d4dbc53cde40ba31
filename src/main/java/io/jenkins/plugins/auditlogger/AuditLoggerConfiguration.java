package io.jenkins.plugins.auditlogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The plugin's settings that webhook delivery reads: the switch for webhook alerts and the list of
 * configured endpoints.
 */
public class AuditLoggerConfiguration {

    private boolean enableWebhookAlerts;
    private List<WebhookEndpoint> webhookEndpoints = new ArrayList<>();

    public boolean isEnableWebhookAlerts() {
        return enableWebhookAlerts;
    }

    public void setEnableWebhookAlerts(boolean enableWebhookAlerts) {
        this.enableWebhookAlerts = enableWebhookAlerts;
    }

    public void setWebhookEndpoints(List<WebhookEndpoint> webhookEndpoints) {
        this.webhookEndpoints = webhookEndpoints != null ? new ArrayList<>(webhookEndpoints) : new ArrayList<>();
    }

    /**
     * Returns, in configured order, the enabled endpoints whose event type, severity and action
     * filters all accept the event; never null.
     */
    public List<WebhookEndpoint> resolveActiveEndpoints(String eventType, String severity, String action) {
        List<WebhookEndpoint> active = new ArrayList<>();
        for (WebhookEndpoint ep : webhookEndpoints) {
            if (ep.isEnabled() && ep.matches(eventType, severity, action)) {
                active.add(ep);
            }
        }
        return active;
    }
}
