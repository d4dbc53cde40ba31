/*
 * Does Jenkins's part, which cannot run here: builds a configuration with webhook alerts on and one
 * endpoint per URL given as an argument, dispatches one audit log entry and one anomaly alert, waits
 * for delivery and retries, then shuts the dispatcher down.
 */
package io.jenkins.plugins.auditlogger.example;

import java.util.ArrayList;
import java.util.List;

import io.jenkins.plugins.auditlogger.AnomalyDetector;
import io.jenkins.plugins.auditlogger.AuditLogEntry;
import io.jenkins.plugins.auditlogger.AuditLoggerConfiguration;
import io.jenkins.plugins.auditlogger.WebhookDispatcher;
import io.jenkins.plugins.auditlogger.WebhookEndpoint;

public class WebhookExample {

    public static void main(String[] args) throws InterruptedException {
        List<WebhookEndpoint> endpoints = new ArrayList<>();
        for (String url : args) {
            endpoints.add(new WebhookEndpoint(url, true, "", "", ""));
        }
        AuditLoggerConfiguration config = new AuditLoggerConfiguration();
        config.setEnableWebhookAlerts(true);
        config.setWebhookEndpoints(endpoints);

        WebhookDispatcher dispatcher = WebhookDispatcher.getInstance();
        dispatcher.dispatchAuditLog(new AuditLogEntry(System.currentTimeMillis(), "admin", "DELETE_JOB",
                "folder/release-build", "Deleted from 192.0.2.10", "CRITICAL"), config);
        dispatcher.dispatchAnomaly(new AnomalyDetector.AnomalyAlert(AnomalyDetector.AnomalyType.BRUTE_FORCE_LOGIN,
                "HIGH", "mallory", "12 failed logins in 60s from 192.0.2.10"), config);

        // The backoff adds up to 7 s before the last attempt, whose answer may take a moment more.
        Thread.sleep(10_000);
        dispatcher.shutdown();
    }
}
