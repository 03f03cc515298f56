/*
 * Parses a screen-definition XML into a tree of components and shows each top-level page as a
 * DynamicFragment in a swipeable pager with a circle indicator. Subclasses supply the screen XML
 * bytes, a default asset name and the layout, which must contain the pager and indicator views.
 * The intent extras, including the override-editable flag written here, become the shared bundle
 * that each page copies as its arguments. updateFields then collects values from every page.
 */
package com.selretro.workforce.dynamic;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selretro.workforce.R;
import com.selretro.workforce.WorkforceFragmentActivity;
import com.selretro.workforce.dynamic.xml.Component;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class DynamicFragmentActivity extends WorkforceFragmentActivity {
	private final String TAG = getClass().getSimpleName();
	private ViewPager mPager;
	private FragmentPagerAdapter mAdapter;
	protected boolean mIsCreate = false;
	private CirclePageIndicator mIndicator;
	protected boolean mOverrideEditable = false;
	protected boolean mLockEditable;
	
	protected FragmentPagerAdapter getFragmentAdapter(DynamicModel dynamicModel) {
		return new DynamicFragmentAdapter(getSupportFragmentManager(), dynamicModel);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	Bundle bundle = getIntent().getExtras();
        mIsCreate = bundle.getBoolean("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_IS_CREATE", false);
        
		setContentView(getContentResource());
		
		Component mComponent = parseXML();
		// The flag is written into the intent before the extras are copied into the model bundle
		// below, so every page's arguments carry it.
		getIntent().putExtra("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_OVERRIDE_EDITABLE", mOverrideEditable);
		mLockEditable = getIntent().getExtras().getBoolean("com.selretro.workforce.intent.extra.LOCK_EDITABLE", false);
		
		DynamicModel dynamicModel = new DynamicModel();
		dynamicModel.componentList = getPages(mComponent);
		dynamicModel.bundle = getIntent().getExtras();
		
		mAdapter = getFragmentAdapter(dynamicModel);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setCurrentItem(0);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			public void onPageSelected(int position) {
		        // The page is looked up by the tag FragmentPagerAdapter gives its fragments, so
		        // the selected page's title becomes the subtitle, with null shown as an empty
		        // string.
		        String title = ((DynamicFragment)getSupportFragmentManager().findFragmentByTag(getFragmentTag(position))).mTitle;
		        if (title == null)
		        	title = "";
				setSubTitle(title);
			}
			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			public void onPageScrollStateChanged(int state) {
			}
        });
        setBackButtonAndTitle("");
	}

	private String getFragmentTag(int position)
	{
	    // Matches the "android:switcher:<container id>:<position>" form that FragmentPagerAdapter
	    // uses to tag page fragments, with the pager's id as the container.
	    return "android:switcher:" + R.id.pager + ":" + position;
	}
	
	/**
	 * Writes every page fragment's values onto object in the manager's order. A
	 * MandatoryFieldException from any page stops the loop and reaches the caller.
	 */
	protected void updateFields(Object object) throws MandatoryFieldException
	{
		FragmentManager manager = getSupportFragmentManager();
		List<Fragment> fragments = manager.getFragments();
		for (Fragment fragment : fragments) {
			 if (fragment != null)
				 ((AbstractDynamicFragment)fragment).updateFields(object);
		}
	}

    protected abstract byte[] getScreenXML();
    protected abstract String getDefaultXML();
    protected abstract int getContentResource(); 

	private Component parseXML() {
		InputStream in_s = null;
		try {
			// Screen XML bytes from the subclass take precedence. When they are null, the asset
			// named by getDefaultXML with ".xml" appended is read instead.
			byte[] xmlData = getScreenXML();
			if (xmlData != null)
				in_s = new ByteArrayInputStream(xmlData);
			else
				in_s = getAssets().open(getDefaultXML() + ".xml");
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			InputStreamReader reader = new InputStreamReader(in_s);
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(reader);
			return parse(parser);
		} catch (Exception e) {
			// Any failure, including a missing asset, becomes an unchecked exception that carries
			// only the original message.
			throw new RuntimeException("Problem parsing XML:" + e.getMessage());
		} finally {
			try {
				if (in_s != null)
					in_s.close();
			} catch (IOException e) {
			}

		}
	}

	/**
	 * The stack holds the open elements, innermost on top, and the first start tag becomes the
	 * returned root. A start tag deeper than the stack size is added under the top element and
	 * pushed; otherwise it is appended to the end of the top element's next chain. Text, including
	 * whitespace between tags, is set on the innermost open element, and an end tag pops when its
	 * depth is within the stack size.
	 */
	private Component parse(XmlPullParser xpp) throws IOException,
			XmlPullParserException {

		Stack<Component> stack = new Stack<Component>();
		int eventType = xpp.getEventType();
		Component root = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			Component component = null;
			if (eventType == XmlPullParser.START_TAG) {
				component = new Component(xpp.getName());
				for (int i = 0; i < xpp.getAttributeCount(); i++) {
					String name = xpp.getAttributeName(i);
					String value = xpp.getAttributeValue(i);
					component.setAttribute(name, value);
				}
				if (stack.size() == 0) {
					stack.push(component);
				} else {
					Component parent = stack.peek();
					if (xpp.getDepth() > stack.size()) {
						parent.add(component);
						stack.push(component);
					} else {
						while (parent.getNext() != null) {
							parent = parent.getNext();
						}
						parent.setNext(component);
					}
				}
				if (root == null)
					root = component;
			} else if (eventType == XmlPullParser.TEXT) {
				if (stack.size() > 0) {
					Component current = stack.peek();
					if (xpp.getText() != null)
						current.setText(xpp.getText());
				}
			} else if ((eventType == XmlPullParser.END_TAG)
					&& (xpp.getDepth() <= stack.size())) {
				stack.pop();
			}
			eventType = xpp.next();
		}
		return root;
	}

	private List<Component> getPages(Component component)
	{
		List<Component> pageList = new ArrayList<Component>();
		
		// Only direct children of the root with type page become pages, in document order; deeper
		// page elements are ignored.
		Component child = component.getChild();
		while (child != null) {
			if (child.getType().equals("page"))
				pageList.add(child);
			child = child.getNext();
		}
		return pageList;
	}

}
