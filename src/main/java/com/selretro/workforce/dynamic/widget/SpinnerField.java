/*
 * Pick-list field for dynamic forms. A text view shows the chosen code; tapping it launches
 * SpinnerFieldActivity with the whole option list and this view's id, under request code 1.
 * Options come either from the SQL in the "select" attribute, run with the criteria array as bind
 * arguments, or from the "text" attribute of each child component. reload runs the query again
 * when the named linked field changes, filling the criteria from the fields listed in "where".
 * Editable and mandatory handling follow the same rules as the other dynamic fields.
 */
package com.selretro.workforce.dynamic.widget;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.dynamic.AbstractDynamicFragment;
import com.selretro.workforce.dynamic.MandatoryFieldException;
import com.selretro.workforce.dynamic.xml.Component;

public class SpinnerField extends LinearLayout implements DynamicField {
    private AbstractDynamicFragment mFragment;
    private TextView mTxtSpinner;
    private ImageView mImageArrow;
    private boolean mMandatory =false;
    private String mMandatoryDesc;
    private String mLabelTxt;
    public String mFieldname;
    private String mLinkedField;
    private String mSql;
    private String[] mWhere;
    private String[] mCriteria;
    private SpinnerList mSpinnerList;
    private Component mComponent;

    
    /**
     * The criteria array is kept by reference and overwritten in place by reload. Its length caps
     * how many "where" fields are used.
     */
    public SpinnerField(AbstractDynamicFragment fragment, Component componentDef, String[] criteria) {
        super(fragment.getActivity());
        mSpinnerList = new SpinnerList();
        mFragment = fragment;
        mComponent = componentDef;
        mCriteria = criteria;
        init(componentDef);
    }

