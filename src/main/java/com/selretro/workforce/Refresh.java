package com.selretro.workforce;

public interface Refresh {
}
