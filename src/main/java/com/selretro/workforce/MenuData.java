package com.selretro.workforce;

public class MenuData {
}
