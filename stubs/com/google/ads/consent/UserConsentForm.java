package com.google.ads.consent;

import android.content.Context;

import java.net.URL;
import java.util.List;

/**
 * Stand-in for the Google consent SDK's consent form. Loading succeeds at once; a shown form
 * stays open (getShownForm) until a choice is made through choose(), which only a test calls, and
 * which reports the choice to the form's listener as the user's.
 */
public class UserConsentForm {
    private static UserConsentForm shownForm;

    private final UserConsentFormListener listener;

    private UserConsentForm(Builder builder) {
        listener = builder.listener;
    }

    public static UserConsentForm getShownForm() {
        return shownForm;
    }

    public void load() {
        if (listener != null)
            listener.onConsentFormLoaded(this);
    }

    /**
     * Displays nothing in this stub, whereas the consent SDK shows the form as a dialog.
     */
    public void show() {
        shownForm = this;
    }

    /** For tests only: the user picks status (and whether they prefer the paid, ad-free app). */
    public void choose(ConsentStatus status, boolean userPrefersAdFree) {
        if (shownForm == this)
            shownForm = null;
        if (listener != null)
            listener.onConsentFormClosed(status, userPrefersAdFree);
    }

    public static class Builder {
        private UserConsentFormListener listener;

        public Builder(Context context, URL privacyPolicyUrl) {
        }

        /**
         * This option and the next one are ignored in this stub, whereas in the SDK they choose
         * which choices the form offers.
         */
        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public Builder withResetConsentText(String text) {
            return this;
        }

        public Builder withAdProviders(List<AdProvider> providers) {
            return this;
        }

        public Builder withListener(UserConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public UserConsentForm build() {
            return new UserConsentForm(this);
        }
    }
}
