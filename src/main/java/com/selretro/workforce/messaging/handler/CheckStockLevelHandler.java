/*
 * Forwards a length-prefixed stock-level payload unchanged, as a byte-array extra in an implicit
 * broadcast.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.content.Intent;
import android.util.Log;

import com.selretro.workforce.messaging.Message;

public class CheckStockLevelHandler implements MessageHandler
{
	public final static String NAME = "UPDATE_STOCK_LEVELS";
	private final String TAG = this.getClass().getSimpleName();
	
	@Override
	public boolean onMessage(Message message, ServiceHelper service, NotificationManager nm) 
	{
		boolean result = false;
		
		try
		{
			int msgLen = message.readInt();
			byte[] buf = new byte[msgLen];
			message.readBytes(buf);		 
	
			Intent intent = new Intent("com.selretro.workforce.vanstock.fragment.StockLevelReceiver");
	        // The receiver must read the extra under this exact key.
	        intent.putExtra("com.selretro.workforce2.vanstock.fragment.CheckStockLevels", buf);
			
			service.getApplicationContext().sendBroadcast(intent);
		}
		catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
		
		// Set after the catch, so a failed read or broadcast still returns true.
		result = true;
		return result;
	}
}
