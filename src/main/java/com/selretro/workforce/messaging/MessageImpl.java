package com.selretro.workforce.messaging;

public class MessageImpl {
}
