package com.selretro.workforce;

public class CustomToast {
}
