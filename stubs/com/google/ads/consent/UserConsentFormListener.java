package com.google.ads.consent;

/** Stand-in for the Google consent SDK's consent form listener. */
public class UserConsentFormListener {
    public void onConsentFormLoaded(UserConsentForm form) {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
