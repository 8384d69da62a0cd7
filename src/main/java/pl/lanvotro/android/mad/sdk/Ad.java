package pl.lanvotro.android.mad.sdk;

/**
 * An ad handed to an AdListener.
 */
public interface Ad
{
}
