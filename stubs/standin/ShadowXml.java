/*
 * STAND-IN for a piece of the host, not part of the app: Robolectric lacks Android's native Expat
 * parser, so android.util.Xml.parse fails there with UnsatisfiedLinkError. This Robolectric shadow
 * parses with the JDK's SAX parser instead. It is named in src/test/resources/robolectric.properties.
 */
package standin;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
        InputSource source = new InputSource(in);
        source.setEncoding(encoding.name().replace('_', '-'));
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            // Parser setup failure surfaces as a wrapping SAXException, like a parse error;
            // Android's Xml.parse builds its Expat reader directly and has no such failure.
            throw new SAXException(e);
        }
    }
}
