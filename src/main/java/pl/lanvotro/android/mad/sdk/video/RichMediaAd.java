/*
 * Holds one parsed ad reply as mutable fields that AdXmlHandler fills one element at a time;
 * readers such as AdView then check the result type and use the link. Fields the reply leaves out
 * keep their defaults: result type 0 (outside 3 to 6, so it counts as no ad), click type UNKNOWN,
 * open-link type 0 and a null link. Link and OpenLinkType each wrap one final value.
 */
package pl.lanvotro.android.mad.sdk.video;

import pl.lanvotro.android.mad.sdk.Ad;

/**
 * The ad server's reply. Result types 3 to 6 carry an ad, 2 means no ad, and -1 a failed request.
 */
public class RichMediaAd implements Ad
{
    /**
     * How the ad's link is opened; UNKNOWN when the reply names none.
     */
    public enum ClickType
    {
        /**
         * AdXmlHandler turns reply text into these with ClickType.valueOf, so renaming a constant
         * changes which reply text is accepted; any other text throws.
         */
        BROWSER_LIGHT, INAPP, BROWSER, UNKNOWN
    }

    public static class Link
    {
        private final String url;

        public Link(String url)
        {
            this.url = url;
        }

        public String getUrl()
        {
            return url;
        }
    }

    public static class OpenLinkType
    {
        private final int intValue;

        public OpenLinkType(int intValue)
        {
            this.intValue = intValue;
        }

        public int getIntValue()
        {
            return intValue;
        }
    }

    /**
     * Has no initializer, so a reply without a resultType element reads as 0 and is treated as
     * carrying no ad.
     */
    private int resultType;
    private long id;
    private int animationType;
    private long timestamp;
    private ClickType clickType = ClickType.UNKNOWN;
    /**
     * Stays null until a link element is read, so callers of getLink() must allow for null.
     */
    private Link link;
    /**
     * Starts at 0, so a reply without openLinkType still gives a non-null object.
     */
    private OpenLinkType openLinkType = new OpenLinkType(0);

    public int getResultType()
    {
        return resultType;
    }

    public void setResultType(int resultType)
    {
        this.resultType = resultType;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public int getAnimationType()
    {
        return animationType;
    }

    public void setAnimationType(int animationType)
    {
        this.animationType = animationType;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public ClickType getClickType()
    {
        return clickType;
    }

    public void setClickType(ClickType clickType)
    {
        this.clickType = clickType;
    }

    public Link getLink()
    {
        return link;
    }

    public void setLink(Link link)
    {
        this.link = link;
    }

    public OpenLinkType getOpenLinkType()
    {
        return openLinkType;
    }

    public void setOpenLinkType(OpenLinkType openLinkType)
    {
        this.openLinkType = openLinkType;
    }

    @Override
    public String toString()
    {
        // Prints a missing link as null instead of failing, so a reply without a link can still be
        // logged.
        return "RichMediaAd{id=" + id + ", resultType=" + resultType + ", clickType=" + clickType
                + ", link=" + (link == null ? null : link.getUrl()) + "}";
    }
}
