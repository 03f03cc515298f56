/*
 * Represents a site that belongs to a ClientDetails and owns a lazily loaded collection of
 * JobDetails. A site is mapped both to XML and to the site_details table. Company number and
 * account number together identify the site through a shared unique index. Lookups, the
 * plant-request update, createOrUpdate and findForSite all match on that pair. deleteIfNoJobs
 * removes sites that have no jobs, then hands the client on to ClientDetails.deleteIfNoSites. Most
 * SQL failures are rethrown as RuntimeException.
 */
package com.selretro.workforce.entities.job;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@DatabaseTable( tableName = "site_details" )
@Root
public class SiteDetails implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String ID = "_id";
    private static final String COMPANY_NO = "company_no";
    private static final String ACCOUNT_NO = "account_no";
    private static final String CLIENT_DETAILS_ID = "client_details_id";
    private static final String NAME = "name";
    private static final String COMMENT1 = "comment1";
    private static final String COMMENT2 = "comment2";
    private static final String COMMENT3 = "comment3";
    private static final String COMMENT4 = "comment4";
    private static final String PLANT_REQ_STATE = "plant_req_state";
    private static final String PLANT_REQ_DATE = "plant_req_date";
    private static final String HISTORY_REQUESTED = "history_requested";
    private static final String HISTORY_REQUEST_DATE = "history_request_date";
    @DatabaseField( generatedId = true, columnName = ID )
    public int id;
    private final String LOG_TAG = getClass().getSimpleName();
    /**
     * companyNo and accountNo share one unique index name, so the pair, not each column on its
     * own, must be unique. Inserting a duplicate pair fails, which createOrUpdate avoids by
     * reusing the stored id.
     */
    @DatabaseField( canBeNull = false,
            columnName = COMPANY_NO,
            uniqueIndexName = "idx_site_details_1" )
    @Element
    public int companyNo;
    @DatabaseField( canBeNull = false,
            columnName = ACCOUNT_NO,
            uniqueIndexName = "idx_site_details_1" )
    @Element
    public String accountNo;
    @DatabaseField( canBeNull = false, columnName = NAME )
    @Element
    public String name;
    /**
     * The four comment columns may be null in the database, but getComments trims each one and so
     * needs all four to be non-null.
     */
    @DatabaseField( columnName = COMMENT1 )
    @Element
    public String comment1;
    @DatabaseField( columnName = COMMENT2 )
    @Element
    public String comment2;
    @DatabaseField( columnName = COMMENT3 )
    @Element
    public String comment3;
    @DatabaseField( columnName = COMMENT4 )
    @Element
    public String comment4;
    /**
     * The column defaults to false when a row is inserted without it.
     */
    @DatabaseField( columnName = HISTORY_REQUESTED,
            dataType = DataType.BOOLEAN,
            defaultValue = "false" )
    @Element( required = false )
    public boolean historyRequested;
    @DatabaseField( columnName = HISTORY_REQUEST_DATE,
            dataType = DataType.DATE )
    @Element( required = false )
    public Date historyRequestDate;
    /**
     * There is no auto-refresh, so after a query only the client's id is filled in. refresh()
     * loads the rest, and deleteIfNoJobs needs only the id.
     */
    @DatabaseField( canBeNull = false,
            columnName = CLIENT_DETAILS_ID,
            foreign = true )
    public ClientDetails clientDetails;
    /**
     * eager = false gives a collection that queries the job table when it is read. XML parsing
     * fills it from inline JobDetails elements. getJobs replaces a null collection with an empty
     * list.
     */
    @ForeignCollectionField( eager = false )
    @ElementList( inline = true )
    public Collection<JobDetails> jobs;
    /**
     * Free text; plantRequestActive treats only "Requested/Waiting" as active.
     */
    @DatabaseField( columnName = PLANT_REQ_STATE )
    @Element( required = false )
    public String plantReqState;
    @DatabaseField( columnName = PLANT_REQ_DATE, dataType = DataType.DATE )
    @Element( required = false )
    public Date plantReqDate;

    /**
     * Sets the plant-request state and the current time on the row matching company and account.
     * It returns true only when exactly one row changed, so an unknown site gives false. The
     * unique index allows at most one match.
     */
    public static boolean updateSitePlantRequest( DatabaseHelper helper,
                                                  int companyNo,
                                                  String accountNumber,
                                                  String state ) {
        try {
            Dao<SiteDetails, Integer> siteDao = helper.getCachedDao( SiteDetails.class );
            UpdateBuilder<SiteDetails, Integer> updateBuilder = siteDao.updateBuilder();
            updateBuilder.updateColumnValue( PLANT_REQ_STATE, state );
            updateBuilder.updateColumnValue( PLANT_REQ_DATE, new Date() );
            Where<SiteDetails, Integer> where = siteDao.queryBuilder().where();
            where.eq( COMPANY_NO, companyNo );
            where.and();
            where.eq( ACCOUNT_NO, accountNumber );
            updateBuilder.setWhere( where );
            int updated = siteDao.update( updateBuilder.prepare() );
            return updated == 1;
        } catch( SQLException e ) {
            throw new RuntimeException( e );
        }
    }

    /**
     * Returns the first site with this company and account pair, or null when there is none.
     */
    public static SiteDetails findForCompanyAndAccount( DatabaseHelper helper, int companyNo, String accountNo ) {
        try {
            Dao<SiteDetails, Integer> siteDao = helper.getCachedDao( SiteDetails.class );

            QueryBuilder<SiteDetails, Integer> builder = siteDao.queryBuilder();
            Where<SiteDetails, Integer> where = builder.where();
            where.eq( COMPANY_NO, companyNo );
            where.and().eq( ACCOUNT_NO, accountNo );
            List<SiteDetails> sites = where.query();
            return sites.size() > 0 ? sites.get( 0 ) : null;
        } catch( SQLException e ) {
            throw new RuntimeException( e );
        }
    }

    /**
     * Returns null when no row has this id, as ORMLite's queryForId does.
     */
    public static SiteDetails findForId( DatabaseHelper helper, int siteDetailsId ) {
        try {
            Dao<SiteDetails, Integer> siteDao = helper.getCachedDao( SiteDetails.class );
            return siteDao.queryForId( siteDetailsId );
        } catch( SQLException e ) {
            throw new RuntimeException( e );
        }
    }

    /**
     * Walks every stored site. For a site whose jobs collection is empty, it keeps the client id,
     * deletes the site, and then asks ClientDetails to remove the client if the client has no
     * sites left. Checking the client after the delete means the removed site is no longer
     * counted.
     */
    public static void deleteIfNoJobs( DatabaseHelper helper ) {
        try {
            Dao<SiteDetails, Integer> siteDao = helper.getCachedDao( SiteDetails.class );
            List<SiteDetails> sites = siteDao.queryForAll();

            for( SiteDetails site : sites ) {
                Collection<JobDetails> jobs = site.getJobs();

                if( jobs.size() == 0 ) {
                    Integer clientId = site.clientDetails.id;
                    siteDao.delete( site );
                    ClientDetails.deleteIfNoSites( helper, clientId );
                }
            }
        } catch( SQLException ex ) {
            throw new RuntimeException( ex );
        }
    }

    /**
     * Upserts by company and account. Example: company 3 and account "A1" already stored as row
     * 12, so this.id becomes 12 and row 12 is overwritten. With no match, this object is inserted.
     */
    public SiteDetails createOrUpdate( DatabaseHelper helper ) throws SQLException {
        Dao<SiteDetails, Integer> dao = helper.getCachedDao( SiteDetails.class );

        QueryBuilder<SiteDetails, Integer> qb = dao.queryBuilder();
        Where<SiteDetails, Integer> where = qb.where();
        where.eq( COMPANY_NO, companyNo );
        where.and();
        where.eq( ACCOUNT_NO, accountNo );
        List<SiteDetails> list = where.query();

        SiteDetails details;

        if( list.size() == 0 )
            details = dao.createIfNotExists( this );
        else {
            details = this;
            details.id = list.get( 0 ).id;
            dao.update( this );
        }

        return details;
    }

    /**
     * Reloads this site by id and then its client. Any exception is wrapped in a RuntimeException.
     */
    public void refresh( DatabaseHelper helper ) {
        try {
            Dao<SiteDetails, Integer> dao = helper.getCachedDao( SiteDetails.class );
            dao.refresh( this );
            clientDetails.refresh( helper );
        } catch( Exception ex ) {
            throw new RuntimeException( ex );
        }
    }

    /**
     * Joins the four trimmed comments with newlines, and always places exactly three newlines.
     * Example: "a", " ", "b", "c" gives "a\n\nb\nc".
     */
    public String getComments() {
        StringBuilder sb = new StringBuilder();
        sb.append( comment1.trim() ).append( "\n" );
        sb.append( comment2.trim() ).append( "\n" );
        sb.append( comment3.trim() ).append( "\n" );
        sb.append( comment4.trim() );
        return sb.toString();
    }

    /**
     * Writes all mapped fields to the row with this id and returns the number of rows updated.
     */
    public int update( DatabaseHelper helper ) throws SQLException {
        Dao<SiteDetails, Integer> dao = helper.getCachedDao( SiteDetails.class );
        return dao.update( this );
    }

    /**
     * The empty list is stored on the field, so later calls return the same list.
     */
    public Collection<JobDetails> getJobs() {
        if( jobs == null )
            jobs = new ArrayList<JobDetails>();
        return jobs;
    }

    /**
     * Loads the stored row for this object's company and account into this object, overwriting
     * every mapped field. When no row matches, the SQLException thrown inside the try is caught
     * and reaches the caller as a RuntimeException.
     */
    public void findForSite( DatabaseHelper helper ) {
        try {
            Dao<SiteDetails, Integer> dao = helper.getCachedDao( SiteDetails.class );
            QueryBuilder<SiteDetails, Integer> builder = dao.queryBuilder();
            Where<SiteDetails, Integer> where = builder.where();
            where.eq( COMPANY_NO, companyNo );
            where.and().eq( ACCOUNT_NO, accountNo );
            List<SiteDetails> sites = where.query();

            if( sites.size() == 0 )
                throw new SQLException( String.format( "Unknown company '%s' or job '%s'", companyNo, accountNo ) );
            else {
                id = sites.get( 0 ).id;
                dao.refresh( this );
            }
        } catch( SQLException ex ) {
            throw new RuntimeException( ex );
        }
    }

    /**
     * A null state is replaced by an empty string on the field itself. The result is true only for
     * an exact, case-sensitive "Requested/Waiting".
     */
    public boolean plantRequestActive() {
        if( plantReqState == null )
            plantReqState = "";

        return plantReqState.equals( "Requested/Waiting" );
    }
}
