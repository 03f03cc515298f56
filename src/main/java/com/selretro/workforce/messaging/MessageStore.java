/*
 * Keeps marshalled messages as per-queue first-in-first-out rows in an ORMLite table, all through
 * static methods that get the DAO from the supplied DatabaseHelper. addMessage marshals a
 * MessageImpl and skips it if that queue already holds the same message id. It stores the bytes in
 * the row, or above MAX_STANDARD_MSG_SIZE in an app-private file named by the message id.
 * getMessage unmarshals the oldest row of a queue, reloading file content when needed, and leaves
 * the row in place. deleteMessage removes the row and its file.
 */
package com.selretro.workforce.messaging;

import android.content.Context;
import android.util.Log;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "message_store")
public class MessageStore
{
private static final String LOG_TAG = MessageStore.class.getSimpleName();
	
public static final String ID = "_id";
public static final String QUEUE = "queue";
public static final String MESSAGE = "message";
public static final String MESSAGE_ID = "message_id";
public static final String LARGE_MESSAGE = "large_message";

/*
 * Messages larger than this are written to the file system instead of the database
 */
public static final int MAX_STANDARD_MSG_SIZE = 500 * 1024;

/**
 * Generated key; ascending order of it is the queue order used by getHeadOfQueue.
 */
@DatabaseField(generatedId = true, columnName = ID)
int id;

/**
 * Indexed because both the head query and the duplicate check filter on it.
 */
@DatabaseField(dataType = DataType.STRING, columnName = QUEUE, canBeNull = false, index=true)
String queue;

// byte[] can not be null
@DatabaseField(dataType = DataType.BYTE_ARRAY, columnName = MESSAGE, canBeNull = false)
byte[] message;

/**
 * Indexed; used for the duplicate check, for deletion and as the file name of a large message.
 */
@DatabaseField(dataType = DataType.STRING, columnName = MESSAGE_ID, canBeNull = false, index=true)
String messageId;

/**
 * True when the bytes live in a file and message holds an empty array; rows that don't set it
 * default to false.
 */
@DatabaseField(dataType = DataType.BOOLEAN, columnName = LARGE_MESSAGE, canBeNull = false, defaultValue = "0")
boolean largeMessage;

public MessageStore()
{
}

/**
 * Stamps the message with the current time, then inserts it unless a row with the same queue and
 * message id exists, in which case it only logs a warning. Marshal, file-write and SQL failures
 * become MessagingException; a message that is not a MessageImpl makes the cast throw
 * ClassCastException.
 */
public static void addMessage(DatabaseHelper helper, String queue, Message message, Context context)
	throws MessagingException
{
	// Queues whose name starts with unit_test are never stored, and the method returns before the
	// timestamp is set; a null queue throws NullPointerException here.
	if (queue.startsWith("unit_test"))
	{
		return;
	}
	
	try
	{
		MessageImpl impl = (MessageImpl)message;
		impl.setTimestamp(System.currentTimeMillis());

		Dao<MessageStore, Integer> dao = helper.getCachedDao(MessageStore.class);
	
		String msgId = impl.getMessageID();

		if (!isInMessageStore(dao, queue, msgId))
		{
			MessageStore msg = new MessageStore();
			msg.queue = queue;
			msg.messageId = msgId;
			
			byte[] buf = null;
			
			try
			{
				buf = impl.marshal();
			}
			catch(IOException ioe)
			{
				throw new MessagingException("Couldn't marshall the message in addMessage", ioe);
			}
	
			// 500 * 1024 is 512000 bytes and the test is strictly greater, so a 512000-byte
			// message stays in the table while a 512001-byte one goes to a file.
			if (buf.length > MAX_STANDARD_MSG_SIZE)
			{
				// The file is written before the row is created, and its name is the message id
				// alone.
				writeMessageToFileSystem(context, msg.messageId, buf);
				msg.largeMessage = true;
	
				// The message column is declared non-null, so the row gets an empty array and
				// getHeadOfQueue reads the content back from the file.
				msg.message = new byte[0];
			}
			else
			{
				msg.message = buf;
			}
	
			// store the message in the db
			dao.create(msg);
		}
		else
		{
			Log.w(LOG_TAG, "Not adding a duplicate message " + impl.getMessageID() + " to queue " + queue);
		}
	}
	catch(SQLException sqle)
	{
		throw new MessagingException("Error inserting message", sqle);

	}
}

/**
 * Deletes every row with this message id in any queue, plus the app-private file of that name if
 * there is one. SQL errors are logged, not thrown.
 */
public static void deleteMessage(DatabaseHelper helper, String messageId, Context context)
{
	try
	{
		Dao<MessageStore, Integer> dao = helper.getCachedDao(MessageStore.class);
		
		DeleteBuilder<MessageStore, Integer> db = dao.deleteBuilder();
		db.where().eq(MESSAGE_ID, messageId);
		dao.delete(db.prepare());
		
		// also remove any file written for a large message
		context.deleteFile(messageId); 
	}
	catch (SQLException e)
	{
		Log.e(LOG_TAG, "Unable to delete head of queue", e);
	}
}

/**
 * Returns the row with the lowest id in the queue, or null if the queue is empty. For a large
 * message the message field is filled from the file, so callers get the full bytes.
 */
private static MessageStore getHeadOfQueue(Dao<MessageStore, Integer> dao, String queue, Context context)
	throws SQLException, MessagingException
{
	QueryBuilder<MessageStore, Integer> messageQuery = dao.queryBuilder();
	messageQuery.where().eq(QUEUE, queue); 
	messageQuery.orderBy(ID, true); 
	messageQuery.limit(1);
	
	List<MessageStore> messages = messageQuery.query();

	MessageStore msg = null;
	if (messages.size() > 0)
	{
		msg = messages.get(0);

		// if this is a large message, then read the content in from the file system
		if (msg.largeMessage)
		{
			msg.message = readMessageFromFileSystem(context, msg.messageId);
		}
	}
	
	return msg;
}

/**
 * Writes buf to an app-private file (mode 0 is MODE_PRIVATE), replacing any file of that name. Any
 * failure becomes MessagingException, and the stream is closed either way.
 */
private static void writeMessageToFileSystem(Context context, String filename, byte[] buf)
	throws MessagingException
{
	FileOutputStream fos = null;
	try
	{
		fos = context.openFileOutput(filename, 0);
		fos.write(buf);
		fos.flush();
	}
	catch(Exception e)
	{
		throw new MessagingException("Error writing message to file system", e);
	}
	finally
	{
		try
		{
			if (fos != null)
			{
				fos.close();
			}
		}
		catch(IOException ioe1)
		{
			// ignored
		}
	}
	
}

/**
 * Reads the whole file in 1024-byte chunks; for example, a 2500-byte file is read as 1024, 1024
 * and 452 bytes before read returns -1. A missing file or a read error becomes MessagingException.
 */
private static byte[] readMessageFromFileSystem(Context context, String filename)
	throws MessagingException
{
	FileInputStream fis = null;
	ByteArrayOutputStream baos = null;
	try
	{
		fis = context.openFileInput(filename);
		baos = new ByteArrayOutputStream();
		
		byte[] buffer = new byte[1024];
		int bsize = 0;
		while((bsize = fis.read(buffer)) > 0)
		{
			baos.write(buffer, 0, bsize);
		}
		baos.flush();
		
		return baos.toByteArray();
	}
	catch(Exception e)
	{
		throw new MessagingException("Error reading message", e);
	}
	finally
	{
		try
		{
			if (fis != null)
			{
				fis.close();
			}
		}
		catch(IOException ioe1)
		{
			// ignored
		}
		try
		{
			if (baos != null)
			{
				baos.close();
			}
		}
		catch(IOException ioe2)
		{
			// ignored
		}
	}
}

/**
 * True if any row matches both queue and message id. An SQL error is logged and reported as false,
 * so addMessage then inserts.
 */
private static boolean isInMessageStore(Dao<MessageStore, Integer> dao, String queue, String messageId)
{
	boolean is = false;
	try
	{
		QueryBuilder<MessageStore, Integer> qb = dao.queryBuilder();
		Where<MessageStore, Integer> where = qb.where();
		where.eq(QUEUE, queue);
		where.and();
		where.eq(MESSAGE_ID, messageId);
		
		List<MessageStore> list = where.query();
		is = list.size() > 0;
	} 
	catch (SQLException e)
	{
		Log.e(LOG_TAG, "Problem checking message store", e);
	}
	
	return is;
}

/**
 * Counts rows across all queues; SQL errors become an unchecked RuntimeException.
 */
public static int getMessageCount(DatabaseHelper helper)
{
	try
	{
		Dao<MessageStore, Integer> dao = helper.getCachedDao(MessageStore.class);
		return (int)dao.countOf();
	} 
	catch (SQLException e)
	{
		throw new RuntimeException(e);
	}
}

/**
 * Unmarshals the head of the queue without removing it, so repeated calls return the same message
 * until deleteMessage runs. Returns null for an empty queue, and also when the query fails, since
 * SQLException is only logged.
 */
public static MessageImpl getMessage(DatabaseHelper helper, String queue, Context context)
	throws MessagingException
{
	MessageImpl msg = null;
	
	try
	{
		Dao<MessageStore, Integer> dao = helper.getCachedDao(MessageStore.class);
		
		MessageStore msgStore = getHeadOfQueue(dao, queue, context);
		if (msgStore != null)
		{
			msg = new MessageImpl();
			try 
			{
				msg.unmarshal(msgStore.message);
			}
			catch (IOException e)
			{
				throw new MessagingException("Couldn't unmarshall the message in getMessage", e);
			}
		}
	}
	catch(SQLException sqle)
	{
		Log.e(LOG_TAG, "Problem retrieving message from store", sqle);
	}
	
	return msg;
}

/**
 * Decodes the bytes with the platform default charset; a large message whose file was not loaded
 * shows an empty string.
 */
@Override
public String toString()
{
	StringBuilder sb = new StringBuilder();
	sb.append("id=").append(id)
	  .append(", queue=").append(queue)
	  .append(", message=").append(new String(message));
	  
	return sb.toString();
}
}
