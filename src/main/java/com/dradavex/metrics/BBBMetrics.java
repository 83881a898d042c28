/*
 * Collects analytics events from static calls into an in-memory queue, and a single background
 * worker thread moves them into a SQLite table and periodically posts them in batches, deleting
 * the rows only after a send succeeds. Event data is JSON built from caller key/values, plus
 * default key/values for regular events; anonymous events get an "anon_" name prefix and a stored
 * flag, and are sent in a separate batch with anonymous device info. Logging works before init
 * because the singleton is created lazily, but queued events are only written and sent once init
 * has started the worker, and flush needs that worker to exist. The queue and the default-data map
 * are each guarded by their own monitor, and the global flags are volatile because the worker
 * thread reads them.
 */
package com.dradavex.metrics;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Process;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public API is all static and goes through one lazily created instance, so the instance fields
 * are shared by every caller and by the worker thread.
 */
public class BBBMetrics {

	public static final String FIRST_PLAY_EVENT 			= "first_play";
	public static final String INSTALL_EVENT 				= "install";
	public static final String LOCAL_NOTIFICATION 			= "local_notification";
	public static final String LOCAL_NOTIFICATION_OPEN 		= "local_notification_open";
	public static final String PLAY_EVENT 					= "play";
	public static final String PUSH_NOTIFICATION 			= "push_notification";
	public static final String PUSH_NOTIFICATION_OPEN 		= "push_notification_open";
	public static final String MUTE_EVENT 					= "device_mute";
	public static final String USER_CONSENT_EVENT 			= "user_consent";

	protected static final String APP_TAG = "BBBMetrics";

	private static BBBMetrics _metrics = null;
	/**
	 * When false, the worker skips sending regular events, which stay stored until consent
	 * returns; anonymous events are still sent.
	 */
	private static volatile boolean USER_CONSENT = true;
	/**
	 * When false, every logEvent variant returns before building any data, so nothing is queued.
	 */
	private static volatile boolean ENABLED = true;
	private static volatile boolean DEBUG_LOGGING = false;

	/**
	 * Runs the write/send loop on its own thread and owns the send schedule, so its schedule
	 * fields are only touched by that thread, except the volatile flags.
	 */
	private class MetricsWorker implements Runnable
	{
		private JSONObject _deviceInfo;
		private JSONObject _deviceInfoAnonymous;
		/**
		 * Epoch milliseconds before which no send is tried; 0 lets the next check pass at once.
		 */
		private long _nextSendTime;
		/**
		 * Consecutive failed send rounds, reset to 0 by a fully successful round and fed into the
		 * back-off.
		 */
		private long _sendFailures;
		private volatile boolean _finished;
		/**
		 * Set by flush from other threads and consumed by sendMetrics on the worker thread, hence
		 * volatile.
		 */
		private volatile boolean _sendNow;
		private Random _rand;

		private MetricsWorker()
		{
			debugLog("Created metrics worker");
			_finished = false;
			_sendNow = false;
			_nextSendTime = 0;
			_sendFailures = 0;
			_rand = new Random();
		}

		/**
		 * Each event is encoded to a string and parsed back, so the array holds JSON objects
		 * rather than quoted strings.
		 */
		private JSONArray JSONEncode(MetricsEvent[] events) throws JSONException
		{
			JSONArray jsonEvents = new JSONArray();
			for (int i = 0; i < events.length; ++i)
			{
				JSONObject event = new JSONObject(events[i].JSONEncode());
				jsonEvents.put(event);
			}
			return jsonEvents;
		}

		/**
		 * Produces {"device_info": ..., "events": [...]}; on a JSON error it logs and returns
		 * whatever was added before the failure.
		 */
		private String buildJSONPostData(MetricsEvent[] events, boolean anonymous)
		{
			JSONObject data = new JSONObject();
			try
			{
				data.put("device_info", (anonymous) ? _deviceInfoAnonymous : _deviceInfo);
				data.put("events", JSONEncode(events));
			} catch (JSONException e) {
				Log.e(APP_TAG, "Error creating JSON object for deviceInfo/EventData");
			}
			return data.toString();
		}

