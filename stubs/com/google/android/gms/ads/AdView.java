// Stand-in for Google Mobile Ads (AdView): a banner slot drawn as a plain grey box, banner sized.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private static final int BANNER_WIDTH_DP = 320;
    private static final int BANNER_HEIGHT_DP = 50;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Only redraws the grey box, whereas the Mobile Ads AdView requests and shows a banner here.
     */
    public void loadAd(AdRequest request) {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(
                resolveSize(Math.round(BANNER_WIDTH_DP * density), widthMeasureSpec),
                resolveSize(Math.round(BANNER_HEIGHT_DP * density), heightMeasureSpec));
    }
}
