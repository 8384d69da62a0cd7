package pl.lanvotro.android.mad.sdk;

/**
 * Callbacks of AdManager and the banner AdView, run on the main thread.
 */
public interface AdListener
{
    void adLoadSucceeded(Ad ad);

    void noAdFound();

    void adShown(Ad ad, boolean adClicked);

    void adClicked();

    void adClosed(Ad ad, boolean completed);
}
