// Stand-in for Google Mobile Ads (not served by any registry here): every load succeeds at once
// and the ad shown is a plain placeholder dialog.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class InterstitialAd
{
    private final Context context;
    private AdListener listener;

    public InterstitialAd(Context context)
    {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId)
    {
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

    public void show()
    {
        TextView text = new TextView(context);
        text.setText("Interstitial ad");
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(text);
        dialog.show();
    }
}
