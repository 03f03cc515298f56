package com.selretro.workforce;

public class SketchCanvas extends android.view.View {
}
