/*
 * Reads an XML layout description from the app's assets and turns it into a tree of Component
 * objects. parseXML loads the whole asset into memory with load, runs an XmlPullParser with
 * namespace processing over it and returns the root element; any failure is rethrown as a
 * RuntimeException carrying only the cause's message. parse uses a stack of open elements to link
 * each new element either as a child of the innermost open one or after the last sibling in its
 * chain.
 */
package com.selretro.workforce.ndr;

import android.content.Context;

import com.selretro.workforce.ndr.uiconfig.xml.Component;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Loader {
	
	private Loader() {
	}

    public static Component parseXML(Context con, String fileName) {
    	InputStream src = null;
        try {
    	    byte[] content = load(con, fileName);
            if (content != null) {
            	src = new ByteArrayInputStream(content); 
            } else {
            	src = Loader.class.getResourceAsStream("/com/selretro/workforce/uiconfig/.xml");
            }
    		XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
    		InputStreamReader utf = new InputStreamReader( src );
    		xpp.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES , true);
    		xpp.setInput( utf );
    		return parse(xpp);
    	} catch (Exception e) {
    	    throw new RuntimeException ("Problem parsing XML:" + e.getMessage()) ;
    	} finally {
    		// Closing the underlying stream also ends the reader built on it; close errors are
    		// ignored.
    		if ( src != null )
            try {
                src.close();
            } catch (IOException e) {
            }
    	}
    }
    
	private static Component parse(XmlPullParser xpp) throws IOException ,XmlPullParserException {
		// The stack holds the open components; its size is compared with the parser's depth to
		// decide nesting.
		Stack<Component> stack = new Stack<Component>();
		Component data = null;
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				Component comp = new Component(xpp.getName());
				for (int i = 0; i < xpp.getAttributeCount();i++) {
					comp.setAttribute(xpp.getAttributeName(i),xpp.getAttributeValue(i));
				}
				if (stack.size() == 0) {
					stack.push(comp);
				} else {
					Component a = stack.peek();
					// A start tag deeper than the open stack, such as a depth 2 element under a
					// root at depth 1, is added as a child of the top component and pushed;
					// otherwise it is appended to the end of the top's next chain.
					if (xpp.getDepth() > stack.size() ) {
						a.add(comp);
						stack.push(comp);
					} else {
						while (a.getNext() != null) {
							a = a.getNext();
						}
						a.setNext(comp);
					}
				}
				if (data == null) {
					// The first start tag is the document root, which is what parseXML returns.
					data = comp; 
				}
			} else if (eventType == XmlPullParser.TEXT) {
    			// Text events, whitespace between tags included, go to the innermost open
    			// component.
    			if (stack.size() > 0 ) {
    				Component comp = (Component) stack.peek();
    				if (xpp.getText() != null) {
    					comp.setText(xpp.getText());
    				}
    			}
		    } else if (eventType == XmlPullParser.END_TAG) {
    			// At an end tag the depth equals the closing element's level, so only an element
    			// that was pushed is popped.
    			if (xpp.getDepth() <= stack.size()) {
					stack.pop();
				}
			} 
	        eventType = xpp.next();
	    }
		return data;
	}
	
	/**
	 * Reads the named asset fully in 2048-byte chunks; an IOException, such as a missing asset,
	 * returns an empty array, not null.
	 */
	private static byte[] load( Context con, String fileName) {
    	InputStream stream = null;
    	ByteArrayOutputStream byteBuffer = null;
        try {
            stream = con.getAssets().open( fileName );
            byteBuffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[2048];
            while ((nRead = stream.read(data, 0, data.length)) != -1) {
                byteBuffer.write(data, 0, nRead);
            }
            return byteBuffer.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        } finally {
            if ( stream != null )
                try {
                    stream.close();
                } catch (IOException e) {
                }
            if ( byteBuffer != null )
                try {
                    byteBuffer.close();
                } catch (IOException e) {
                }

        }
    }
}
