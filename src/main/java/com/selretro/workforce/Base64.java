package com.selretro.workforce;

public class Base64 {
}
