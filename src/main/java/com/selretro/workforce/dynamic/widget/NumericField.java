/*
 * Numeric entry field for dynamic forms. Its limits, decimal places, mandatory flag and editable
 * flag come from the component definition. Input is checked in three stages. InputFilterMinMax
 * rejects keystrokes that would exceed the maximum or form a malformed number. afterTextChanged
 * trims the text once the decimals go past the allowed count. validate, run when focus is lost and
 * through isValid, shows a warning for a value below the minimum, above the maximum, unparseable,
 * or a missing mandatory value. The number -1111 marks an unset minimum or maximum everywhere in
 * the class.
 */
package com.selretro.workforce.dynamic.widget;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.dynamic.AbstractDynamicFragment;
import com.selretro.workforce.dynamic.MandatoryFieldException;
import com.selretro.workforce.dynamic.xml.Component;

import java.math.BigDecimal;

public class NumericField extends AppCompatEditText implements View.OnFocusChangeListener, TextWatcher, DynamicField {
    private AbstractDynamicFragment mFragment;
    private int mDecimalPlace = 0;
    private boolean mMandatory =false;
    private String mMandatoryDesc;
    private String mMinTxt;
    private String mMaxTxt;
    /**
     * -1111 stands for "no limit", so a configured limit of exactly -1111 is treated the same as
     * an absent one.
     */
    private float mMinValue = -1111;
    private float mMaxValue = -1111;
    private String mLabelTxt;
    public NumericField(AbstractDynamicFragment fragment, AttributeSet attrs, int defStyle, final Component componentDef) {
        super(fragment.getActivity(), attrs, defStyle);
        mFragment = fragment;
        init(componentDef);
    }

    public NumericField(AbstractDynamicFragment fragment, AttributeSet attrs, final Component componentDef) {
        super(fragment.getActivity(), attrs);
        mFragment = fragment;
        init(componentDef);
    }

    public NumericField(AbstractDynamicFragment fragment, final Component componentDef) {
        super(fragment.getActivity());
        mFragment = fragment;
        init(componentDef);
    }

    private void init(final Component component){
        mMinTxt = (String) component.getAttribute("minimum");
        // Float.parseFloat throws NumberFormatException on a malformed attribute, and nothing here
        // catches it, so it propagates out of the constructor.
        mMinValue = mMinTxt != null ? Float.parseFloat(mMinTxt) : -1111;

        mMaxTxt = (String) component.getAttribute("maximum");
        mMaxValue = mMaxTxt != null ? Float.parseFloat(mMaxTxt) : -1111;

        String decimal = (String) component.getAttribute("decimal");
        // With the default of 0 decimals, the filter refuses any text ending in a dot, and
        // afterTextChanged strips digits that follow a dot.
        mDecimalPlace = decimal != null ? Integer.parseInt(decimal) : 0;
        String mandatory = (String) component.getAttribute("mandatory");
        mMandatory = mandatory != null ? Boolean.parseBoolean(mandatory) : false;

        boolean editable = true;
        if(!mFragment.shouldOverrideEditable()){
            String s = (String) component.getAttribute("editable");
            if (s != null) editable = Boolean.parseBoolean(s);
        }
        if(mFragment.shouldLockEditable()){
            editable = false;
        }
        mLabelTxt = mFragment.getLabelText(component);
        // A field the user cannot edit is never treated as mandatory, the same rule as in the
        // other dynamic fields.
        if(mMandatory && !editable) mMandatory = false;

        if(mMandatory){
            String s = (String) component.getAttribute("mandatory-desc");
            if(s == null){
                mMandatoryDesc = "Warning: data is mandatory for field - " + mLabelTxt;
            }else{
                mMandatoryDesc = s;
            }
        }

        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        setFilters(new InputFilter[] { new InputFilterMinMax()});

        // For example, a minimum of "0" and a maximum of "100" give the hint "Min:0 Max:100". With
        // neither attribute set, the hint is empty.
        StringBuilder sb = new StringBuilder();
        if(mMinTxt != null){
            sb.append("Min:");
            sb.append(mMinTxt);
            sb.append(" ");
        }
        if(mMaxTxt != null){
            sb.append("Max:");
            sb.append(mMaxTxt);
        }
        setHint(sb.toString());

        setOnFocusChangeListener(this);
        addTextChangedListener(this);

        // Unlike DateField, an editable numeric field stays focusable and takes typed input
        // directly.
        setClickable(editable);
        setFocusable(editable);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Range checks run when the user leaves the field, but the mandatory check is skipped, so
        // an empty field raises no warning until isValid is called.
        if(!hasFocus){
            validate(false);
        }
    }

