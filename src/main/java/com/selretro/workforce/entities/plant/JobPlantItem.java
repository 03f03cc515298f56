/*
 * Links jobs to plant items as job_plant_item rows with foreign keys to both. Finders query the
 * link rows by job id and then refresh each foreign PlantItem, which the query fills with only its
 * id. findForJob and findForJobWithCodes also set isJobPlant on each item, and the latter loads
 * its condition and health codes as well. Warning lookups run raw joins through plant_item to the
 * condition or health code tables and return plant ids as string rows, which getAllWarningsOnPlant
 * passes to PlantItem. Each SQLException is rethrown as a RuntimeException.
 */
package com.selretro.workforce.entities.plant;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.plant.staticcodes.ConditionCode;
import com.selretro.workforce.entities.plant.staticcodes.HealthCode;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "job_plant_item")
public class JobPlantItem {

	//	CLASS VARIABLES
	@DatabaseField (columnName=ID, generatedId=true)
	public int id;

	/**
	 * Only the JobDetails id is stored in job_id.
	 */
	@DatabaseField (columnName=JOB_ID, canBeNull = false, foreign=true) 
	public JobDetails jobDetails;

	@DatabaseField (columnName=PLANT_ID, canBeNull = false, foreign=true) 
	public PlantItem plantItem;

	//	CLASS CONSTANTS
	public static final String ID = "_id";
	public static final String JOB_ID = "job_id";
	public static final String PLANT_ID = "plant_id";

	private static final String LOG_TAG = "JobPlantItem";	
	
