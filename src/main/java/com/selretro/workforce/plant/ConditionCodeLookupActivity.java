package com.selretro.workforce.plant;

public class ConditionCodeLookupActivity extends com.selretro.workforce.StdActivity {
}
