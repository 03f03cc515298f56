package com.selretro.workforce.job.progress;

public class MileageView extends android.widget.LinearLayout {
}
