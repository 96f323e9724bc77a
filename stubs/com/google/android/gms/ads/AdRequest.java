package com.google.android.gms.ads;

/* Stand-in for the ad service's request; it carries nothing, since no ad is ever loaded */
public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
