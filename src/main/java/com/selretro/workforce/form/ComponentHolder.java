/*
 * Builds a form grid out of Android table rows and places each field into the current row,
 * starting a new row once the column count reaches maxColumns. createVPanel must run first,
 * because every other builder adds to vPanel1. createScrollView can then nest a scroll view and an
 * inner table, vPanel2, which receives all later rows instead. Fields are usually wrapped in a
 * horizontal layout next to a hidden red asterisk, which is stored as the field's tag so callers
 * can show it later. Radio buttons collect into RadioGroups across calls and reach the grid only
 * when their group is closed.
 */
package com.selretro.workforce.form;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ComponentHolder {
	LinearLayout controlButtons;
	LinearLayout panelButtons;
	boolean loadPanelButtons = false;
	/**
	 * Package-private, so code in this package sets the row width; with the default of 1, every
	 * placed cell fills its row and a new row follows it.
	 */
	int maxColumns = 1;
	/**
	 * Running column position within the current row; it grows by each cell's span and returns to
	 * 0 when a new row starts.
	 */
	int currentColumn = 0;

	private List<RadioGroup> radioGroupList = new ArrayList<RadioGroup>();
	/**
	 * Number of closed groups; while it equals the list size every group is closed, so the next
	 * radio button needs a new group.
	 */
	private int groupCount = 0;
	/**
	 * Next id for a radio button; it starts at 500 and is reset to 500 after each group closes, so
	 * ids are unique only within one group.
	 */
	private int radioCount = 500;

	private ScrollView scrollView;
	private TableRow hPanel;
	private TableLayout vPanel1;
	private TableLayout vPanel2;

	private boolean horizontalAdded = false;
	
	public void createScrollView(Context context){
		
		/* Only create the element if it does not exist */
		if(this.scrollView != null){
			return;
		}

		ScrollView scrollView = new ScrollView(context);
		scrollView.setFillViewport(true);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));  
		// vPanel1 must already exist here, so createVPanel has to be called before this method.
		vPanel1.addView(scrollView);

		this.scrollView = scrollView;
		
		TableLayout vp2 = new TableLayout(context);
		vp2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// From here on createHPanel and addView target vPanel2, so new rows scroll inside vPanel1.
		this.vPanel2 = vp2;
		scrollView.addView(vp2);
	}
	
	public void createVPanel(Context context, ViewGroup parentView){
		// Create a Table Layout. In this we will place the 
        // Edit elements. These have a vertical Label and 
        // Entry Field
        TableLayout vPanel1 = new TableLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        vPanel1.setLayoutParams(layoutParams);
        this.vPanel1 = vPanel1;
        parentView.addView(vPanel1);   
	}

	public void createHPanel(Context context ){
		// Create a new Horizontal Panel
	    TableRow hPanel = new TableRow(context);
		hPanel.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.hPanel = hPanel;	
		// The new row becomes the target of later addView calls, and it goes into the scrolling
		// inner table when one exists.
		if(this.vPanel2 != null){
			this.vPanel2.addView( hPanel);
		} else {
			this.vPanel1.addView( hPanel);
		}
	}
	
	public boolean addPanelIfRequired(Context context){
		// Creates the first row only once per holder; it returns true when it did and false on
		// every later call.
		if(!horizontalAdded){
			this.createHPanel(context);
			horizontalAdded = true;
			return true;
		}
		return false;
	}
	
	public void addView(Context context, View componentView, int span, int layoutWeight) {
		addView(context, componentView, span, layoutWeight, false, false);
	}
	
	private void addView(Context context, View componentView, int span, int layoutWeight, boolean isRadioGroup, boolean isWeighted) {
		// Create a mandatory indicator (and hide it)
		TextView mandatoryIndicator = new TextView(context);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT,0.02f);
		llp.setMargins(5, 0, 0, 0);	// left, top, right, bottom
		mandatoryIndicator.setLayoutParams(llp);

		mandatoryIndicator.setText("*");
		mandatoryIndicator.setTextSize(20);
		mandatoryIndicator.setTypeface(Typeface.DEFAULT, Typeface.BOLD );
		mandatoryIndicator.setTextColor(Color.RED );
		mandatoryIndicator.setGravity(Gravity.CENTER_VERTICAL);
		// INVISIBLE rather than GONE keeps the asterisk's space reserved, so showing it for a
		// required field does not shift the layout.
		mandatoryIndicator.setVisibility(View.INVISIBLE);

		// The field reaches its indicator through its tag, which replaces any tag set on it
		// earlier.
		componentView.setTag(mandatoryIndicator);

		// Add a View. This is either a radio group or a simple edit field
		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1.0f);
		// A radio group arrives with span equal to its button count, but its cell spans one
		// column; only the currentColumn step below uses the full count.
		params.span = isRadioGroup ? 1 : span;
		params.gravity = Gravity.CENTER_VERTICAL;

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(params);
		// Weighted views share the cell's params, with weight 1.0, so they stretch across their
		// wrapper.
		if(isWeighted){
			layout.addView( componentView, params);
		} else {
			layout.addView( componentView);
		}
		layout.addView( mandatoryIndicator);
		this.hPanel.addView( layout);
		
		if(this.vPanel2 != null){
			vPanel2.setColumnStretchable(currentColumn +1, true);
		}
		else {
			vPanel1.setColumnStretchable(currentColumn +1, true);
		}
		// Example: with maxColumns 2 and currentColumn 0, a span of 1 gives 1 and the row stays
		// open; a second span-1 field gives 2, so the column resets and a new row is created.
		currentColumn += span;
		if(currentColumn >= maxColumns){
			currentColumn = 0;
			this.createHPanel(context);	
		}
    }
	
	/**
	 * Same placement and column bookkeeping as addView, but with no asterisk, the given span used
	 * as is, and the component's tag left untouched.
	 */
	public void addViewWithoutMandatoty(Context context, View componentView, int span, int layoutWeight) {

		
		// Add a View. This is either a radio group or a simple edit field
		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1.0f);
		params.span = span;
		params.gravity = Gravity.CENTER_VERTICAL;

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(params);
		layout.addView( componentView);

		this.hPanel.addView( layout);
		
		if(this.vPanel2 != null){
			vPanel2.setColumnStretchable(currentColumn +1, true);
		}
		else {
			vPanel1.setColumnStretchable(currentColumn +1, true);
		}
		currentColumn += span;
		if(currentColumn >= maxColumns){
			currentColumn = 0;
			this.createHPanel(context);	
		}
    }
	
	/** Resets the current column to the first one */
	public void resetCurrentColumn(){
		currentColumn = 0;
	}
	
	/** Create a radio button group if needed */
	public void createRadioGroupIfRequired(Context context) {
		if(groupCount == this.radioGroupList.size()){
			RadioGroup radioGroup = new RadioGroup(context);
			radioGroup.setOrientation(LinearLayout.HORIZONTAL);
			this.radioGroupList.add(radioGroup);
		}
	}

	/** Adds a radio button to the current group */
	public void addRadioButton(Context context, View componentView, boolean endGroup, String orientation, boolean isWeighted) {
		// Add a radio button to the group
		RadioGroup radioGroup = this.radioGroupList.get(this.radioGroupList.size() -1);
		componentView.setId(radioCount++);
		// Every button sets the group's orientation, so the last button added decides it.
		radioGroup.setOrientation(orientation.equalsIgnoreCase("VERTICAL") ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		if(isWeighted){
			radioGroup.addView( componentView, new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT,1.0f));
		} else {
			radioGroup.addView( componentView);
		}
		
		if(endGroup){
			// Closing places the whole group as one cell whose column step equals its button
			// count; with maxColumns 1 and three buttons, currentColumn goes from 0 to 3 and a new
			// row starts.
			this.addView(context, radioGroup, radioGroup.getChildCount(), -1, true, isWeighted);
			groupCount++;
			radioCount = 500;
		}
		
		// The group's tag is the asterisk only after addView has placed the group, so only the
		// closing button picks up the indicator here.
		componentView.setTag(radioGroup.getTag());
	}
	
}
