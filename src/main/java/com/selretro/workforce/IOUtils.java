package com.selretro.workforce;

public class IOUtils {
}
