/*
 * Persists the registered parameters as an XML document whose root element is named rootNode and
 * whose children are one element per parameter, named after it and holding its string value.
 * saveAll rebuilds the file from the current values with the platform serializer. loadAll walks
 * the root's direct children with a pull parser, feeding matched element text to parameters and
 * stepping past anything else with skip. readText and skip both leave the parser on an element's
 * end tag, which is what lets loadAll's loop stop at the root's end tag. Errors are printed and
 * swallowed.
 */
package com.alterel.common.settings.storage;

import android.util.Xml;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads and writes values to an xml file. eg:
 * <br/><br/>
 * <tt>
 * &lt;root-element&gt;
 * <br/>&lt;parameter1_name&gt;parameter_value&lt;/parameter1_name&gt;
 * <br/>...
 * <br/>&lt;parameterN_name&gt;parameter_value&lt;/parameterN_name&gt;
 * <br/>&lt;/root-element&gt;
 * </tt>
 */
public class XmlParameterStorage extends ParameterStorage {
    /**
     * Written as the document element by saveAll; loadAll accepts a root element of any name.
     */
    private String rootNode;

    /**
     * @param filename The filename
     */
    public XmlParameterStorage(String filename, String rootNode) {
        super(filename);
        this.rootNode = rootNode;
    }

    /**
     * Skip any child elements.
     */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts open elements from the current start tag: for <a><b/></a> the depth goes 1, 2, 1,
        // 0, and the method returns with the parser on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Read out the text from the next element.
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // An empty element such as <x></x> yields "" and leaves the parser on its end tag without
        // advancing further.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    @Override
    public boolean saveAll() {
        boolean bSaved = false;
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(filename);

            XmlSerializer serializer = Xml.newSerializer();

            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(fos));
                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, rootNode);
                for (NamedParameter namedParameter : parameters) {
                    serializer.startTag(null, namedParameter.name);
                    // The serializer escapes markup characters in the value.
                    serializer.text(namedParameter.parameter.getStringValue());
                    serializer.endTag(null, namedParameter.name);
                }
                serializer.endTag(null, rootNode);
                serializer.endDocument();

                writer.flush();
                // Only reached after every tag is written and the flush succeeds; otherwise false
                // is returned.
                bSaved = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (writer != null)
                    writer.close();
            }

            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bSaved;
    }

    @Override
    public void loadAll() {
        try {
            FileInputStream fis = new FileInputStream(filename);

            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(fis, null);
                // Positions the parser on the root start tag.
                parser.nextTag();
                while (parser.next() != XmlPullParser.END_TAG) {
                    // Whitespace text between child elements is passed over here.
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    boolean bParsed = false;
                    for (NamedParameter np : parameters) {
                        // Case-insensitive match, and only the first registered parameter with
                        // that name is set.
                        if (np.name.equalsIgnoreCase(name)) {
                            np.parameter.setStringValue(readText(parser));
                            bParsed = true;
                            break;
                        }
                    }
                    if (!bParsed) {
                        skip(parser);
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
