/*
 * Shows a labelled text box whose choices come either from an SQL select run through the
 * fragment's database helper or from the component's child items, and opens SpinnerFieldActivity
 * to pick one. init reads the component's attributes, sets the stored value and the editable and
 * mandatory rules, then fills mSpinnerList once. reload refills the list when the field named by
 * the linkedfield attribute changes. The list is serialized when the box is tapped, so the picker
 * shows whatever it holds at that moment.
 */
package com.selretro.workforce.ndr.uiconfig.widget;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.ndr.uiconfig.AbstractUIConfigFragment;
import com.selretro.workforce.ndr.uiconfig.xml.Component;

public class SpinnerField extends AbstractField
{
    /**
     * Choices offered by the picker; only each entry's code is filled here. It is cleared and
     * refilled in place, never replaced.
     */
    private SpinnerList mSpinnerList = new SpinnerList();
    private String mSql;
    /**
     * Field names from the where attribute, split on commas; entry i names the field whose view
     * value fills query argument i on reload.
     */
    private String[] mWhere;
    /**
     * Positional arguments for the select query. It stays empty unless both select and where are
     * set; where="a,b" gives two slots.
     */
    private String[] mCriteria;
    /**
     * Name of the field this one depends on. It is an empty string when the attribute is absent,
     * so the equals checks below never meet null.
     */
    private String mLinkedField;
    /**
     * Kept so loadFromComponent can walk the child items again on later reloads.
     */
    private Component mComponent;

    public SpinnerField(AbstractUIConfigFragment fragObj, Component comp, int id)
    {
        super(fragObj);

        setId(id);
        init(comp);
    }