		/**
		 * Drains the whole queue with no per-pass limit while holding the queue lock, so logEvent
		 * callers block until every insert finishes; it runs once after the loop ends.
		 */
		private void flushEventQueue()
		{
			synchronized(_pendingEvents)
			{
				while(!_pendingEvents.isEmpty())
				{
					// write out the event
					MetricsEvent event = _pendingEvents.removeFirst();
					_db.insertEventMax(event);
				}
			}
		}

		private String getDeviceTime()
		{
			// Seconds since the epoch, taken from the millisecond clock and narrowed to int.
			return "?time=" + (int)((new Date().getTime())/1000);
		}

		/**
		 * Signs the exact body being posted: with key "k", the result is "&hash=" plus the
		 * 32-hex-digit MD5 of data+"k"; with no key the URL carries only the time.
		 */
		private String getHash(String data)
		{
			String hash = "";
			if (_key != null && !_key.isEmpty())
			{
				hash = "&hash=" + md5(data + _key);
			}
			return hash;
		}

		private JSONObject getMapAsJson(Map<String, String> deviceInfo)
		{
			JSONObject data = new JSONObject();
			try
			{
				Iterator<Map.Entry<String, String>> iter = deviceInfo.entrySet().iterator();
				Map.Entry<String, String> pairs;
				while(iter.hasNext())
				{
					pairs = iter.next();
					data.put(pairs.getKey(), pairs.getValue());
				}
			} catch (JSONException e) {
				Log.e(APP_TAG, "Error creating JSON object for map:" + e);
			}
			return data;
		}

		private long getNextSendTime(long failureCount, long interval)
		{
			// exponential back-off: the interval doubles per failure after the first, capped at 2^10
			// with +/-20% random jitter
			final long exp = Math.max(0, Math.min(10, failureCount - 1));
			final long mult = (long)Math.pow(2, exp);
			// Example: interval 60000 and 3 failures gives exp 2, mult 4, adjusted 240000, range
			// 96000, so the final delay lands between 192000 and 288000 ms; 0 or 1 failure keeps
			// mult 1, giving 48000 to 72000 ms.
			long adjusted = interval * mult;
			final long range = (long)(adjusted * 0.4);
			final long rand = (long) (_rand.nextDouble() * range);
			adjusted += rand - range/2;
			debugLog(String.format("Interval: %d  Failures: %d   Mult: %d  Range: %d    Rand: %d    Adjusted Interval: %d", interval, failureCount, mult, range, rand, adjusted));
			return System.currentTimeMillis() + adjusted;
		}

