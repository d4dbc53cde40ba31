package io.jenkins.plugins.auditlogger;

/**
 * One audit log record: when it happened (epoch milliseconds), who did what to which target, with
 * free-text details and a severity such as LOW, MEDIUM, HIGH or CRITICAL.
 */
public class AuditLogEntry {

    private final long timestamp;
    private final String username;
    private final String action;
    private final String target;
    private final String details;
    private final String severity;

    public AuditLogEntry(long timestamp, String username, String action, String target,
                         String details, String severity) {
        this.timestamp = timestamp;
        this.username = username;
        this.action = action;
        this.target = target;
        this.details = details;
        this.severity = severity;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUsername() {
        return username;
    }

    public String getAction() {
        return action;
    }

    public String getTarget() {
        return target;
    }

    public String getDetails() {
        return details;
    }

    public String getSeverity() {
        return severity;
    }
}