    @Override
    protected void init(Component comp)
    {
        LayoutInflater.from(mFragment.getContext()).inflate(R.layout.uiconfig_spinner_field, this);

        mTxtLabel = (TextView) findViewById(R.id.txtLabel);
        String label = mFragment.getLabelText(comp);
        mTxtLabel.setText(label);

        mEdtText = (TextView) findViewById(R.id.txtSpinner);
        mEdtText.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(mFragment.getContext(), SpinnerFieldActivity.class);

                Bundle bundle = new Bundle();
                bundle.putSerializable("com.selretro.workforce.intent.extra.UICONFIG_SPINNER_LIST", mSpinnerList);
                // SpinnerFieldActivity puts this id back into its result beside the chosen code.
                bundle.putInt("com.selretro.workforce.intent.extra.UICONFIG_SPINNER_ID", getId());
                intent.putExtras(bundle);

                mFragment.startActivityForResult(intent, 1);
            }
        });

        // The first query arguments come from stored field values (getFieldValue), while reload
        // later reads the values currently in the views.
        String sql = (String) comp.getAttribute("select");
        mCriteria = new String[0];
        if(sql != null)
        {
            String whereLine = (String) comp.getAttribute("where");
            if(whereLine != null)
            {
                String[] where = whereLine.split(",");
                mCriteria = new String[where.length];
                for(int i = 0; i < where.length; i++)
                    mCriteria[i] = (String) mFragment.getFieldValue(where[i]);
            }
        }

        mFieldname = (String) comp.getAttribute("fieldname");
        mLinkedField = (String) comp.getAttribute("linkedfield", "");

        // The stored value is set before the choices load, so loadFromComponent can test it
        // against them and clear it if absent.
        setValue(mFragment.getFieldValue(mFieldname));

        mLabelFieldname = (String) comp.getAttribute("label-fieldname");
        mTypeFieldname = (String) comp.getAttribute("type-fieldname");
        mTypeValue = (String) comp.getAttribute("type-value");

        // Editable defaults to true. The attribute counts only when the fragment does not override
        // it, and a fragment lock forces false and also disables the text view.
        boolean editable = true;
        if(!mFragment.shouldOverrideEditable())
        {
            String attribEditable = (String) comp.getAttribute("editable");
            if(attribEditable != null)
                editable = Boolean.parseBoolean(attribEditable);
        }

        if(mFragment.shouldLockEditable())
        {
            editable = false;
            mEdtText.setEnabled(editable);
        }

        String attribMandatory = (String) comp.getAttribute("mandatory");
        mMandatory = (attribMandatory != null ? Boolean.parseBoolean(attribMandatory) : false);

        // A field the user cannot change is never mandatory, so validate cannot block a save on
        // it.
        if(mMandatory && !editable)
        {
            mMandatory = false;
        }

        if(mMandatory)
        {
            String attribMandatoryDesc = (String) comp.getAttribute("mandatory-desc");
            // mMandatoryDesc is set only for mandatory fields; the default message names the label
            // shown above.
            mMandatoryDesc = (attribMandatoryDesc == null ? "Warning: data is mandatory for field - " + mTxtLabel.getText() : attribMandatoryDesc);
        }

        mEdtText.setClickable(editable);
        // Focus is always off, so a tap goes straight to the click listener instead of first
        // focusing the view.
        mEdtText.setFocusable(false);

        mSql = (String) comp.getAttribute("select");
        // With no where attribute this is a one-entry array holding an empty string while
        // mCriteria stays empty, so reload's loop, bounded by both lengths, fills nothing.
        mWhere = (((String)comp.getAttribute("where", "")).split(","));

        mComponent = comp;
        // Database choices ignore child items. Otherwise passing mLinkedField itself lets
        // loadFromComponent's name check pass on this first load.
        if(mSql != null)
        {
            loadFromTable();
        }
        else
        {
            loadFromComponent(mLinkedField);
        }
    }

    /**
     * Takes the name of a field that changed. Child-item lists refilter through loadFromComponent,
     * which ignores every name but the linked one. Query lists make the same check here, then
     * clear the value, refresh the arguments from the views and requery.
     */
    public void reload(String fieldname)
    {
        if(mSql == null)
        {
            loadFromComponent(fieldname);
        }
        else
        {
            if(!mLinkedField.equals(fieldname))
                return;

            setValue("");

            //Set criteria in the query args based on fields
            for(int i = 0; i < mWhere.length && i < mCriteria.length; i++)
                mCriteria[i] = (String) mFragment.findViewValue(mWhere[i]);

            // Cleared first because loadFromTable only appends.
            mSpinnerList.values.clear();
            loadFromTable();
        }
    }

    /**
     * Runs mSql with mCriteria bound to its ? placeholders in order and appends one choice per
     * row, using column 0 as the code.
     */
    private void loadFromTable()
    {
        Cursor cursor = null;

        try
        {
            cursor = mFragment.getHelper().getReadableDatabase().rawQuery(mSql, mCriteria);
            if(cursor != null)
            {
                if(cursor.moveToFirst())
                {
                    do
                    {
                        final int count = cursor.getColumnCount();
                        String[] data = new String[count];
                        for(int i = 0; i < count; i++)
                        {
                            data[i] = cursor.getString(i);
                        }

                        SpinnerData spinnerData = new SpinnerData();

                        spinnerData.code = data[0];

                        mSpinnerList.values.add(spinnerData);
                    }
                    while(cursor.moveToNext());
                }
            }
        }
        finally
        {
            // Closing in finally releases the cursor even if reading a row throws.
            if(cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Rebuilds the choices from the child items, only when called with the linked field's name.
     * linkedValue is null when there is no linked field, which admits every item. An empty linked
     * value leaves the list empty and the value untouched. Example: linked value North with
     * children A (no filterBy), B (filterBy North) and C (filterBy South) gives [A, B]; a current
     * value of c is not found and is cleared.
     */
    private void loadFromComponent(String linkedField)
    {
        if(!mLinkedField.equals(linkedField))
            return;

        mSpinnerList.values.clear();

        String linkedValue = (linkedField.equals("")) ? null : (String) mFragment.getViewValue(linkedField);
        if(linkedValue != null && linkedValue.equals(""))
        {
            return;
        }

        if(!mLinkedField.equals("") && linkedField.equals(""))
        {
            return;
        }

        boolean found = false;
        Component item = mComponent.getChild();
        while(item != null)
        {
            String filterByValue = (String) item.getAttribute("filterBy");
            String text = (String) item.getAttribute("text");

            // Items without filterBy are offered whatever the linked value.
            if(filterByValue == null)
            {
                SpinnerData spinnerData = new SpinnerData();
                spinnerData.code = text;
                found = found(found, spinnerData);
                mSpinnerList.values.add(spinnerData);
            }
            else if(linkedValue == null)
            {
                // With no linked field, every item is offered regardless of its filterBy.
                SpinnerData spinnerData = new SpinnerData();
                spinnerData.code = text;
                found = found(found, spinnerData);
                mSpinnerList.values.add(spinnerData);
            }
            else
            {
                // Exact, case-sensitive match between the linked value and filterBy.
                if(linkedValue.equals(filterByValue))
                {
                    SpinnerData spinnerData = new SpinnerData();
                    spinnerData.code = text;
                    found = found(found, spinnerData);
                    mSpinnerList.values.add(spinnerData);
                }
            }

            item = item.getNext();
        }

        //If the populated list does not contain the current value then set value to empty
        if(found == false)
            setValue("");
    }

    /**
     * Carries found forward. Once true it stays true; otherwise it compares this code with
     * getValue ignoring case, and a null current value never matches.
     */
    private boolean found(boolean found, SpinnerData spinnerData)
    {
        if(found == false)
        {
            if(spinnerData.code.equalsIgnoreCase((String) getValue()))
                found = true;
        }
        return found;
    }

    /**
     * Reports the text view's state, which setEnabled keeps in step with the container.
     */
    public boolean isEnabled()
    {
        super.isEnabled();
        return mEdtText.isEnabled();
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        mEdtText.setEnabled(enabled);

        // The right-hand arrow drawable appears only while the field is enabled.
        if(enabled)
        {
            mEdtText.setCompoundDrawables(null, null, getResources().getDrawable(R.drawable.mwf_arrow_right), null); // last = right
        }
        else
        {
            mEdtText.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Whitespace-only text counts as empty, so three spaces give true.
     */
    public boolean isEmpty()
    {
        int length = mEdtText.getText().toString().trim().length();
        return (mEdtText.getText().toString().trim().length() == 0);
    }

    /**
     * Fails only when saving a mandatory field that is empty; with save false, an empty mandatory
     * field passes.
     */
    protected boolean validate(boolean save)
    {
        if(isEmpty() && mMandatory && save)
        {
            displayMessage(mMandatoryDesc);
            return false;
        }

        return true;
    }
}