		/**
		 * Hex-encodes the digest with each byte padded to two digits (0x0a becomes "0a"); the
		 * string is converted with the platform default charset, and "" is returned if MD5 is
		 * unavailable.
		 */
		private String md5(final String unhashed)
		{
			try
			{
				final MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(unhashed.getBytes());
				final byte messageDigest[] = digest.digest();

				final StringBuffer hexString = new StringBuffer();
				for (int i=0; i<messageDigest.length; i++)
				{
					String hex = Integer.toHexString(0xFF & messageDigest[i]);
					while (hex.length() < 2)
					{
						hex = "0" + hex;
					}
					hexString.append(hex);
				}
				return hexString.toString();

			}
			catch(final NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			return "";
		}

		/**
		 * Returns true only when a send was attempted and failed; an empty table or a successful
		 * post returns false.
		 */
		private boolean sendEvents(boolean anonymous)
		{
			boolean error = false;
			// At most MAX_EVENTS_TO_SEND rows with the matching anon flag are read, and only those
			// ids are deleted later, so rows written in between are kept for the next round.
			MetricsEvent events[] = _db.getEvents(_config.MAX_EVENTS_TO_SEND, anonymous);
			if (events.length > 0) {
				String data = buildJSONPostData(events, anonymous);
				debugLog(String.format("Post Data: '%s'", data));

				if (MetricsConnection.send(_context, MetricsConnection.getURL(_game, getDeviceTime() + getHash(data)), data))
				{
					// success ... clear the events sent
					debugLog(String.format("Successfully sent %d %s metrics event(s)", events.length, (anonymous) ? "anonymous" : "regular"));
					long[] ids = new long[events.length];
					for (int i = 0; i < events.length; ++i)
					{
						ids[i] = events[i].id;
					}
					_db.clearEvents(ids);
				} else {
					// the send failed
					error = true;
				}
			}

			return error;
		}

		private void sendMetrics()
		{
			long failures = 0;

			// A flush request zeroes the schedule so the time check below passes on this pass,
			// whatever back-off was pending.
			if (_sendNow)
			{
				_sendNow = false;
				_nextSendTime = 0;
			}

			// check if the next send time has passed
			if (System.currentTimeMillis() > _nextSendTime)
			{
				// check for network connectivity
				if (!MetricsConnection.networkAvailable(_context))
				{
					debugLog("Skipping send due to unavailable network connection");
				} else {
					boolean error = false;

					if (USER_CONSENT)
					{
						debugLog("Attempting to send regular metrics");
						error = sendEvents(false);
					}

					// A failed regular send skips the anonymous batch for this round, and the
					// whole round counts as one failure.
					if (!error)
					{
						debugLog("Attempting to send anonymous metrics");
						error = sendEvents(true);
					}

					if (error)
					{
						++_sendFailures;
					} else {
						_sendFailures = 0;
					}
					failures = _sendFailures;
				}

				// without a network the back-off is not applied
				_nextSendTime = getNextSendTime(failures, _config.SEND_INTERVAL);
			}
		}

		private void sendNow()
		{
			_sendNow = true;
		}

		/**
		 * Moves at most MAX_EVENTS_TO_WRITE events per loop pass and holds the lock only to pop
		 * each one, so producers aren't blocked during the database insert; with the defaults a
		 * full queue of 200 takes 10 passes, about 10 seconds.
		 */
		private void writeEventQueue()
		{
			for (int i = 0; i < _config.MAX_EVENTS_TO_WRITE; i++)
			{
				MetricsEvent event = null;
				// grab the event while synced and exit if empty
				synchronized(_pendingEvents)
				{
					if (_pendingEvents.isEmpty())
					{
						break;
					} else {
						event = _pendingEvents.removeFirst();
					}
				}
				if (event != null)
				{
					_db.insertEventMax(event);
				}
			}
		}

		public void run()
		{
			debugLog("Starting metrics worker thread");
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			try
			{
				// Opening the database here runs onCreate or onUpgrade before the loop; a failure
				// is only logged, and later database calls catch their own errors.
				_db.getWritableDatabase();
			} catch (SQLiteException e) {
				Log.e(APP_TAG, "Unable to open metrics database", e);
			}

			// Device info is captured once per thread start, so later changes to it are not
			// reflected in sent batches.
			_deviceInfo = getMapAsJson(DeviceInfo.getInfo(_context));
			_deviceInfoAnonymous = getMapAsJson(DeviceInfo.getAnonymousInfo(_context));
			debugLog(String.format("device info: '%s'", _deviceInfo));
			debugLog(String.format("Anonymous device info: '%s'", _deviceInfoAnonymous));
			while (!_finished)
			{
				writeEventQueue();
				sendMetrics();

				// sleep
				try
				{
					// An interrupt only cuts the sleep short; the loop keeps running while
					// _finished is false.
					Thread.sleep(_config.METRICS_POLL_TIME);
				} catch (InterruptedException e) {}
			}


			// try to clean up
			flushEventQueue();

			debugLog("Stopped metrics worker thread");
		}
	}

	/**
	 * Key/values merged into every regular event; anonymous events never read them.
	 */
	private Map<String, String> _defaultEventData;
	private MetricsDB _db;
	private String _game;
	/**
	 * Producer-consumer queue between logEventInternal and the worker; every access locks this
	 * list.
	 */
	private LinkedList<MetricsEvent> _pendingEvents;
	private String _key;
	private MetricsWorker _worker;
	private Thread _thread;
	/**
	 * Holds the application context, and a non-null value marks the instance as initialized.
	 */
	private Context _context;
	private volatile MetricsConfig _config;

