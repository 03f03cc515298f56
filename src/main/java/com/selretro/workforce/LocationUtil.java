package com.selretro.workforce;

public class LocationUtil {
}
