/*
 * Shows a labelled text box bound to one stored field value and applies the component's limits.
 * maxlength and uppercase become input filters, minlength is kept for validate, and both lengths
 * are described in the hint. Editability comes from the editable attribute unless the fragment
 * overrides or locks it, and a read-only field marked phone dials its text when tapped. validate
 * checks the minimum length and the mandatory rule.
 */
package com.selretro.workforce.ndr.uiconfig.widget;

import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.ndr.uiconfig.AbstractUIConfigFragment;
import com.selretro.workforce.ndr.uiconfig.xml.Component;

import java.util.ArrayList;
import java.util.List;

public class TextField extends AbstractField
{
    public TextField(AbstractUIConfigFragment fragObj, Component comp)
    {
        super(fragObj);

        init(comp);
    }

    @Override
    protected void init(Component comp)
    {
        LayoutInflater.from(mFragment.getContext()).inflate(R.layout.uiconfig_text_field, this);

        mTxtLabel = (TextView) findViewById(R.id.txtLabel);
        String label = mFragment.getLabelText(comp);
        mTxtLabel.setText(label);

        mEdtText = (EditText) findViewById(R.id.edtText);
        mFieldname = (String) comp.getAttribute("fieldname");
        setValue(mFragment.getFieldValue(mFieldname));

        mLabelFieldname = (String) comp.getAttribute("label-fieldname");
        mTypeFieldname = (String) comp.getAttribute("type-fieldname");
        mTypeValue = (String) comp.getAttribute("type-value");

        String attribMinLength = (String) comp.getAttribute("minlength");
        // -1 means no minimum. A non-numeric attribute makes parseInt throw NumberFormatException,
        // as it does for maxlength below.
        mMinLength = (attribMinLength != null ? Integer.parseInt(attribMinLength) : -1);

        List<InputFilter> filters = new ArrayList<InputFilter>();

        String attribMaxLength = (String) comp.getAttribute("maxlength");
        if(attribMaxLength != null)
        {
            int maxlength = Integer.parseInt(attribMaxLength);
            filters.add(new InputFilter.LengthFilter(maxlength));
        }

        String attribUppercase = (String) comp.getAttribute("uppercase", "false");
        if(attribUppercase.equalsIgnoreCase("true"))
        {
            filters.add(new InputFilter.AllCaps());
        }

        // Filters are set only when some were built, so a field with neither limit keeps the
        // layout's own filters.
        if(filters.size() > 0)
            mEdtText.setFilters(filters.toArray(new InputFilter[0]));

        // Example: minlength 3 and maxlength 10 give the hint Min-length:3 Max-length:10; with
        // neither attribute the hint is empty.
        StringBuilder sb = new StringBuilder();
        if(attribMinLength != null)
        {
            sb.append("Min-length:");
            sb.append(attribMinLength);
            sb.append(" ");
        }
        if(attribMaxLength != null)
        {
            sb.append("Max-length:");
            sb.append(attribMaxLength);
        }
        mEdtText.setHint(sb.toString());

        String attribMandatory = (String) comp.getAttribute("mandatory");
        mMandatory = (attribMandatory != null ? Boolean.parseBoolean(attribMandatory) : false);

        String attribPhone = (String) comp.getAttribute("phone");
        boolean phone = (attribPhone != null ? Boolean.parseBoolean(attribPhone) : false);

        // Editable defaults to true. The attribute is read only when the fragment does not
        // override it, and a lock forces false.
        boolean editable = true;
        if(!mFragment.shouldOverrideEditable())
        {
            String attribEditable = (String) comp.getAttribute("editable");
            if(attribEditable != null)
                editable = Boolean.parseBoolean(attribEditable);
        }

        if(mFragment.shouldLockEditable())
            editable = false;

        if(mMandatory && !editable)
        {
            // A read-only field is never mandatory
            mMandatory = false;
        }

        if(mMandatory)
        {
            String attribMandatoryDesc = (String) comp.getAttribute("mandatory-desc");
            mMandatoryDesc = (attribMandatoryDesc == null ? "Warning: data is mandatory for field - " + mTxtLabel.getText() : attribMandatoryDesc);
        }

        // A read-only field is made unclickable and unfocusable but is not disabled.
        mEdtText.setClickable(editable);
        mEdtText.setFocusable(editable);

        // The dial action is added only to read-only phone fields. setOnClickListener makes the
        // view clickable again, so taps still reach it.
        if(!editable && phone)
        {
            mEdtText.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mEdtText.getText()));
                    mFragment.getContext().startActivity(intent);
                }
            });
        }
    }

    /**
     * With a minimum set, non-empty text shorter than it fails even when save is false, such as
     * abc against minlength 4. Empty text fails only for a mandatory field on save. Text is not
     * trimmed, so two spaces pass the mandatory check.
     */
    protected boolean validate(boolean save)
    {
        if(mMinLength != -1)
        {
            String text = mEdtText.getText().toString();
            if(text != null && text.length() > 0)
            {
                if(text.length() < mMinLength)
                {
                    displayMessage(String.format("WARNING: inputted text (%s) for field %s, needs to be at least %d characters:", text, mTxtLabel.getText(), mMinLength));
                    return false;
                }
            }
            else
            {
                if(mMandatory && save)
                {
                    displayMessage(mMandatoryDesc);
                    return false;
                }
            }
        }
        else
        {
            if(mMandatory && save)
            {
                String text = mEdtText.getText().toString();
                if(text == null || text.length() == 0)
                {
                    displayMessage(mMandatoryDesc);
                    return false;
                }
            }
        }

        return true;
    }
}
