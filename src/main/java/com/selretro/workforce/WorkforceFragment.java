package com.selretro.workforce;

import androidx.fragment.app.Fragment;

import com.selretro.workforce.entities.DatabaseHelper;

/**
 * Base of the app's fragments: the database helper of the screen they are on.
 */
public class WorkforceFragment extends Fragment {
    public DatabaseHelper getHelper() {
        // Works only on a WorkforceFragmentActivity, and only while the fragment is attached to
        // one.
        return ((WorkforceFragmentActivity) getActivity()).getHelper();
    }
}
