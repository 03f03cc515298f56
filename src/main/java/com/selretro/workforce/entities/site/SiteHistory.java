/*
 * Maps one past job at a site, with its job text, completion text and engineer notes kept in three
 * child tables. It also loads a whole site's history from a received SiteHistoryUpdateList.
 * createHistory finds the site, deletes the site's stored history, and inserts each received entry
 * before its children so the children can point at the new generated key. It then clears the
 * site's history-request flag. findForSite lists one site's entries, and findForId loads one entry
 * and re-reads its child rows. The list getters create empty lists on demand.
 */
package com.selretro.workforce.entities.site;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.xml.EmptyStringConvertor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@DatabaseTable(tableName = "site_history")
@Root
public class SiteHistory
{
	private static final String ID = "_id";
	@DatabaseField(columnName = ID, generatedId = true)
	public Integer id;

	private static final String SITE_DETAILS_ID = "site_details_id";
	/**
	 * Cascades when the site_details row is deleted, where foreign keys are enforced; this field
	 * is not in the XML, so createHistory sets it.
	 */
	@DatabaseField(columnName = SITE_DETAILS_ID, canBeNull = false, foreign = true, columnDefinition = "integer references site_details(_id) on delete cascade")
	public SiteDetails siteDetails;

	private static final String JOB_NO = "job_no";
	@DatabaseField(columnName = JOB_NO, canBeNull = false)
	@Element
	public String jobNo;

	private static final String COMPANY_NO = "company_no";
	@DatabaseField(columnName = COMPANY_NO, canBeNull = false)
	@Element
	public Integer companyNo;

	private static final String JOB_DATE = "job_date";
	@DatabaseField(columnName = JOB_DATE, canBeNull = false, dataType = DataType.DATE)
	@Element
	public Date date;
	
	private static final String DESCRIPTION = "description";
	@DatabaseField(columnName = DESCRIPTION, canBeNull = false)
	@Element
	@Convert(EmptyStringConvertor.class)
	public String description;
	
	private static final String ENG_CODE = "eng_code";
	@DatabaseField(columnName = ENG_CODE, canBeNull = false)
	@Element
	@Convert(EmptyStringConvertor.class)
	public String engCode;

	private static final String ENG_NAME = "eng_name";
	@DatabaseField(columnName = ENG_NAME, canBeNull = false)
	@Element
	@Convert(EmptyStringConvertor.class)
	public String engName;

	
	/**
	 * Lazy collections joined through each child's site_history_id; they are filled from inline
	 * XML elements when deserialized and may stay null when no such elements are present.
	 */
	@ForeignCollectionField(eager = false)
	@ElementList(inline = true, required=false) private Collection<JobTextHistory> jobTextHistoryList;
	
	@ForeignCollectionField(eager = false)
	@ElementList(inline = true, required=false) private Collection<CompletionTextHistory> completionTextHistoryList;

	@ForeignCollectionField(eager = false)
	@ElementList(inline = true, required=false) private Collection<EngineerNotesHistory> engineerNotesHistoryList;

	
	/**
	 * Returns null and changes nothing when the list is null or no site matches its company number
	 * and account; SQL errors surface as a checked SQLException, unlike in the finders below.
	 */
	public static SiteDetails createHistory(DatabaseHelper helper, SiteHistoryUpdateList historyList) throws SQLException
	{
		if (historyList ==null) return null;
		SiteDetails site = SiteDetails.findForCompanyAndAccount(helper, historyList.companyNo, historyList.account);
		if (site==null) return null;
		
		Dao<SiteHistory, Integer> historyDao = helper.getCachedDao(SiteHistory.class);
		Dao<JobTextHistory, Integer> jobTextDao = helper.getCachedDao(JobTextHistory.class);
		Dao<CompletionTextHistory, Integer> compDao = helper.getCachedDao(CompletionTextHistory.class);
		Dao<EngineerNotesHistory, Integer> engineerDao = helper.getCachedDao(EngineerNotesHistory.class);

		// Remove the site's existing history before storing the received one
		DeleteBuilder<SiteHistory, Integer> histDel = historyDao.deleteBuilder();
		// Deletes only site_history rows; the child tables declare on delete cascade on
		// site_history_id, which clears their rows too where the database enforces foreign keys.
		histDel.where().eq(SiteHistory.SITE_DETAILS_ID, site.id);
		historyDao.delete(histDel.prepare());

		for (SiteHistory history : historyList.getSiteHistory())
		{
			// Clear the ids so new keys are generated
			history.id = null; 
			// Points the entry at the stored site row, which the non-null site_details_id column
			// requires.
			history.siteDetails = site;
			
			// now insert the new history
			history = historyDao.createIfNotExists(history);

			// The parent was inserted first with a null id, which createIfNotExists always treats
			// as new, so each child below can link to the parent's freshly generated key.
			for (JobTextHistory jobText : history.getJobTextHistoryList())
			{
				// Necessary so new key created
				jobText.id = null; 
				jobText.siteHistory = history;
				jobText = jobTextDao.createIfNotExists(jobText);// This is now created in the table JobTextHistory but with an id assigned and a foreign key
			}
			
			for (CompletionTextHistory ct : history.getCompletionTextHistoryList())
			{
				// Necessary so new key created
				ct.id = null; 
				ct.siteHistory = history;				
				ct = compDao.createIfNotExists(ct);// This is now created in the table CompletionTextHistory but with an id assigned and a foreign key
			}
			
			for (EngineerNotesHistory engineerNotes : history.getEngineerNotesHistoryList())
			{
				// Necessary so new key created
				engineerNotes.id = null; 
				engineerNotes.siteHistory = history;				
				engineerNotes = engineerDao.createIfNotExists(engineerNotes);// This is now created in the table EngineerNotesHistory but with an id assigned and a foreign key
			}			
		}
		
		// Runs only after every entry is stored: the site's request flag and date are cleared and
		// saved, and an exception above leaves them set.
		site.historyRequested = false;
		site.historyRequestDate = null;
		site.update(helper);
		
		return site;
	}

