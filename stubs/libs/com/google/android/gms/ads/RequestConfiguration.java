// Stand-in for Google Mobile Ads' RequestConfiguration.
package com.google.android.gms.ads;

public final class RequestConfiguration {
    private final int tagForUnderAgeOfConsent;

    RequestConfiguration(int tagForUnderAgeOfConsent) {
        this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }

    public Builder toBuilder() {
        return new Builder().setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent);
    }

    public static final class Builder {
        private int tagForUnderAgeOfConsent = -1;

        /**
         * Keeps any int; the SDK ignores values other than -1, 0 and 1.
         */
        public Builder setTagForUnderAgeOfConsent(int tag) {
            tagForUnderAgeOfConsent = tag;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(tagForUnderAgeOfConsent);
        }
    }
}
