/*
 * Turns an XML screen description into a swipeable set of pages. onCreate parses the XML into a
 * Component tree, takes the root's page children, and hands them with the intent extras to an
 * adapter that creates one UIConfigFragment per page. A circle indicator tracks the pager, and
 * selecting a page copies that page's title into the activity title. Subclasses supply the XML
 * bytes, a fallback asset name and a layout holding the pager and indicator views.
 */
package com.selretro.workforce.ndr.uiconfig;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selretro.workforce.R;
import com.selretro.workforce.WorkforceFragmentActivity;
import com.selretro.workforce.ndr.uiconfig.xml.Component;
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

public abstract class UIConfigFragmentActivity extends WorkforceFragmentActivity {
	
	private final String TAG = this.getClass().getSimpleName();
			
	private FragmentPagerAdapter mAdapter;
    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    // Set to true if the activity is used as part of entity creation (as opposed to update)
    protected boolean mIsCreate = false;
    protected boolean mOverrideEditable = false;
    protected boolean mLockEditable;
    
    /**
     * Builds the tag that FragmentPagerAdapter assigns to the fragment at the given position,
     * so the fragment can be found through findFragmentByTag.
     */
	private String getFragmentTag(int pos)     {
	   return "android:switcher:"+R.id.pager + ":" + pos;
	}
	
	protected FragmentPagerAdapter getFragmentAdapter(UIConfigModel uiConfigModel) {
		return new UIConfigFragmentAdapter(getSupportFragmentManager(), uiConfigModel);
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // The launching intent must carry extras, since getExtras() is dereferenced directly.
	    mIsCreate = this.getIntent().getExtras().
	    		getBoolean("com.selretro.workforce.intent.extra.EXTRA_UICONFIG_IS_CREATE", false);
	    
	    setContentView(getContentResource());
	    
	    // Must run before the extras are captured for the model below, so the flag reaches every
	    // page's argument bundle.
	    this.getIntent().putExtra("com.selretro.workforce.intent.extra.EXTRA_UICONFIG_OVERRIDE_EDITABLE", mOverrideEditable);
	    mLockEditable = this.getIntent().getExtras().
	    		getBoolean("com.selretro.workforce.intent.extra.LOCK_EDITABLE", false);
		
	    Component component = parseXML();
		
		UIConfigModel uiConfigModel = new UIConfigModel();
		uiConfigModel.componentList = getPages(component);
		uiConfigModel.bundle = getIntent().getExtras();
		 
		// Overridable, so subclasses may supply another adapter for the same model.
		mAdapter = getFragmentAdapter(uiConfigModel);
		
        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setCurrentItem(0);
        
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		    @Override
		    public void onPageSelected(int position) {
		    	// Finds the page by the tag FragmentPagerAdapter gave it. A page without a title
		    	// attribute sets an empty title.
		    	final UIConfigFragment fragment = (UIConfigFragment)
		    			getSupportFragmentManager().findFragmentByTag(getFragmentTag(position));
		    	String title = fragment.mTitle;	    		
		    	UIConfigFragmentActivity.this.setTitle(title == null ? "" : title);		
		    }
		    
		    @Override
		    public void onPageScrolled(int arg0, float arg1, int arg2) {
		    }
		    
		    @Override
		    public void onPageScrollStateChanged(int arg0) {
		    }
		});
	}	
	
	protected abstract byte[] getScreenXML();
	protected abstract int getContentResource();
	protected abstract String getDefaultXML();
	
	/**
	 * Each non-null fragment is cast to AbstractUIConfigFragment and writes its widgets into
	 * object. An exception from one fragment stops the loop before later fragments.
	 */
	protected void updateFields(Object object) throws MandatoryFieldException {
		List<Fragment>fragments = getSupportFragmentManager().getFragments();
		for (Fragment fragment: fragments) {
			if (fragment != null) {
				AbstractUIConfigFragment uiconfigFragment = (AbstractUIConfigFragment)fragment;
				uiconfigFragment.updateFields(object);
			}
		}
	}
	
	/**
	 * Bytes from getScreenXML take precedence; when it returns null, the asset getDefaultXML plus
	 * ".xml" is read. Any failure is rethrown as a RuntimeException carrying only the message, and
	 * the stream is closed either way.
	 */
	private Component parseXML() {
		
		Component rootComponent = null;
		
		InputStream stream = null;
		
		try {
			
			byte[] screenxml = getScreenXML();
			
			if (screenxml != null)
				stream = new ByteArrayInputStream(screenxml);
			else
				stream = getAssets().open(getDefaultXML() + ".xml");
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			InputStreamReader reader = new InputStreamReader(stream);
			// With namespace processing on, getName gives local names without prefixes, so type
			// checks compare plain names such as page.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(reader);
		
			rootComponent = parse(parser);
		}
		catch (Exception ex) {
			throw new RuntimeException("Problem parsing XML:" + ex.getMessage());
		}
		finally {
			if (stream != null) {
				try { stream.close(); } catch (IOException e) {}
			}
		}
		
		return rootComponent;
	}
	
	/**
	 * Builds the tree in one pass. The stack holds the open pushed elements, so its size matches
	 * the innermost one's depth, and a start tag one level deeper is added under the stack top and
	 * pushed. Example: in <screen><page/></screen>, screen is pushed at depth 1, page at depth 2
	 * is added to screen, and page's end tag at depth 2 pops it.
	 */
	private Component parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		
		int eventType;
		
		Component rootComponent = null;
		
		Stack<Component>nodeStack = new Stack<Component>();
		
		eventType = parser.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
	    		
	    		Component component = new Component(parser.getName());
	    		
	    		for (int i = 0; i < parser.getAttributeCount(); i++) {
	    			component.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
	    		}
	    		
	    		if (nodeStack.size() == 0) {
	    			nodeStack.push(component);
	    		}
	    		else {
	    			Component parent = nodeStack.peek();
	    			if (parser.getDepth() > nodeStack.size()) {
	    				parent.add(component);
	    				nodeStack.push(component);
	    			}
	    			else {
	    				// Find next overall node		    				
	    				while (parent.getNext() != null)
	    					parent = parent.getNext();
	    				
	    				// Otherwise the element is chained after the last next-sibling of the
	    				// stack top and is not pushed.
	    				parent.setNext(component);
	    			}
	    		}
	    		
	    		if (rootComponent == null)
	    			rootComponent = component;
			}
			else if (eventType == XmlPullParser.TEXT) {
	    		// Every text event, including whitespace between tags, goes to the innermost open
	    		// component.
	    		if (nodeStack.size() > 0) {
	    			Component component = nodeStack.peek();
	        		
	    			if (parser.getText() != null)
	    				component.setText(parser.getText());
	    		}
			}
			else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getDepth() <= nodeStack.size()) {
	    			nodeStack.pop();		    			
				}
			}
			
			eventType = parser.next();
		}		
		
		return rootComponent;
	}
	
	/**
	 * Only direct children of the root typed page are kept, in document order.
	 */
	private List<Component>getPages(Component rootComponent) {
		List<Component>list = new ArrayList<Component>();
		Component child = rootComponent.getChild();
		while (child != null) {
			if (child.getType().equals("page"))
				list.add(child);
			child = child.getNext();
		}
		return list;
	}
}
