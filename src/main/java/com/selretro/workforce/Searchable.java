package com.selretro.workforce;

public interface Searchable {
}
