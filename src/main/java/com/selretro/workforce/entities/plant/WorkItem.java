/*
 * ORMLite entity in work_item that is also read and written as the Simple XML element workItem.
 * Each row belongs to one plant item and one job, and database cascades delete it with either
 * parent. It may link a WorkItemComplete whose key is the work item's own id. Inserting therefore
 * runs in three steps: insert this row to get the id, save the completion under that id, then
 * update this row so it stores the link. Static helpers find, count and delete rows by job, plant
 * or id, including raw SQL joins that find plant items with health or condition warnings. Instance
 * methods insert with a duplicate check on plant item and workItemRef, update, and set completion
 * state in memory.
 */
package com.selretro.workforce.entities.plant;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

@DatabaseTable(tableName = "work_item")
@Order(elements = { "id", "plantId", "taskRef", "tradeCode", "plannedDate", "earlyDate", "lateDate", "diaryDate", "enterDate",
		"statutory", "workOrder", "engCurrent", "login", "description", "lineDetail" })
@Root(name = "workItem", strict = false)
public class WorkItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String ID = "_id";
	// Integer so that create can null it and let the database generate a fresh key. It is kept out
	// of XML.
	@DatabaseField(generatedId = true, columnName = ID)
	@Transient
	public Integer id;

	// Read from the required plantId XML element but not stored in the database.
	@Element(name="plantId")
	public int ignore1;
	
