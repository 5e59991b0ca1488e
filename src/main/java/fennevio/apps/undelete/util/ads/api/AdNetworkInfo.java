/*
 * Three fields fixed at construction with no checks, so null values pass through. A bad privacy
 * address fails where the java.net.URL is built, before this class sees it.
 */
package fennevio.apps.undelete.util.ads.api;

import java.net.URL;

/**
 * What the consent form lists for one ad network: its id, its name and its privacy policy.
 */
public final class AdNetworkInfo {
    private final String id;
    private final String name;
    private final URL privacyPolicyUrl;

    public AdNetworkInfo(String id, String name, URL privacyPolicyUrl) {
        this.id = id;
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public URL getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }
}
