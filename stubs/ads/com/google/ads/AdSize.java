// Stand-in for the old stand-alone ad SDK's AdSize, which no registry serves: only the banner size
// that the app asks for, in density-independent pixels.
package com.google.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
