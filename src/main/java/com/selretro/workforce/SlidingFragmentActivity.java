package com.selretro.workforce;

public abstract class SlidingFragmentActivity extends androidx.appcompat.app.AppCompatActivity {
}