    private void displayMessage(String message) {
        CustomToast.makeText(this.getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // With 2 decimal places, "1.234" has 3 decimals, so the final "4" is removed, giving
        // "1.23". The delete fires this callback again, and it stops because 2 is not more than 2.
        // The last character is always the one removed, even when the extra digit was typed
        // elsewhere in the text.
        int len = s.length();
        if(len > 0){
            int nDecimal = numOfDecimal(s.toString());
            if(nDecimal > mDecimalPlace){
                s.delete(len - 1, len);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Returning null keeps the edit as typed, and returning "" discards the inserted text, leaving
     * the field unchanged.
     */
    class InputFilterMinMax implements InputFilter {

        static final float NO_LIMIT = -1111;

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            try {
                String newVal = buildInput(source, start, end, dest, dstart, dend);
                if (isInRange(newVal)) return null;
            } catch (NumberFormatException nfe) {
            }
            return "";
        }

        /**
         * For example, dest "12" with dstart = dend = 2 and source "5" gives "125", the text the
         * field would hold after the keystroke.
         */
        private String buildInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String input = source.toString();
            // Replaces the dstart..dend span of the old text with the new text, giving the real
            // result of the edit.
            return dest.toString().substring(0, dstart) + input + dest.toString().substring(dend);
        }

        private boolean isInRange(String newValue) {

            // A lone "-" is allowed when either limit is negative, and an unset limit counts as
            // negative (-1111). So with min 0 and max 100 it is refused, but with only a maximum
            // set it is accepted.
            if(newValue.equals("-")) {
                return Math.min(mMinValue, mMaxValue) < 0; // If min or max is < 0, then "-" should be allowed
            } else if (newValue.equals(".")){
                return (mDecimalPlace > 0);
            }else if(newValue.endsWith(".")){
                return (mDecimalPlace > 0);
            }else{
                float f = -1;
                try {
                    f = Float.parseFloat(newValue);
                }catch(NumberFormatException nfe){
                    return false;
                }
                // The minimum is not checked while typing, so a prefix such as "5" on the way to
                // "50" with a minimum of 10 can still be entered. validate reports values below
                // the minimum later.
                if(mMinValue == NO_LIMIT && mMaxValue == NO_LIMIT){
                    return true;
                }else if(mMaxValue != NO_LIMIT){
                    // With max 100, "150" is refused and "99" is accepted. Any negative value
                    // passes this check, so "-500" is accepted too.
                    return (f < 0) || (f <= mMaxValue);

                }else{
                    // When only a minimum is set, any text that parses is accepted here.
                    return true;
                }
            }
        }
    }

    @Override
    public Object getValue() {
        // Empty text reads as zero. With 2 decimal places, "2.345" becomes 2.35 by half-up
        // rounding. With none, Integer.valueOf throws NumberFormatException for text such as "1.5"
        // or "-"; validate catches that.
        String text = getText().toString().trim();
        if(mDecimalPlace > 0){
            if(text.equals("")) text = "0";
            BigDecimal bg = new BigDecimal(text);
            bg = bg.setScale(mDecimalPlace, BigDecimal.ROUND_HALF_UP);
            return bg;
        }else{
            if(text.equals("")) text = "0";
            return Integer.valueOf(text);
        }
    }
    @Override
    public void setValue(Object o) {
        // null clears the text instead of showing "null".
        if(o == null) o = "";
        String text = o.toString();
        setText(text);
    }

    /**
     * Checks run in order: minimum, then maximum, then a trial getValue. The first failure shows
     * one message and returns false. When the text is empty and a limit is set, the limit's block
     * reports a missing mandatory value; otherwise the else branch does. Unparseable text is
     * cleared.
     */
    private boolean validate(boolean validateMandatory){
        if(mMinValue != -1111){
            String val = getText().toString();
            if(val == null || val.length() ==0){
                if (mMandatory && validateMandatory) {
                    displayMessage(mMandatoryDesc);
                    return false;
                }
            }else{
                try{
                    float f = Float.parseFloat(val);
                    // With min 10 and text "5", the warning quotes "5", the field label and "10",
                    // and the maximum check is not reached.
                    if(f < mMinValue){
                        String msg = String.format("WARNING: inputted value (%s) for field %s, is less than the minimum value: %s", val, mLabelTxt, mMinTxt);
                        displayMessage(msg);
                        return false;
                    }
                }catch(NumberFormatException nfe){
                    displayMessage("INVALID INPUT");
                    setText("");
                    return false;
                }
            }
        }else if(mMandatory && validateMandatory && isEmpty()){
            displayMessage(mMandatoryDesc);
            return false;
        }

        if(mMaxValue != -1111){
            String val = getText().toString();

            if(val == null || val.length() ==0){
                if (mMandatory && validateMandatory) {
                    displayMessage(mMandatoryDesc);
                    return false;
                }
            }else{
                try{
                    float f = Float.parseFloat(val);
                    if(f > mMaxValue){
                        String msg = String.format("WARNING: inputted value (%s) for field %s, is greater than the maximum value: %s", val, mLabelTxt, mMaxTxt);
                        displayMessage(msg);
                        return false;
                    }
                }catch(NumberFormatException nfe){
                    displayMessage("INVALID INPUT");
                    setText("");
                    return false;
                }
            }
        }else if(mMandatory && validateMandatory && isEmpty()){
            displayMessage(mMandatoryDesc);
            return false;
        }

        // This catches text that passed the float checks, or skipped them, but cannot become the
        // returned type. An example is a lone "-" when no limits are set.
        try{
            getValue();
        }catch(NumberFormatException nfe){
            displayMessage("INVALID INPUT");
            setText("");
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
        return (getText().toString().trim().length() == 0);
    }

    /**
     * Counts the characters after the first dot. "12.345" has length 6 and the dot at index 2, so
     * dotPosition is 3 and the result is 3. Text with no dot gives 0.
     */
    private static int numOfDecimal(String s){
        int len = s.length();
        int dotPosition = len;
        for(int i=0; i<len; i++){
            if(s.charAt(i) != '.') continue;
            dotPosition = i + 1;
            break;
        }
        return (len - dotPosition);
    }
}
