/*
 * A form field that shows a read-only text box with a "..." button beside it, which opens
 * LookupFieldActivity to choose a value. On a click, the button reads the table, column and csv
 * attributes from the field's Component and fills defaults for any that are missing. It then
 * starts the activity for a result with request code 7, passing this view's id so the answer can
 * be matched to the field. The shown text is set through setValue and read back through getValue.
 */
package com.selretro.workforce.form;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selretro.workforce.R;

import java.io.Serializable;

// -- A form field whose value is picked from a lookup list

public class LookupField extends LinearLayout implements Serializable
{
    // ------------------------------------------------------------------------
    // Private Constants
    // ------------------------------------------------------------------------

    private static final String TAG = "com.selretro.workforce.form.LookupField";

    // ------------------------------------------------------------------------
    // Private Variables
    // ------------------------------------------------------------------------

    private Activity    mActivity;
    /**
     * Kept so that the lookup attributes are read at each click rather than copied at
     * construction.
     */
    private Component   mComponent;
    private EditText    editText;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    public LookupField(Activity activity, Component component)
    {
        super(activity);

        mComponent     = component;
        mActivity      = activity;

        setOrientation(LinearLayout.VERTICAL);

        LinearLayout container = new LinearLayout(mActivity);
        container.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		container.setOrientation(LinearLayout.HORIZONTAL);

        addView(container);

        editText = new EditText(mActivity);
        editText.setTextAppearance(mActivity, R.style.EditStyle);
        // Zero width with weights 0.7 and 0.3 splits the row's width 70/30 between the text box
        // and the button.
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.7f);
        params.setMargins(2,2,2,2);
        editText.setLayoutParams(params);
        editText.setText("");
        // The text box takes neither focus nor clicks, so the user cannot type into it and changes
        // it through the lookup button.
        editText.setClickable(false);
        editText.setFocusable(false);

        container.addView(editText);

        Button button = new Button(mActivity);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.3f));
        button.setText("...");

        button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent  intent = new Intent(mActivity, LookupFieldActivity.class);
                Bundle extras  = new Bundle();

                String table = (String) mComponent.getAttribute("table");
                // Missing attributes fall back to the parts_list table, the partno and description
                // columns, and an empty csv.
                table = (table == null) ? "parts_list" : table;

                String col1Name = (String) mComponent.getAttribute("col_1_name");
                String col2Name = (String) mComponent.getAttribute("col_2_name");

                col1Name = (col1Name == null) ? "partno" : col1Name;
                col2Name = (col2Name == null) ? "description" : col2Name;

                String csv = (String) mComponent.getAttribute("csv");

                csv = (csv == null) ? "" : csv;

                extras.putString("com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_TABLE", table);
                extras.putString("com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_COL1", col1Name);
                extras.putString("com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_COL2", col2Name);
                extras.putString("com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_CSV", csv);
                // getId() is this view's id, which stays View.NO_ID unless an id was assigned to
                // the field.
                extras.putInt("com.selretro.workforce.intent.extra.EXTRA_FORM_LOOKUP_FIELD_ID", getId());

                intent.putExtras(extras);

                mActivity.startActivityForResult(intent, 7);
            }
        });

        container.addView(button);
    }

    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------

    public Object getValue()
    {
        return editText.getText().toString();
    }

    public void setValue(Object text)
    {
        // Null becomes an empty string, so the box is cleared rather than showing the word null.
        text = (text == null) ? "" : text;

        editText.setText(text.toString());
    }
}
