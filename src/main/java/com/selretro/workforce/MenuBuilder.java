package com.selretro.workforce;

public class MenuBuilder {
}
