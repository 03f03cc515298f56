package com.selretro.workforce.entities.xml;

public class EmptyStringConvertor {
}
