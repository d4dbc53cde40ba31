package io.jenkins.plugins.auditlogger;

import java.util.UUID;

/**
 * Holds the kinds of anomaly the plugin reports and the alert that carries one to
 * WebhookDispatcher.
 */
public class AnomalyDetector {

    public enum AnomalyType {
        BRUTE_FORCE_LOGIN,
        SUSPICIOUS_AUTH_PATTERN,
        UNUSUAL_IP,
        MULTI_IP_LOGIN,
        ADMIN_PRIVILEGE_CHANGE,
        USER_LIFECYCLE_ANOMALY,
        MASS_CHANGES,
        AFTER_HOURS_ADMIN,
        CREDENTIAL_EXPOSURE
    }

    /**
     * One detected anomaly. A new alert gets a fresh unique id and the current time in epoch
     * milliseconds.
     */
    public static class AnomalyAlert {
        public final String alertId;
        public final AnomalyType type;
        public final String severity;
        public final String user;
        public final String details;
        public final long timestamp;

        public AnomalyAlert(AnomalyType type, String severity, String user, String details) {
            this.alertId = UUID.randomUUID().toString();
            this.type = type;
            this.severity = severity;
            this.user = user;
            this.details = details;
            this.timestamp = System.currentTimeMillis();
        }
    }
}
