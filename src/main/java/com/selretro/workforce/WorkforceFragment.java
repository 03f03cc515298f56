package com.selretro.workforce;

public class WorkforceFragment extends androidx.fragment.app.Fragment {
}
