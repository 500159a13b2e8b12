package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's request (the ad service is not part of this build): carries nothing.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
