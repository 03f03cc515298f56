package com.selretro.workforce;

public interface AcivityHelper {
}
