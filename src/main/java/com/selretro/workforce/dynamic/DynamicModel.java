/*
 * Pairs the parsed page components with the argument bundle that each page copies.
 */
package com.selretro.workforce.dynamic;

import android.os.Bundle;

import com.selretro.workforce.dynamic.xml.Component;

import java.util.List;

public class DynamicModel {
	public List<Component> componentList;
	public Bundle bundle;
}
