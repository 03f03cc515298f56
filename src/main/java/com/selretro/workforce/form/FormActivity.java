package com.selretro.workforce.form;

public class FormActivity extends com.selretro.workforce.StdActivity {
}
