package com.selretro.workforce.job;

public class CreateJobAddressSelectActivity extends com.selretro.workforce.StdActivity {
}
