package pl.zenteno.android.rodo.utils;

/**
 * Told when the user has given consent, now or on an earlier start.
 */
public interface RodoCompletedListener
{
    void onRodoAccepted();
}
