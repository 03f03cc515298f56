package com.selretro.workforce;

/**
 * A list screen that a SearchView filters: filter with the typed text, reload and recount its
 * title.
 */
public interface Searchable {
    /**
     * Called with the whole box text after every change, including an empty box.
     */
    void filter(CharSequence s);

    void refresh();

    void setTheTitle();
}