	/**
	 * Tuning values, with times in milliseconds; BLACK_LIST is matched against the final event
	 * name, so anonymous entries need the "anon_" prefix.
	 */
	public class MetricsConfig {
		int SHUTDOWN_TIMEOUT = 2000;
		long SEND_INTERVAL = 60000;
		int MAX_EVENTS_TO_BUFFER = 200;
		int MAX_EVENTS_TO_WRITE = 20;
		int MAX_EVENTS_TO_SEND = 25;
		int METRICS_POLL_TIME = 1000;
		Set<String> BLACK_LIST = new HashSet<String>();
	}

	/**
	 * An id of -1 marks an event not yet tied to a row; anon stores the flag as 1 or 0 to match
	 * the table column.
	 */
	private static class MetricsEvent {
		private long id;
		private long time; // in ms
		private int anon;
		private String event;
		private String data;

		/**
		 * Builds an event from a stored row, keeping its id so a successful send can delete it.
		 */
		private MetricsEvent(String event, String data, long id, long time, boolean anonymous) {
			this.event = event;
			this.data = data;
			this.id = id;
			this.time = time;
			this.anon = anonymous ? 1 : 0;
		}

		private MetricsEvent(String event, String data, boolean anonymous) {
			this.event = event;
			this.data = data;
			this.id = -1;
			this.time = 0;
			this.anon = anonymous ? 1 : 0;
		}

		/**
		 * The "time" field is rounded to the nearest second: 1234567 ms gives (1234567+500)/1000 =
		 * 1235; if the data string isn't a JSON object, the error is logged and the result lacks
		 * "data".
		 */
		private String JSONEncode()
		{
			JSONObject event = new JSONObject();
			try
			{
				event.put("event", this.event);
				event.put("time_ms", this.time);
				event.put("time", (this.time + 500)/1000);
				event.put("data", new JSONObject(this.data));
			} catch (JSONException e) {
				Log.e(APP_TAG, "Error JSON encoding metrics event", e);
			}
			return event.toString();
		}
	}

	private class MetricsDB extends SQLiteOpenHelper {

		private static final String DB_NAME = "bbb_metrics.db";
		private static final String EVENTS_TABLENAME = "events";
		private static final String ID_COL = "id";
		private static final String ANON_COL = "anon";
		private static final String EVENT_COL = "event";
		private static final String DATA_COL = "data";
		private static final String TIME_COL = "time";
		/**
		 * Raising this runs onUpgrade, which drops the table and loses every stored event.
		 */
		private static final int VERSION = 4;

		private static final String CREATE_TABLE =
		"CREATE TABLE " + EVENTS_TABLENAME + "( "+
			ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
			ANON_COL + " INTEGER NOT NULL, "+
			EVENT_COL + " TEXT NOT NULL, "+
			DATA_COL + " TEXT, "+
			TIME_COL + " INTEGER NOT NULL"+
		" )";

		private MetricsDB(Context context) {
			super(context, DB_NAME, null, VERSION);

			debugLog(String.format("Created/Opened '%s' database with version '%d'", DB_NAME,VERSION));
		}

		/**
		 * The ids are numbers, so they are inlined: {4, 7} yields "DELETE FROM events WHERE id in
		 * (4,7)"; on error the rows stay and are read again next round.
		 */
		private void clearEvents(long[] ids)
		{
			try {
				StringBuilder builder = new StringBuilder();

				builder.append("(");
				for (int i = 0; i < ids.length; i++) {
					builder.append(ids[i]);
					if (i < ids.length - 1) {
						builder.append(",");
					}
				}
				builder.append(")");


				final String query = String.format("DELETE FROM %s WHERE %s in %s",
					EVENTS_TABLENAME, ID_COL, builder.toString());

				SQLiteDatabase db = this.getWritableDatabase();
				db.execSQL(query);
			} catch (Exception e) {
				Log.e(APP_TAG, "Error clearing events", e);
			}
		}

		private void closeCursor(Cursor cursor)
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}

		/**
		 * A negative max means no LIMIT clause; the anon flag keeps regular and anonymous batches
		 * apart.
		 */
		private MetricsEvent[] getEvents(final int max, boolean anonymous)
		{
			MetricsEvent[] events = null;

			String query = String.format("SELECT * FROM %s WHERE %s = %d", EVENTS_TABLENAME, ANON_COL, (anonymous) ? 1 : 0);

			if(max >= 0) {
				query += " LIMIT " + max;
			}
			events = getEvents(query);

			return events;
		}

