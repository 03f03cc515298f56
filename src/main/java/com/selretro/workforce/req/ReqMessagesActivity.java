/*
 * Displays one requisition's message thread and posts new messages to it. onCreate loads the
 * requisition named by the REQ_ID extra and wires the send button. onResume registers the "Data
 * Update" receiver and reloads the list; onPause unregisters it. sendMessage stores a ReqMessage
 * locally and queues an XML-encoded copy for the server's requisition service in one transaction,
 * then clears the input and reloads. The adapter shows the current user's messages on the outgoing
 * side of a row and all others on the incoming side.
 */
package com.selretro.workforce.req;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.AbstractListAdapter;
import com.selretro.workforce.App;
import com.selretro.workforce.DataUpdateBroadcastReceiver;
import com.selretro.workforce.R;
import com.selretro.workforce.Refresh;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.req.ReqMessage;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.j256.ormlite.misc.TransactionManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shows the messages of a Requisition.
 */
public class ReqMessagesActivity extends StdActivity implements Refresh {
	
	private ReqItemAdapter mAdapter;
	private ListView listView;
	private DataUpdateBroadcastReceiver mReceiver;
	private ReqDetails mReqDetails;
	private EditText edtMessage;
	
	protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	/**
	 * Two-decimal pattern, e.g. 3.5 formats as "3.50".
	 */
	private DecimalFormat mDf = new DecimalFormat("###0.00");

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.req_messages);
        
        Bundle bundle = getIntent().getExtras();
        
        // Without extras, the layout is shown but no requisition, adapter or send button is set
        // up.
        if(bundle == null) {
        	return;
        }

		// getInt returns 0 when the key is absent.
		final Integer reqId = bundle.getInt("com.selretro.workforce.intent.extra.REQ_ID");

		mReqDetails = ReqDetails.findForId(getHelper(), reqId);

        mAdapter = new ReqItemAdapter(this);
        listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(mAdapter);
        
        edtMessage = (EditText) findViewById(R.id.edtMessage);
        
        Button btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
        });
        
        setBackButtonAndTitle(R.string.rq_messages);
    }
    
	@Override
	public void onResume() {
		super.onResume();
		
		IntentFilter intentFilter = new IntentFilter("Data Update");
		mReceiver = new DataUpdateBroadcastReceiver(this);

		// From API 33 a receiver export flag is required; RECEIVER_EXPORTED also admits broadcasts
		// from other apps.
		if(Build.VERSION.SDK_INT >= 33)
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
		else
			registerReceiver(mReceiver, intentFilter);
		
		refresh();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		unregisterReceiver(mReceiver);
		mReceiver = null;
	}
	
    private List<ReqMessage> getSearchResults() {
    	return ReqMessage.findForReq(getHelper(), mReqDetails);
    }
    
    public void refresh() {
    	List<ReqMessage> searchResults = getSearchResults(); 
    	mAdapter.setSearchArrayList(searchResults);
    }
    
    private void sendMessage() {
    	// Only an empty box is ignored; whitespace-only text is still sent.
    	if(edtMessage.getText().length() == 0)
    		return;

		try {
	    	final DatabaseHelper HELPER = getHelper();
	    	
			Boolean b = TransactionManager.callInTransaction(HELPER.getConnectionSource(), 
					new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {
							ReqMessage reqMessage = new ReqMessage();
							reqMessage.reqDetails = mReqDetails;
							// The sender is the current user, which is the same value the adapter
							// compares against to put this message on the outgoing side.
							reqMessage.from = ((App)getApplicationContext()).mUser;
							reqMessage.message = edtMessage.getText().toString();
							reqMessage.create(HELPER);
				        	
				        	Message message = createMessage(ToUser.SERVER, ToDestination.REQS_SERVICE);
				    		// The payload order is type, the UTF string "2", then the XML's byte
				    		// length followed by its bytes. The reader must consume the fields in
				    		// this order.
				    		message.setType("NEW_REQ_MESSAGE");
				    		message.writeUTF("2");
				    		// These are set only after create, and they travel in the XML below.
				    		reqMessage.companyNo = mReqDetails.companyNo;
				    		reqMessage.reqId = mReqDetails.reqId;
				        	byte[] b = XMLMarshaller.toXML(reqMessage);
				        	message.writeInt(b.length);
				        	message.writeBytes(b);
				        	sendMessage(message);
							
							return true;
						}
			});
			
			// On success the input is cleared. On any failure the toast below shows and the typed
			// text stays for another try.
			if (b) {
				edtMessage.setText("");
				refresh();
			}
		} catch (Exception e) {
			Toast.makeText(this, "Message could not be sent", Toast.LENGTH_LONG).show();
		}
    }
    
    class ReqItemAdapter extends AbstractListAdapter<ReqMessage> {
    	
    	/**
    	 * Shows weekday, month abbreviation, day, year and 24-hour time, separated by commas.
    	 */
    	SimpleDateFormat mSdf = new SimpleDateFormat("EEE, MMM, d, yyyy, HH:mm");
    	
		ReqItemAdapter(Context context) {
			super(context, new ArrayList<ReqMessage>());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.req_message_row, null);
				holder = new ViewHolder();
				holder.rlOut = (RelativeLayout) convertView.findViewById(R.id.rlOut);
				holder.rlIn = (RelativeLayout) convertView.findViewById(R.id.rlIn);
				holder.txtFrom = (TextView) convertView.findViewById(R.id.txtFrom);
				holder.txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
				holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
				holder.txtFrom = (TextView) convertView.findViewById(R.id.txtFrom);
				holder.txtMessageIn = (TextView) convertView.findViewById(R.id.txtMessageIn);
				holder.txtDateIn = (TextView) convertView.findViewById(R.id.txtDateIn);
				// The current user is read once per inflated row and reused when the row is
				// recycled.
				holder.user = ((App)getApplicationContext()).mUser;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position == -1) {
				return convertView;
			}

			ReqMessage message = theList.get(position);
			// Every row holds both layouts; exactly one is visible, chosen by whether the sender
			// equals the current user.
			holder.rlOut.setVisibility(
					message.from.equals(holder.user) ? 
					View.VISIBLE :
					View.GONE);
			holder.rlIn.setVisibility(
					message.from.equals(holder.user) ? 
					View.GONE :
					View.VISIBLE);

			if(message.from.equals(holder.user)) {
				holder.txtMessage.setText(message.message);
				// The date is cleared when absent, so a recycled row keeps no date from an
				// earlier message.
				if (message.dateReceievd != null)
					holder.txtDate.setText(mSdf.format(message.dateReceievd));
				else
					holder.txtDate.setText("");
			} else {
				holder.txtFrom.setText(message.from);
				holder.txtMessageIn.setText(message.message);
				if (message.dateReceievd != null)
					holder.txtDateIn.setText(mSdf.format(message.dateReceievd));
				else
					holder.txtDateIn.setText("");
			}

			return convertView;
		}
    }
    
	/**
	 * Holds the views of both sides of a message row plus the current user used to pick the side.
	 */
	private static class ViewHolder {
		TextView txtMessage;
		TextView txtDate;
		TextView txtFrom;
		TextView txtMessageIn;
		TextView txtDateIn;
		String user;
		RelativeLayout rlOut;
		RelativeLayout rlIn;
	}
}
