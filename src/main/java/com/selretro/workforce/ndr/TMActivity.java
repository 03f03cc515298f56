package com.selretro.workforce.ndr;

public class TMActivity extends com.selretro.workforce.StdActivity {
}
