/*
 * Parses XML files with one shared, non-validating DocumentBuilderFactory and builds escaped
 * attribute text for XML output.
 */
package unnamed;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class XmlUtil
{

	static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	static
	{
		factory.setValidating(false);
		factory.setIgnoringElementContentWhitespace(true);
		// Switches off external entities and external DTD loading, so the parser does not resolve
		// or fetch them. A parser lacking these features keeps its defaults.
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException pce)
		{
			// the parser does not support these features
		}
	}

	public static Document parse(File file) throws Exception
	{
		// A new builder is made on each call, since a DocumentBuilder should not be shared between
		// threads.
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(file);
	}

	/**
	 * Returns an empty string for a blank value, so the attribute is omitted. Otherwise it gives a
	 * leading space, the name and the quoted value, with & escaped first so later entities are not
	 * escaped twice; "a<b" gives name="a&lt;b".
	 */
	public static String attribute(String name, String value)
	{
		String s = "";
		if (Util.isNotBlank(value))
		{
			value = value.replace("&", "&amp;");
			value = value.replace("<", "&lt;");
			value = value.replace(">", "&gt;");
			value = value.replace("\"", "&quot;");
			value = value.replace("'", "&apos;");
			s = " " + name + "=\"" + value + "\"";
		}
		return s;
	}

	public static int counter = 0;

	public static String booleanAttribute(String name, boolean value)
	{
		// Always emits the attribute, since "true" and "false" are never blank.
		String s = attribute(name, "" + value);
		if (Service.flag) counter++;
		return s;
	}

	public static String longAttribute(String name, long value)
	{
		String s = attribute(name, "" + value);
		if (counter != 0) Service.flag = !Service.flag;
		return s;
	}

}
