/*
 * Walks a compiled menu XML with a pull parser and turns every item element, however deeply
 * nested, into a MenuData row; menu and group elements give no rows. Ids and icons are resource
 * references, while a title may be a resource or literal text.
 */
package com.selretro.workforce;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a menu resource into side-menu rows, in document order: an item with a sub-menu is
 * followed by the items of that sub-menu.
 */
public class MenuBuilder {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    public static List<MenuData> inflate(Context context, int menuResId) {
        List<MenuData> items = new ArrayList<MenuData>();
        XmlResourceParser parser = context.getResources().getXml(menuResId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    MenuData md = new MenuData();
                    // A missing id or icon attribute gives 0.
                    md.id = parser.getAttributeResourceValue(ANDROID, "id", 0);
                    md.imgResId = parser.getAttributeResourceValue(ANDROID, "icon", 0);
                    int titleId = parser.getAttributeResourceValue(ANDROID, "title", 0);
                    // Literal text is used when the title is not a resource reference; with no
                    // title attribute at all, null is passed to setOption.
                    md.setOption(titleId != 0 ? context.getString(titleId) : parser.getAttributeValue(ANDROID, "title"));
                    items.add(md);
                }
            }
        } catch (Exception e) {
            // Parse errors are rethrown unchecked, and finally still closes the parser.
            throw new RuntimeException(e);
        } finally {
            parser.close();
        }
        return items;
    }
}
