package com.selretro.workforce;

public class App extends android.app.Application {
}
