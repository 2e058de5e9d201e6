/*
 * Stand-in for the AdMob SDK's AdView, which no package registry serves. Ads are not rebuilt: the
 * view inflates from layouts, takes no room, and loadAd shows nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void loadAd(AdRequest request) {
    }
}
