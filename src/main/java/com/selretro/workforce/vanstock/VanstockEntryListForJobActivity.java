package com.selretro.workforce.vanstock;

public class VanstockEntryListForJobActivity extends AbstractVanstockEntryListActivity {
}
