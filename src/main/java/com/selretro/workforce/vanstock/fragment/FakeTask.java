/*
 * Builds a stock-level reply locally. After a ten-second sleep in the background, it fills each
 * engineer in the given CheckStockLevels with a generated name, stock level and phone number, then
 * serialises the object to JSON. On the main thread it broadcasts the bytes with the action that
 * LocateFragmentActivity's StockLevelReceiver listens for.
 */
package com.selretro.workforce.vanstock.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class FakeTask extends AsyncTask< String, Integer, String > {
	
	CheckStockLevels mCheckLevels;
	Context mContext;
	private byte[] mData;
	
	FakeTask( Context context, CheckStockLevels checkLevels ) {
		mContext = context;
		mCheckLevels = checkLevels;
	}
	
	/**
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		// NOP
	}

	/**
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground( String... arg0 ) {
		try {
			// Waits ten seconds on the background thread; an interrupt only prints the trace, and
			// the reply is still built.
			Thread.sleep ( 10000 );
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
		try {
			int qty = 0;
			for( Engineer engineer : mCheckLevels.engineerList ) {
				engineer.engName = "Name " + qty;
				// Stock alternates by index, so engineers 0, 1, 2, 3 get 3, 2, 3, 2, and their
				// names run Name 0, Name 1 and so on.
				engineer.stockLevel = qty % 2 == 0 ? 3 : 2;
				qty++;
				engineer.phoneNo = "897897879";
			}
            mData = getBytes( mCheckLevels );
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * @see android.os.AsyncTask#onPostExecute(Result)
	 */
	@Override
	protected void onPostExecute( String result ) {
		Intent msgIntent;
        msgIntent = new Intent("com.selretro.workforce.vanstock.fragment.StockLevelReceiver");
        // If serialising failed, mData is still null and the broadcast carries no bytes.
        msgIntent.putExtra( CheckStockLevels.EXTRA, mData );
        mContext.sendBroadcast( msgIntent );
	}
	
	/**
	 * @see android.os.AsyncTask#onCancelled()
	 */

	@Override
	protected void onCancelled() {
		// NOP
	}

    private byte[] getBytes( CheckStockLevels checkLevels ) throws Exception {
        ObjectMapper mapper;
        ByteArrayOutputStream baos = null;
        byte[] bytes = null;

        try {
            baos = new ByteArrayOutputStream();
            mapper = new ObjectMapper();
            mapper.writeValue( baos, checkLevels );
            bytes = baos.toByteArray();
        } finally {
            try {
                baos.close();
            } catch( IOException ignore ) {
                // deliberately ignore.
            }
        }
        return bytes;
    }

}
