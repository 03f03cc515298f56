/*
 * Turns an XML form description into a tree of Component objects, and writes such a tree back out
 * as indented XML. Both parse entry points set up a namespace-aware pull parser over their input
 * and pass it to the private parse. That method walks the events with a stack of open components
 * and returns the first element it creates. serialize starts a document and recurses through each
 * component's attributes, child chain and text, indenting by depth.
 */
package com.selretro.workforce.form;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

// -- A class for loading form components from XML and saving them back.

public class Loader
{
    /**
     * The bytes are read through an InputStreamReader with the platform default charset. Any
     * failure, not only an XML error, is printed and rethrown as an IOException that carries the
     * original message.
     */
    public static Component parse(byte[] data) throws IOException
    {
        InputStream in = null;

        try
        {
            in = new ByteArrayInputStream(data);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            Reader reader = new InputStreamReader(in);

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(reader);

            return parse(parser);
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
            throw new IOException("Problem parsing XML:" + e.getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IOException("Problem parsing XML:" + e.getMessage());
        }
        finally
        {
            // The stream is closed whether parsing succeeded or failed, and an error while closing
            // is dropped.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e){}
            }
        }
    }

    /**
     * Passing null as the encoding leaves the choice to the serializer. The stream is flushed but
     * not closed, so the caller still owns it.
     */
    public static void serialize(Component comp, OutputStream out) throws IOException, XmlPullParserException
    {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlSerializer serializer = factory.newSerializer();

        serializer.setOutput(out, null);

        serializer.startDocument(null, null);

        serialize(comp, serializer, 0);

        serializer.endDocument();

        serializer.flush();
    }

    /**
     * Each element starts on a new line after three spaces per level of depth, so at depth 2 the
     * tag follows six spaces. Children are written before the component's own trimmed text. The
     * closing tag is indented only when there are children, so leaf elements stay on one line. A
     * null component writes nothing.
     */
    private static void serialize(Component component, XmlSerializer serializer, int depth) throws IOException
    {
        if (component == null)
        {
            return;
        }

        serializer.text("\n");

        indent(serializer, depth);

        serializer.startTag(null, component.getType());

        for (Component.Attribute attribute = component.getAttributeList(); attribute != null; attribute = attribute.next)
        {
            serializer.attribute(null, attribute.name, attribute.value.toString());
        }

        for (Component child = component.getChild(); child != null; child = child.getNext())
        {
            serialize(child, serializer, depth + 1);
        }

        if (component.getText() != null)
        {
            serializer.text(component.getText().trim());
        }

        if (component.getChild() != null)
        {
            indent(serializer, depth);
        }

        serializer.endTag(null, component.getType());

        serializer.text("\n");
    }

    private static void indent(XmlSerializer serializer, int depth) throws IOException
    {
        for (int loop = 0; loop < depth; loop++)
        {
            serializer.text("   ");
        }
    }

    /**
     * Only parser errors are wrapped here; other IOExceptions pass through unchanged.
     */
    public static Component parseXML(String content) throws IOException
    {
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            Reader reader = new StringReader(content);

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(reader);

            return parse(parser);
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
            throw new IOException("Problem parsing XML:" + e.getMessage());
        }
    }

    /**
     * The stack holds the open elements, so its size is the depth of the innermost one. Trace: the
     * root at depth 1 is pushed; its child at depth 2 exceeds size 1, so it is added to the root
     * and pushed; the child's end tag at depth 2 pops it; the next sibling at depth 2 is again
     * added to the root.
     */
    private static Component parse(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        Stack<Component> stack = new Stack<Component>();
        Component        top   = null;
        int              eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                Component component = new Component(parser.getName());

                for (int i = 0; i < parser.getAttributeCount(); i++)
                {
                    component.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                }

                if (stack.size() == 0)
                {
                    stack.push(component);
                }
                else
                {
                    Component c = stack.peek();

                    if (parser.getDepth() > stack.size())
                    {
                        c.add(component);
                        stack.push(component);
                    }
                    else
                    {
                        // A start tag no deeper than the stack is not pushed; it is linked to the
                        // end of the stack top's sibling chain instead.
                        while (c.getNext() != null)
                        {
                            c = c.getNext();
                        }

                        c.setNext(component);
                    }
                }

                if (top == null)
                {
                    top = component;
                }
            }
            else if (eventType == XmlPullParser.TEXT)
            {
                // Text outside any element is ignored. Whitespace between tags also arrives here
                // and goes to the innermost open component, and serialize trims text on output.
                if (stack.size() > 0)
                {
                    Component component = stack.peek();

                    if (parser.getText() != null)
                    {
                        component.setText(parser.getText());
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG)
            {
                if (parser.getDepth() <= stack.size())
                {
                    stack.pop();
                }
            }

            eventType = parser.next();
        }

        // Returns the first start tag, the document root, or null if the input had no elements.
        return top;
    }
}
