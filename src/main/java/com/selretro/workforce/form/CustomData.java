package com.selretro.workforce.form;

import java.util.List;

/** A simple class to contain the data used to fill a list or spinner */
public class CustomData{

	public List<String[]> dataList;
	public String[] menuOptions;

}
