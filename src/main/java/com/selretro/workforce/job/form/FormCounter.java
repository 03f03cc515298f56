/*
 * Holds a form count alongside a list of form detail codes.
 */
package com.selretro.workforce.job.form;

import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;

import java.util.List;

public class FormCounter {
	public int numberOfForms;
	public List<FormDetailCode> forms;
}