	public static List<JobPlantItem> findJobPlantForJob(DatabaseHelper dbhelper, int jobid) {
		try {
			Dao<JobPlantItem, Integer> dao = dbhelper.getCachedDao(JobPlantItem.class);
			Dao<PlantItem, Integer> daop = dbhelper.getCachedDao(PlantItem.class);
			Where<JobPlantItem, Integer> where = dao.queryBuilder().where();
			where.eq(JOB_ID, jobid);						
			List<JobPlantItem> result = where.query();
			for (JobPlantItem jpi : result) {
				// Loads the remaining plant fields, which costs one extra query per link row.
				daop.refresh(jpi.plantItem);
			}
			return result;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}		
	}
	
	
	public static List<PlantItem> findForJob(DatabaseHelper dbhelper, int jobid) {
		try {
			Dao<JobPlantItem, Integer> dao = dbhelper.getCachedDao(JobPlantItem.class);
			Where<JobPlantItem, Integer> where = dao.queryBuilder().where();
			where.eq(JobPlantItem.JOB_ID, jobid);			
			List<JobPlantItem> result = where.query();
			List<PlantItem> presult = new ArrayList<PlantItem>();
			Dao<PlantItem, Integer> pdao = dbhelper.getCachedDao(PlantItem.class);
			for (JobPlantItem r : result) {
				pdao.refresh(r.plantItem);
				r.plantItem.isJobPlant=true;
				presult.add(r.plantItem);
			}
			return presult;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static List<PlantItem> getAllWarningsOnPlant(DatabaseHelper dbh, Integer jobId) {
		// Runs both id queries first, then passes the condition ids before the health ids.
		return PlantItem.getAllWarningsOnPlant(dbh,getIdsForWarningsOnConditions(dbh,jobId),getIdsForWarningsOnHealth(dbh,jobId));
	}
	
	public static int countWarningsOnHealth(DatabaseHelper dbh, Integer jobId) {
		// Runs the full health query and counts its rows, one per linked plant whose health code
		// has show_warning 'Y'.
		return getIdsForWarningsOnHealth(dbh,jobId).size();
	}
	
	public static List<String[]> getIdsForWarningsOnHealth(DatabaseHelper dbh, Integer jobId) {
		List<String[]> warnings = new ArrayList<String[]>();
		try {
			Dao<JobPlantItem, Integer> dao = dbh.getCachedDao(JobPlantItem.class);
			// Each row is a one-element String array holding pi._id, and a plant with no matching
			// health_code row drops out of the inner join.
			GenericRawResults<String[]> r = dao.queryRaw("SELECT pi._id from job_plant_item jpi " +
					"join plant_item pi on jpi.plant_id = pi._id " +
					"join health_code hc on pi.health_code = hc.code " +
					"where jpi.job_id = " + jobId + " and hc.show_warning = 'Y'");
			// When nothing matches, the list is empty rather than null.
			warnings = r.getResults();
			// getResults has already read every row, so closing here releases the underlying
			// results.
			r.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}		
				
		return warnings;				
	}
	
	public static int countWarningsOnConditions(DatabaseHelper dbh, Integer jobId) {
		return getIdsForWarningsOnConditions(dbh,jobId).size();
	}
	
	public static List<String[]> getIdsForWarningsOnConditions(DatabaseHelper dbh, Integer jobId) {
		List<String[]> ids = new ArrayList<String[]>();
		try {
			Dao<JobPlantItem, Integer> dao = dbh.getCachedDao(JobPlantItem.class);
			// Same shape as the health query, but the join goes to condition_code on
			// pi.condition_code.
			GenericRawResults<String[]> r = dao.queryRaw("SELECT pi._id from job_plant_item jpi " +
					"join plant_item pi on jpi.plant_id = pi._id " +
					"join condition_code cc on pi.condition_code = cc.code " +
					"where jpi.job_id = " + jobId + " and cc.show_warning = 'Y'");
			ids = r.getResults();
			r.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}		
		return ids;				
	}

	
	public static List<PlantItem> findForJobWithCodes(DatabaseHelper dbhelper, int jobid) {
		try {
			Dao<JobPlantItem, Integer> dao = dbhelper.getCachedDao(JobPlantItem.class);
			Where<JobPlantItem, Integer> where = dao.queryBuilder().where();
			where.eq(JobPlantItem.JOB_ID, jobid);			
			List<JobPlantItem> result = where.query();
			List<PlantItem> presult = new ArrayList<PlantItem>();
			Dao<PlantItem, Integer> pdao = dbhelper.getCachedDao(PlantItem.class);
			for (JobPlantItem r : result) {
				pdao.refresh(r.plantItem);
				r.plantItem.isJobPlant=true;
				// Codes are looked up by the plant's company together with its code, which adds
				// two queries per item.
				r.plantItem.loadedCCode = ConditionCode.findForCompanyAndCode(dbhelper, r.plantItem.company, r.plantItem.conditionCode);
				r.plantItem.loadedHCode = HealthCode.findForCompanyAndCode(dbhelper, r.plantItem.company, r.plantItem.healthCode);
				presult.add(r.plantItem);
			}
			return presult;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Matching on the foreign objects compares their ids, so jobDetails and plantItem must both
	 * carry ids. If several rows match, only the first is returned.
	 */
	public JobPlantItem createIfNotExists(DatabaseHelper dbh) {
		try {
			Dao<JobPlantItem, Integer> dao = dbh.getCachedDao(JobPlantItem.class);
			Where<JobPlantItem, Integer> where = dao.queryBuilder().where();
			where.eq(JOB_ID, jobDetails);
			where.and();
			where.eq(PLANT_ID, plantItem);			
			List<JobPlantItem> result = where.query();
			// For example, linking plant 7 to job 3 twice: the first call inserts and returns the
			// new row with its generated id, and the second finds that row and returns it without
			// inserting.
			if (result.size()==0) return dao.createIfNotExists(this); else return result.get(0);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}		
	}
	
	public int delete(DatabaseHelper dbh) {
		try {
			Dao<JobPlantItem, Integer> dao = dbh.getCachedDao(JobPlantItem.class);
			// Returns the number of rows removed: 1 if the id exists, 0 otherwise, as with an
			// unsaved instance whose id is still 0.
			return dao.deleteById(id);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}		
	}

}