		/**
		 * The array is sized by the row count and filled by cursor position; on any exception it
		 * returns an empty array, which sendEvents treats as nothing to send.
		 */
		private MetricsEvent[] getEvents(String query)
		{
			MetricsEvent[] events = null;
			Cursor cursor = null;
			try
			{
				// Query
				SQLiteDatabase db = this.getReadableDatabase();
				cursor = db.rawQuery(query, null);

				events = new MetricsEvent[cursor.getCount()];
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					// build event
					MetricsEvent event = new MetricsEvent(cursor.getString(cursor.getColumnIndex(EVENT_COL)),
														  cursor.getString(cursor.getColumnIndex(DATA_COL)),
														  cursor.getLong(cursor.getColumnIndex(ID_COL)),
														  cursor.getLong(cursor.getColumnIndex(TIME_COL)),
														  cursor.getInt(cursor.getColumnIndex(ANON_COL)) != 0);

					// store in array
					events[cursor.getPosition()] = event;
					cursor.moveToNext();
				}
				// The finally block checks isClosed, so this explicit close doesn't lead to a
				// second close.
				cursor.close();
			} catch (Exception e) {
				Log.e(APP_TAG, "Unable to retrieve metrics event", e);
				events = new MetricsEvent[0];
			} finally {
				closeCursor(cursor);
			}
			return events;
		}

		/**
		 * The time column is set to the clock at write time, not when the event was logged; an
		 * event with an id overwrites that row in place and keeps its id.
		 */
		private void insertEvent(MetricsEvent event)
		{
			try
			{
				SQLiteDatabase db = this.getWritableDatabase();
				ContentValues values = new ContentValues(2);
				values.put(ANON_COL, event.anon);
				values.put(EVENT_COL, event.event);
				values.put(DATA_COL, event.data);
				values.put(TIME_COL, new Date().getTime());

				String msg;
				// An id of -1 inserts a new row; insertEventMax sets a real id when an old row is
				// to be replaced.
				if (event.id == -1)
				{
					long id = db.insert(EVENTS_TABLENAME, null, values);
					msg = String.format("Inserted '%s' into table '%s' at row %d",values.toString(),EVENTS_TABLENAME, id);
				} else {
					db.update(EVENTS_TABLENAME, values, String.format("%s = %d", ID_COL, event.id), null);
					msg = String.format("Updated '%s' in table '%s' at row %d",values.toString(),EVENTS_TABLENAME, event.id);
				}

				debugLog(msg);

			} catch (Exception e) {
				Log.e(APP_TAG, "Unable to insert metrics event", e);
			}
		}

		// insert event, overwriting the oldest event with the same name once 100 of them are stored
		private void insertEventMax(MetricsEvent event)
        {
            Cursor cursor = null;

            try {
                // if enough events to overwrite one
                if (numEvents(event.event) >= 100) {
                    String query = String.format("SELECT %s FROM %s WHERE %s = ? ORDER BY %s LIMIT 1",
                            ID_COL,
                            EVENTS_TABLENAME, EVENT_COL,
							TIME_COL);

					SQLiteDatabase db = this.getReadableDatabase();
					cursor = db.rawQuery(query, new String[] { event.event });
					cursor.moveToFirst();
					event.id = cursor.getLong(0);
					cursor.close();
				}

                insertEvent(event);

            } catch (Exception e) {
                Log.e(APP_TAG, "Unable to insert metrics event", e);
            } finally {
                closeCursor(cursor);
            }
        }

		// return number of specific events stored in the database
		private long numEvents(String event)
		{
			long count = 0;
			Cursor cursor = null;
			try
			{
				final String query = String.format("SELECT COUNT(*) FROM %s WHERE %s = ?", EVENTS_TABLENAME, EVENT_COL);
				SQLiteDatabase db = this.getReadableDatabase();
				cursor = db.rawQuery(query, new String[] { event });
				cursor.moveToFirst();
				count = cursor.getLong(0);
				cursor.close();
			} catch (Exception e) {
				Log.e(APP_TAG, "Error counting events", e);
			} finally {
				closeCursor(cursor);
			}
			return count;
		}

