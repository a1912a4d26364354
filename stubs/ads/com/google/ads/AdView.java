// Stand-in for the old stand-alone ad SDK's AdView, which no registry serves. Ad services are not
// rebuilt: it serves no ads and sends nothing anywhere. It is an empty banner of its ad size that
// takes its place in the layout and can be shown or hidden, and it keeps what it was asked, so that
// a run can read it.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
    private final AdSize mAdSize;
    /** The request being loaded; null once loading stops. */
    public AdRequest loading;
    public boolean destroyed;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        mAdSize = adSize;
    }

    public void loadAd(AdRequest request) {
        loading = request;
    }

    public void stopLoading() {
        loading = null;
    }

    public void destroy() {
        loading = null;
        destroyed = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(mAdSize.width * density), widthMeasureSpec),
                resolveSize(Math.round(mAdSize.height * density), heightMeasureSpec));
    }
}
