package com.selretro.workforce;

public interface LocationUpdate {
}
