// Stand-in for Google Mobile Ads: the banner size constant, only kept by the AdView.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
