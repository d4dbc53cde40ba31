/*
 * Stand-in for Jenkins core, which cannot be had here. It holds only the two members that
 * WebhookDispatcher calls: getInstanceOrNull returns the one running instance, and getRootUrl reads
 * the root URL from the system property jenkins.rootUrl, or returns null when none is set, as a
 * Jenkins with no configured root URL does.
 */
package jenkins.model;

public class Jenkins {

    private static final Jenkins INSTANCE = new Jenkins();

    public static Jenkins getInstanceOrNull() {
        return INSTANCE;
    }

    public String getRootUrl() {
        return System.getProperty("jenkins.rootUrl");
    }
}
