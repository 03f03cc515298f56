/*
 * Shows one selected engineer's name, distance and stock level, and offers two actions: opening a
 * map app at the engineer's position through a geo URI, and opening the dialer with the engineer's
 * phone number. The host activity passes in the engineer through setEngineer after the view has
 * been created. The host must also implement EngineerCallbacks.
 */
package com.selretro.workforce.vanstock.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.WorkforceFragment;

import java.util.Locale;

public class EngineerFragment extends WorkforceFragment {
	
	interface EngineerCallbacks {
		
		void showList();
	}
	
	private final String TAG = this.getClass().getSimpleName();
	
	private EngineerCallbacks mCallbacks;
	private Engineer mEngineer = null;
	private View infoView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement EngineerCallbacks.
		mCallbacks = (EngineerCallbacks)activity; 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// retain this fragment
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		infoView = inflater.inflate( R.layout.vanstock_locate_frag_view, container, false );
		TextView txt = (TextView) infoView.findViewById(R.id.tvCall);
		txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callEngineer();
			}
		});
		txt = (TextView) infoView.findViewById(R.id.tvNav);
		txt.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				navToEngineer();
			}
		});
		return infoView;
	}

	/**
	 * Needs onCreateView to have run first, because it writes into infoView; the name falls back
	 * to assetName when engName is null.
	 */
	public void setEngineer( Engineer engineer ) {
		mEngineer = engineer;
		((TextView)infoView.findViewById( R.id.txt )).setText( mEngineer.engName != null ? mEngineer.engName : mEngineer.assetName );
		// The cast applies before the division, so the whole part is divided and truncated: a
		// distance of 4000.7 gives 4000 / 1600 = 2 miles.
		int miles = (int)mEngineer.distance.doubleValue() / 1600;
		((TextView)infoView.findViewById( R.id.tvDist )).setText( String.format( "%d miles", miles ));
		((TextView)infoView.findViewById( R.id.tvQty )).setText( String.format( "%d", mEngineer.stockLevel ));
	}
	
	public void navToEngineer() {
		// Spaces become plus signs for the query part of the geo URI; a null engName falls back
		// to assetName, as the display does.
		String name = ( mEngineer.engName != null ? mEngineer.engName : mEngineer.assetName ).replaceAll( " ", "+" );
		// For latitude 51.5, longitude -0.1 and the name Van 12, this builds
		// geo:51.5,-0.1?q=51.5,-0.1(Van+12), which centres on the point and labels a pin there.
		String uri = String.format( Locale.getDefault(), "geo:%s,%s?q=%s,%s(%s)", String.valueOf( mEngineer.position.latitude ),
																				 String.valueOf( mEngineer.position.longitude ),
																				 String.valueOf( mEngineer.position.latitude ),
																				 String.valueOf( mEngineer.position.longitude ),
																				 name );
		startActivity( new Intent(android.content.Intent.ACTION_VIEW, 
                				  Uri.parse( uri )));
	}
	
	public void callEngineer() {
		// An empty phone number, the field's initial value, shows a toast instead; ACTION_DIAL
		// only fills in the dialer and does not place the call.
		if( !mEngineer.phoneNo.equals( "") ) {
			String uri = String.format( Locale.getDefault(), "tel:%s", mEngineer.phoneNo );
			startActivity( new Intent( Intent.ACTION_DIAL, Uri.parse( uri )));
		} else {
			CustomToast.makeTextKeepCase( getActivity(), "No phone number found", Toast.LENGTH_SHORT).show();
		}
	}
}