    private void init(Component component){
        LayoutInflater inflater = LayoutInflater.from(mFragment.getActivity());
        // Inflating with this view as root attaches the layout's views as children, which is why
        // the findViewById calls below on this view find them.
        inflater.inflate(R.layout.dynamic_spinner_field, this);

        mTxtSpinner = (TextView)this.findViewById(R.id.txtSpinner);
        mImageArrow = (ImageView)this.findViewById(R.id.imgArrow);
        mTxtSpinner.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mFragment.getActivity(),SpinnerFieldActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("com.selretro.workforce.intent.extra.DYNAMIC_SPINNER_LIST", mSpinnerList);
                // The result carries this id back so the right field can be updated. A view whose
                // id was never set reports View.NO_ID.
                b.putInt("com.selretro.workforce.intent.extra.DYNAMIC_SPINNER_ID", getId());
                intent.putExtras(b);
                mFragment.startActivityForResult(intent, 1);
            }
        });

        mFieldname = (String) component.getAttribute("fieldname");
        // Defaulting to "" keeps the equals call in reload from ever seeing a null.
        mLinkedField = (String) component.getAttribute("linkedfield", "");
        boolean editable = true;
        if(!mFragment.shouldOverrideEditable()){
            String s = (String) component.getAttribute("editable");
            if (s != null) editable = Boolean.parseBoolean(s);
        }
        if(mFragment.shouldLockEditable()){
            editable = false;
            mTxtSpinner.setEnabled(false);
        }
        mLabelTxt = (String) mFragment.getLabelText(component);

        String mandatory = (String) component.getAttribute("mandatory");
        mMandatory = mandatory != null ? Boolean.parseBoolean(mandatory) : false;
        mLabelTxt = mFragment.getLabelText(component);

        if(mMandatory && !editable) mMandatory = false;
        if(mMandatory){
            String s = (String) component.getAttribute("mandatory-desc");
            if(s == null){
                mMandatoryDesc = "Warning: data is mandatory for field - " + mLabelTxt;
            }else{
                mMandatoryDesc = s;
            }
        }
        setClickable(editable);
        setFocusable(editable);

        mSql = (String) mComponent.getAttribute("select");
        // Splitting an empty attribute gives one empty name rather than an empty array.
        mWhere = ((String)component.getAttribute("where", "")).split(",");

        // A "select" query takes precedence, and child components are ignored whenever one is
        // present.
        if(mSql != null){
            loadFromTable();
        }else{
            loadFromComponent(component);
        }
        // Applies the editable result set above to the container and the inner text view.
        setClickable(editable);
        setFocusable(editable);
        if(!editable) mTxtSpinner.setEnabled(false);
    }


    public void reload(String triggeringFieldName){
        if(mSql == null) return;
        // Only a field whose linkedfield equals the triggering field's name reloads. Its current
        // selection is cleared first.
        if(!mLinkedField.equals(triggeringFieldName)) return;
        setValue("");

        for(int i=0; i<mWhere.length && i<mCriteria.length; i++){
            // The i-th "where" field name fills the i-th bind argument. Extra entries on either
            // side are ignored.
            mCriteria[i] = (String) mFragment.findViewValue(mWhere[i]);
        }
        // The old options are cleared so that reloading replaces them instead of appending to
        // them.
        mSpinnerList.values.clear();
        loadFromTable();
    }

    private void loadFromTable(){
        Cursor c = null;
        try{
            c = mFragment.getHelper().getReadableDatabase().rawQuery(mSql, mCriteria);
            if (c != null && c.moveToFirst()){
                do{
                    // Every column is read, but only the first becomes the code. desc stays null,
                    // so the entry displays its code.
                    int colCount = c.getColumnCount();
                    String[] colData = new String[colCount];
                    for(int i=0; i<colCount; i++){
                        colData[i] = c.getString(i);
                    }
                    SpinnerData spinnerData = new SpinnerData();
                    spinnerData.code = colData[0];
                    mSpinnerList.values.add(spinnerData);
                }while(c.moveToNext());
            }
        }finally{
            // The cursor is closed even if the query or reading fails.
            if(c != null) c.close();
        }
    }

    private void loadFromComponent(Component component){
        // Walks the sibling chain starting at the first child. Each child adds one option, even
        // when its "text" attribute is absent.
        Component child = component.getChild();
        while(child != null){
            String value = (String) child.getAttribute("text");
            SpinnerData spinnerData = new SpinnerData();
            spinnerData.code = value;
            mSpinnerList.values.add(spinnerData);
            child = child.getNext();
        }
    }


    @Override
    public boolean isEnabled(){
        // The container's own enabled state is ignored; the inner text view decides the answer.
        super.isEnabled();
        return mTxtSpinner.isEnabled();
    }
    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        mTxtSpinner.setEnabled(b);
        // The arrow is hidden when the field is disabled, so a read-only field shows no picker
        // cue.
        mImageArrow.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    @Override
    public Object getValue() {
        return mTxtSpinner.getText().toString();
    }

    @Override
    public void setValue(Object o) {
        if(o == null) o = "";
        mTxtSpinner.setText(o.toString());
    }

    private boolean validate(boolean validateMandatory) {
        // This is the only check, and an empty field fails only when it is mandatory and the
        // caller asked for the mandatory check.
        if(isEmpty() && mMandatory && validateMandatory){
            displayMessage(mMandatoryDesc);
            return false;
        }
        return true;
    }

    @Override
    public void isValid() throws MandatoryFieldException {
        if(!validate(true)) throw new MandatoryFieldException();
    }

    public boolean isMandatory(){
        return mMandatory;
    }

    @Override
    public boolean isEmpty() {
        String s = mTxtSpinner.getText().toString().trim();
        boolean empty = s.length() == 0;
        System.out.println("is empty txt = " + s + "  is empty: " + empty);
        return (mTxtSpinner.getText().toString().trim().length() == 0);
    }

    private void displayMessage(String message) {
        CustomToast.makeText(this.getContext(), message, Toast.LENGTH_LONG).show();
    }

}
