/*
 * Reads the job and the form definition named by the intent extras, parses the definition into a
 * tree of Component nodes, and builds one hidden view per page for every form in it, together with
 * the list of bound fields the helper gets as that form's data set. Each built control gets a
 * generated view id recorded in mControls, so date and time dialogs and results from other
 * activities find their control again by that id. A plant form waits for a plant item to be picked
 * before open builds anything. Life-cycle calls, results and back presses are passed on to the
 * helper.
 */
package com.selretro.workforce.form;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The form screen: builds the views of a form definition (FormDetailCode XML: a formlet holding
 * forms, each of pages of controls) and leaves the data, the actions and the sending to the
 * form's helper (FormHelper, or the class the definition names). The forms open on top of each
 * other are kept in "forms", the current one on top.
 */
public class FormActivity extends StdActivity {
	/**
	 * Taken from the runtime class, so a subclass logs under its own name.
	 */
	private final String LOG_TAG = getClass().getSimpleName();

	// request codes, as the fields and helpers use them
	private static final int SIGNATURE_REQUEST = 1;
	/**
	 * These codes must differ from each other and from the scan request, because onActivityResult
	 * tells results apart by them.
	 */
	private static final int PHOTO_REQUEST = 3;
	private static final int SPINNER_REQUEST = 4;
	private static final int LOOKUP_REQUEST = 7;
	private static final int PLANT_REQUEST = 8;
	private static final int SKETCH_REQUEST = 10;

	/**
	 * Null when the intent carries no job id; the plant lookup is then skipped.
	 */
	public JobDetails mJob;
	public FormDetailCode mFormDetailCode;
	public FormHelper mFormHelper;
	public boolean mFormCopied;
	public Component formlet;
	/**
	 * Holds the open forms with the current one on top. onBackPressed and table row taps both read
	 * it.
	 */
	public Stack<Component> forms = new Stack<Component>();

	/** The control of each view id, for the dialogs and results that come back by id. */
	private Map<Integer, Component> mControls = new HashMap<Integer, Component>();
	/**
	 * The view id of the photo field waiting for the camera. A second onTakePhoto before the
	 * result overwrites it.
	 */
	private int mPhotoFieldId;
	private int mScanFieldId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// -1 means no job id was passed; mJob is then null.
		int jobId = extras.getInt(EXTRA_JOB_ID, -1);
		mJob = (jobId != -1) ? JobDetails.findForId(getHelper(), jobId) : null;
		mFormDetailCode = FormDetailCode.findForId(getHelper(), extras.getInt("formId"));
		mFormCopied = extras.getBoolean("formCopied", false);

		try {
			// Parse failures surface as a RuntimeException, ending onCreate.
			formlet = Loader.parse(mFormDetailCode.formXml);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// The helper must exist before the title is set, because the rest of onCreate and every
		// later callback call it.
		mFormHelper = createHelper(mFormDetailCode.formHelperClass);

		// the pages are put in place of this one by pushView
		setContentView(new LinearLayout(this));
		// The title attribute of the formlet wins over the stored title.
		setBackButtonAndTitle(getFormTitle());

		// onCreate runs before setParameters. Both run before open, whose field defaults are
		// evaluated by the helper.
		mFormHelper.onCreate();
		mFormHelper.setParameters(getHelper(), mJob);

		// a plant form asks for the plant item first, so its details are there for the defaults
		String formType = (String) formlet.getAttribute("formtype");
		// Any formtype containing PLANT, such as PLANT_CHECK, matches. Without a job the form
		// opens at once.
		if (formType != null && formType.contains("PLANT") && mJob != null) {
			Intent intent = new Intent(this, PlantLookupListActivity.class);
			intent.putExtra(EXTRA_FORM_TYPE, formType);
			intent.putExtra(EXTRA_JOB_ID, mJob.id);
			intent.putExtra(EXTRA_BACK_LABEL, getFormTitle());
			// open is deferred until the PLANT_REQUEST result arrives in onActivityResult.
			startActivityForResult(intent, PLANT_REQUEST);
		} else {
			open();
		}
	}

	private String getFormTitle() {
		String title = (String) formlet.getAttribute("title");
		return title != null ? title : mFormDetailCode.title;
	}

