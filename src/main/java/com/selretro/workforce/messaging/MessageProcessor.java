package com.selretro.workforce.messaging;

public class MessageProcessor {
}
