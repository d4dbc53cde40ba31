package io.jenkins.plugins.auditlogger;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

class WebhookDispatcherTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Logger DISPATCHER_LOGGER = Logger.getLogger(WebhookDispatcher.class.getName());

    private final WebhookDispatcher dispatcher = WebhookDispatcher.getInstance();
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override public void publish(LogRecord record) { logs.add(record.getMessage()); }
        @Override public void flush() { }
        @Override public void close() { }
    };
    private HttpServer server;

    @BeforeEach
    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        DISPATCHER_LOGGER.addHandler(logHandler);
    }

    @AfterEach
    void stop() {
        server.stop(0);
        DISPATCHER_LOGGER.removeHandler(logHandler);
        System.clearProperty("jenkins.rootUrl");
    }

    /** Serves path, answering the given statuses in turn and 200 after them; returns the bodies posted. */
    private BlockingQueue<String> endpoint(String path, Integer... statuses) {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        Queue<Integer> answers = new ConcurrentLinkedQueue<>(Arrays.asList(statuses));
        server.createContext(path, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            Integer code = answers.poll();
            exchange.sendResponseHeaders(code != null ? code : 200, -1);
            exchange.close();
            // Queued once answered, so a test that ends on it does not stop the server mid-reply
            // and leave the dispatcher retrying into later tests.
            bodies.add(body);
        });
        return bodies;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static AuditLoggerConfiguration config(boolean alertsOn, WebhookEndpoint... endpoints) {
        AuditLoggerConfiguration config = new AuditLoggerConfiguration();
        config.setEnableWebhookAlerts(alertsOn);
        config.setWebhookEndpoints(Arrays.asList(endpoints));
        return config;
    }

    private WebhookEndpoint any(String path) {
        return new WebhookEndpoint(url(path), true, "", "", "");
    }

    private static JsonNode next(BlockingQueue<String> bodies) throws Exception {
        String body = bodies.poll(10, TimeUnit.SECONDS);
        assertNotNull(body, "nothing was posted");
        return MAPPER.readTree(body);
    }

    private static AuditLogEntry entry(String action) {
        return new AuditLogEntry(1_700_000_000_000L, "admin", action, "folder/job", "from 10.0.0.1", "CRITICAL");
    }

    @Test
    void auditLogReachesPlainEndpointAsAttachmentsAndTeamsEndpointAsAdaptiveCard() throws Exception {
        System.setProperty("jenkins.rootUrl", "http://localhost:8080/");
        BlockingQueue<String> plain = endpoint("/services/plain");
        BlockingQueue<String> teams = endpoint("/webhook.office.com/hook");

        dispatcher.dispatchAuditLog(entry("DELETE_JOB"), config(true, any("/services/plain"), any("/webhook.office.com/hook")));

        JsonNode attachments = next(plain);
        assertEquals("AUDIT_LOG", attachments.get("type").asText());
        assertEquals("DELETE_JOB", attachments.get("action").asText());
        assertEquals("2023-11-14T22:13:20Z", attachments.get("timestamp").asText());
        assertEquals("http://localhost:8080/manage/auditflow-logs/",
                attachments.at("/attachments/0/title_link").asText());
        JsonNode card = next(teams);
        assertEquals("application/vnd.microsoft.card.adaptive", card.at("/attachments/0/contentType").asText());
        assertEquals("http://localhost:8080/manage/auditflow-logs/",
                card.at("/attachments/0/content/actions/0/url").asText());
    }

    @Test
    void anomalyReachesEndpointsFilteredOnAnomalyEventAndItsTypeName() throws Exception {
        BlockingQueue<String> plain = endpoint("/services/plain");
        BlockingQueue<String> teams = endpoint("/webhook.office.com/hook");
        AnomalyDetector.AnomalyAlert alert = new AnomalyDetector.AnomalyAlert(
                AnomalyDetector.AnomalyType.BRUTE_FORCE_LOGIN, "HIGH", "mallory", "5 failures");

        dispatcher.dispatchAnomaly(alert, config(true,
                new WebhookEndpoint(url("/services/plain"), true, "ANOMALY", "", "brute_force_login"),
                new WebhookEndpoint(url("/webhook.office.com/hook"), true, "ANOMALY", "HIGH", "")));

        JsonNode attachments = next(plain);
        assertEquals("BRUTE_FORCE_LOGIN", attachments.get("type").asText());
        assertEquals(alert.alertId, attachments.get("alertId").asText());
        // No root URL is set, so there is no dashboard link.
        assertFalse(attachments.at("/attachments/0").has("title_link"));
        JsonNode card = next(teams).at("/attachments/0/content");
        assertEquals("⚠️ [AuditFlow Alert] HIGH: Suspicious Login Attempts (Brute Force)",
                card.at("/body/0/text").asText());
        assertFalse(card.has("actions"));
    }

    @Test
    void nothingIsSentWhileAlertsAreOffOrNoEndpointMatches() throws Exception {
        BlockingQueue<String> bodies = endpoint("/hook");

        dispatcher.dispatchAuditLog(entry("OFF"), config(false, any("/hook")));
        dispatcher.dispatchAuditLog(entry("UNMATCHED"),
                config(true, new WebhookEndpoint(url("/hook"), true, "ANOMALY", "", "")));
        AnomalyDetector.AnomalyAlert untyped = new AnomalyDetector.AnomalyAlert(null, null, null, null);
        dispatcher.dispatchAnomaly(untyped, config(false, any("/hook")));
        dispatcher.dispatchAnomaly(untyped, config(true, new WebhookEndpoint(url("/hook"), true, "", "", "UNUSUAL_IP")));
        dispatcher.dispatchAuditLog(entry("SENT"), config(true, new WebhookEndpoint("  ", true, "", "", ""), any("/hook")));

        assertEquals("SENT", next(bodies).get("action").asText());
        assertNull(bodies.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void deliveryRetriesThrottlingServerErrorsAndTransportFailuresOnly() throws Exception {
        BlockingQueue<String> flaky = endpoint("/flaky/secret-token", 429, 503);
        BlockingQueue<String> rejecting = endpoint("/rejecting/secret-token", 400);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        WebhookEndpoint unreachable = new WebhookEndpoint(
                "http://127.0.0.1:" + closedPort + "/unreachable/secret-token", true, "", "", "");

        dispatcher.dispatchAuditLog(entry("LOGIN"),
                config(true, any("/flaky/secret-token"), any("/rejecting/secret-token"), unreachable));

        // The unreachable endpoint gives up after waits of 1, 2 and 4 seconds.
        long deadline = System.currentTimeMillis() + 20_000;
        while (logs.stream().noneMatch(m -> m.startsWith("Webhook permanently failed for http://127.0.0.1/unreachable/"))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(3, flaky.size());
        assertEquals(1, rejecting.size());
        assertEquals(3, logs.stream().filter(m -> m.contains("/unreachable/***") && m.contains("Retrying")).count());
        assertTrue(logs.contains("Webhook permanently failed for http://127.0.0.1/unreachable/*** after 3 attempts"));
        assertTrue(logs.contains("Webhook failed with HTTP 400 for http://127.0.0.1/rejecting/***"));
        assertTrue(logs.contains("AuditFlow webhook successfully delivered to http://127.0.0.1/flaky/*** (HTTP 200)"));
        assertTrue(logs.stream().noneMatch(m -> m.contains("secret-token")));
    }

    @Test
    void shutdownStopsThePoolAndTheNextDispatchStillDelivers() throws Exception {
        BlockingQueue<String> bodies = endpoint("/hook");
        ScheduledExecutorService pool = dispatcher.getExecutor();

        dispatcher.shutdown();
        assertTrue(pool.isShutdown());
        dispatcher.dispatchAuditLog(entry("AFTER_SHUTDOWN"), config(true, any("/hook")));

        assertEquals("AFTER_SHUTDOWN", next(bodies).get("action").asText());
        assertNotSame(pool, dispatcher.getExecutor());
    }

    @Test
    void payloadsStayValidJsonForAnyText() throws Exception {
        String text = "say \"hi\" \\ back\nnew line\ttab \u0001\u001f </end> 🚨";
        // The dispatcher passes Instant.toString output as the timestamp, which the builders do not escape.
        String iso = "1970-01-01T00:00:05.999Z";
        AuditLogEntry tricky = new AuditLogEntry(5_999, text, text, text, text, text);
        AnomalyDetector.AnomalyAlert alert = new AnomalyDetector.AnomalyAlert(
                AnomalyDetector.AnomalyType.MASS_CHANGES, text, text, text);

        JsonNode audit = MAPPER.readTree(dispatcher.buildAuditLogPayload(tricky, text, iso));
        assertEquals(text, audit.get("details").asText());
        assertEquals(5, audit.at("/attachments/0/ts").asLong());
        JsonNode anomaly = MAPPER.readTree(dispatcher.buildAnomalyPayload(alert, text, iso));
        assertEquals(text, anomaly.get("user").asText());
        JsonNode teamsAudit = MAPPER.readTree(dispatcher.buildTeamsAuditLogPayload(tricky, text, iso));
        assertEquals(text, teamsAudit.at("/attachments/0/content/body/1/facts/5/value").asText());
        JsonNode teamsAnomaly = MAPPER.readTree(dispatcher.buildTeamsAnomalyPayload(alert, text, iso));
        assertEquals(text, teamsAnomaly.at("/attachments/0/content/body/1/facts/4/value").asText());
        JsonNode card = MAPPER.readTree(WebhookDispatcher.buildTeamsAdaptiveCard(text,
                Arrays.asList(new String[] {text, text}, null, new String[] {"short"}, new String[] {"b", "c", "d"})));
        assertEquals(text, card.at("/attachments/0/content/body/0/text").asText());
        assertEquals(2, card.at("/attachments/0/content/body/1/facts").size());
        assertEquals(2, MAPPER.readTree(WebhookDispatcher.buildTeamsAdaptiveCard("t", null))
                .at("/attachments/0/content/body").size());

        // Missing fields fall back to their defaults and the text stays valid.
        JsonNode empty = MAPPER.readTree(dispatcher.buildAuditLogPayload(
                new AuditLogEntry(0, null, null, null, null, null), null, null));
        assertEquals("INFO", empty.get("severity").asText());
        assertEquals("SYSTEM", empty.get("user").asText());
        JsonNode untyped = MAPPER.readTree(dispatcher.buildTeamsAnomalyPayload(
                new AnomalyDetector.AnomalyAlert(null, null, null, null), null, null));
        assertEquals("⚠️ [AuditFlow Alert] HIGH: Anomaly Alert", untyped.at("/attachments/0/content/body/0/text").asText());
    }

    @Test
    void maskWebhookUrlKeepsOnlySchemeHostAndFirstPathSegment() {
        assertEquals("https://hooks.example.com/services/***",
                WebhookDispatcher.maskWebhookUrl(" https://hooks.example.com/services/T0/B0/token "));
        assertEquals("https://hooks.example.com/***", WebhookDispatcher.maskWebhookUrl("https://hooks.example.com/"));
        assertEquals("***", WebhookDispatcher.maskWebhookUrl("mailto:token@example.com"));
        // URI.create rejects the space, so the fallback keeps only what precedes the path.
        assertEquals("https://hooks.example.com/***", WebhookDispatcher.maskWebhookUrl("https://hooks.example.com/a b/token"));
        assertEquals("***", WebhookDispatcher.maskWebhookUrl("not a url"));
        assertEquals("", WebhookDispatcher.maskWebhookUrl(null));
    }

    @Test
    void isTeamsWebhookUrlMatchesKnownHostFragmentsIgnoringCase() {
        assertTrue(WebhookDispatcher.isTeamsWebhookUrl("https://prod-01.westus.logic.azure.com/workflows/x"));
        assertTrue(WebhookDispatcher.isTeamsWebhookUrl("https://contoso.WEBHOOK.OFFICE.COM/webhookb2/x"));
        assertTrue(WebhookDispatcher.isTeamsWebhookUrl("https://x.environment.api.powerplatform.com/y"));
        assertFalse(WebhookDispatcher.isTeamsWebhookUrl("https://hooks.example.com/services/x"));
        assertFalse(WebhookDispatcher.isTeamsWebhookUrl(" "));
        assertFalse(WebhookDispatcher.isTeamsWebhookUrl(null));
    }

    @Test
    void severityHelpersIgnoreCaseAndDetailsWrapAddresses() {
        assertEquals("#E01E5A", WebhookDispatcher.getSeverityColor("critical"));
        assertEquals("#1D9BD1", WebhookDispatcher.getSeverityColor("INFO"));
        assertEquals("#1D9BD1", WebhookDispatcher.getSeverityColor(null));
        assertEquals("⚠️", WebhookDispatcher.getSeverityEmoji("High"));
        assertEquals("ℹ️", WebhookDispatcher.getSeverityEmoji(null));
        assertEquals("login from `10.0.0.1`, not 1.2.3", WebhookDispatcher.formatDetailsForSlack("login from 10.0.0.1, not 1.2.3"));
        assertEquals("", WebhookDispatcher.formatDetailsForSlack(null));
        assertEquals("a\\\"b\\nc\\u0001d", WebhookDispatcher.escapeJson("a\"b\r\nc\u0001d"));
        assertEquals("", WebhookDispatcher.escapeJson(null));
    }
}
