package com.selretro.workforce.job;

public class JobPhotoEditor extends com.selretro.workforce.StdActivity {
}
