/*
 * Stores one evaluation of a job as an ORMLite row in the evaluation table, together with the
 * static queries and cost calculations built on it. Lookups filter rows by job id, state and
 * submitted flag, then refresh the linked work detail, site info, reason, approval,
 * time-and-materials and photo rows so callers get a loaded object graph. Cost figures start in
 * getTotals, which sums the time-and-materials lines and rounds time up to the quarter hour, and
 * feed getTotalSpend, getTotalSpendMinusInclusive and approvalValid. Approval and reason records
 * are copied from one master object onto each WORK_DONE evaluation of a job inside a database
 * transaction, and populateEvaluationMessage writes a list of evaluations as JSON into an outgoing
 * message.
 */
package com.selretro.workforce.ndr.domain;

import android.util.Log;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.staticcodes.ShortCode;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.ndr.json.DefectJSON;
import com.selretro.workforce.ndr.json.EvaluationJSON;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Jackson skips these properties, so the row id, the job link and the listed derived values are
 * left out when an Evaluation is serialised or read.
 */
@JsonIgnoreProperties( {
	"id", 
	"jobDetails",
	"formattedPrice",
	"totalCost",
	"margin",
	"tmdetailComplete",
	"inclusiveHoursInMinutes"
})
@DatabaseTable(tableName = "evaluation")
public class Evaluation extends BaseEntity<Evaluation> {
	// Column names shared by the field annotations and the query builders below, so a change here
	// affects both the schema and every query.
	private static final String COMPANY_NO = "company_no";
	private static final String JOB_DETAILS_ID = "job_details_id";
	private static final String SHORT_CODE_ID = "short_code_id";
	private static final String MARGIN_PERC = "margin_perc";
	private static final String CALLOUT_CHARGE = "callout_charge";
	private static final String APPROVED_VALUE = "approved_value";
	private static final String INCLUSIVE_HOURS = "inclusive_hours";
	private static final String WORK_DETAIL_ID = "work_detail_id";
	private static final String SITE_INFO_ID = "site_info_id";
	private static final String STATE = "state";
	private static final String REASON_ID = "reason_id";
	private static final String APPROVAL_ID = "approval_id";
	private static final String SUBMITTED = "submitted";
	private static final String NAME = "name";
	private static final String CONTACT = "contact";
	private static final String POSTCODE = "postcode";
	private static final String ENGINEER = "engineer";
    private static final String ADDRESS1 ="address1";
    private static final String ADDRESS2 ="address2";
    private static final String ADDRESS3 ="address3";
    private static final String ADDRESS4 ="address4";
    public static final String ID = "_id";

	// Stored as its name string in the state column and parsed back by getState with valueOf, so
	// renaming a constant leaves existing rows unreadable.
	public static enum State {
		IN_PROGRESS,
		NDR,
		WORK_DONE
	};

    // Shared by every instance; formats a total with a pound sign and two decimal places, so 12.5
    // becomes £12.50.
    private static DecimalFormat mDf = new DecimalFormat("£###0.00");

