package com.selretro.workforce.messaging.handler;

public interface MessageHandler {
}
