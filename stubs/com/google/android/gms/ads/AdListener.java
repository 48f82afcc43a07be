// Stand-in for the Google Mobile Ads listener (the ads SDK is not served).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
