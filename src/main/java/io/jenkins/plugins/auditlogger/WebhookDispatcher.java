/*
 * Turns audit log entries and anomaly alerts into JSON webhook messages and posts them to every
 * endpoint the configuration selects. dispatchAuditLog and dispatchAnomaly ask
 * AuditLoggerConfiguration for the matching endpoints. They build an attachments-style payload
 * once, build an Adaptive Card payload only when isTeamsWebhookUrl recognises an endpoint URL, and
 * submit one sendWithRetry task per endpoint to a shared scheduled pool. sendWithRetry posts
 * through one shared HttpClient and, on throttling, server errors or transport failures,
 * reschedules itself on the same pool with doubling delays. Log lines show URLs only through
 * maskWebhookUrl, shutdown stops the pool, and getExecutor rebuilds it on next use.
 */
package io.jenkins.plugins.auditlogger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

/**
 * Webhook Dispatcher with async delivery and exponential backoff.
 *
 * Features:
 * - Scheduled thread pool with 2 worker threads
 * - Exponential backoff: 1s, 2s, 4s (3 retry attempts max)
 * - 10s connection timeout, 30s response timeout
 * - HttpClient instance reuse
 * - Automatic detection of Microsoft Teams / Power Automate webhook URLs
 *   with appropriate Adaptive Card v1.4 payloads
 */
public class WebhookDispatcher {

    private static final Logger LOGGER = Logger.getLogger(WebhookDispatcher.class.getName());
    /**
     * Highest attempt number that may still schedule a retry. Attempts count from 0, so one
     * request can be sent up to four times: attempt 0 plus retries 1, 2 and 3.
     */
    private static final int MAX_RETRIES = 3;

    /** Shared singleton instance. */
    private static final WebhookDispatcher INSTANCE = new WebhookDispatcher();

    /**
     * Every caller shares this one dispatcher, and therefore one worker pool and one HttpClient.
     * The instance is built during class initialisation, which also runs the executor and client
     * field initialisers.
     */
    public static WebhookDispatcher getInstance() {
        return INSTANCE;
    }
    /**
     * Single scheduled thread-pool shared across retries.
     * 2 core threads, daemon, thread-named "AuditFlow-Webhook-Worker-N".
     * Non-final so getExecutor() can create a fresh instance after shutdown().
     */
    private ScheduledExecutorService executor = createExecutor();

