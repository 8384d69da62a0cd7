package pl.lanvotro.android.mad.sdk.banner;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the ad's link, the REDIRECT_URI extra, in a WebView; pages it opens stay in it.
 */
public class InAppWebView extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("REDIRECT_URI"));
    }

    public static void applyTransition(Activity activity, int enterAnimationResId, int exitAnimationResId)
    {
        activity.overridePendingTransition(enterAnimationResId, exitAnimationResId);
    }
}
