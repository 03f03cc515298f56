package com.selretro.workforce.vanstock.fragment;

public class AccessToken {
}