    /**
     * Pre-warmed HttpClient instance reused across retries.
     * Recreated lazily by getHttpClient() if null.
     */
    private HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /** Factory method to keep executor creation in one place. */
    private static ScheduledExecutorService createExecutor() {
        // Two core threads carry both the first submissions and the delayed retries. Each task
        // only starts an asynchronous send and returns, so a thread is held only briefly per
        // attempt.
        return Executors.newScheduledThreadPool(2, new ThreadFactory() {
            // The counter belongs to this factory, so a pool rebuilt by getExecutor names its
            // threads from 1 again.
            private final AtomicInteger count = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "AuditFlow-Webhook-Worker-" + count.getAndIncrement());
                t.setDaemon(true);  // daemon — never prevents JVM exit
                return t;
            }
        });
    }

    /**
     * Synchronized accessor: returns the live executor, rebuilding it if
     * shutdown() was previously called.
     */
    synchronized ScheduledExecutorService getExecutor() {
        // Checks both isShutdown and isTerminated, so a pool stopped by shutdown() is replaced
        // instead of rejecting new tasks. Retry callbacks also come through here, so a response
        // that arrives after shutdown() starts a fresh pool.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = createExecutor();
        }
        return executor;
    }

    /** Allows tests to inject a custom HttpClient. */
    void setHttpClient(HttpClient client) {
        // Replaces the client for every later send, including retries already scheduled, because
        // sendWithRetry reads it through getHttpClient on each attempt. Passing null makes
        // getHttpClient build a default client on the next send.
        this.httpClient = client;
    }

    private HttpClient getHttpClient() {
        // Lazily initialize if null
        if (httpClient == null) {
            // Uses the same ten-second connect timeout as the field initialiser; the thirty-second
            // response limit is set per request in sendWithRetry, not here.
            httpClient = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
        }
        return httpClient;
    }

    // ─── Teams / Power Automate Detection ─────────────────────────────

    /**
     * Detects if the URL is a Microsoft Teams / Power Automate webhook endpoint
     * by matching known host fragments: powerplatform., logic.azure.,
     * webhook.office.com, office.com/webhook, powerautomate., flow.microsoft.
     */
    public static boolean isTeamsWebhookUrl(String url) {
        // Null or blank input is never treated as a card endpoint, so such callers get the
        // attachments payload.
        if (url == null || url.trim().isEmpty()) return false;
        // The fragments are matched anywhere in the lower-cased string, including path and query,
        // so matching ignores case and does not parse out the host.
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.contains("powerplatform.")
            || lower.contains("logic.azure.")
            || lower.contains("webhook.office.com")
            || lower.contains("office.com/webhook")
            || lower.contains("powerautomate.")
            || lower.contains("flow.microsoft.");
    }

    // ─── Dispatch ─────────────────────────────────────────────────────

    /**
     * Dispatches an anomaly alert to all active endpoints matching the alert's criteria.
     */
    public void dispatchAnomaly(AnomalyDetector.AnomalyAlert alert, AuditLoggerConfiguration config) {
        // Nothing is sent while webhook alerts are disabled in the configuration, whatever
        // endpoints exist.
        if (alert == null || config == null || !config.isEnableWebhookAlerts()) {
            return;
        }

        String eventType = "ANOMALY";
        String severity = alert.severity;
        // A missing alert type becomes an empty action for endpoint matching, while the payload
        // builders show it as the generic "Anomaly Alert" title.
        String action = alert.type != null ? alert.type.name() : "";

        // The configuration alone decides which endpoints match the event type, severity and
        // action. An empty list ends the call before any payload is built or Jenkins is queried.
        List<WebhookEndpoint> endpoints = config.resolveActiveEndpoints(eventType, severity, action);
        if (endpoints.isEmpty()) {
            return;
        }

        // An empty root URL, meaning no Jenkins instance or no configured root, makes the builders
        // drop the dashboard link and the Jenkins suffix of the fallback text.
        String jenkinsUrl = getJenkinsRootUrl();
        String isoTimestamp = Instant.ofEpochMilli(alert.timestamp).toString();
        String slackPayload = buildAnomalyPayload(alert, jenkinsUrl, isoTimestamp);
        // Built lazily inside the loop, so the Adaptive Card is assembled only when at least one
        // endpoint needs it, then reused for every such endpoint.
        String teamsPayload = null;

        // Dispatch to every matched endpoint
        for (WebhookEndpoint ep : endpoints) {
            String url = ep.getPlainWebhookUrl();
            // Endpoints whose URL is an empty string are skipped without logging.
            if (url.isEmpty()) {
                continue;
            }
            if (isTeamsWebhookUrl(url)) {
                if (teamsPayload == null) {
                    teamsPayload = buildTeamsAnomalyPayload(alert, jenkinsUrl, isoTimestamp);
                }
                // Copied into a final local because the lambda cannot capture teamsPayload, which
                // is reassigned above.
                final String payload = teamsPayload;
                // Every delivery starts at attempt 0. Endpoints are sent independently, so one
                // failing endpoint does not delay or cancel the others.
                getExecutor().submit(() -> sendWithRetry(url, payload, 0));
            } else {
                getExecutor().submit(() -> sendWithRetry(url, slackPayload, 0));
            }
        }
    }

    /**
     * Dispatches an audit log entry to all active endpoints matching the entry's severity and action.
     * Delivery happens off the caller's thread via the async executor.
     */
    public void dispatchAuditLog(AuditLogEntry entry, AuditLoggerConfiguration config) {
        if (entry == null || config == null || !config.isEnableWebhookAlerts()) {
            return;
        }

        String eventType = "AUDIT_LOG";
        String severity = entry.getSeverity();
        String action = entry.getAction();

        List<WebhookEndpoint> endpoints = config.resolveActiveEndpoints(eventType, severity, action);
        if (endpoints.isEmpty()) {
            return;
        }

        String jenkinsUrl = getJenkinsRootUrl();
        // A non-positive entry timestamp is replaced by the current time, the same rule
        // buildAuditLogPayload applies. The ISO string and the numeric timestamp in the payload
        // therefore normally describe the same moment.
        long entryTimeMs = entry.getTimestamp() > 0 ? entry.getTimestamp() : System.currentTimeMillis();
        String isoTimestamp = Instant.ofEpochMilli(entryTimeMs).toString();
        String slackPayload = buildAuditLogPayload(entry, jenkinsUrl, isoTimestamp);
        String teamsPayload = null;

        // Dispatch to every matched endpoint
        for (WebhookEndpoint ep : endpoints) {
            String url = ep.getPlainWebhookUrl();
            if (url.isEmpty()) {
                continue;
            }
            // Routes the same way as dispatchAnomaly: card endpoints get the lazily built Adaptive
            // Card and all others the attachments payload.
            if (isTeamsWebhookUrl(url)) {
                if (teamsPayload == null) {
                    teamsPayload = buildTeamsAuditLogPayload(entry, jenkinsUrl, isoTimestamp);
                }
                final String payload = teamsPayload;
                getExecutor().submit(() -> sendWithRetry(url, payload, 0));
            } else {
                getExecutor().submit(() -> sendWithRetry(url, slackPayload, 0));
            }
        }
    }

    // ─── Payload Builders ─────────────────────────────────────────────

    /**
     * Builds a rich, Slack-compatible JSON payload for audit log entries.
     * Includes timestamp, emoji indicators, structured metadata fields, and fallback text.
     */
    public String buildAuditLogPayload(AuditLogEntry entry, String jenkinsUrl, String isoTimestamp) {
        StringBuilder json = new StringBuilder();
        json.append("{");

        // Nulls are replaced here so every later append has a value. Severity defaults to INFO,
        // which also selects the default colour and emoji.
        String severity = entry.getSeverity() != null ? entry.getSeverity() : "INFO";
        String user = entry.getUsername() != null ? entry.getUsername() : "SYSTEM";
        String action = entry.getAction() != null ? entry.getAction() : "";
        String details = entry.getDetails() != null ? entry.getDetails() : "";
        String target = entry.getTarget() != null ? entry.getTarget() : "";

        // Fallback text (always starts with "[AuditFlow Alert]")
        StringBuilder fallbackBuilder = new StringBuilder();
        // Example: severity CRITICAL, action DELETE_JOB, user admin, details x and no root URL
        // give "[AuditFlow Alert] CRITICAL: DELETE_JOB - User: 'admin' | x". The text stays raw
        // until escapeJson runs on it at the fallback field.
        fallbackBuilder.append("[AuditFlow Alert] ").append(severity).append(": ").append(action);
        fallbackBuilder.append(" - User: '").append(user).append("'");
        if (!details.isEmpty()) {
            fallbackBuilder.append(" | ").append(details);
        }
        if (jenkinsUrl != null && !jenkinsUrl.trim().isEmpty()) {
            fallbackBuilder.append(" (Jenkins: ").append(jenkinsUrl).append(")");
        }

        // Epoch milliseconds used both for timestampMs and, divided down to seconds, for the
        // attachment ts.
        long timestampMs = entry.getTimestamp() > 0 ? entry.getTimestamp() : System.currentTimeMillis();

        // Top-level fields
        json.append("\"type\":\"AUDIT_LOG\",");
        // The JSON is assembled by hand, so every free-text value must pass through escapeJson. A
        // single unescaped quote or newline would make the whole document unparseable for the
        // receiver.
        json.append("\"severity\":\"").append(escapeJson(severity)).append("\",");
        json.append("\"user\":\"").append(escapeJson(user)).append("\",");
        json.append("\"action\":\"").append(escapeJson(action)).append("\",");
        json.append("\"details\":\"").append(escapeJson(details)).append("\",");
        // The timestamp is appended without escaping. From dispatchAuditLog it is Instant.toString
        // output, which holds only digits, letters and punctuation that need no escape.
        json.append("\"timestamp\":\"").append(isoTimestamp != null ? isoTimestamp : "").append("\",");
        json.append("\"timestampMs\":").append(timestampMs).append(",");
        // escapeJson writes a null root URL as an empty string value, not as JSON null.
        json.append("\"jenkinsUrl\":\"").append(escapeJson(jenkinsUrl)).append("\",");
        json.append("\"source\":\"Jenkins Audit Logger\",");
        json.append("\"version\":\"1.0\",");

        // Dashboard AuditFlow logs link
        String auditflowUrl = (jenkinsUrl != null && !jenkinsUrl.trim().isEmpty()) ?
                (jenkinsUrl.endsWith("/") ? jenkinsUrl + "manage/auditflow-logs/" : jenkinsUrl + "/manage/auditflow-logs/") : "";

        // Rich Slack-compatible attachments block
        json.append("\"attachments\":[{");
        json.append("\"color\":\"").append(getSeverityColor(severity)).append("\",");
        json.append("\"fallback\":\"").append(escapeJson(fallbackBuilder.toString())).append("\",");
        // The title is concatenated from unescaped pieces and escaped once as a whole, so a quote
        // in the action is escaped exactly once.
        json.append("\"title\":\"").append(escapeJson(getSeverityEmoji(severity) + " [AuditFlow Alert] " + severity + ": " + action)).append("\",");
        // The link appends manage/auditflow-logs/ to the root URL and adds a slash only when the
        // root lacks one, so roots with and without a trailing slash give the same link. With no
        // root URL the title_link key is left out entirely.
        if (!auditflowUrl.isEmpty()) {
            json.append("\"title_link\":\"").append(escapeJson(auditflowUrl)).append("\",");
        }
        // Each fixed field object except the last ends with a comma. The optional Target and
        // Details objects therefore begin with a comma, which keeps the array valid whichever of
        // them is present.
        json.append("\"fields\":[");
        json.append("{\"title\":\"Severity\",\"value\":\"").append(escapeJson(severity)).append("\",\"short\":true},");
        json.append("{\"title\":\"User\",\"value\":\"").append(escapeJson(user)).append("\",\"short\":true},");
        json.append("{\"title\":\"Action\",\"value\":\"").append(escapeJson(action)).append("\",\"short\":true},");
        json.append("{\"title\":\"Timestamp\",\"value\":\"").append(escapeJson(isoTimestamp != null ? isoTimestamp : "")).append("\",\"short\":true}");
        if (!target.isEmpty()) {
            json.append(",{\"title\":\"Target\",\"value\":\"").append(escapeJson(target)).append("\",\"short\":true}");
        }
        if (!details.isEmpty()) {
            // Details go through formatDetailsForSlack before escaping, so dotted-quad values
            // appear as inline code here but stay plain in the top-level details field.
            json.append(",{\"title\":\"Details\",\"value\":\"").append(escapeJson(formatDetailsForSlack(details))).append("\",\"short\":false}");
        }
        json.append("],");
        json.append("\"footer\":\"Jenkins AuditFlow\",");
        // The attachment ts is whole epoch seconds, truncated by integer division; for example
        // 5999 ms gives 5.
        json.append("\"ts\":").append(timestampMs / 1000L);
        json.append("}]");

        json.append("}");
        return json.toString();
    }

    /**
     * Builds a rich, Slack-compatible JSON payload for anomaly alerts.
     * Handles special characters and clean formatting.
     */
    public String buildAnomalyPayload(AnomalyDetector.AnomalyAlert alert, String jenkinsUrl, String isoTimestamp) {
        StringBuilder json = new StringBuilder();
        json.append("{");

        // An anomaly without a severity defaults to HIGH, unlike audit entries, which default to
        // INFO. This selects the HIGH colour and emoji.
        String severity = alert.severity != null ? alert.severity : "HIGH";
        String user = alert.user != null ? alert.user : "SYSTEM";
        // The readable description feeds the title and fallback text, while the top-level type and
        // the Anomaly Type field carry the raw enum name.
        String readableType = alert.type != null ? getReadableAnomalyType(alert.type) : "Anomaly Alert";
        String details = alert.details != null ? alert.details : "";

        // Fallback text (always starts with "[AuditFlow Alert]")
        StringBuilder fallbackBuilder = new StringBuilder();
        fallbackBuilder.append("[AuditFlow Alert] ").append(severity).append(": ").append(readableType);
        fallbackBuilder.append(" - User: '").append(user).append("'");
        if (!details.isEmpty()) {
            fallbackBuilder.append(" | ").append(details);
        }
        if (jenkinsUrl != null && !jenkinsUrl.trim().isEmpty()) {
            fallbackBuilder.append(" (Jenkins: ").append(jenkinsUrl).append(")");
        }

        // Top-level fields
        json.append("\"type\":\"").append(escapeJson(alert.type != null ? alert.type.name() : "")).append("\",");
        json.append("\"severity\":\"").append(escapeJson(severity)).append("\",");
        json.append("\"user\":\"").append(escapeJson(user)).append("\",");
        json.append("\"details\":\"").append(escapeJson(details)).append("\",");
        json.append("\"timestamp\":\"").append(isoTimestamp != null ? isoTimestamp : "").append("\",");
        // alert.timestamp is used as-is, with no fallback to the current time as audit entries
        // have.
        json.append("\"timestampMs\":").append(alert.timestamp).append(",");
        json.append("\"jenkinsUrl\":\"").append(escapeJson(jenkinsUrl)).append("\",");
        // A null alertId is written as an empty string by escapeJson.
        json.append("\"alertId\":\"").append(escapeJson(alert.alertId)).append("\",");
        json.append("\"source\":\"Jenkins Audit Logger\",");
        json.append("\"version\":\"1.0\",");

        // Dashboard AuditFlow logs link
        String auditflowUrl = (jenkinsUrl != null && !jenkinsUrl.trim().isEmpty()) ?
                (jenkinsUrl.endsWith("/") ? jenkinsUrl + "manage/auditflow-logs/" : jenkinsUrl + "/manage/auditflow-logs/") : "";

        // Rich Slack-compatible attachments block
        json.append("\"attachments\":[{");
        json.append("\"color\":\"").append(getSeverityColor(severity)).append("\",");
        json.append("\"fallback\":\"").append(escapeJson(fallbackBuilder.toString())).append("\",");
        json.append("\"title\":\"").append(escapeJson(getSeverityEmoji(severity) + " [AuditFlow Alert] " + severity + ": " + readableType)).append("\",");
        if (!auditflowUrl.isEmpty()) {
            json.append("\"title_link\":\"").append(escapeJson(auditflowUrl)).append("\",");
        }
        json.append("\"fields\":[");
        json.append("{\"title\":\"Severity\",\"value\":\"").append(escapeJson(severity)).append("\",\"short\":true},");
        json.append("{\"title\":\"User\",\"value\":\"").append(escapeJson(user)).append("\",\"short\":true},");
        json.append("{\"title\":\"Anomaly Type\",\"value\":\"").append(escapeJson(alert.type != null ? alert.type.name() : "")).append("\",\"short\":true},");
        json.append("{\"title\":\"Timestamp\",\"value\":\"").append(escapeJson(isoTimestamp != null ? isoTimestamp : "")).append("\",\"short\":true},");
        // Unlike the audit payload, this always emits the Details field, with an empty value when
        // the alert has no details.
        json.append("{\"title\":\"Details\",\"value\":\"").append(escapeJson(formatDetailsForSlack(details))).append("\",\"short\":false}");
        json.append("],");
        json.append("\"footer\":\"Jenkins AuditFlow\",");
        json.append("\"ts\":").append(alert.timestamp / 1000L);
        json.append("}]");

        json.append("}");
        return json.toString();
    }

    // ─── Microsoft Teams / Power Automate Adaptive Card Payloads ─────

    /**
     * Builds a Microsoft Teams Adaptive Card v1.4 JSON payload for audit log entries.
     * Suitable for Power Automate / Teams webhook connectors.
     */
    public String buildTeamsAuditLogPayload(AuditLogEntry entry, String jenkinsUrl, String isoTimestamp) {
        // Uses the same null defaults as buildAuditLogPayload, so both formats of one entry show
        // the same severity, user and action.
        String severity = entry.getSeverity() != null ? entry.getSeverity() : "INFO";
        String user = entry.getUsername() != null ? entry.getUsername() : "SYSTEM";
        String action = entry.getAction() != null ? entry.getAction() : "";
        String details = entry.getDetails() != null ? entry.getDetails() : "";
        String target = entry.getTarget() != null ? entry.getTarget() : "";

        String title = getSeverityEmoji(severity) + " [AuditFlow Alert] " + severity + ": " + action;
        String auditflowUrl = (jenkinsUrl != null && !jenkinsUrl.trim().isEmpty()) ?
                (jenkinsUrl.endsWith("/") ? jenkinsUrl + "manage/auditflow-logs/" : jenkinsUrl + "/manage/auditflow-logs/") : "";

        // The message wraps a single attachment whose content is the card. The three closing
        // appends at the end must match the openings of content, attachments array and message, in
        // reverse order.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Top-level "type":"message" wrapper for Teams/Power Automate
        sb.append("\"type\":\"message\",");
        sb.append("\"attachments\":[{");
        sb.append("\"contentType\":\"application/vnd.microsoft.card.adaptive\",");
        sb.append("\"contentUrl\":null,");
        sb.append("\"content\":{");
        sb.append("\"$schema\":\"http://adaptivecards.io/schemas/adaptive-card.json\",");
        sb.append("\"type\":\"AdaptiveCard\",");
        sb.append("\"version\":\"1.4\",");
        sb.append("\"body\":[");
        // The card body is a bold wrapping title, a FactSet, then a small subtle footer. Details
        // are sent without the backtick wrapping used in the attachments payload.
        sb.append("{\"type\":\"TextBlock\",\"text\":\"").append(escapeJson(title)).append("\",\"weight\":\"Bolder\",\"size\":\"Medium\",\"wrap\":true},");
        sb.append("{\"type\":\"FactSet\",\"facts\":[");
        sb.append("{\"title\":\"Severity\",\"value\":\"").append(escapeJson(severity)).append("\"},");
        sb.append("{\"title\":\"User\",\"value\":\"").append(escapeJson(user)).append("\"},");
        sb.append("{\"title\":\"Action\",\"value\":\"").append(escapeJson(action)).append("\"},");
        sb.append("{\"title\":\"Timestamp\",\"value\":\"").append(escapeJson(isoTimestamp != null ? isoTimestamp : "")).append("\"}");
        if (!target.isEmpty()) {
            sb.append(",{\"title\":\"Target\",\"value\":\"").append(escapeJson(target)).append("\"}");
        }
        if (!details.isEmpty()) {
            sb.append(",{\"title\":\"Details\",\"value\":\"").append(escapeJson(details)).append("\"}");
        }
        // Closes the facts array and the FactSet object before the footer TextBlock is appended
        // with its leading comma.
        sb.append("]}");
        sb.append(",{\"type\":\"TextBlock\",\"text\":\"Jenkins AuditFlow\",\"isSubtle\":true,\"size\":\"Small\"}");
        sb.append("]");
        // The actions array is added only when a dashboard link exists, and then holds a single
        // OpenUrl button.
        if (!auditflowUrl.isEmpty()) {
            sb.append(",\"actions\":[");
            sb.append("{\"type\":\"Action.OpenUrl\",\"title\":\"Open AuditFlow Dashboard\",\"url\":\"")
              .append(escapeJson(auditflowUrl)).append("\"}");
            sb.append("]");
        }
        sb.append("}"); // end content
        sb.append("}]"); // end attachments array
        sb.append("}"); // end message
        return sb.toString();
    }

    /**
     * Builds a Microsoft Teams Adaptive Card v1.4 JSON payload for anomaly alerts.
     * Suitable for Power Automate / Teams webhook connectors.
     */
    public String buildTeamsAnomalyPayload(AnomalyDetector.AnomalyAlert alert, String jenkinsUrl, String isoTimestamp) {
        // Defaults match buildAnomalyPayload (HIGH, SYSTEM, "Anomaly Alert"), but the Anomaly Type
        // fact shows the readable description instead of the enum name.
        String severity = alert.severity != null ? alert.severity : "HIGH";
        String user = alert.user != null ? alert.user : "SYSTEM";
        String readableType = alert.type != null ? getReadableAnomalyType(alert.type) : "Anomaly Alert";
        String details = alert.details != null ? alert.details : "";

        String title = getSeverityEmoji(severity) + " [AuditFlow Alert] " + severity + ": " + readableType;
        String auditflowUrl = (jenkinsUrl != null && !jenkinsUrl.trim().isEmpty()) ?
                (jenkinsUrl.endsWith("/") ? jenkinsUrl + "manage/auditflow-logs/" : jenkinsUrl + "/manage/auditflow-logs/") : "";

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Top-level "type":"message" wrapper for Teams/Power Automate
        sb.append("\"type\":\"message\",");
        sb.append("\"attachments\":[{");
        sb.append("\"contentType\":\"application/vnd.microsoft.card.adaptive\",");
        sb.append("\"contentUrl\":null,");
        sb.append("\"content\":{");
        sb.append("\"$schema\":\"http://adaptivecards.io/schemas/adaptive-card.json\",");
        sb.append("\"type\":\"AdaptiveCard\",");
        sb.append("\"version\":\"1.4\",");
        sb.append("\"body\":[");
        sb.append("{\"type\":\"TextBlock\",\"text\":\"").append(escapeJson(title)).append("\",\"weight\":\"Bolder\",\"size\":\"Medium\",\"wrap\":true},");
        sb.append("{\"type\":\"FactSet\",\"facts\":[");
        sb.append("{\"title\":\"Severity\",\"value\":\"").append(escapeJson(severity)).append("\"},");
        sb.append("{\"title\":\"User\",\"value\":\"").append(escapeJson(user)).append("\"},");
        sb.append("{\"title\":\"Anomaly Type\",\"value\":\"").append(escapeJson(readableType)).append("\"},");
        sb.append("{\"title\":\"Timestamp\",\"value\":\"").append(escapeJson(isoTimestamp != null ? isoTimestamp : "")).append("\"}");
        // Adds the Details fact only when the alert has details, whereas the attachments anomaly
        // payload always carries it.
        if (!details.isEmpty()) {
            sb.append(",{\"title\":\"Details\",\"value\":\"").append(escapeJson(details)).append("\"}");
        }
        sb.append("]}");
        sb.append(",{\"type\":\"TextBlock\",\"text\":\"Jenkins AuditFlow\",\"isSubtle\":true,\"size\":\"Small\"}");
        sb.append("]");
        if (!auditflowUrl.isEmpty()) {
            sb.append(",\"actions\":[");
            sb.append("{\"type\":\"Action.OpenUrl\",\"title\":\"Open AuditFlow Dashboard\",\"url\":\"")
              .append(escapeJson(auditflowUrl)).append("\"}");
            sb.append("]");
        }
        sb.append("}"); // end content
        sb.append("}]"); // end attachments array
        sb.append("}"); // end message
        return sb.toString();
    }

    /**
     * Builds a Teams Adaptive Card JSON payload (v1.4) from a title and a list of
     * [title, value] facts.
     */
    static String buildTeamsAdaptiveCard(String title, List<String[]> facts) {
        // Builds the same message and card envelope as the two card builders above, but without an
        // actions block; the title is the only required content.
        StringBuilder sb = new StringBuilder();
        // Top-level "type":"message" wrapper for Teams/Power Automate
        sb.append("{\"type\":\"message\",\"attachments\":[{");
        sb.append("\"contentType\":\"application/vnd.microsoft.card.adaptive\",");
        sb.append("\"contentUrl\":null,");
        sb.append("\"content\":{");
        sb.append("\"$schema\":\"http://adaptivecards.io/schemas/adaptive-card.json\",");
        sb.append("\"type\":\"AdaptiveCard\",\"version\":\"1.4\",");
        sb.append("\"body\":[");
        sb.append("{\"type\":\"TextBlock\",\"text\":\"").append(escapeJson(title))
          .append("\",\"weight\":\"Bolder\",\"size\":\"Medium\",\"wrap\":true}");
        // With null or empty facts the FactSet is left out altogether instead of being emitted
        // empty.
        if (facts != null && !facts.isEmpty()) {
            sb.append(",{\"type\":\"FactSet\",\"facts\":[");
            boolean first = true;
            for (String[] fact : facts) {
                // Entries that are null or have fewer than two elements are skipped, and elements
                // after the second are ignored.
                if (fact == null || fact.length < 2) continue;
                // The first flag places commas only between emitted facts, so skipped entries
                // never leave a leading or doubled comma. If every entry is skipped, the FactSet
                // carries an empty facts array.
                if (!first) sb.append(',');
                sb.append("{\"title\":\"").append(escapeJson(fact[0]))
                  .append("\",\"value\":\"").append(escapeJson(fact[1])).append("\"}");
                first = false;
            }
            sb.append("]}");
        }
        sb.append(",{\"type\":\"TextBlock\",\"text\":\"Jenkins AuditFlow\",\"isSubtle\":true,\"size\":\"Small\"}");
        // Closes, in order, the body array, the card content, the attachment object, the
        // attachments array and the message.
        sb.append("]}}]}");
        return sb.toString();
    }

    // ─── Retry + URL Masking ──────────────────────────────────────────

    /**
     * Sends with exponential backoff retry.
     * Retries on 429 (throttle) and all 5xx server errors and on request failures.
     */
    void sendWithRetry(String url, String json, int attempt) {
        // Blank URLs return silently. The dispatch loops already skip empty URLs, so this covers
        // direct calls.
        if (url == null || url.trim().isEmpty()) return;
        // Masked once up front, so every log line from this attempt and its callbacks uses the
        // masked form.
        String maskedUrl = maskWebhookUrl(url);

        try {
            // Read on every attempt, so a client injected through setHttpClient also applies to
            // retries that are already pending.
            HttpClient client = getHttpClient();
            // URI.create throws on a malformed URL. That lands in the outer catch, which logs once
            // and schedules no retry.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            // sendAsync returns at once, so the pool thread running this attempt is freed while
            // the request is in flight. The callbacks below run when the response or failure
            // arrives.
            client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(resp -> {
                        int code = resp.statusCode();
                        // Any 2xx status counts as delivered and ends the chain.
                        if (code >= 200 && code < 300) {
                            LOGGER.info("AuditFlow webhook successfully delivered to "
                                    + maskedUrl + " (HTTP " + code + ")");
                            return;
                        }
                        // Retry on 429 + 5xx band
                        boolean retriable = (code == 429 || code >= 500);
                        // Only 429 and codes of 500 and above are retried. Other statuses, such as
                        // 400 or 404, go straight to the final warning with the response snippet.
                        if (retriable && attempt < MAX_RETRIES) {
                            // The delay is 2^attempt seconds: attempt 0 waits 1s, attempt 1 waits
                            // 2s and attempt 2 waits 4s. Attempt 3 is the last send.
                            long delaySec = (long) Math.pow(2, attempt);
                            LOGGER.warning("Webhook returned HTTP " + code
                                    + " for " + maskedUrl + ". Retrying in " + delaySec
                                    + "s (attempt " + (attempt + 1) + "/" + MAX_RETRIES + ")");
                            // The retry is scheduled on the pool instead of sleeping, so no thread
                            // is blocked during the backoff.
                            getExecutor().schedule(
                                    () -> sendWithRetry(url, json, attempt + 1),
                                    delaySec, TimeUnit.SECONDS);
                        } else {
                            // The body is trimmed and cut to 250 characters plus an ellipsis, so a
                            // large error page cannot flood the log; an empty body adds nothing to
                            // the message.
                            String rawBody = resp.body() != null
                                    ? resp.body().trim() : "";
                            String snippet = rawBody.isEmpty() ? "" :
                                    " - Response: " + (rawBody.length() > 250
                                            ? rawBody.substring(0, 250) + "..."
                                            : rawBody);
                            LOGGER.warning("Webhook failed with HTTP " + code
                                    + " for " + maskedUrl + snippet);
                        }
                    })
                    .exceptionally(ex -> {
                        // Reached for transport failures such as connect or response timeouts.
                        // Because exceptionally is chained after thenAccept, it also runs if that
                        // handler throws. The same 1s, 2s, 4s schedule and attempt limit apply.
                        if (attempt < MAX_RETRIES) {
                            long delaySec = (long) Math.pow(2, attempt);
                            LOGGER.warning("Webhook request failed for " + maskedUrl
                                    + ": " + ex.getMessage()
                                    + ". Retrying in " + delaySec + "s");
                            getExecutor().schedule(
                                    () -> sendWithRetry(url, json, attempt + 1),
                                    delaySec, TimeUnit.SECONDS);
                        } else {
                            // The message reports MAX_RETRIES as the attempt count and attaches
                            // the exception so its stack trace is logged.
                            LOGGER.log(Level.WARNING, "Webhook permanently failed for "
                                    + maskedUrl + " after " + MAX_RETRIES + " attempts", ex);
                        }
                        // Returning null completes the chain normally, so the failure goes no
                        // further than this log line.
                        return null;
                    });
        } catch (Exception e) {
            // Covers failures while building or starting the request; no retry is scheduled for
            // these.
            LOGGER.log(Level.WARNING, "Failed to initiate webhook request to " + maskedUrl, e);
        }
    }

    /**
     * Masks a webhook URL down to scheme://host/first-segment/***
     * to prevent token leakage in log output.
     */
    public static String maskWebhookUrl(String url) {
        // Null or blank input returns an empty string, and other input is trimmed before parsing.
        if (url == null || url.trim().isEmpty()) return "";
        String u = url.trim();
        try {
            URI uri = URI.create(u);
            String host = uri.getHost();
            String scheme = uri.getScheme();

            // Without a host, as with an opaque or relative URI, nothing identifying is kept and
            // only *** is returned.
            if (host == null) return "***";

            String path = uri.getPath();
            if (path == null || path.isEmpty() || "/".equals(path)) {
                return (scheme != null ? scheme : "https") + "://" + host + "/***";
            }

            String[] segments = path.split("/");
            StringBuilder masked = new StringBuilder();
            masked.append(scheme != null ? scheme : "https").append("://").append(host);

            if (segments.length > 1 && !segments[1].isEmpty()) {
                masked.append("/").append(segments[1]);
            }
            masked.append("/***");
            return masked.toString();
        } catch (Exception ignored) {
            // Fallback: mask at host level for malformed URIs
            int protoIdx = u.indexOf("://");
            // Reached when URI.create rejects the string. The text up to the first slash after ://
            // is kept and the rest replaced; without :// or a later slash only *** is returned.
            if (protoIdx != -1) {
                int slashIdx = u.indexOf('/', protoIdx + 3);
                if (slashIdx != -1) {
                    return u.substring(0, slashIdx) + "/***";
                }
            }
            return "***";
        }
    }

    // ─── Utility Methods ──────────────────────────────────────────────

    public static String getSeverityColor(String severity) {
        // Matching ignores case. Null and unrecognised values share the LOW default.
        if (severity == null) return "#1D9BD1";
        switch (severity.toUpperCase(Locale.ENGLISH)) {
            case "CRITICAL": return "#E01E5A";  // Red
            case "HIGH":     return "#ECB22E";  // Yellow
            case "MEDIUM":   return "#2EB886";  // Green
            case "LOW":
            default:         return "#1D9BD1";  // Blue
        }
    }

    /**
     * Uses the same case-insensitive mapping and default as getSeverityColor, so colour and emoji
     * always agree for a given severity.
     */
    public static String getSeverityEmoji(String severity) {
        if (severity == null) return "ℹ️";
        switch (severity.toUpperCase(Locale.ENGLISH)) {
            case "CRITICAL": return "🚨";
            case "HIGH":     return "⚠️";
            case "MEDIUM":   return "⚡";
            case "LOW":
            default:         return "ℹ️";
        }
    }

    public static String formatDetailsForSlack(String details) {
        // Null becomes empty. The pattern wraps any four dot-separated groups of one to three
        // digits between word boundaries, such as a.b.c.d written in digits, and groups above 255
        // are wrapped too.
        if (details == null) return "";
        // Surround any detected IPv4 addresses in backticks so Slack renders them as inline code.
        return details.replaceAll("\\b(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\b", "`$1`");
    }

    /**
     * Null becomes an empty string, so the builders can append optional values without checks.
     */
    public static String escapeJson(String s) {
        if (s == null) return "";
        // JSON escape for API payloads including control characters (U+0000–U+001F); carriage returns are dropped
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b");  break;
                case '\f': sb.append("\\f");  break;
                case '\n': sb.append("\\n");  break;
                case '\r': break;
                case '\t': sb.append("\\t");  break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Converts AnomalyType enum constant name to a readable description.
     */
    private static String getReadableAnomalyType(AnomalyDetector.AnomalyType type) {
        // Constants not listed fall back to their enum name, so any other AnomalyType still yields
        // a non-empty title.
        if (type == null) return "Anomaly Alert";
        switch (type) {
            case BRUTE_FORCE_LOGIN: return "Suspicious Login Attempts (Brute Force)";
            case SUSPICIOUS_AUTH_PATTERN: return "Suspicious Authentication Pattern";
            case UNUSUAL_IP: return "Unusual IP Address Activity";
            case MULTI_IP_LOGIN: return "Concurrent Logins from Multiple IP Addresses";
            case ADMIN_PRIVILEGE_CHANGE: return "Admin Privilege / Security Change";
            case USER_LIFECYCLE_ANOMALY: return "User Account Creation / Deletion";
            case MASS_CHANGES: return "Mass Configuration Changes";
            case AFTER_HOURS_ADMIN: return "After-Hours Administrative Activity";
            case CREDENTIAL_EXPOSURE: return "Potential Credential Exposure";
            default: return type.name();
        }
    }

    private static String getJenkinsRootUrl() {
        // getInstanceOrNull returns null instead of throwing when no Jenkins instance is running.
        // A null root URL, meaning none is configured, also becomes an empty string, which the
        // builders read as "no link".
        Jenkins instance = Jenkins.getInstanceOrNull();
        if (instance != null) {
            String root = instance.getRootUrl();
            if (root != null) return root;
        }
        return "";
    }

    /**
     * Synchronized with getExecutor, so a rebuild cannot interleave with the stop.
     */
    public synchronized void shutdown() {
        // The field keeps pointing at the stopped pool; getExecutor detects that and builds a new
        // pool on the next dispatch or retry callback.
        if (executor != null && !executor.isShutdown()) {
            // Stops new submissions and waits up to three seconds. A ScheduledThreadPoolExecutor
            // by default still runs delayed tasks after shutdown, so pending retries may fire in
            // this window; after the timeout, shutdownNow cancels what remains.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // Restores the interrupt flag cleared by the interrupted awaitTermination, after
                // the pool has been forced to stop.
                Thread.currentThread().interrupt();
            }
        }
    }

}
