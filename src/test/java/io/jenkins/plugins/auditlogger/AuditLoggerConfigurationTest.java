/*
 * Checks that resolveActiveEndpoints gives an empty list before any endpoint is set, then keeps
 * configured order while dropping disabled endpoints and endpoints whose filters reject the event.
 */
package io.jenkins.plugins.auditlogger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AuditLoggerConfigurationTest {

    /**
     * Reduces endpoints to their trimmed URLs so the results compare as ordered string lists.
     */
    private static List<String> urls(List<WebhookEndpoint> endpoints) {
        List<String> urls = new ArrayList<>();
        for (WebhookEndpoint ep : endpoints) {
            urls.add(ep.getPlainWebhookUrl());
        }
        return urls;
    }

    @Test
    void resolveActiveEndpointsKeepsOrderAndDropsDisabledOrUnmatchedEndpoints() {
        AuditLoggerConfiguration config = new AuditLoggerConfiguration();
        assertEquals(List.of(), config.resolveActiveEndpoints("AUDIT_LOG", "HIGH", "LOGIN"));

        config.setWebhookEndpoints(List.of(
                new WebhookEndpoint("http://a", true, "", "", ""),
                new WebhookEndpoint("http://b", false, "", "", ""),
                new WebhookEndpoint("http://c", true, " audit_log , ANOMALY", "HIGH,critical", "DELETE_JOB"),
                new WebhookEndpoint("http://d", true, "ANOMALY", "", "")));

        // c passes because " audit_log " trims and matches AUDIT_LOG ignoring case, critical
        // matches CRITICAL, and DELETE_JOB matches delete_job; b is disabled and d takes only
        // ANOMALY.
        assertEquals(List.of("http://a", "http://c"),
                urls(config.resolveActiveEndpoints("AUDIT_LOG", "CRITICAL", "delete_job")));
        // LOW is not in c's severity list, so only the all-blank a remains.
        assertEquals(List.of("http://a"), urls(config.resolveActiveEndpoints("AUDIT_LOG", "LOW", "DELETE_JOB")));
        // A missing value passes only blank filters.
        assertEquals(List.of("http://a"), urls(config.resolveActiveEndpoints("AUDIT_LOG", null, "DELETE_JOB")));
        // The empty action fails c's action filter but passes d's blank one.
        assertEquals(List.of("http://a", "http://d"), urls(config.resolveActiveEndpoints("ANOMALY", "HIGH", "")));
    }
}
