package com.selretro.workforce.messaging.handler;

public class Notif {
}
