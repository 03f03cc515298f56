package com.selretro.workforce;

public class CloudService {
}
