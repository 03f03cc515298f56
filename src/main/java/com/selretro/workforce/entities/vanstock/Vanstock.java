package com.selretro.workforce.entities.vanstock;

public class Vanstock {
}
