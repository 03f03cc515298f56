package com.selretro.workforce;

public class PlantUpdate {
}
