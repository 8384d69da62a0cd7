// Stand-in for Google Mobile Ads (not served by any registry here): every load succeeds at once
// and the banner is a plain placeholder text.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout
{
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TextView text = new TextView(context);
        text.setText("Banner ad");
        addView(text);
    }

    public void setAdListener(AdListener listener)
    {
        this.listener = listener;
    }

    public void loadAd(AdRequest request)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null)
                listener.onAdLoaded();
        });
    }
}
