package standin;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Stands in for Android's SAX parser factory, which the JVM under Robolectric replaces with its own:
 * Android's parser processes namespaces unless told otherwise, so handlers get localName (TemplateSet
 * matches on it). Named by the javax.xml.parsers.SAXParserFactory property in the pom; it hands on to
 * the JVM's parser with namespaces on by default.
 */
public class AndroidSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();

	public AndroidSAXParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		jvm.setNamespaceAware(isNamespaceAware());
		jvm.setValidating(isValidating());
		return jvm.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jvm.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jvm.getFeature(name);
	}
}
