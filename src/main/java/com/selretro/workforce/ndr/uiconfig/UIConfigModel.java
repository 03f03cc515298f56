/*
 * Carries the parsed page components and the extras bundle every page copies.
 */
package com.selretro.workforce.ndr.uiconfig;

import android.os.Bundle;

import com.selretro.workforce.ndr.uiconfig.xml.Component;

import java.util.List;

public class UIConfigModel {
	public List<Component>componentList;
	public Bundle bundle;
}
