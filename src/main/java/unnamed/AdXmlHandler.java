package unnamed;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import pl.lanvotro.android.mad.sdk.video.RichMediaAd;

/**
 * Reads the ad server's reply, one element per field, e.g.
 * {@code <ad><resultType>3</resultType><id>7</id><animationType>1</animationType>
 * <clickType>INAPP</clickType><openLinkType>0</openLinkType><link>https://...</link></ad>}.
 * A reply with no ad is {@code <ad><resultType>2</resultType></ad>}. A number or click type that
 * does not parse throws, so the caller treats the reply as malformed.
 */
public class AdXmlHandler extends DefaultHandler
{
    private final RichMediaAd ad = new RichMediaAd();
    private final StringBuilder text = new StringBuilder();

    /**
     * Parses one reply, for AdManager and the banner alike. External entities of the reply are
     * not resolved; a parser that rejects either feature throws, which is ignored, and parsing
     * goes on with its defaults.
     */
    public static RichMediaAd parse(String response) throws Exception
    {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        try
        {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored)
        {
        }
        AdXmlHandler handler = new AdXmlHandler();
        reader.setContentHandler(handler);
        InputSource inputSource = new InputSource(new StringReader(response));
        inputSource.setEncoding("ISO-8859-1");
        reader.parse(inputSource);
        return handler.getAd();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        String value = text.toString().trim();
        switch (qName)
        {
            case "resultType":
                ad.setResultType(Integer.parseInt(value));
                break;
            case "id":
                ad.setId(Long.parseLong(value));
                break;
            case "animationType":
                ad.setAnimationType(Integer.parseInt(value));
                break;
            case "clickType":
                ad.setClickType(RichMediaAd.ClickType.valueOf(value));
                break;
            case "openLinkType":
                ad.setOpenLinkType(new RichMediaAd.OpenLinkType(Integer.parseInt(value)));
                break;
            case "link":
                ad.setLink(new RichMediaAd.Link(value));
                break;
        }
    }

    public RichMediaAd getAd()
    {
        return ad;
    }
}
