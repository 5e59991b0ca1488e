package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the Google consent SDK's consent information (not served here). No server is
 * asked: an update answers the consent status last given through setConsentStatus (UNKNOWN at
 * first), and the request is taken as coming from inside the EEA, so an UNKNOWN status leads the
 * app to its consent form.
 */
public class ConsentInformation {
    private static ConsentInformation instance;

    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null)
            instance = new ConsentInformation();
        return instance;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    /**
     * Kept only in memory here, unlike the consent SDK, which stores the status in the app's
     * preferences.
     */
    public void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(consentStatus);
    }
}
