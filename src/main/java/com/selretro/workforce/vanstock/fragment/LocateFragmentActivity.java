/*
 * Finds engineers who hold a product and shows them on a map. onCreate reads the quantity and
 * product code from the launching intent, attaches a headless TaskFragment and two hidden
 * fragments, and requests the map. TaskFragment's onPostExecute supplies the engineers;
 * addEngineers draws them as azure markers and sends them as a CHECK_STOCK_LEVELS message, while a
 * background thread polls for replies. The reply arrives as a broadcast, which the receiver parses
 * to redraw each marker green or red by stock, and showList and onEngineerSelection then swap the
 * list fragment and the single-engineer fragment. The engineer map, keyed by assetName, and the
 * located flag are the state these steps share.
 */
package com.selretro.workforce.vanstock.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.WorkforceFragmentActivity;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocateFragmentActivity extends WorkforceFragmentActivity implements
																 							TaskFragment.TaskCallbacks,
																 							EngineerListFragment.EngineerListCallbacks,
																 							EngineerFragment.EngineerCallbacks,
                                                                                            OnMapReadyCallback {

	/**
	 * Created on the main thread with the activity, so runnables posted to it update the progress
	 * dialog on that thread.
	 */
	final Handler mHandler = new Handler();

	private final String TAG = this.getClass().getSimpleName();
	private View mView;
	private int mQty = 1;
	private String mProductCode = "";
	private ProgressDialog mProgressDialog;
	private TaskFragment mTaskFragment;
	/**
	 * Keyed by assetName, so two engineers with the same assetName collapse to whichever was put
	 * last.
	 */
	private Map<String,Engineer> mEngineerMap = new HashMap<String,Engineer>();
	private EngineerFragment mEngineerFragment;
	private EngineerListFragment mEngineerListFragment;
	/**
	 * Volatile because the polling thread reads it while the receiver sets it on the main thread;
	 * true ends the polling loop and stops the progress dialog from appearing when the activity is
	 * recreated.
	 */
	private volatile boolean located;
	private String mMessage = "Locating Device";

	private GoogleMap mMap;

	private StockLevelReceiver mStockLevelReceiver = new StockLevelReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// Set first, so the polling loop ends even if the bytes fail to parse.
	    	located = true;
	        byte[] bytes = intent.getByteArrayExtra( CheckStockLevels.EXTRA );
	        mEngineerMap.clear();
	        // Clears markers from the earlier azure placeholder pass before adding coloured ones,
	        // once the map is ready.
	        if( mMap != null ) mMap.clear();
	        float color = 0.0f;
	        try {
	        	CheckStockLevels levels = CheckStockLevels.loadJSON( bytes );
	        	// Rebuilding the map from the reply replaces the engineers from TaskFragment with
	        	// the reply's copies, which carry engName and stockLevel.
	        	for (Engineer eng : levels.engineerList) {
	        		mEngineerMap.put( eng.assetName, eng );
	        	}
				Set<Map.Entry<String, Engineer>> engineerSet = mEngineerMap.entrySet();
				for( Map.Entry<String,Engineer> entry : engineerSet ) {
					Engineer engineer = entry.getValue();
					// Green when the engineer holds at least the requested quantity, red
					// otherwise: with mQty 2, stock 3 is green and stock 1 is red.
					color = engineer.stockLevel >= mQty ? BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_RED;
					String markerTitle = engineer.engName != null ? engineer.engName 
																  : engineer.assetName;
					LatLng engPos = new LatLng( engineer.position.latitude, engineer.position.longitude );
					// The snippet holds assetName, which the marker click listener uses as the key
					// into mEngineerMap.
					if( mMap != null ) mMap.addMarker( new MarkerOptions()
					 	 				.position( engPos )
					 	 				.title( markerTitle )
					 	 				.snippet( engineer.assetName )
					 	 				.icon( BitmapDescriptorFactory.defaultMarker( color ) ));
				}
				showList();
			} catch( Exception e ) {
				e.printStackTrace();
			} finally {
                // Dismissed in finally so that a parse failure still removes the dialog.
                if( mProgressDialog != null ) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
	    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.vanstock_locate_view );
		mView = (View)findViewById( R.id.mainView );
		Bundle extras = getIntent().getExtras();
		// get product code and qty
		mQty = extras.getInt( "com.selretro.workforce.intent.extra.VANSTOCK_QTY" );
		mProductCode = extras.getString( "com.selretro.workforce.intent.extra.VANSTOCK_CODE" ).trim();
		FragmentManager supportFragmentMgr = getSupportFragmentManager();
		mTaskFragment = (TaskFragment) supportFragmentMgr.findFragmentByTag( TaskFragment.class.getName() );
		// If the Fragment is non-null, then it is currently being
		// retained across a configuration change.
		if( mTaskFragment == null ) {
			mTaskFragment = new TaskFragment();
			supportFragmentMgr.beginTransaction().add( mTaskFragment, TaskFragment.class.getName() ).commit();
		}
		// On a new activity instance these fields start null, so both fragments are created each
		// time. Each replaces its container's contents and stays hidden until showList or
		// onEngineerSelection reveals it.
		if( mEngineerFragment == null ) {
			mEngineerFragment = new EngineerFragment();
			FragmentTransaction transaction = supportFragmentMgr.beginTransaction();
			transaction.replace( R.id.fragment, mEngineerFragment );
			transaction.hide( mEngineerFragment );
			transaction.commit();
		}
		if( mEngineerListFragment == null ) {
			mEngineerListFragment = new EngineerListFragment();
			FragmentTransaction transaction = supportFragmentMgr.beginTransaction();
			transaction.replace( R.id.fragmentList, mEngineerListFragment );
			transaction.hide( mEngineerListFragment );
			transaction.commit();
		}
        setTitle(R.string.vs_locate_title);

		// Restores the engineers, the located flag and the progress message that
		// onSaveInstanceState wrote.
		if( savedInstanceState != null ) {
			if( savedInstanceState.containsKey( "engineers" )) {
				byte[] json = savedInstanceState.getByteArray( "engineers" );
				if( json != null ) {
					for( Engineer engineer : Engineer.getList( json )) {
						mEngineerMap.put( engineer.assetName, engineer );
					}
				}
			}
			if( savedInstanceState.containsKey( "located" )) {
				located = savedInstanceState.getBoolean( "located" );
			}
			if( savedInstanceState.containsKey( "message" )) {
				mMessage = savedInstanceState.getString( "message" );
			}
		}
		setUpMapIfNeeded();
		// A restored located value of true means a reply has already arrived, so no dialog is
		// shown.
		if( !located ) showProgress();
	}

	/**
	 * @see android.app.Activity#onSaveInstanceState( Bundle )
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Flattens the map's values into a list for Engineer.toJson; onCreate later rebuilds the
		// map keyed by assetName.
		List<Engineer> list = new ArrayList<Engineer>();
		Set<Map.Entry<String,Engineer>> set = mEngineerMap.entrySet();
		for( Map.Entry<String,Engineer> entry : set ) {
			list.add( entry.getValue() );
		}
		byte[] json = Engineer.toJson( list );
		outState.putByteArray( "engineers", json );
		outState.putBoolean( "located", located );
		outState.putString( "message", mMessage );
		super.onSaveInstanceState( outState );
	}

	/**
	 * @see com.selretro.workforce.WorkforceFragmentActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
        // On TIRAMISU and later the flagged form of registerReceiver is used, and
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mStockLevelReceiver,
                    new IntentFilter("com.selretro.workforce.vanstock.fragment.StockLevelReceiver"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mStockLevelReceiver,
                    new IntentFilter("com.selretro.workforce.vanstock.fragment.StockLevelReceiver"));
	}

	/**
	 * @see com.selretro.workforce.WorkforceFragmentActivity#onPause()
	 */
	@Override
	public void onPause() {
		// Registered in onResume and unregistered here, so this receiver does not get replies that
		// arrive while the activity is paused.
		if( mStockLevelReceiver != null ) {
			unregisterReceiver( mStockLevelReceiver );
		}
		super.onPause();
	}

	/**
	 * Requests the map asynchronously if it has not been obtained yet and, once available, configures its
	 * location, gesture and click settings.
	 */
	private void setUpMapIfNeeded() {
		// The first call only requests the map; onMapReady stores it and calls this method again,
		// and only that second pass reaches the configuration below.
		if( mMap == null ) {
            SupportMapFragment mapFrag = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
            mapFrag.getMapAsync(this);
		}
			// Check if we were successful in obtaining the map.
			if( mMap != null ) {
				try {
					// Throws SecurityException without location permission; a snackbar reports it,
					// and the remaining settings are still applied.
					mMap.setMyLocationEnabled( true );
				} catch( SecurityException x ) {
					Snackbar.make(mView, R.string.mwf_locate_permissions_not_granted, Snackbar.LENGTH_LONG).show();
				}
				mMap.getUiSettings().setZoomGesturesEnabled( true );
				mMap.getUiSettings().setMyLocationButtonEnabled( true );
				mMap.getUiSettings().setZoomControlsEnabled( true );
				mMap.getUiSettings().setScrollGesturesEnabled( true );
				mMap.setOnMarkerClickListener( new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						// The snippet is the lookup key, so a marker whose snippet is not an
						// assetName in the map is ignored.
						Engineer engineer = mEngineerMap.get( marker.getSnippet() );
						if( engineer != null ) onEngineerSelection( engineer );
						// Returning false keeps the map's default marker behaviour of showing the
						// info window and centring on the marker.
						return false;
					}
				});
				mMap.setOnMapClickListener( new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng arg0) {
						showList();
					}
				});
			}
	}

	/**
	 * Adds the engineer markers to the map and requests their stock levels.
	 */
	public void addEngineers() {
		// Each engineer in the map gets an azure marker, which stays until the reply redraws it in
		// green or red, and is added to the request.
		CheckStockLevels checkLevels = new CheckStockLevels();
		checkLevels.company = 1;
		checkLevels.productCode = mProductCode;
		checkLevels.qty = mQty;
		checkLevels.engineerList = new ArrayList<Engineer>();
		Set<Map.Entry<String,Engineer>> engineerSet = mEngineerMap.entrySet();
		for( Map.Entry<String,Engineer> entry : engineerSet ) {
			Engineer engineer = entry.getValue();
			LatLng engPos = new LatLng( engineer.position.latitude, engineer.position.longitude );
			if( mMap != null ) mMap.addMarker( new MarkerOptions().position( engPos )
									 .title( engineer.assetName )
									 .snippet( engineer.assetId )
									 .icon( BitmapDescriptorFactory.defaultMarker( BitmapDescriptorFactory.HUE_AZURE )));
			checkLevels.engineerList.add( engineer );
		}
		try {
			// If building or sending the message throws, the error is logged and shown in a toast
			// and no polling thread starts, yet the progress text below still changes.
			Message message = createMessage( ToUser.SERVER, ToDestination.JOBS_SERVICE);
			checkLevels.populateMessage( message );
			sendMessage( message );
			startChecking();
		} catch( Exception e) {
			Log.e( TAG, e.getMessage(), e );
			CustomToast.makeTextKeepCase( this, e.getMessage(), Toast.LENGTH_LONG ).show();
		}

        mMessage = "Checking Stock Levels";
		// Posted rather than set directly, so the dialog text changes on the handler's thread.
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				if( mProgressDialog != null ) mProgressDialog.setMessage( mMessage );
			}} );
	}
	
	/**
	 * Cancelable, so the user can dismiss it with back while waiting.
	 */
	public void showProgress() {
		mProgressDialog = new ProgressDialog( this, R.style.UIProgressStyle );
		mProgressDialog.setIndeterminate( true );
		mProgressDialog.setCancelable( true );
		mProgressDialog.setMessage( mMessage );
		mProgressDialog.show();
	}
	
	@Override
	public void onLocationChanged( Location location ) {
		mMessage = "Locating Nearest Engineers";
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				if( mProgressDialog != null ) mProgressDialog.setMessage( mMessage );
			}} );
		LatLng latLng = new LatLng( location.getLatitude(), location.getLongitude() );
		if( mMap != null ) {
			// Centres on the device first, then animates to zoom level 10 around it.
			mMap.moveCamera( CameraUpdateFactory.newLatLng( latLng ));
			mMap.animateCamera( CameraUpdateFactory.newLatLngZoom( latLng, 10 ));
		}
	}

	/**
	 * @see com.selretro.workforce.vanstock.fragment.TaskFragment.TaskCallbacks#onPostExecute(TaskFragment.Response)
	 */
	@Override
	public void onPostExecute(TaskFragment.Response response) {
		// On failure only the dialog is dismissed, which leaves the map without markers and sends
		// no request.
		if( response.success ) {
			for( Engineer engineer : response.list ) {
				mEngineerMap.put( engineer.assetName, engineer );
			}
			addEngineers();
		} else {
            if( mProgressDialog != null ) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
		}
	}

	private void startChecking() {
		// Each call starts a new thread, so calling startChecking twice runs two polling loops
		// until located turns true.
		Thread t = new Thread( new Runnable() {
			
			@Override
			public void run() {
				// Polls for replies every five seconds on a background thread until a stock reply
				// sets located.
				while( !located ) {
					try {
						Thread.sleep( 5000 );
					} catch( Exception ex ) {
					}
					checkForMessages();
				}
			}
		});
		t.start();
	}

	/**
	 * @see com.selretro.workforce.vanstock.fragment.EngineerFragment.EngineerCallbacks#showList()
	 */
	@Override
	public void showList() {
		// Gives the list fragment this same map object, then hides the single-engineer view and
		// shows the list.
		mEngineerListFragment.setMap( mEngineerMap );
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.hide( mEngineerFragment );
		transaction.show( mEngineerListFragment );
		transaction.commit();
	}

	/**
	 * @see com.selretro.workforce.vanstock.fragment.EngineerListFragment.EngineerListCallbacks#onEngineerSelection(Engineer)
	 */
	@Override
	public void onEngineerSelection( Engineer engineer ) {
		LatLng latLng = new LatLng( engineer.position.latitude, engineer.position.longitude );
		// Uses mMap directly, so it expects the map to be ready; it is reached from the list
		// fragment and from marker clicks.
		mMap.moveCamera( CameraUpdateFactory.newLatLng( latLng ));
		mMap.animateCamera( CameraUpdateFactory.newLatLngZoom( latLng, 10 ));
		// setEngineer fills in the fragment's views before the fragment is shown.
		mEngineerFragment.setEngineer( engineer );
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.hide( mEngineerListFragment );
		transaction.show( mEngineerFragment );
		transaction.commit();
	}

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map before calling setUpMapIfNeeded lets that call skip the request and
        // apply the settings.
        mMap = googleMap;
        setUpMapIfNeeded();
    }
}
