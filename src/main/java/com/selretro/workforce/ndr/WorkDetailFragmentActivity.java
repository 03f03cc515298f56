package com.selretro.workforce.ndr;

public class WorkDetailFragmentActivity extends com.selretro.workforce.StdActivity {
}