    @DatabaseField(columnName = ID, generatedId = true)
    public int id;
    @DatabaseField(canBeNull = false, columnName = COMPANY_NO)
    public int companyNo;
    // Deleting the job row cascades to its evaluations, and foreignAutoRefresh loads the full
    // JobDetails whenever an evaluation is queried.
    @DatabaseField(canBeNull = false, columnDefinition = "integer references job_details(_id) on delete cascade", foreign = true, columnName = JOB_DETAILS_ID, foreignAutoRefresh = true)
    public JobDetails jobDetails;
    @DatabaseField(canBeNull = false, columnName = SHORT_CODE_ID)
    public Integer shortCodeId;
    // Not a column: findForJob and populateEvaluationMessage fill it from shortCodeId, and it
    // stays null on objects loaded any other way.
    public ShortCode shortCode;
    // A percentage, for example 20 for twenty percent; getMargin turns it into a price multiplier.
    @DatabaseField(canBeNull = false, dataType = DataType.BIG_DECIMAL, defaultValue = "0.00", columnName = MARGIN_PERC)
    public BigDecimal marginPerc;
    @DatabaseField(canBeNull = true, dataType = DataType.BIG_DECIMAL, columnName = CALLOUT_CHARGE)
    public BigDecimal calloutCharge;
    @DatabaseField(canBeNull = true, dataType = DataType.BIG_DECIMAL, columnName = APPROVED_VALUE)
    public BigDecimal approvedValue;
    // Hours of this evaluation's time that are not charged; setInclusiveTime sets it and
    // getTotalSpendMinusInclusive deducts it.
    @DatabaseField(canBeNull = false, dataType = DataType.BIG_DECIMAL, defaultValue = "0.00", columnName = INCLUSIVE_HOURS)
    public BigDecimal inclusiveHours;
    // These foreign fields have no auto refresh, so after a query they hold only the id, which is
    // why the finders call refresh on each non-null one.
    @DatabaseField(canBeNull = true, foreign = true, columnName = WORK_DETAIL_ID)
    public WorkDetail workDetail;
    @DatabaseField(canBeNull = true, foreign = true, columnName = SITE_INFO_ID)
    public SiteInfo siteInfo;
    @DatabaseField(canBeNull = true, foreign = true, columnName = REASON_ID)
    public Reason reason;
    @DatabaseField(canBeNull = true, foreign = true, columnName = APPROVAL_ID)
    public Approval approval;
    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN_OBJ, defaultValue = "false", columnName = SUBMITTED)
    public Boolean submitted;
    @DatabaseField(canBeNull = false, columnName = NAME)
    public String name;
    @DatabaseField(canBeNull = true, columnName = CONTACT)
    public String contact;
    @DatabaseField(canBeNull = false, columnName = POSTCODE)
    public String postcode;
    @DatabaseField(canBeNull = false, columnName = ENGINEER)
    public String engineer;
    // Kept private as a string so the column holds the enum name; callers go through getState and
    // setState.
    @DatabaseField(canBeNull = false, columnName = STATE, defaultValue = "IN_PROGRESS")
    private String state = State.IN_PROGRESS.name();
    @DatabaseField(canBeNull = false, columnName = ADDRESS1)
    public String address1;
    @DatabaseField(canBeNull = false, columnName = ADDRESS2)
    public String address2;
    @DatabaseField(canBeNull = false, columnName = ADDRESS3)
    public String address3;
    @DatabaseField(canBeNull = false, columnName = ADDRESS4)
    public String address4;

    // Lazy collection of the TMDetail rows that point at this evaluation; it is null on objects
    // built with new, which getTMDetailList covers.
    @ForeignCollectionField(eager = false)
    private Collection<TMDetail> tmDetailList;

    @ForeignCollectionField(eager = false)
    public Collection<PhotoDetail> photoDetailList;

    // Loads one evaluation by id and refreshes its time-and-materials lines and its linked
    // records. Unlike findForJob it leaves shortCode and the photos unloaded.
    public static Evaluation findForId(DatabaseHelper db, Integer id) {
        try {
            Dao<Evaluation, Integer> dao = db.getCachedDao(Evaluation.class);
            Evaluation evaluation = dao.queryForId(id);
            for (TMDetail tmDetail : evaluation.getTMDetailList()) {
                tmDetail.refresh(db);
            }
            if (evaluation.workDetail != null) {
                evaluation.workDetail.refresh(db);
            }
            if (evaluation.siteInfo != null) {
                evaluation.siteInfo.refresh(db);
            }
            if (evaluation.reason != null) {
                evaluation.reason.refresh(db);
            }
            if (evaluation.approval != null) {
                evaluation.approval.refresh(db);
            }
            return evaluation;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // Returns only the job's evaluations whose submitted flag is not true.
    public static List<Evaluation> findForJob(DatabaseHelper db, JobDetails jobDetails) {
        return findForJob(db, jobDetails, false);
    }

    // Returns every evaluation of the job, submitted or not.
    public static List<Evaluation> findAllForJob(DatabaseHelper db, JobDetails jobDetails) {
        return findForJob(db, jobDetails, true);
    }

    // Filters on the job id, adds submitted <> true unless includeSubmitted is set, then loads
    // each row's shortCode and refreshes every linked row and photo so the list is ready to show
    // or serialise.
    private static List<Evaluation> findForJob(DatabaseHelper db, JobDetails jobDetails, boolean includeSubmitted) {
        try {
            Dao<Evaluation, Integer> dao = db.getCachedDao(Evaluation.class);
            QueryBuilder<Evaluation, Integer> qb = dao.queryBuilder();
            Where<Evaluation, Integer> where = qb.where();
            where.eq(JOB_DETAILS_ID, jobDetails.id);
            if (!includeSubmitted) {
                where.and().ne(SUBMITTED, true);
            }
            List<Evaluation> evaluationList = where.query();
            for (Evaluation evaluation : evaluationList) {
                // shortCode has no column, so it is looked up from shortCodeId for each row.
                evaluation.shortCode = ShortCode.findForId(db, evaluation.shortCodeId);
                for (TMDetail tmDetail : evaluation.getTMDetailList()) {
                    tmDetail.refresh(db);
                }
                if (evaluation.workDetail != null) {
                    evaluation.workDetail.refresh(db);
                }
                if (evaluation.siteInfo != null) {
                    evaluation.siteInfo.refresh(db);
                }
                if (evaluation.reason != null) {
                    evaluation.reason.refresh(db);
                }
                if (evaluation.approval != null) {
                    evaluation.approval.refresh(db);
                }
                for (PhotoDetail photoDetail : evaluation.getPhotoDetailList()) {
                    photoDetail.refresh(db);
                }
            }
            return evaluationList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // Returns true as soon as any evaluation of the job is WORK_DONE or NDR; a job with no
    // evaluations, or only IN_PROGRESS ones, gives false.
    public static boolean isEvaluationComplete(DatabaseHelper db, JobDetails jobDetails) {
        try {
            Dao<Evaluation, Integer> dao = db.getCachedDao(Evaluation.class);
            QueryBuilder<Evaluation, Integer> qb = dao.queryBuilder();
            Where<Evaluation, Integer> where = qb.where();
            where.eq(JOB_DETAILS_ID, jobDetails.id);
            List<Evaluation> evaluationList = where.query();
            if (evaluationList.size() > 0) {
                for (Evaluation evaluation : evaluationList) {
                    if (evaluation.getState().equals(State.WORK_DONE) || evaluation.getState().equals(State.NDR)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // Returns the job's IN_PROGRESS evaluation, or builds and inserts one copied from the job:
    // company, site name, contact, short code, margin from the NDR details, address lines,
    // postcode and engineer code, with inclusive hours zero. If several IN_PROGRESS rows exist,
    // the first one the query returns is used.
    public static Evaluation findOrCreate(DatabaseHelper db, JobDetails jobDetails) {
        try {
            Evaluation evaluation;
            Dao<Evaluation, Integer> dao = db.getCachedDao(Evaluation.class);
            QueryBuilder<Evaluation, Integer> qb = dao.queryBuilder();
            Where<Evaluation, Integer> where = qb.where();
			where.eq(JOB_DETAILS_ID, jobDetails.id);
			where.and().eq(STATE, State.IN_PROGRESS.name());
            List<Evaluation> list = where.query();
            if (list.size() == 0) {
                evaluation = new Evaluation();
                evaluation.companyNo = jobDetails.companyNo;
                evaluation.jobDetails = jobDetails;
                evaluation.name = jobDetails.siteDetails.name;
                evaluation.contact = jobDetails.contact;
                evaluation.shortCodeId = jobDetails.shortCode.id;
                evaluation.marginPerc = jobDetails.getNDRDetails().marginPerc;
                evaluation.inclusiveHours = BigDecimal.ZERO;
                evaluation.address1 = jobDetails.address1;
                evaluation.address2 = jobDetails.address2;
                evaluation.address3 = jobDetails.address3;
                evaluation.address4 = jobDetails.address4;
                evaluation.postcode = jobDetails.postcode;
                evaluation.engineer = jobDetails.engCode;
                // Inserts the new row and returns the evaluation carrying its generated id.
                evaluation = dao.createIfNotExists(evaluation);
            } else {
                evaluation = list.get(0);
            }
            return evaluation;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // Same lookup as findOrCreate, but returns null instead of inserting when the job has no
    // IN_PROGRESS evaluation.
    public static Evaluation find(DatabaseHelper db, JobDetails jobDetails) {
        try {
            Dao<Evaluation, Integer> dao = db.getCachedDao(Evaluation.class);
            QueryBuilder<Evaluation, Integer> qb = dao.queryBuilder();
            Where<Evaluation, Integer> where = qb.where();
            where.eq(JOB_DETAILS_ID, jobDetails.id);
            where.and().eq(STATE, State.IN_PROGRESS.name());
            List<Evaluation> list = where.query();
            return list.size() > 0 ? list.get(0) : null;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // Sums getTotalSpendMinusInclusive over the job's WORK_DONE evaluations, leaving out the given
    // evaluation when it is itself WORK_DONE. Each term refreshes that evaluation's
    // time-and-materials lines through getTotals.
    public static BigDecimal findTotalSpendForWorkDone(DatabaseHelper db, Evaluation evaluation, BigDecimal labourRate) {
        try {
            Dao<Evaluation, Integer> dao = db.getCachedDao(Evaluation.class);
            QueryBuilder<Evaluation, Integer> qb = dao.queryBuilder();
            Where<Evaluation, Integer> where = qb.where();
			where.eq(JOB_DETAILS_ID, evaluation.jobDetails.id);
			where.and().eq(STATE, State.WORK_DONE);
			if (evaluation.getState().equals(State.WORK_DONE)) {
				where.and().ne(ID, evaluation.id);
			}
            List<Evaluation> evaluationList = where.query();
            BigDecimal totalCost = BigDecimal.ZERO;
            for (Evaluation e : evaluationList) {
                totalCost = totalCost.add(e.getTotalSpendMinusInclusive(db, labourRate));
            }
            return totalCost;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // Adds the inclusiveHours of the job's other WORK_DONE evaluations and rounds up to the next
    // quarter hour. For example 1.1 + 0.3 = 1.4, and ceil(5.6) / 4 gives 1.5.
    public static BigDecimal getCommittedTime(DatabaseHelper db, Evaluation evaluation) {
        try {
            Dao<Evaluation, Integer> dao = db.getCachedDao(Evaluation.class);
            QueryBuilder<Evaluation, Integer> qb = dao.queryBuilder();
            Where<Evaluation, Integer> where = qb.where();
            where.eq(JOB_DETAILS_ID, evaluation.jobDetails.id);
            where.and().eq(STATE, State.WORK_DONE);
            where.and().ne(ID, evaluation.id);
            List<Evaluation> evaluationList = where.query();
            BigDecimal totalTime = BigDecimal.ZERO;
            for (Evaluation e : evaluationList) {
                totalTime = totalTime.add(e.inclusiveHours);
            }
            // Quarter-hour values are exact in binary, so new BigDecimal(double) gives 1.5 rather
            // than a long fraction.
            return new BigDecimal(Math.ceil(totalTime.doubleValue() * 4) / 4);

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // Builds one EvaluationJSON: the first evaluation and the job make the header, and each
    // evaluation adds a DefectJSON priced with the short code's labour rate and its own margin.
    // The pretty-printed bytes go into the message as type EVALUATIONS, with the length written
    // before the bytes.
    public static void populateEvaluationMessage(List<Evaluation> evaluationList, DatabaseHelper db, Message message, ObjectMapper mapper, JobDetails jobDetails)
            throws Exception {
        // The job, its site and its short code are refreshed first so their fields are loaded
        // before getLabourRate and EvaluationJSON read them.
        jobDetails.refresh(db);
        jobDetails.siteDetails.refresh(db);
        jobDetails.shortCode.refresh(db);
        BigDecimal labourRate = jobDetails.shortCode.getLabourRate(db);
        ByteArrayOutputStream baos = null;
        try {
            // setup lets only the first evaluation create the header; with an empty list json
            // stays null and Jackson writes null.
            boolean setup = true;
            EvaluationJSON json = null;
            for (Evaluation evaluation : evaluationList) {
                evaluation.shortCode = ShortCode.findForId(db, evaluation.shortCodeId);
                if (setup) {
                    json = new EvaluationJSON(evaluation, jobDetails, message.getSender());
                    setup = false;
                }
                DefectJSON defectJSON = new DefectJSON(evaluation, labourRate, evaluation.getMargin());
                json.defectList.add(defectJSON);
            }
            baos = new ByteArrayOutputStream();
            mapper.writerWithDefaultPrettyPrinter().writeValue(baos, json);
            baos.flush();
            byte[] bytes = baos.toByteArray();
            Log.i("", new String(bytes));
            message.setType("EVALUATIONS");
            // The length prefix tells the reader how many JSON bytes follow.
            message.writeInt(bytes.length);
            message.writeBytes(bytes);
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    // Runs createApprovals in one transaction, so a failure rolls back every approval change for
    // the job. An UpsertFailedException becomes false, and any other exception is rethrown
    // unchecked.
    public static boolean createApprovalsInTransaction(final DatabaseHelper db, final Integer jobId,
                                                       final Approval masterApproval, final BigDecimal labourRate, final BigDecimal calloutCharge) {
        try {
            return TransactionManager.callInTransaction(db.getConnectionSource(),
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            return createApprovals(db, jobId, masterApproval, labourRate, calloutCharge);
                        }
                    }).booleanValue();
        } catch (UpsertFailedException e) {
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // For each WORK_DONE evaluation of the job, deletes any old approval, clears the approved
    // value and callout charge, upserts the master approval linked to that evaluation, copies its
    // value into approvedValue and saves the evaluation.
    private static boolean createApprovals(final DatabaseHelper db, final Integer jobId,
                                          final Approval masterApproval, final BigDecimal labourRate, final BigDecimal calloutCharge) throws SQLException {
        Dao<Evaluation, Integer> evaluationDao = db.getCachedDao(Evaluation.class);
        QueryBuilder<Evaluation, Integer> qb = evaluationDao.queryBuilder();
        Where<Evaluation, Integer> where = qb.where();
        where.eq(JOB_DETAILS_ID, jobId);
        where.and().eq(STATE, State.WORK_DONE);
        // Puts the callout charge only on the first evaluation in query order; the rest keep null.
        boolean setCallout = true;
        for (Evaluation e : where.query()) {
            if (e.approval != null) {
                e.approval.delete(db);
                e.approval = null;
            }
            e.approvedValue = null;
            e.calloutCharge = null;
            if (setCallout) {
                e.calloutCharge = calloutCharge;
                setCallout = false;
            }
            // The same masterApproval object is reused on every pass: its id is cleared and its
            // evaluation repointed before each upsert.
            Approval a = masterApproval;
            a.id = null;
            a.evaluation = e;
            e.approvedValue = masterApproval.value;
            // A failed upsert throws so the surrounding transaction rolls back.
            if (!a.upsert(db)) {
                throw new UpsertFailedException("Approval upsert failed");
            }
            e.approval = a;
            // The evaluation is saved after the approval is stored, so approval_id refers to a
            // stored row.
            e.update(db);
        }
        return true;
    }

    // Thrown inside the transaction when an upsert fails, so everything rolls back; the wrappers
    // report it as false.
    private static final class UpsertFailedException extends SQLException {
        UpsertFailedException(String message) {
            super(message);
        }
    }

    // Runs createReasons in one transaction; an UpsertFailedException becomes false, and any other
    // exception is rethrown unchecked.
    public static boolean createReasonsInTransaction(final DatabaseHelper db, final Integer jobId, final Reason masterReason) {
        try {
            return TransactionManager.callInTransaction(db.getConnectionSource(),
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            return createReasons(db, jobId, masterReason);
                        }
                    }).booleanValue();
        } catch (UpsertFailedException e) {
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // For each WORK_DONE evaluation of the job, replaces its reason with the master reason, clears
    // the approved value and callout charge, and moves it to NDR.
    private static boolean createReasons(DatabaseHelper db, Integer jobId, Reason masterReason) throws SQLException {
        Dao<Evaluation, Integer> evaluationDao = db.getCachedDao(Evaluation.class);
        QueryBuilder<Evaluation, Integer> qb = evaluationDao.queryBuilder();
        Where<Evaluation, Integer> where = qb.where();
        where.eq(JOB_DETAILS_ID, jobId);
        where.and().eq(STATE, State.WORK_DONE);
        for (Evaluation evaluation : where.query()) {
            if (evaluation.reason != null) {
                evaluation.reason.delete(db);
                evaluation.reason = null;
            }
            evaluation.approvedValue = null;
            evaluation.calloutCharge = null;
            // After this the row is NDR, so a later createApprovals or createReasons for the job
            // no longer selects it.
            evaluation.state = State.NDR.name();
            masterReason.id = null;
            masterReason.evaluation = evaluation;
            if (!masterReason.upsert(db)) {
                throw new UpsertFailedException("Reason upsert failed");
            }
            evaluation.reason = masterReason;
            evaluation.update(db);
        }
        return true;
    }

    @Override
    public Integer getId() {
        return id;
    }

    // Throws IllegalArgumentException if the column holds a string that is not a State name.
    public State getState() {
        return State.valueOf(state);
    }

    public void setState(State state) {
        this.state = state.name();
    }

    @Override
    public boolean refresh(DatabaseHelper db) {
        try {
            Dao<Evaluation, Integer> dao = db.getCachedDao(Evaluation.class);
            // True only when exactly one row was reloaded into this object.
            return dao.refresh(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // Appends a trimmed address line and the separator. When a postcode is set, any line that
    // already contains it is skipped.
    private void checkPostcode(StringBuilder b, String line, String separator) {
        if (!postcode.trim().equals("")) {
            if (!line.trim().contains(postcode.trim())) {
                b.append(line.trim());
                b.append(separator);
            }
        } else {
            b.append(line.trim());
            b.append(separator);
        }
    }

    // Joins the four address lines and ends with the postcode, which therefore appears once. With
    // lines "1 High St", "Town AB1 2CD", "Shire", "UK", postcode "AB1 2CD" and separator ", ", the
    // result is "1 High St, Shire, UK, AB1 2CD".
    public String getAddress(String separator) {
        StringBuilder b = new StringBuilder();
        checkPostcode(b, address1, separator);
        checkPostcode(b, address2, separator);
        checkPostcode(b, address3, separator);
        checkPostcode(b, address4, separator);
        b.append(postcode.trim());
        return b.toString();
    }

    // Returns an empty list when the collection was never set, as on a new unsaved evaluation, so
    // callers can iterate without a null check.
    public Collection<TMDetail> getTMDetailList() {
		if (tmDetailList == null) {
			tmDetailList = new ArrayList<TMDetail>();
		}
		return tmDetailList;
	}

    public Collection<PhotoDetail> getPhotoDetailList() {
        if (photoDetailList == null) {
            photoDetailList = new ArrayList<PhotoDetail>();
        }
        return photoDetailList;
    }

    // Complete means at least one time-and-materials line exists.
    public boolean isTMDetailComplete() {
        return getTMDetailList().size() > 0;
    }

	// Converts marginPerc to a multiplier of 1 - marginPerc / 100, so 20 gives 0.8. ONE divided by
	// 100 is exactly 0.01, so no rounding mode is needed.
	public BigDecimal getMargin() {
		BigDecimal hundred = new BigDecimal("100");
		BigDecimal onepoint = BigDecimal.ONE.divide(hundred);
		BigDecimal percent = marginPerc.multiply(onepoint);
		return BigDecimal.ONE.subtract(percent);
	}

    // Saveable only when something changed and the work detail, the site info and at least one
    // time-and-materials line are present.
    public boolean isSaveable(boolean changed) {
        if (!changed) {
			return false;
		}
		return
            workDetail != null &&
            getTMDetailList().size() > 0 &&
            siteInfo != null;
    }

	// Charges only the time beyond inclusiveHours, plus materials. Total time 3.5, inclusive 2 and
	// rate 40 give (3.5 - 2) * 40 = 60.00. When the inclusive hours cover all the time, only
	// materials count.
	public BigDecimal getTotalSpendMinusInclusive(DatabaseHelper db, BigDecimal labourRate) {
		Totals totals = getTotals(db);
		BigDecimal totalTimeCost = BigDecimal.ZERO;
		if (inclusiveHours.compareTo(totals.getTotalTime()) < 0) {
			totalTimeCost = totals
				.getTotalTime()
				.subtract(inclusiveHours)
				.multiply(labourRate)
				.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		return totals
			.getTotalMats()
			.add(totalTimeCost)
			.setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	// Full spend with no inclusive hours deducted: the rounded time times the labour rate, plus
	// materials, each rounded half-up to two places.
	public BigDecimal getTotalSpend(DatabaseHelper db, BigDecimal labourRate) {
        Totals totals = getTotals(db);
		BigDecimal totalTimeCost = totals.getTotalTime()
			.multiply(labourRate)
			.setScale(2, BigDecimal.ROUND_HALF_UP);
        return totals
			.getTotalMats()
			.add(totalTimeCost)
			.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    // Refreshes each time-and-materials line, adds its price at this evaluation's margin and its
    // time, then rounds the time up to the next quarter hour, so 2.1 becomes ceil(8.4) / 4 = 2.25.
    // Materials are not rounded here.
    public Totals getTotals(DatabaseHelper db) {
        BigDecimal totalMaterials = BigDecimal.ZERO;
        BigDecimal totalTime = BigDecimal.ZERO;
        for (TMDetail tmDetail : getTMDetailList()) {
            tmDetail.refresh(db);
            totalMaterials = totalMaterials.add(tmDetail.getTotalPrice(getMargin()));
            totalTime = totalTime.add(tmDetail.getTotalTime());
        }
        totalTime = new BigDecimal(Math.ceil(totalTime.doubleValue() * 4) / 4);
        Totals totals = new Totals();
        totals.setTotalTime(totalTime);
        totals.setTotalMats(totalMaterials);
        return totals;
    }

    // Full spend formatted by mDf, so 60 becomes £60.00.
    public String getFormattedTotalSpend(DatabaseHelper db, BigDecimal labourRate) {
        BigDecimal totalSpend = getTotalSpend(db, labourRate);
        return mDf.format(totalSpend);
    }

    public BigDecimal getInclusiveHours() {
        return inclusiveHours;
    }

    // Gives this evaluation as many uncharged hours as the job has left. That is the job's
    // inclusive hours minus those used by its other WORK_DONE evaluations, capped at this
    // evaluation's rounded time. With 4 inclusive, 3 committed and 2.5 of its own time the result
    // is 1, and when committed exceeds 4 the result is 0.
    public void setInclusiveTime(DatabaseHelper db, JobDetails jobDetails) {
        BigDecimal committedTime = getCommittedTime(db, this);
        BigDecimal availTime = jobDetails.getNDRDetails().getInclusiveHours(jobDetails).subtract(committedTime);
        BigDecimal totalRawTime = getTotals(db).getTotalTime();
        if (availTime.compareTo(BigDecimal.ZERO) >= 0) {
            if (totalRawTime.compareTo(availTime) <= 0) {
                inclusiveHours = totalRawTime;
            } else {
                inclusiveHours = availTime;
            }
        } else {
            inclusiveHours = BigDecimal.ZERO;
        }
    }

    // Valid only when there is an approval record and an approved value, and the full spend,
    // without the inclusive-hours deduction, does not exceed that value.
    public boolean approvalValid(DatabaseHelper db, BigDecimal labourRate) {
        if (approval == null) {
            return false;
        } else if (approvedValue == null) {
            return false;
        } else {
            return getTotalSpend(db, labourRate).compareTo(approvedValue) <= 0;
        }
    }

    // Editable while the job is not complete and submitted is not true; a null submitted counts as
    // not submitted.
    public boolean isEditable() {
        return !jobDetails.isComplete() && !Boolean.TRUE.equals(submitted);
    }
}