		/**
		 * Any error is logged and swallowed, leaving the table missing, and later queries fail
		 * into their own catch blocks.
		 */
		public void onCreate(SQLiteDatabase db)
		{
			try {
				debugLog(String.format("Creating table using query '%s'", CREATE_TABLE));
				// query to construct table
				db.execSQL(CREATE_TABLE);
			} catch (Exception e)   {
				Log.e(APP_TAG, "Unable to create metrics table", e);
			}
		}

		/**
		 * Stored events are discarded rather than migrated, and the table is rebuilt through
		 * onCreate.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			try {
				debugLog(String.format("Upgrading database '%s' from version '%d' to '%d'", DB_NAME, oldVersion, newVersion));
				//delete table if exists
				db.execSQL(String.format("DROP TABLE IF EXISTS %s", EVENTS_TABLENAME));
				onCreate(db);
			} catch (Exception e) {
				Log.e(APP_TAG, "Unable to upgrade metrics table", e);
			}
		}
	}

	// constructor is private to prevent instantiation from outside the class
	private BBBMetrics()
	{
		debugLog("Creating BBBMetrics instance");
		_defaultEventData = new HashMap<String, String>();
		_pendingEvents = new LinkedList<MetricsEvent>();
		_config = new MetricsConfig();
	}

	/**
	 * Defaults go through addJSONKeyValue, so they get the same array/object parsing; callers add
	 * their own pairs afterwards, which replace a default with the same key.
	 */
	private static void addDefaultInternal(JSONObject data) throws JSONException
	{
		BBBMetrics metrics = BBBMetrics.getInstance();
		synchronized (metrics._defaultEventData)
		{
			Iterator<Map.Entry<String, String>> iter = metrics._defaultEventData.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, String> pairs = iter.next();
				addJSONKeyValue(data, pairs.getKey(), pairs.getValue());
			}
		}
	}

	/**
	 * Chooses the JSON type from the first character, and value must be non-null because isEmpty
	 * is called on it. An empty value counts as '1' and is stored as "". A letter or digit stores
	 * a plain string. '[' or '{' is parsed, falling back to the string through the outer catch.
	 * Any other first character tries an array, then an object, then a string, so " [1]" becomes
	 * an array and "-5" stays a string.
	 */
	private static void addJSONKeyValue(JSONObject object, String key, String value) throws JSONException
	{
		char ch = value.isEmpty() ? '1' : value.charAt(0);
		if (Character.isDigit(ch) || Character.isLetter(ch))
		{
			object.put(key, value);
		} else {
			try
			{
				switch (ch)
				{
					case '[':
						object.put(key, new JSONArray(value));
						break;
					case '{':
						object.put(key, new JSONObject(value));
						break;
					default:
						// We don't know if it is suppose to be array or an object.
						try
						{
							object.put(key, new JSONArray(value));
							break;
						} catch (JSONException e) {}
						try
						{
							object.put(key, new JSONObject(value));
							break;
						} catch (JSONException e) {}
						object.put(key, value);
						break;
				}
			} catch (JSONException e) {
				object.put(key, value);
			}
		}
	}

	private void createDb()
	{
		if (_db == null)
		{
			_db = new MetricsDB(_context);
		}
	}

	protected static void debugLog(String logLine)
	{
		debugLog(APP_TAG, logLine);
	}

	protected static void debugLog(String tag, String logLine)
	{
		if (DEBUG_LOGGING) {
			Log.d(tag, logLine);
		}
	}

	/**
	 * Only asks the worker to send on its next pass, within one poll interval; it does not wait
	 * for the send.
	 */
	public static void flush()
	{
		debugLog("BBBMetrics::flush()");
		flushInternal();
	}

	private static void flushInternal()
	{
		BBBMetrics metrics = BBBMetrics.getInstance();
		// The worker exists only after init has started it.
		metrics._worker.sendNow();
	}

	/**
	 * The class lock makes concurrent first calls share one instance.
	 */
	private static BBBMetrics getInstance()
	{
		synchronized(BBBMetrics.class)
		{
			if (_metrics == null)
			{
				_metrics = new BBBMetrics();
			}
			return _metrics;
		}
	}

	/**
	 * Splits on "&" then "=", keeping only the first value part: "a=1&b&c=2=3" gives {a:"1", b:"",
	 * c:"2"}; later duplicate keys win, null gives an empty map, and nothing is URL-decoded.
	 */
	public static Map<String, String> getParamAsMap(String params){
		Map<String, String> result = new HashMap<String, String>();

		if(params != null) {
			String[] keyValues = params.split("&");
			for(String keyValue:keyValues){
				String[] parts=keyValue.split("=");
				result.put(parts[0], parts.length>1?parts[1]:"");
			}
		}
		return result;
	}

	/**
	 * Reads the game and key from application meta-data and delegates; without meta-data nothing
	 * is initialized, and a missing game string makes the delegate throw.
	 */
	public static void init(Context context)
	{
		synchronized(BBBMetrics.class)
		{
			debugLog(String.format("BBBMetrics::init()"));

			if (context == null) throw new NullPointerException("Null context");

			// Get from meta-data
			try
			{
				ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (app.metaData != null)
				{
					init(context, app.metaData.getString("artemis_game"), app.metaData.getString("artemis_key"));
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(APP_TAG, "Unable to get application meta-data", e);
				throw new NullPointerException("Null/Empty game");
			}
		}
	}

	/**
	 * Only the first successful call takes effect; later calls can't change the game, key or
	 * context, since initialized() is already true.
	 */
	public static void init(Context context, String game, String key)
	{

        synchronized(BBBMetrics.class)
        {
			debugLog(String.format("BBBMetrics::init(%s:%s)", game, key));

            if (context == null) throw new NullPointerException("Null context");

			if (game == null || game.isEmpty()) throw new NullPointerException("Null/Empty game");

			BBBMetrics metrics = BBBMetrics.getInstance();
			if (!metrics.initialized())
			{
				metrics.setGame(game);
				metrics.setKey(key);

                metrics.setContext(context);
				metrics.createDb();
                metrics.startMetrics();
			}
        }
	}

	private boolean initialized()
	{
		return (_context != null);
	}

	/**
	 * The payload is just the current defaults, copied when the call is made.
	 */
	public static void logEvent(String event)
	{
		if (!ENABLED) return;
		debugLog(String.format("BBBMetrics::logEvent(%s)", event));

		JSONObject data = new JSONObject();
		try
		{
			addDefaultInternal(data);
		} catch (JSONException e) {
			Log.e(APP_TAG, "Error during JSON encode of event", e);
		}
		logEventInternal(event, data.toString(), false);
	}
	
	public static void logEvent(String event, String key, String value)
	{
		if (!ENABLED) return;
		debugLog(String.format("BBBMetrics::logEvent(%s, %s, %s)", event, key, value));
		JSONObject data = new JSONObject();
		try
		{
			addDefaultInternal(data);
			addJSONKeyValue(data, key, value);
		} catch (JSONException e) {
			Log.e(APP_TAG, "Error during JSON encode of event", e);
		}
		logEventInternal(event, data.toString(), false);
	}
	
	public static void logEvent(String event, Map<String, String> keyValues)
	{
		if (!ENABLED) return;
		debugLog(String.format("BBBMetrics::logEvent(%s, ...)", event));
        JSONObject data = new JSONObject();
        try
        {
            addDefaultInternal(data);
            for (Map.Entry<String, String> pairs : keyValues.entrySet())
            {
                addJSONKeyValue(data, pairs.getKey(), pairs.getValue());
            }
        } catch (JSONException e) {
            Log.e(APP_TAG, "Error during JSON encode of event", e);
        }
        logEventInternal(event, data.toString(), false);
	}

	/**
	 * Anonymous events carry no defaults, and the "anon_" prefix is added before the blacklist
	 * check.
	 */
	public static void logEventAnonymous(String event)
	{
		if (!ENABLED) return;
		debugLog(String.format("BBBMetrics::logEventAnonymous(%s)", event));

		JSONObject data = new JSONObject();
		logEventInternal("anon_" + event, data.toString(), true);
	}

	public static void logEventAnonymous(String event, String key, String value)
	{
		if (!ENABLED) return;
		debugLog(String.format("BBBMetrics::logEventAnonymous(%s, %s, %s)", event, key, value));
		JSONObject data = new JSONObject();
		try
		{
			addJSONKeyValue(data, key, value);
		} catch (JSONException e) {
			Log.e(APP_TAG, "Error during JSON encode of event", e);
		}
		logEventInternal("anon_" + event, data.toString(), true);
	}

	public static void logEventAnonymous(String event, Map<String, String> keyValues)
	{
		if (!ENABLED) return;
		debugLog(String.format("BBBMetrics::logEventAnonymous(%s, ...)", event));
		JSONObject data = new JSONObject();
		try
		{
			for (Map.Entry<String, String> pairs : keyValues.entrySet())
			{
				addJSONKeyValue(data, pairs.getKey(), pairs.getValue());
			}
		} catch (JSONException e) {
			Log.e(APP_TAG, "Error during JSON encode of event", e);
		}
		logEventInternal("anon_" + event, data.toString(), true);
	}

	/**
	 * Blacklisted names are dropped, and once the queue holds MAX_EVENTS_TO_BUFFER events (200 by
	 * default), new events are dropped with a warning until the worker drains some.
	 */
	private static void logEventInternal(String event, String data, boolean anonymous)
	{
		BBBMetrics metrics = BBBMetrics.getInstance();
		synchronized (metrics._pendingEvents)
		{
			if (metrics._config.BLACK_LIST.contains(event)) {
				// drop blacklisted events
				debugLog("Dropping black listed event: " + event);
				return;
			}

			// drop events if max reached
			if (metrics._pendingEvents.size() >= metrics._config.MAX_EVENTS_TO_BUFFER)
			{
                Log.w(APP_TAG, String.format("MAX EVENTS queued ... Dropping event %s", event));
            }
			else {
                metrics._pendingEvents.add(new MetricsEvent(event, data, anonymous));
            }
		}
	}

	/**
	 * Both lifecycle hooks only log; they don't start, pause or flush the worker.
	 */
	public static void onStart(Context context)
	{
		synchronized(BBBMetrics.class)
		{
			debugLog("BBBMetrics::onStart()");
		}
	}

	public static void onStop()
	{
		synchronized(BBBMetrics.class)
		{
			debugLog("BBBMetrics::onStop()");
		}
	}

	private void setContext(Context context)
	{
		// The application context lives as long as the process, so the singleton doesn't keep a
		// caller's activity alive.
		_context = context.getApplicationContext();
	}

	public static void setDebugLogging(boolean enabled)
	{
		DEBUG_LOGGING = enabled;
	}

	/**
	 * A null or empty value removes the key, so defaults can't hold empty strings.
	 */
	public static void setDefaultEventData(String key, String value)
	{
		debugLog(String.format("BBBMetrics::setDefaultEventData(%s, %s)", key,value));
		if (key == null || key.isEmpty())
		{
			Log.e(APP_TAG, "Empty key for default event data");
		} else {
			setDefaultEventDataInternal(key, value);
		}
	}

	private static void setDefaultEventDataInternal(String key, String value) {
		BBBMetrics metrics = BBBMetrics.getInstance();
		synchronized (metrics._defaultEventData)
		{
			if ( value == null || value.isEmpty())
			{
				metrics._defaultEventData.remove(key);
			} else {
				metrics._defaultEventData.put(key, value);
			}
		}
	}

	private void setGame(String game)
	{
		_game = game;
	}

	private void setKey(String key)
	{
		_key = key;
	}

	/**
	 * Takes effect on the worker's next send round; regular events keep being queued and stored
	 * while consent is off.
	 */
	public static void setUserConsent(boolean consent)
	{
		debugLog("User consent set to: " + consent);
		USER_CONSENT = consent;
	}

	/**
	 * The null check keeps it to one worker thread per instance.
	 */
	private void startMetrics()
	{
		if (_thread == null)
		{
			_worker = new MetricsWorker();
			_thread = new Thread(_worker);
			_thread.start();
		}
	}
}
