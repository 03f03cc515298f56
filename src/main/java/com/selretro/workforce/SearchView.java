/*
 * A LinearLayout that creates its own single-line EditText and, after every change to its text,
 * passes the whole current text to the Searchable given to setSearchable. Until a Searchable is
 * set, typing filters nothing. setSearchText goes through the same watcher, and so does
 * clearSearch when it empties the box.
 */
package com.selretro.workforce;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The search box above a list: each change of its text filters the Searchable screen.
 */
public class SearchView extends LinearLayout {
    private final EditText mEdtSearch;
    private Searchable mSearchable;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEdtSearch = new EditText(context);
        mEdtSearch.setHint("Search");
        mEdtSearch.setSingleLine(true);
        addView(mEdtSearch, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mEdtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Null until setSearchable is called, so any typing before that only edits the
                // box.
                if (mSearchable != null) {
                    mSearchable.filter(s.toString());
                }
            }
        });
    }

    public void setSearchable(Searchable searchable) {
        mSearchable = searchable;
    }

    /**
     * Setting the text in code also fires afterTextChanged, so this runs the filter with the new
     * text.
     */
    public void setSearchText(String text) {
        mEdtSearch.setText(text);
    }

    /** Empties the box; an empty box is left as it is, so no filter runs. */
    public void clearSearch() {
        if (mEdtSearch.length() > 0) {
            mEdtSearch.setText("");
        }
    }
}
