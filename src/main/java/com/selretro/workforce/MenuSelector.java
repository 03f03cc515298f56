package com.selretro.workforce;

public interface MenuSelector {
}
