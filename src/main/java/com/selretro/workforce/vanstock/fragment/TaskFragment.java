/*
 * A retained fragment with no view of its own that takes one location fix, asks a telematics
 * service for Engineer records near it, and hands both back to the hosting activity through
 * TaskCallbacks. onCreate sets up the connectivity service, a LocationUtil with this fragment as
 * listener, and the TelematicsAPI settings. onStart connects the location client. The first
 * onLocationChanged stores the fix, stops updates, reports the fix and starts a LocateTask. That
 * task runs the lookup on a background thread and delivers its Response on the main thread, but
 * only while mCallbacks, set in onAttach and cleared in onDetach, is non-null.
 */
package com.selretro.workforce.vanstock.fragment;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.selretro.workforce.App;
import com.selretro.workforce.LocationUtil;
import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskFragment extends Fragment implements LocationListener {
    private static final String TAG = TaskFragment.class.getSimpleName();

    private LocateTask mTask;
    private TaskCallbacks mCallbacks;
    private ConnectivityManager mConnectManager;
    private LocationUtil mLocationUtil;
    private Location mLocation;
    /**
     * Sent unchanged as the maxdist query parameter of the lookup.
     */
    private long mDistance = 16000;

    interface TaskCallbacks {
        void onPostExecute(Response result);
        void onLocationChanged(Location location);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, its running task and its fix across activity recreation; onAttach
        // then points mCallbacks at the new activity.
        setRetainInstance(true);
        Context c = getActivity();
        mConnectManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        mLocationUtil = new LocationUtil(c, this);
        // TelematicsAPI holds its settings in static fields, so they must be loaded before the
        // task calls getToken or doGet.
        TelematicsAPI.setServer((App) c.getApplicationContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement TaskCallbacks.
        mCallbacks = (TaskCallbacks) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a task that finishes after detach delivers nothing rather than calling a
        // detached activity.
        mCallbacks = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart fired ..............");
        mLocationUtil.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Firing onLocationChanged..............................................");
        mLocation = location;
        // One fix is enough: updates stop at once, so each onStart leads to at most one lookup.
        mLocationUtil.stopLocationUpdates();
        mLocationUtil.disconnect();
        if (null != mCallbacks && null != mLocation) {
            mCallbacks.onLocationChanged(mLocation);
            // A fresh task is needed each time because an AsyncTask instance can be executed only
            // once.
            mTask = new LocateTask();
            mTask.execute();
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop fired ..............");
        mLocationUtil.stopLocationUpdates();
        mLocationUtil.disconnect();
        super.onStop();
    }

    /**
     * Defaults mean success is false, with an empty message and list, unless the lookup sets them.
     */
    class Response {
        boolean success = false;
        String message = "";
        List<Engineer> list = new ArrayList<>();
    }

    class LocateTask extends AsyncTask<String, Integer, Response> {
        @Override
        protected Response doInBackground(String... params) {
            Response response = new Response();
            try {
                NetworkInfo networkInfo = mConnectManager.getActiveNetworkInfo();
                // With no usable network the default Response comes back: success false but
                // message still empty, which tells it apart from a failure, where message is
                // "error".
                if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
                    Log.w(TAG, "No usable network. Skipping http service connection.");
                } else {
                    // Each lookup first requests a new token, so it costs two HTTP round trips.
                    AccessToken token = TelematicsAPI.getToken();
                    Map<String, String> args = new HashMap<>();
                    args.put("lat", String.valueOf(mLocation.getLatitude()));
                    args.put("lon", String.valueOf(mLocation.getLongitude()));
                    args.put("maxdist", String.valueOf(mDistance));
                    // The true flag makes doGet parse a JSON array into a list of Engineer.
                    response.list = (List<Engineer>) TelematicsAPI.doGet(token.getAccessToken(), "/nearestassets", args, Engineer.class, true);
                    response.success = true;
                }
            } catch (Exception e) {
                // Catches every failure, including the RuntimeException doGet throws for a non-200
                // status.
                Log.e(TAG, e.getMessage(), e);
                response.success = false;
                response.message = "error";
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response result) {
            if (null != mCallbacks) mCallbacks.onPostExecute(result);
        }
    }
}
