/*
 * Shows one project's details, loaded by the job id passed in the launching intent, and adds
 * project entries to the shared side menu. Form entries are inserted right after the
 * form-selection item and sent-form entries right after the sent-forms item. Each entry carries a
 * click action that opens a form, the full form list or a sent form. A validation result returned
 * under request code 150 links the chosen form to a sent form and then shows it.
 */
package com.selretro.workforce.project;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.MenuBuilder;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.SentForm;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;
import com.selretro.workforce.form.FormActivity;
import com.selretro.workforce.job.form.FormCounter;
import com.selretro.workforce.job.form.FormSelectionActivity;
import com.selretro.workforce.job.form.SentFormHelper;

import java.text.SimpleDateFormat;
import java.util.List;

public class ProjectActivity extends StdActivity {

	private final String TAG = this.getClass().getSimpleName();
	
	protected ListView mListView;
	protected JobDetails mJob;
	/**
	 * Reused by findSentForms for every sent-form label, giving day/month/year with 24-hour time.
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	
    /**
     * Request code matched in onActivityResult; an OK result must carry the sent form id and
     * "formId" extras.
     */
    public static final int FORM_ID_VALIDATION = 150;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.project_view);
	
		Bundle bundle = getIntent().getExtras();
		
		int id = bundle.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		
		// mJob is read later by the menu builders and by every launch method, for its id and its
		// sent forms.
		mJob = JobDetails.findForId(getHelper(), id);
		
		TextView txt1 = (TextView) findViewById(R.id.txt1);
		TextView txt2 = (TextView) findViewById(R.id.txt2);
		TextView txt3 = (TextView) findViewById(R.id.txt3);
		TextView txt4 = (TextView) findViewById(R.id.txt4);
		TextView txt5 = (TextView) findViewById(R.id.txt5);
		TextView txt6 = (TextView) findViewById(R.id.txt6);
		TextView txt7 = (TextView) findViewById(R.id.txt7);
		TextView txt8 = (TextView) findViewById(R.id.txt8);
		TextView txt9 = (TextView) findViewById(R.id.txt9);
		
		txt1.setText(mJob.customField5);
		txt2.setText(mJob.description);
		
		// A non-empty location becomes a tappable link, and LinkMovementMethod is what lets that
		// link respond to taps; an empty location just clears the field.
		if (!mJob.location.equals("")) {
			 String text = String.format("<html><a href=%s>Show in ECM</a></html>", mJob.location);
			 txt3.setText(Html.fromHtml(text));
			 txt3.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			txt3.setText("");
		}
		
		txt4.setText(mJob.priority);
		txt5.setText(mJob.orderNo);
		txt6.setText(mJob.workSchedule1);
		txt7.setText(mJob.workSchedule2);
		txt8.setText(mJob.workSchedule3);
		txt9.setText(mJob.workSchedule4);
		
		
		setBackButtonAndTitle(R.string.pr_project_view);
		
	}

	@Override
	protected void buildMenu(){

		List<MenuData> menuData = MenuBuilder.inflate(this, R.menu.project_menu);
		List<MenuData> allMenu = mMenuAdapter.getCurrentMenuList();
		
		// Entries are appended in menu order, and the matching builder runs straight after its
		// item, so forms sit directly beneath the selection entry and sent forms beneath the
		// sent-forms entry.
		for (int i = 0; i < menuData.size(); i++) {
			final MenuData md = menuData.get(i);
			allMenu.add(md);

			if (md.id == R.id.itemFormsSelection) {
				findForms(allMenu);
			} else if (md.id == R.id.itemFormsSent) {
				findSentForms(allMenu);
			}
		}
		
		mMenuAdapter.setCurrentMenuList(allMenu);
		
		// The base class builds the menu only after the combined list has been stored back on the
		// adapter.
		super.buildMenu();
		
	}
	
	@Override
	protected void onMenuOptionSelected(MenuData md) {
		
		super.onMenuOptionSelected(md);
	}	

    private void showSentForm(Integer sentFormId) {
        SentFormHelper sfh = new SentFormHelper(this, mJob.id, sentFormId);
        sfh.showForm();
    }
	
	private void showForm(Integer formId) {
	
        // The form is opened by form id together with this job's id, and the back label passes
        // this screen's title.
        Intent intent = new Intent(this, FormActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        
        intent.putExtra("formId", formId);

        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.pr_project_view));

        startActivity(intent);

    }
	
	private void showFormList() {
		
        Intent intent = new Intent(this, FormSelectionActivity.class);
        
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
        intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.pr_project_view));

        startActivity(intent);
		
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

    	// Any other request code, and any result other than RESULT_OK, is ignored.
    	if (requestCode == FORM_ID_VALIDATION) {
    		
            if (resultCode == RESULT_OK) {

            	Bundle b = data.getExtras();
            	int sentFormId = b.getInt("com.selretro.workforce.intent.extra.SENT_FORM_ID");
            	int formDetailId = b.getInt("formId");
            	
            	// The sent form is updated in storage with the returned form detail id before its
            	// id is handed to SentFormHelper.
            	SentForm sf = SentForm.findForId(getHelper(), sentFormId);
            	sf.formDetailId = formDetailId;
            	sf.update(getHelper());
            	
                SentFormHelper sfh = new SentFormHelper(this, mJob.id, sf.id);
                sfh.showTheFormAfterValidation();
            	
            }
    		
    	} 

    }
	
	private void findForms(final List<MenuData> allMenu) {
		/*
		 * adds a button for each menu form, plus a 'show all forms' button when there are more than five forms
		 */
		FormCounter fc = FormDetailCode.findForMenu(getHelper());
		
		for (final FormDetailCode fd : fc.forms) {
			MenuData md = new MenuData();
			md.id = fd.id;
			md.imgResId = R.drawable.forms_menu;
			md.setOption(fd.title);
			md.setAction(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showForm(fd.id);
				}
			});
			allMenu.add(md);
		}
		
		// numberOfForms is a separate count from the entries listed above; with a count of 8, the
		// extra entry reads "Show all forms (8)" and opens FormSelectionActivity.
		if (fc.numberOfForms > 5) {
			MenuData md = new MenuData();
			md.id = -1;
			md.imgResId = R.drawable.forms_menu;
			md.setOption(String.format("Show all forms (%d)", fc.numberOfForms));
			md.setAction(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFormList();
				}
			});
			allMenu.add(md);
		}
		
	}
	
	private void findSentForms(List<MenuData> allMenu) {

		// The job's sent forms are reloaded on each menu build; each one becomes an entry labelled
		// with its title and sent date, and opens that sent form by id.
		List<SentForm> awaitingSignatureForms = mJob.refreshSentFormList(getHelper());
		
		for (final SentForm sf : awaitingSignatureForms) {
			MenuData md = new MenuData();
			md.id = sf.id;
			md.imgResId = R.drawable.sent_form_menu;

			sdf.applyPattern("dd/MM/yyyy HH:mm");
			String text = sf.formTitle + " - " + sdf.format(sf.sentDate);
			md.setOption(text);
			
			md.setAction(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSentForm(sf.id);
				}
			});
			allMenu.add(md);
		}

	}


	
}