	public static  List<SiteHistory> findForSite(DatabaseHelper helper, int siteDetailsId)
	{
		try
		{
			Dao<SiteHistory, Integer> dao = helper.getCachedDao(SiteHistory.class);

			QueryBuilder<SiteHistory, Integer> query = dao.queryBuilder();
			// Returns one site's entries unsorted; their child collections are lazy and load when
			// iterated.
			query.where().eq(SiteHistory.SITE_DETAILS_ID, siteDetailsId);
			
			return query.query();
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static SiteHistory findForId(DatabaseHelper helper, int jobHistoryId)
	{
		try
		{
			Dao<SiteHistory, Integer> dao = helper.getCachedDao(SiteHistory.class);
			Dao<JobTextHistory, Integer> jobTextDao = helper.getCachedDao(JobTextHistory.class);
			Dao<CompletionTextHistory, Integer> completionTextDao = helper.getCachedDao(CompletionTextHistory.class);
			Dao<EngineerNotesHistory, Integer> engineerNotesDao = helper.getCachedDao(EngineerNotesHistory.class);
			
			// queryForId loads the entry, iterating each lazy collection queries its child table,
			// and refresh then re-reads every child row by id through that child's own DAO.
			SiteHistory jobHistory = dao.queryForId(jobHistoryId);

			for (JobTextHistory jobTextHistory : jobHistory.getJobTextHistoryList())
			{
				jobTextDao.refresh(jobTextHistory);
			}	
			
			for (CompletionTextHistory completionTextHistory : jobHistory.getCompletionTextHistoryList())
			{
				completionTextDao.refresh(completionTextHistory);
			}	
			
			for (EngineerNotesHistory engineerNotesHistory : jobHistory.getEngineerNotesHistoryList())
			{
				engineerNotesDao.refresh(engineerNotesHistory);
			}	
			
			return jobHistory;
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}
	

	public Collection<CompletionTextHistory> getCompletionTextHistoryList()
	{
		// Created empty when the XML had no such elements or the field was never set, so callers
		// such as createHistory can iterate without a null check.
		if (completionTextHistoryList == null)
		{
			this.completionTextHistoryList = new ArrayList<CompletionTextHistory>();
		}
		return completionTextHistoryList;
	}

	public Collection<JobTextHistory> getJobTextHistoryList()
	{
		if (jobTextHistoryList == null)
		{
			this.jobTextHistoryList = new ArrayList<JobTextHistory>();
		}
		return jobTextHistoryList;
	}

	public Collection<EngineerNotesHistory> getEngineerNotesHistoryList()
	{
		if (engineerNotesHistoryList == null)
		{
			this.engineerNotesHistoryList = new ArrayList<EngineerNotesHistory>();
		}
		return engineerNotesHistoryList;
	}

	
	@Override
	public int hashCode()
	{
		// Matches equals: based on id, with 0 for an unsaved entry.
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof SiteHistory))
		{
			return false;
		}
		SiteHistory other = (SiteHistory) object;
		// Equality uses id only: entries with id 3 match even if their dates differ, and two
		// entries with null ids also match.
		if ((this.id == null && other.id != null)
						|| (this.id != null && !this.id.equals(other.id)))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "com.selretro.workforce.entities.job.SiteHistory[id=" + id + "]";
	}
}
