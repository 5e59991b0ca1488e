package com.google.ads.consent;

import java.net.URL;

/** Stand-in for the Google consent SDK's ad provider entry of the consent form. */
public class AdProvider {
    private String id;
    private String name;
    private URL privacyPolicyUrl;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrivacyPolicyUrl(URL privacyPolicyUrl) {
        this.privacyPolicyUrl = privacyPolicyUrl;
    }
}
