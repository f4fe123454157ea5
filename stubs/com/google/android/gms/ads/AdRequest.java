// Stand-in for Google's ad service, which is not rebuilt here: a request carries nothing that the
// stand-in reads, so the test devices it names are not kept.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