	/**
	 * The helper class a definition names is looked up in this package unless the name holds one.
	 */
	private FormHelper createHelper(String className) {
		// A null or blank class name gives the plain FormHelper.
		if (className == null || className.trim().length() == 0) {
			return new FormHelper(this);
		}
		String name = className.trim();
		// A bare name such as JobFormHelper becomes com.selretro.workforce.form.JobFormHelper; a
		// dotted name is used as is.
		if (name.indexOf('.') == -1) {
			name = FormHelper.class.getPackage().getName() + "." + name;
		}
		try {
			// The class needs a public constructor taking a FormActivity. Any failure, including a
			// class that is not a FormHelper, is logged and falls back to the plain helper.
			return (FormHelper) Class.forName(name).getConstructor(FormActivity.class).newInstance(this);
		} catch (Exception e) {
			Log.e(LOG_TAG, "No form helper " + name, e);
			return new FormHelper(this);
		}
	}

	/** Builds every form of the formlet and opens the first. */
	private void open() {
		Component first = null;
		// Walks the formlet's children as a sibling chain; only children of type form are built.
		for (Component form = formlet.getChild(); form != null; form = form.getNext()) {
			if (form.getType().equals("form")) {
				buildForm(form);
				if (first == null) first = form;
			}
		}
		// With no form in the formlet nothing is called here, but onOpen still runs.
		if (first != null) {
			mFormHelper.call(new String[]{(String) first.getAttribute("name")});
		}
		mFormHelper.onOpen(getFormTitle());
	}

	public Component getFormlet() {
		return formlet;
	}

	private void buildForm(Component form) {
		// One list collects the bound controls of all pages of the form, so a form has one data
		// set, not one per page.
		ArrayList<Component> fields = new ArrayList<Component>();

		for (Component page = form.getChild(); page != null; page = page.getNext()) {
			if (page.getType().equals("page")) {
				View pageView = buildPage(page, fields);
				// Every page starts hidden and is stored on its Component, to be shown later
				// through pushView.
				pageView.setVisibility(View.INVISIBLE);
				page.setData(pageView);
			}
		}

		// The same list is kept on the form and handed to the helper.
		form.setAttribute("fields", fields);
		mFormHelper.addDataSet(form, fields);
	}

	/** A page: its controls in a scrolling table, its buttons in a bar below. */
	private View buildPage(Component page, List<Component> fields) {
		LinearLayout pageView = new LinearLayout(this);
		pageView.setOrientation(LinearLayout.VERTICAL);
		pageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		LinearLayout body = new LinearLayout(this);
		// Height 0 with weight 1 makes the body take all the space left above the button bar.
		body.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		pageView.addView(body);

		ComponentHolder holder = new ComponentHolder();
		// A non-numeric columns value throws NumberFormatException from intAttribute.
		holder.maxColumns = intAttribute(page, "columns", 1);
		holder.createVPanel(this, body);
		holder.createScrollView(this);
		holder.addPanelIfRequired(this);

		holder.controlButtons = new LinearLayout(this);
		holder.controlButtons.setOrientation(LinearLayout.HORIZONTAL);
		pageView.addView(holder.controlButtons);

		// Controls are added after the button bar exists, because button controls go into
		// holder.controlButtons.
		addControls(page.getChild(), holder, fields);

		return pageView;
	}

	private int intAttribute(Component component, String name, int defaultValue) {
		String value = (String) component.getAttribute(name);
		return value != null ? Integer.parseInt(value) : defaultValue;
	}

	private String text(Component component) {
		// The text attribute wins over the element's own text; the result is trimmed, and is empty
		// when neither is there.
		String text = (String) component.getAttribute("text");
		if (text == null) text = component.getText();
		return text != null ? text.trim() : "";
	}

