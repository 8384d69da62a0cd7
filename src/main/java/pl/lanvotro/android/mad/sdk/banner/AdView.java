/*
 * Shows a banner ad in a FrameLayout. The constructor fills the view with one WebView.
 * setAdListener both stores the listener and sends the request, so each call sends a new request.
 * The request's GET URL comes from AdRequest.toString() and goes out on the shared VolleyQueue.
 * showAd parses the reply, loads the link into the WebView on success, then calls exactly one
 * listener method.
 */
package pl.lanvotro.android.mad.sdk.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import pl.lanvotro.android.mad.sdk.AdListener;
import pl.lanvotro.android.mad.sdk.video.RichMediaAd;

import unnamed.AdLog;
import unnamed.AdRequest;
import unnamed.AdUtils;
import unnamed.AdXmlHandler;
import unnamed.VolleyQueue;

/**
 * The banner: setAdListener sends one banner request (request type 2) to the ad server that
 * AdManager uses and shows the ad's link in the view's WebView. A reply of result type 3 to 6
 * reaches adLoadSucceeded; any other reply, a malformed one or a network error reaches noAdFound.
 */
public class AdView extends FrameLayout
{
    /**
     * Built once in the constructor and reused, so a later ad's page replaces an earlier one's.
     */
    private final WebView webView;
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdListener(AdListener listener)
    {
        this.listener = listener;
        Context context = getContext();
        AdRequest request = new AdRequest();
        request.setAppPackage(AdUtils.getAppPackage(context));
        request.setDeviceId(AdUtils.getHashedDeviceId(context));
        request.setOsName(AdUtils.getOsName());
        request.setScreenWidth(AdUtils.getScreenWidth(context));
        request.setScreenHeight(AdUtils.getScreenHeight(context));
        request.setConnectionType(AdUtils.getConnectionType(context));
        request.setTimestamp(System.currentTimeMillis());
        // Request type 2 marks a banner; the full-screen request uses requestType=1, and the test
        // tells the two apart by this value.
        request.setRequestType(2);
        // Only toString() reads the server URL, so it can be set in any order among the setters,
        // as long as it is set before the URL is built.
        request.setServerUrl(AdUtils.getServerUrl());
        AdLog.info("AdView->", "request: " + request.toString());

        // The string from toString() is the whole request; Volley delivers both callbacks on the
        // main thread, where the listener and the WebView are used.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, request.toString(),
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        showAd(response);
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        AdLog.info("AdView->", "onErrorResponse: " + error.toString());
                        listener.noAdFound();
                    }
                });
        VolleyQueue.getInstance(context).add(stringRequest, "AdView->");
    }

    private void showAd(String response)
    {
        RichMediaAd ad;
        try
        {
            // A reply in range 3 to 6 whose link element is missing throws a NullPointerException
            // on getLink(); the catch turns it into noAdFound, like a malformed reply.
            ad = AdXmlHandler.parse(response);
            if (ad.getResultType() >= 3 && ad.getResultType() <= 6)
                webView.loadUrl(ad.getLink().getUrl());
            else
                ad = null;
        } catch (Exception e)
        {
            AdLog.error("AdView->", "cannot parse response: " + e.toString());
            ad = null;
        }

        // ad is null both for an out-of-range type and for a parse failure, so both reach
        // noAdFound; e.g. result type 2 or -1 lands here.
        if (ad == null)
            listener.noAdFound();
        else
            listener.adLoadSucceeded(ad);
    }
}
