package com.selretro.workforce.dynamic.widget;

public class DateDialogFragment extends androidx.fragment.app.DialogFragment {
}
