/*
 * Evaluates the template expression language against one row of data and the global variables of a
 * PrintInfo. Plain text has each ^key^ replaced by a row value or, for |name| keys, a global. Text
 * with a bracket is a call name(arg,...) dispatched by reflection to a public method taking
 * String[]. Each function evaluates its own arguments, so calls nest. setData must supply a row
 * before evaluate, and one instance is reused across rows by swapping it.
 */
package com.selretro.workforce.print;

import android.util.Log;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class Evaluator {
	private Map<String, String> mData;
	private PrintInfo mPrintInfo;

	Evaluator(Map<String, String> data, PrintInfo printInfo) {
		this.mPrintInfo = printInfo;
		this.mData = data;
	}
	Evaluator(PrintInfo printInfo) {
		this(null, printInfo);
	}

	void setData(Map<String, String> data) {
		this.mData = data;
	}

	/**
	 * Evaluates an expression such as if(condition,true_value,false_value) or eq(^columnName^,someValue)
	 * by calling the public method of the same name; text without brackets is mapped.
	 */
	public String evaluate(String t) {
		if (mData == null) {
			throw new IllegalArgumentException(
					"mData cannot be null. Please call set data first");
		}
		if (t != null) {
			int open = t.indexOf('(');
			if (open == -1) {
				// No open bracket found, this is not an expression.
				t = mapText(t);
			} else {
				try {
					String method = t.substring(0, open).trim();
					// if is a Java keyword, so that function is named _if.
					if(method.equals("if"))
						method = "_if";
					Method m = this.getClass().getMethod(method,
							String[].class);
					int start = open + 1;
					// Arguments run from the first '(' to the last ')', so "eq(^a^,f(b))" passes
					// "^a^,f(b)" to parse.
					int end = t.lastIndexOf(')');
					String[] params = parse(t.substring(start, end));
					if (m != null) {
						// has filter
						t = (String) m.invoke(this,
								new Object[] { params });
					}
				} catch (Throwable e) {
					// Any failure, such as an unknown function name or a missing ')', is logged
					// and the expression text is returned unchanged.
					Log.e(
							"",
							"Problem evaluating expression='" + t + "' \n"
									+ e.getMessage(), e);
				}
			}
		}
		return t;
	}

	/**
	 * Replaces text references with data
	 * 
	 * @param t unmapped string
	 * @return mapped string
	 */
	protected String mapText(String t) {
		if (t == null || t.trim().length() == 0) {
			return t;
		}

		String mapped = "";
		int state = 0; // default no-map
		String bracketed = "";
		// Text between a pair of carets is a lookup key: with row {name=Ann}, "Hi ^name^!" becomes
		// "Hi Ann!".
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			if(state==0) { // not in bracketed string
				if(c == '^') {
					state = 1; // switch on bracket
				} else {
					mapped += c;
				}
			} else if(state==1) { // in bracketed string
				if(c == '^') {
					mapped += getValue(bracketed);
					bracketed = "";
					state = 0; // switch off bracket
				} else {
					bracketed += c;
				}
				
			}
		}
		return mapped;
	}

	private String getValue(String key) {
		if(key.startsWith("|")&&key.endsWith("|")) {
			key = mPrintInfo.getGlobalVariable(key);
		} else {
			if (mData.containsKey(key)) {
				// A '#' in stored data becomes a line break in the printed text; unknown keys come
				// back as the key itself.
				key = mData.get(key).replace('#', '\n');
			}
		}
		return key;
	}
	private String[] parse(String t) {
		if (t == null || t.trim().length() == 0) {
			return new String[0];
		} else {
			int start = 0;
			int end = 0;
			ArrayList<String> result = new ArrayList<String>();
			int bracketCount = 0;
			for (int i = 0; i < t.length(); i++) {
				char c = t.charAt(i);
				if (c == '(') {
					bracketCount++;
				} else if (c == ')') {
					bracketCount--;
				} else if (c == ',' && bracketCount == 0) {
					// split only on commas outside brackets
					result.add(t.substring(start, end));
					start = i + 1;
					end = start;
					continue;
				}
				end++;
			}
			result.add(t.substring(start, end));
			return result.toArray(new String[] {});
		}
	}

	// Filter functions
	public String _if(String[] t) {
		String condition = evaluate(t[0]);
		// An empty or null condition selects the third argument, any other text the second; eq
		// gives null for false, so it fits here.
		if (condition == null || condition.trim().length() == 0) {
			return evaluate(t[2]);
		} else {
			return evaluate(t[1]);
		}
	}

	public String eq(String[] filters) {
		String res = null;
		String left = evaluate(filters[0]);
		String right = evaluate(filters[1]);
		BigDecimal lb = null;
		BigDecimal rb = null;
		try {
			// Numeric text is compared as BigDecimal; if either side is not a number the strings
			// are compared exactly. The result is "true" or null.
			lb = new BigDecimal(left);
			rb = new BigDecimal(right);
			if (lb.equals(rb)) {
				res = "true";
			}
		} catch (NumberFormatException nfe) {
			if(left.equals(right))
				res = "true";
		}
		return res;
	}

	public String formatDate(String[] t) {
		String ts = evaluate(t[0]);
		String format = evaluate(t[1]);
		// Input must match "MMM dd yyyy" and is then reformatted with the given pattern;
		// unparseable input yields Date(0) formatted instead.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy");
		String res = "";
		try {
			Date date = sdf.parse(ts);
			sdf.applyPattern(format);
			res = sdf.format(date);
		} catch (ParseException e) {
			res = sdf.format(new Date(0));
		}
		return res;
	}

	public String today(String[] t) {
		String format = evaluate(t[0]);
		SimpleDateFormat sdf = new SimpleDateFormat();
		Date date = new Date();
		sdf.applyPattern(format);
		return sdf.format(date);
	}

	public String incrementInt(String[] t) {
		String val = evaluate(t[0]);	// Format: ^|x|^
		String name = t[0];
		// The argument is the unevaluated "^|x|^"; stripping its outer carets gives the global key
		// "|x|".
		name = name.substring(1, name.length()-1);
		// An undefined global evaluates to its own key, so counting starts from 0; with |x| at 3
		// and increment 2 the stored result is 5.
		if (val.equals(name)) {
			// not yet defined
			val = "0";
		}
		String inc = evaluate(t[1]);
		String res = "0";
		if (val != null) {
			res = String.valueOf(Integer.parseInt(val) + Integer.parseInt(inc));
		}
		mPrintInfo.globalVariables.put(name, res);
		return res;
	}

	public String resetGlobalAfterUse(String[] t) {
		String name = t[0];	// Format: ^|x|^
		name = name.substring(1, name.length()-1);
		// Returns the value held before it is reset to "0".
		String res = mPrintInfo.getGlobalVariable(name);
		mPrintInfo.globalVariables.put(name, "0");
		return res;
	}

}