//	Set during parsing
	@Element(required = false)
	public String taskRef;
	
	// As a foreign field, it holds only the id after a plain query until a DAO refresh loads the
	// rest, which findForId and findForJob do.
	@Element(name = "workItemComp", required = false)
	@DatabaseField(columnName = WORK_ITEM_COMPLETE_ID, foreign = true)
	public WorkItemComplete workItemComplete;

	// The XML element named id maps here, not to the database key above.
	@Element(name = "id", required = true)
	@DatabaseField(canBeNull = false, columnName = WORK_ITEM_REF)
	public String workItemRef;
	
	// Pads to ten digits; for example, id 42 gives "0000000042". getWorkItemNo formats the
	// database id, which must be set first.
	public static NumberFormat WORK_ITEM_NO_FORMATTER = new DecimalFormat("0000000000");
	
	public String getWorkItemNo(){
		return WORK_ITEM_NO_FORMATTER.format(id);
	}

	public static final String PLANT_ITEM_ID = "plant_item_id";
	// The column definition makes deleting a plant_item row delete its work items.
	@DatabaseField(canBeNull = false, columnDefinition = "integer references plant_item(_id) on delete cascade", columnName = PLANT_ITEM_ID, foreign = true)
	public PlantItem plantItem;

	public static final String JOB_DETAILS_ID = "job_details_id";
	@DatabaseField(canBeNull = false, columnDefinition = "integer references job_details(_id) on delete cascade", columnName = JOB_DETAILS_ID, foreign = true)
	public JobDetails jobDetails;

	@Element(required = false)
	@DatabaseField(columnName = PLANNED_DATE, dataType = DataType.DATE)
	public Date plannedDate;
	public static final String PLANNED_DATE = "planned_date";

	@Element(required = false)
	@DatabaseField(columnName = EARLY_DATE, dataType = DataType.DATE)
	public Date earlyDate;
	public static final String EARLY_DATE = "early_date";

	@Element(required = false)
	@DatabaseField(columnName = LATE_DATE, dataType = DataType.DATE)
	public Date lateDate;
	public static final String LATE_DATE = "late_date";

	@Element(required = false)
	@DatabaseField(columnName = DIARY_DATE, dataType = DataType.DATE)
	public Date diaryDate;
	public static final String DIARY_DATE = "diary_date";
	
	@Element(required = false)
	@DatabaseField(columnName = ENTER_DATE, dataType = DataType.DATE)
	public Date enterDate;
	public static final String ENTER_DATE = "enter_date";

	// These text fields default to "" in both Java and the schema, so the not-null columns accept
	// XML that leaves the elements out.
	@Element(required = false)
	@DatabaseField(canBeNull = false, columnName = TRADE_CODE, defaultValue = "")
	public String tradeCode = "";
	public static final String TRADE_CODE = "trade_code";


	@Element(required = false)
	@DatabaseField(canBeNull = false, columnName = STATUTORY, defaultValue = "")
	public String statutory = "";
	public static final String STATUTORY = "statutory";

	@Element(required = false)
	@DatabaseField(canBeNull = false, columnName = WORK_ORDER, defaultValue = "")
	public String workOrder = "";
	public static final String WORK_ORDER = "work_order";

	@Element(required = false)
	@DatabaseField(canBeNull = false, columnName = ENG_CURRENT, defaultValue = "")
	public String engCurrent = "";
	public static final String ENG_CURRENT = "eng_current";

	@Element(required = false)
	@DatabaseField(canBeNull = false, columnName = LOGIN, defaultValue = "")
	public String login = "";
	public static final String LOGIN = "login";

	@Element(required = false)
	@DatabaseField(canBeNull = false, columnName = DESCRIPTION, defaultValue = "")
	public String description = "";
	public static final String DESCRIPTION = "description";

	@Element(required = false)
	@DatabaseField(canBeNull = false, columnName = LINE_DETAIL, defaultValue = "")
	public String lineDetail = "";
	public static final String LINE_DETAIL = "line_detail";

	public WorkItem() {
	}

	public static final String WORK_ITEM_REF = "work_item_ref";
	private static final String LOG_TAG = WorkItem.class.getSimpleName();

	// Returns null when no row has the id. Otherwise it refreshes the plant item and any
	// completion so their fields are loaded beyond their ids.
	public static WorkItem findForId(DatabaseHelper databaseHelper, Integer workItemId) {
		WorkItem workItem;
		try {
			Dao<WorkItem, Integer> workItemDao = databaseHelper.getCachedDao(WorkItem.class);
			
			Dao<PlantItem, Integer> plantItemDao = databaseHelper.getCachedDao(PlantItem.class);
			Dao<WorkItemComplete, Integer> workItemCompleteDao = databaseHelper.getCachedDao(WorkItemComplete.class);
			
			workItem = workItemDao.queryForId(workItemId);
			if(workItem != null){
				plantItemDao.refresh(workItem.plantItem);

				if(workItem.workItemComplete != null){
					workItemCompleteDao.refresh(workItem.workItemComplete);
				}
			}
			
			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return workItem;
	}
	// True when the job has no work item with a null completion link, including when the job has
	// no work items at all. Having a link is enough here, unlike isComplete.
	public static boolean allComplete(DatabaseHelper databaseHelper, JobDetails jobDetails) {
		try {
			Dao<WorkItem, Integer> workItemDao = databaseHelper.getCachedDao(WorkItem.class);

			Where<WorkItem, Integer> where = workItemDao.queryBuilder().where();
			where.eq(JOB_DETAILS_ID, jobDetails.id);
			where.and();
			where.isNull(WORK_ITEM_COMPLETE_ID);
			return where.query().size() <= 0;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	// Unboxes jobDetails.id, so the job must have been saved.
	public static List<WorkItem> findForJob(DatabaseHelper databaseHelper, JobDetails jobDetails) {
		return findForJob(databaseHelper, jobDetails.id.intValue());
	}
	
	// Same query as findForJob without the refreshes, so plantItem and workItemComplete hold only
	// their ids.
	public static List<WorkItem> findForJobNoRelations(DatabaseHelper databaseHelper, int jobDetailsId) {
		List<WorkItem> workItems;
		try {
			Dao<WorkItem, Integer> workItemDao = databaseHelper.getCachedDao(WorkItem.class);
			

			Where<WorkItem, Integer> where = workItemDao.queryBuilder().where();
			where.eq(JOB_DETAILS_ID, jobDetailsId);
			workItems = where.query();
			
			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return workItems;
	}

	// Each item costs one extra refresh for its plant and, if linked, one for its completion.
	public static List<WorkItem> findForJob(DatabaseHelper databaseHelper, int jobDetailsId) {
		List<WorkItem> workItems;
		try {
			Dao<WorkItem, Integer> workItemDao = databaseHelper.getCachedDao(WorkItem.class);
			
			Dao<PlantItem, Integer> plantItemDao = databaseHelper.getCachedDao(PlantItem.class);
			Dao<WorkItemComplete, Integer> workItemCompleteDao = databaseHelper.getCachedDao(WorkItemComplete.class);

			Where<WorkItem, Integer> where = workItemDao.queryBuilder().where();
			where.eq(JOB_DETAILS_ID, jobDetailsId);
			workItems = where.query();
			for (WorkItem workItem : workItems) {
				plantItemDao.refresh(workItem.plantItem);

				if(workItem.workItemComplete != null){
					workItemCompleteDao.refresh(workItem.workItemComplete);
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return workItems;
	}

	// Runs both warning queries for the job and hands the two lists of plant id rows to
	// PlantItem.getAllWarningsOnPlant.
	public static List<PlantItem> getAllWarningsOnPlant(
			DatabaseHelper databaseHelper, Integer jobDetailsId) {
		List<String[]> conditionWarnings = getIdsForWarningsOnConditions(
				databaseHelper, jobDetailsId);
		List<String[]> healthWarnings = getIdsForWarningsOnHealth(
				databaseHelper, jobDetailsId);

		return PlantItem.getAllWarningsOnPlant(databaseHelper,
				conditionWarnings, healthWarnings);
	}

	public static int countWarningsOnHealth(DatabaseHelper databaseHelper,
			Integer jobDetailsId) {
		// Counts result rows, not distinct plants.
		return getIdsForWarningsOnHealth(databaseHelper, jobDetailsId).size();
	}

	// Each row is a one-element array holding a plant_item _id as text. The join has no DISTINCT,
	// so a plant with three work items on the job appears three times. A null jobDetailsId
	// produces "= null", which matches no rows.
	public static List<String[]> getIdsForWarningsOnHealth(
			DatabaseHelper databaseHelper, Integer jobDetailsId) {
		List<String[]> results = new ArrayList<String[]>();
		GenericRawResults<String[]> workItemDao;

		try {
			String query = "SELECT pi._id"
					+ " from work_item"
					+ " wi join plant_item pi on wi.plant_item_id = pi._id join health_code hc on pi.health_code = hc.code where wi."
					+ JOB_DETAILS_ID + " = " + jobDetailsId
					+ " and hc.show_warning = 'Y'";
			workItemDao = databaseHelper.getCachedDao(WorkItem.class)
					.queryRaw(query);

			// getResults loads every row into a list, so the raw results can be closed before
			// returning.
			results = workItemDao.getResults();
			workItemDao.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return results;
	}

	public static int countWarningsOnConditions(DatabaseHelper databaseHelper,
			Integer jobDetailsId) {
		return getIdsForWarningsOnConditions(databaseHelper, jobDetailsId)
				.size();
	}

	// Same shape as the health query but joins condition_code on the plant's condition code.
	public static List<String[]> getIdsForWarningsOnConditions(
			DatabaseHelper databaseHelper, Integer jobDetailsId) {
		List<String[]> results = new ArrayList<String[]>();
		GenericRawResults<String[]> workItemDao;

		try {
			String query = "SELECT pi._id"
					+ " from work_item"
					+ " wi join plant_item pi on wi.plant_item_id = pi._id join condition_code cc on pi.condition_code = cc.code where wi."
					+ JOB_DETAILS_ID + " = " + jobDetailsId
					+ " and cc.show_warning = 'Y'";
			workItemDao = databaseHelper.getCachedDao(WorkItem.class)
					.queryRaw(query);
			results = workItemDao.getResults();
			workItemDao.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return results;
	}

	public static int countWorkItems(DatabaseHelper databaseHelper,
			Integer jobDetailsId) {
		List<String[]> results = new ArrayList<String[]>();
		GenericRawResults<String[]> workItemDao;

		try {
			// count returns one row with one text column, which is parsed below; a job with no
			// items gives 0.
			String query = "SELECT count(wi." + ID + ") from work_item"
					+ " wi where wi." + JOB_DETAILS_ID + " = " + jobDetailsId;
			workItemDao = databaseHelper.getCachedDao(WorkItem.class)
					.queryRaw(query);
			results = workItemDao.getResults();
			workItemDao.close();
			return Integer.parseInt(results.get(0)[0]);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	// Loads the matching rows only to test whether there is at least one.
	public static boolean workItemsExistOnPlant(DatabaseHelper databaseHelper,
			int plantItemId) {
		List<WorkItem> workItems;
		try {
			Dao<WorkItem, Integer> workItemDao = databaseHelper
					.getCachedDao(WorkItem.class);

			Where<WorkItem, Integer> where = workItemDao.queryBuilder()
					.where();
			where.eq(PLANT_ITEM_ID, plantItemId);
			workItems = where.query();

		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return workItems.size() > 0;
	}

	// Deletes work_item rows only. Linked completion rows are not touched by this method.
	public static void deleteForJob(DatabaseHelper databaseHelper,
			Integer jobDetailsId) {
		try {
			Dao<WorkItem, Integer> workItemDao = databaseHelper
					.getCachedDao(WorkItem.class);
			DeleteBuilder<WorkItem, Integer> deleteBuilder = workItemDao
					.deleteBuilder();

			Where<WorkItem, Integer> where = deleteBuilder.where();
			where.eq(JOB_DETAILS_ID, jobDetailsId);
			PreparedDelete<WorkItem> preparedDelete = deleteBuilder.prepare();

			workItemDao.delete(preparedDelete);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static void deleteForId(DatabaseHelper helper, Integer id) {
		try {
			Dao<WorkItem, Integer> workItemDao = helper
					.getCachedDao(WorkItem.class);
			DeleteBuilder<WorkItem, Integer> deleteBuilder = workItemDao
					.deleteBuilder();

			Where<WorkItem, Integer> where = deleteBuilder.where();
			where.eq(ID, id);
			PreparedDelete<WorkItem> preparedDelete = deleteBuilder.prepare();

			workItemDao.delete(preparedDelete);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	// Returns null and writes nothing when a row with the same plant item and workItemRef exists.
	// Otherwise it returns the inserted object.
	public WorkItem create(DatabaseHelper databaseHelper) {
		WorkItem workItem;
		try {
			Dao<WorkItem, Integer> workItemDao = databaseHelper.getCachedDao(WorkItem.class);
			Where<WorkItem, Integer> where = workItemDao.queryBuilder().where();
			where.eq(PLANT_ITEM_ID, plantItem.id);
			where.and();
			where.eq(WORK_ITEM_REF, workItemRef);
			List<WorkItem> dupes = where.query();
			if (dupes.size() == 0) {
				// Clearing id makes the insert generate a new key instead of reusing one from XML
				// or an earlier row.
				id = null;
				workItem = workItemDao.createIfNotExists(this);
				if (workItemComplete != null) {
					// The completion takes the key just generated. The insert above wrote the link
					// column before this key existed, so the row is updated afterwards to store
					// it.
					workItemComplete.id = workItem.id;
					this.workItemComplete.create(databaseHelper);
					workItemDao.update(this);
				}

			} else
				workItem = null;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return workItem;
	}

	// Inserts when no row matches plant item and workItemRef, and otherwise overwrites the first
	// match. It returns this object either way.
	public WorkItem createOrUpdate(DatabaseHelper databaseHelper) {
		WorkItem result;
		try {
			Dao<WorkItem, Integer> workItemDao = databaseHelper
					.getCachedDao(WorkItem.class);
			Where<WorkItem, Integer> where = workItemDao.queryBuilder().where();
			where.eq(PLANT_ITEM_ID, plantItem.id);
			where.and();

			where.eq(WORK_ITEM_REF, workItemRef);

			List<WorkItem> dupes = where.query();
			if (dupes.size() == 0) {
				id = null;
				result = workItemDao.createIfNotExists(this);

				if (workItemComplete != null) {

					workItemComplete.id = result.id;

					this.workItemComplete.createOrUpdate(databaseHelper);

					workItemDao.update(this);
				}
			} else {
				WorkItem pi = dupes.get(0);
				// Takes over the stored row's key so the update below overwrites that row.
				id = pi.id;
				if (workItemComplete != null) {
					workItemComplete.id = pi.id;
					this.workItemComplete.createOrUpdate(databaseHelper);
				} else if (pi.workItemComplete != null) {
					pi.workItemComplete.delete(databaseHelper);
				}
				workItemDao.update(this);
				result = this;
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	public static final String WORK_ITEM_COMPLETE_ID = "work_item_complete_id";

	// Assumes id is already set, because the completion record reuses it as its own key. The
	// work item row is updated so that it links the result.
	public void createExcludedWorkItemComp(DatabaseHelper databaseHelper) {
		// Completing engineer is left empty, so isComplete stays false for an excluded item even
		// though allComplete counts it as done.
		workItemComplete = new WorkItemComplete();
		workItemComplete.id = this.id;
		workItemComplete.completingEng = "";
		workItemComplete.setStatusCode(WorkItemComplete.Status.NOT_REQUIRED);
		workItemComplete.meterReading = "";
		workItemComplete.comments = "Excluded From Service";
		// The object returned by create replaces the new one before the row update writes the
		// link.
		workItemComplete = workItemComplete.create(databaseHelper);
		try {
			databaseHelper.getCachedDao(WorkItem.class).update(this);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	// Changes only the in-memory completion; a later update call saves it. If a completion exists
	// with the same status, nothing changes, and the earlier engineer and date are kept.
	public void setCompletionStatus(WorkItemComplete.Status status, String currentEng) {
		if (workItemComplete == null) {
			workItemComplete = new WorkItemComplete();
			workItemComplete.id = this.id;
			workItemComplete.completingEng = currentEng;
			workItemComplete.setStatusCode(status);
			workItemComplete.meterReading = "";
			workItemComplete.completedDate = new Date();
			// Each branch of this switch sets comments to an empty string.
			switch (status) {
			case MISSED:
				workItemComplete.comments = "";
				break;
			case NOT_REQUIRED:
				workItemComplete.comments = "";
				break;
			default:
				workItemComplete.comments = "";
				break;
			}
		} else if (workItemComplete.getStatusCode() != status) {
			workItemComplete.setStatusCode(status);
			workItemComplete.completingEng = currentEng;
			workItemComplete.meterReading = "";
			workItemComplete.completedDate = new Date();
			switch (status) {
			case MISSED:
				workItemComplete.comments = "";
				break;
			case NOT_REQUIRED:
				workItemComplete.comments = "";
				break;
			default:
				workItemComplete.comments = "";
				break;
			}
		}
	}

	// Needs a completion whose engineer is non-blank, so a completion saved with an empty engineer
	// does not count.
	public boolean isComplete() {
		return (workItemComplete != null && workItemComplete.completingEng != null
				&& !workItemComplete.completingEng.trim().equals("") ? true : false);
	}

	// The completion is saved only when exactly one work_item row was updated. The method returns
	// false when no row has this id.
	public boolean update(DatabaseHelper databaseHelper) {
		boolean result;
		try {
			Dao<WorkItem, Integer> workItemDao = databaseHelper
					.getCachedDao(WorkItem.class);
			result = workItemDao.update(this) == 1;
			if (result && this.workItemComplete != null) {
				workItemComplete.createOrUpdate(databaseHelper);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return result;
	}
}
