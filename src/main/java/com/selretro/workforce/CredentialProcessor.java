package com.selretro.workforce;

public class CredentialProcessor {
}