	private void addControls(Component component, ComponentHolder holder, List<Component> fields) {
		for (; component != null; component = component.getNext()) {
			final Component c = component;
			String type = c.getType();
			// Default span is 1; the value is passed to the holder as the control's span.
			int span = intAttribute(c, "span", 1);
			View view = null;

			if (type.equals("panel")) {
				// A panel adds no view of its own; its children go into the same holder,
				// flattened.
				addControls(c.getChild(), holder, fields);
				continue;
			} else if (type.equals("button")) {
				Button button = new Button(this);
				button.setText(text(c));
				// Width 0 with weight 1 shares the bar equally: with three buttons each gets a
				// third.
				button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mFormHelper.action(c);
					}
				});
				// Buttons are not bound, so they get no id in mControls and never become data
				// fields.
				c.setData(button);
				holder.controlButtons.addView(button);
				continue;
			} else if (type.equals("label")) {
				TextView label = new TextView(this);
				label.setText(text(c));
				c.setData(label);
				holder.addViewWithoutMandatoty(this, label, span, 0);
				continue;
			} else if (type.equals("radiobutton")) {
				RadioButton radioButton = new RadioButton(this);
				radioButton.setText(text(c));
				radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The action runs only when the button becomes checked, not when it is
						// unchecked by another in its group.
						if (isChecked) mFormHelper.action(c);
					}
				});
				// a group is the run of radio buttons of one name
				Component next = c.getNext();
				// String.valueOf compares a missing name as the text null, so two adjacent unnamed
				// radio buttons fall in one group. With names A, A, B the group ends after the
				// second A.
				boolean endGroup = next == null || !next.getType().equals("radiobutton")
						|| !String.valueOf(next.getAttribute("name")).equals(String.valueOf(c.getAttribute("name")));
				String orientation = (String) c.getAttribute("orientation");
				holder.createRadioGroupIfRequired(this);
				// Orientation defaults to HORIZONTAL when the control gives none.
				holder.addRadioButton(this, radioButton, endGroup, orientation != null ? orientation : "HORIZONTAL", false);
				// bind adds only the first radio button of a name to the fields, so the group is
				// one column.
				bind(c, radioButton, fields);
				continue;
			} else if (type.equals("textfield")) {
				EditText editText = new EditText(this);
				editText.setSingleLine(true);
				view = editText;
			} else if (type.equals("numericfield")) {
				EditText editText = new EditText(this);
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				view = editText;
			} else if (type.equals("textarea")) {
				EditText editText = new EditText(this);
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				editText.setMinLines(3);
				view = editText;
			} else if (type.equals("spinbox")) {
				Spinner spinner = new Spinner(this);
				// The choices come from the csv attribute first and then from the choice children,
				// in that order.
				ArrayAdapter<SpinnerData> adapter = new ArrayAdapter<SpinnerData>(this, android.R.layout.simple_spinner_item, choices(c));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				view = spinner;
			} else if (type.equals("spinnerfield") || type.equals("combobox")) {
				SpinnerField spinnerField = new SpinnerField(this, c);
				spinnerField.mSpinnerList.values.addAll(choices(c));
				// The default attribute is evaluated by the helper; a null result becomes an empty
				// string.
				String defaultValue = mFormHelper.evaluate((String) c.getAttribute("default"));
				spinnerField.mDefaultValue = defaultValue != null ? defaultValue : "";
				view = spinnerField;
			} else if (type.equals("checkbox")) {
				CheckBox checkBox = new CheckBox(this);
				checkBox.setText(text(c));
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Unlike a radio button, a checkbox fires its action on both checking and
						// unchecking.
						mFormHelper.action(c);
					}
				});
				view = checkBox;
			} else if (type.equals("datefield")) {
				view = new DateField(this);
			} else if (type.equals("timefield")) {
				view = new TimeField(this);
			} else if (type.equals("lookupfield")) {
				view = new LookupField(this, c);
			} else if (type.equals("drawingfield")) {
				view = new DrawingField(this);
			} else if (type.equals("sketchfield")) {
				view = new SketchField(this);
			} else if (type.equals("photofield1")) {
				view = new PhotoField1(this, (String) c.getAttribute("name"));
			} else if (type.equals("barcodefield")) {
				view = new BarcodeField(this);
			} else if (type.equals("kaneanalyserfield")) {
				// This field gets the helper and its Component as well as the context.
				view = new KaneAnalyserField(this, mFormHelper, c);
			} else if (type.equals("table")) {
				view = buildTable(c);
			}

			// anything else (choices, enabler markers, columns) is not a view of its own
			if (view == null) continue;

			// a control fills its cell, beside its mandatory marker
			if (view.getLayoutParams() == null) {
				// Only views without layout params get a shared-width cell, so a table keeps its
				// full width and set height.
				view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			}
			bind(c, view, fields);
			holder.addView(this, view, span, 0);
		}
	}

	/**
	 * Gives the view an id and joins it to its control; a named control bound to the data becomes
	 * one column of the form's table (a run of radio buttons of one name, one column).
	 */
	private void bind(Component c, View view, List<Component> fields) {
		// generateViewId gives ids that don't clash with other view ids. Dialogs and activity
		// results come back with this id.
		view.setId(View.generateViewId());
		mControls.put(view.getId(), c);
		c.setData(view);

		String type = c.getType();
		String name = (String) c.getAttribute("name");
		String bind = (String) c.getAttribute("bind");
		// Unnamed controls, tables and analyser fields are never fields; a control binds when bind
		// is absent or exactly true.
		if (name == null || type.equals("table") || type.equals("kaneanalyserfield") || (bind != null && !bind.equals("true"))) {
			return;
		}
		for (Component field : fields) {
			// Names are unique in the list; the first control with a name wins.
			if (name.equals(field.getAttribute("name"))) return;
		}
		fields.add(c);
	}

	private List<SpinnerData> choices(Component c) {
		List<SpinnerData> values = new ArrayList<SpinnerData>();
		String csv = (String) c.getAttribute("csv");
		if (csv != null) {
			mFormHelper.addComboValuesByCSV(values, csv);
		}
		for (Component choice = c.getChild(); choice != null; choice = choice.getNext()) {
			if (choice.getType().equals("choice")) {
				SpinnerData data = new SpinnerData();
				data.code = (String) choice.getAttribute("code");
				data.desc = (String) choice.getAttribute("desc");
				// Masks are copied as written; they are not read here.
				data.chooserMask = (String) choice.getAttribute("chooserMask");
				data.choiceMask = (String) choice.getAttribute("choiceMask");
				data.enablerMask = (String) choice.getAttribute("enablerMask");
				values.add(data);
			}
		}
		return values;
	}

	/** A list of the form's rows, one column of text or photo each; a tap moves to that row. */
	private View buildTable(final Component c) {
		List<ListData> colNames = new ArrayList<ListData>();
		for (Component column = c.getChild(); column != null; column = column.getNext()) {
			if (column.getType().equals("column")) {
				ListData data = new ListData();
				String title = (String) column.getAttribute("title");
				// A column without a title is headed by its field name.
				data.colName = title != null ? title : (String) column.getAttribute("field");
				// Only the exact text true marks a photo column.
				data.isPhoto = "true".equals(column.getAttribute("isphoto"));
				colNames.add(data);
			}
		}
		ListView listView = new ListView(this);
		// The height is in dp, 200 by default, converted to pixels: 200 dp at a density of 2.0
		// gives 400 pixels.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intAttribute(c, "height", 200), getResources().getDisplayMetrics());
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		// The adapter starts with no rows.
		listView.setAdapter(new FormListAdapter(this, new ArrayList<Object[]>(), colNames));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// updateDataSet runs before the cursor moves, so it acts on the row being left.
				mFormHelper.updateDataSet();
				// Assumes a form is open; peek on an empty stack throws EmptyStackException.
				CachedDataSet dataSet = (CachedDataSet) forms.peek().getAttribute("dataset");
				// absolute counts rows from 1, so list position 0 goes to row 1.
				dataSet.absolute(position + 1);
			}
		});
		return listView;
	}

	/** Shows a page of the current form. */
	public void pushView(View view) {
		setViewForForm(view);
	}

	public void onTakePhoto(int fieldId, Uri photoUri) {
		// The id is stored because the camera result does not carry it back.
		mPhotoFieldId = fieldId;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		// The grant flags let the camera app write to photoUri.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivityForResult(intent, PHOTO_REQUEST);
		} catch (ActivityNotFoundException e) {
			CustomToast.makeText(this, "Camera not found on device. Unable to continue", Toast.LENGTH_LONG).show();
		}
	}

	public void onScanCode(int fieldId) {
		// Stored for the same reason as the photo id: the scan result names no field.
		mScanFieldId = fieldId;
		new IntentIntegrator(this).initiateScan();
	}

	/** A location fix from the tracker, for the form's expressions (^causeway.latitude^...). */
	public void updateLocation(Location location) {
		// Both are stored as strings in the helper's parameters, replacing any earlier fix.
		mFormHelper.parameters.put("latitude", String.valueOf(location.getLatitude()));
		mFormHelper.parameters.put("longitude", String.valueOf(location.getLongitude()));
	}

	private Object viewFor(int id) {
		Component c = mControls.get(id);
		// Null when the id belongs to no bound view.
		return c != null ? c.getData() : null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Object view = viewFor(id);
		Calendar cal = Calendar.getInstance();
		// The dialog id is a control's view id, so the dialog kind follows the control's view
		// type.
		if (view instanceof DateField) {
			final DateField dateField = (DateField) view;
			// The picker opens on the field's current value.
			cal.setTime(dateField.getValueAsDate());
			return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker picker, int year, int month, int day) {
					dateField.onDateSet(picker, year, month, day);
				}
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		} else if (view instanceof TimeField) {
			final TimeField timeField = (TimeField) view;
			cal.setTime(timeField.getValueAsDate());
			// The final true makes the time picker 24-hour.
			return new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker picker, int hour, int minute) {
					timeField.onTimeSet(picker, hour, minute);
				}
			}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
		}
		// Ids that are neither a date nor a time field fall back to the default dialog handling.
		return super.onCreateDialog(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Tried first; it returns null for results that are not from the scanner.
		IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scan != null) {
			Object view = viewFor(mScanFieldId);
			// A cancelled scan has null contents and leaves the field unchanged.
			if (scan.getContents() != null && view instanceof BarcodeField) {
				((BarcodeField) view).setValue(scan.getContents());
			}
		} else if (requestCode == PHOTO_REQUEST) {
			Object view = viewFor(mPhotoFieldId);
			if (view instanceof PhotoField1) {
				// A cancelled photo clears the field, so it never keeps a stale picture.
				if (resultCode == RESULT_OK) {
					((PhotoField1) view).setPhoto();
				} else {
					((PhotoField1) view).clear();
				}
			}
		} else if (requestCode == PLANT_REQUEST) {
			// Cancelling the plant lookup closes the whole form, since nothing has been built yet.
			if (resultCode != RESULT_OK) {
				finish();
				return;
			}
			int plantId = data.getIntExtra(EXTRA_PLANT_ITEM_ID, -1);
			if (plantId != -1) {
				// Plant details are added to the helper's parameters before open, so defaults can
				// use them.
				mFormHelper.addParameters(getHelper(), plantId);
			}
			open();
		} else if (resultCode == RESULT_OK && data != null) {
			// Other requests are handled only when they succeed and carry data.
			switch (requestCode) {
				case SIGNATURE_REQUEST: {
					// The drawing activity sends the field's view id back as sigId.
					Object view = viewFor(data.getIntExtra("sigId", -1));
					byte[] pointData = data.getByteArrayExtra("pointData");
					if (view instanceof DrawingField && pointData != null) {
						((DrawingField) view).setPointData(pointData);
					}
					break;
				}
				case SKETCH_REQUEST: {
					Object view = viewFor(data.getIntExtra("sigId", -1));
					byte[] pointData = data.getByteArrayExtra("pointData");
					if (view instanceof SketchField && pointData != null) {
						((SketchField) view).setPointData(pointData);
					}
					break;
				}
				case SPINNER_REQUEST: {
					// action runs after setValue, so the helper sees the new value.
					Component c = mControls.get(data.getIntExtra(EXTRA_FORM_SPINNER_ID, -1));
					if (c != null && c.getData() instanceof SpinnerField) {
						((SpinnerField) c.getData()).setValue(data.getStringExtra(EXTRA_FORM_SPINNER_CODE));
						mFormHelper.action(c);
					}
					break;
				}
				case LOOKUP_REQUEST: {
					Object view = viewFor(data.getIntExtra(EXTRA_FORM_LOOKUP_FIELD_ID, -1));
					if (view instanceof LookupField) {
						((LookupField) view).setValue(data.getStringExtra(EXTRA_FORM_LOOKUP_FIELD_RETURN1));
					}
					break;
				}
			}
		}

		// The helper also gets every result, including those already handled above.
		mFormHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mFormHelper.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		mFormHelper.onResume();
	}

	/** Back saves and closes the current form, as its close action does. */
	@Override
	public void onBackPressed() {
		// With no form open the default back runs; otherwise the helper's close runs with no
		// arguments.
		if (forms.isEmpty()) {
			super.onBackPressed();
		} else {
			mFormHelper.close(new String[0]);
		}
	}

	@Override
	protected void onDestroy() {
		// onClose runs before onDestroy, and both run before the activity is torn down by super.
		mFormHelper.onClose();
		mFormHelper.onDestroy();
		super.onDestroy();
	}
}
