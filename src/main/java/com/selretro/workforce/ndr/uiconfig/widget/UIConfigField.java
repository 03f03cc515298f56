package com.selretro.workforce.ndr.uiconfig.widget;

public interface UIConfigField {
}
