package com.selretro.workforce.vanstock.fragment;

public class EngineerListFragment extends androidx.fragment.app.Fragment {
}
