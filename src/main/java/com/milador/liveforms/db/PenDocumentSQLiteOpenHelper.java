/*
 * Stores pen-written form documents in an SQLite database and loads them back as domain objects.
 * One shared helper opens a single writable connection when it is built, and every write and read
 * goes through that connection. Writing a document upserts its penDocuments row first, then uses
 * the resulting id to upsert its strokes collection, attachments, location and server message
 * rows. Reading walks all documents newest first, attaches each one's child rows through the load
 * and cursor-mapping methods, and deletes any document that has no strokes collection. Enums are
 * stored as ordinals and dates as epoch milliseconds.
 */
package com.milador.liveforms.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.milador.liveforms.IStrokesCollection;
import com.milador.liveforms.milador.MiladorStrokesCollection;

import java.util.ArrayList;
import java.util.Date;

public class PenDocumentSQLiteOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = "PenDocumentSQLiteOpenHelper"; //$NON-NLS-1$
	private static final String DATABASE_NAME = "formidable.db"; //$NON-NLS-1$
	/**
	 * Raising this number makes the framework call onUpgrade on existing databases, so each new
	 * version needs a matching step there, and the same change in the CREATE strings so that fresh
	 * installs end up with the same schema.
	 */
	private static final int DATABASE_VERSION = 5;
	/**
	 * Process-wide instance, built lazily in getInstance and never released.
	 */
	private static PenDocumentSQLiteOpenHelper instance = null;
	/**
	 * Writable connection opened once in the constructor and shared by every read and write method
	 * below; the load methods also receive it as a parameter.
	 */
	private SQLiteDatabase db = null;

	//@formatter:off
	private static final String CREATE_TABLE_PENDOCUMENTS = 
			"CREATE TABLE "
			+ PenDocument.TABLE_NAME
			+ " ("
			+ PenDocument._ID
				+  " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ PenDocument.COLUMN_STATUS	
				+ " INTEGER NOT NULL, "
			+ PenDocument.COLUMN_FORMIDABLE_ID 
				+ " INTEGER, "
			+ PenDocument.COLUMN_NAME 
				+ " VARCHAR(128), "
			+ PenDocument.COLUMN_DATE 
				+ " INTEGER, "
			+ PenDocument.COLUMN_RETRYTIME
				+ " INTEGER, "
			+ PenDocument.COLUMN_SUBMITCOUNT
				+ " INTEGER, "
			+ PenDocument.COLUMN_PAGEADDRESS
				+ " VARCHAR(20), "
			+ PenDocument.COLUMN_UNSAVED_VALUES
				+ " TEXT, "
			+ PenDocument.COLUMN_MESSAGE 
				+ " TEXT"
			+ ");";
	/**
	 * Each strokes collection row points at its owning document; the loader reads only the first
	 * matching row, so in practice there is one per document.
	 */
	private static final String CREATE_TABLE_STROKESCOLLECTION = 
			"CREATE TABLE " 
			+ StrokesCollection.TABLE_NAME
			+ " (" 
			+ StrokesCollection._ID 
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ StrokesCollection.COLUMN_PENDOCUMENT_ID 
				+ " INTEGER REFERENCES " + PenDocument.TABLE_NAME + "(" + PenDocument._ID + ") ON DELETE CASCADE, "
			+ StrokesCollection.COLUMN_NAME
				+ " VARCHAR(128), " 
			+ StrokesCollection.COLUMN_STROKEFORMAT
				// Refers to IStrokesCollection.StrokeFormat
				+ " INTEGER NOT NULL, " 
			+ StrokesCollection.COLUMN_STATUS
				// Refers to IStrokesCollection.Status
				+ " INTEGER NOT NULL, "
			+ StrokesCollection.COLUMN_FILE 
				+ " VARCHAR(256) " 
			+ ");";
	/**
	 * Sessions belong to a strokes collection rather than to a document, so a cascade from a
	 * document reaches them only through the strokesCollection row.
	 */
	private static final String CREATE_TABLE_STROKESSESSION = 
			"CREATE TABLE " 
					+ StrokesSession.TABLE_NAME
					+ " (" 
					+ StrokesSession._ID 
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ StrokesSession.COLUMN_STROKESCOLLECTION_ID 
						+ " INTEGER REFERENCES " + StrokesCollection.TABLE_NAME + "(" + StrokesCollection._ID + ") ON DELETE CASCADE, "
					+ StrokesSession.COLUMN_STATUS
						+ " INTEGER NOT NULL, "
					+ StrokesSession.COLUMN_PAGEADDRESS
						+ " VARCHAR(20), "
					+ StrokesSession.COLUMN_PEN_ID
						+ " VARCHAR(20), "					
					+ StrokesSession.COLUMN_FILE 
							+ " VARCHAR(256) " 
					+ ");";
	/**
	 * The type column is here for fresh installs; databases from before version 5 get it through
	 * onUpgrade, and their existing rows keep a null type.
	 */
	private static final String CREATE_TABLE_ATTACHMENTS = 
			"CREATE TABLE " 
					+ Attachment.TABLE_NAME
					+ " (" 
					+ Attachment._ID 
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Attachment.COLUMN_STATUS
						// Refers to Attachment.Status
						+ " INTEGER NOT NULL, " 
					+ Attachment.COLUMN_PENDOCUMENT_ID 
						+ " INTEGER REFERENCES " + PenDocument.TABLE_NAME + "(" + PenDocument._ID + ") ON DELETE CASCADE, "
					+ Attachment.COLUMN_NAME
						+ " VARCHAR(256), " 
					+ Attachment.COLUMN_FILE
						+ " VARCHAR(256), "
					+ Attachment.COLUMN_MIMETYPE 
						+ " VARCHAR(128), "
					+ Attachment.COLUMN_THUMBNAIL
						+ " VARCHAR(256), "
					+ Attachment.COLUMN_TYPE
						+ " INTEGER, "
					+ Attachment.COLUMN_RETRYTIME 
						+ " INTEGER "						
					+ ");";
	/**
	 * Longitude, latitude and accuracy are declared INTEGER, but SQLite's integer affinity stores
	 * a non-integral double as REAL, so fractional coordinates survive and getDouble reads them
	 * back.
	 */
	private static final String CREATE_TABLE_LOCATION = "CREATE TABLE " + 
			Location.TABLE_NAME + " (" + 
			Location._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			Location.COLUMN_PENDOCUMENT_ID + " INTEGER REFERENCES " + PenDocument.TABLE_NAME + "(" + PenDocument._ID + ") ON DELETE CASCADE, " + 
			Location.COLUMN_LONGITUDE + " INTEGER, " +
			Location.COLUMN_LATITUDE + " INTEGER, " + 
			Location.COLUMN_TIME + " INTEGER, " + 
			Location.COLUMN_ACCURACY + " INTEGER, " +
			Location.COLUMN_PROVIDER + " VARCHAR(256) " +
			");"; 
	/**
	 * Holds the server's reply for a document; only the first row per document is loaded back.
	 */
	private static final String CREATE_TABLE_SERVER_MESSAGE = "CREATE TABLE " + 
			ServerMessage.TABLE_NAME + " (" + 
			ServerMessage._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			ServerMessage.COLUMN_PENDOCUMENT_ID + " INTEGER REFERENCES " + PenDocument.TABLE_NAME + "(" + PenDocument._ID + ") ON DELETE CASCADE, " + 
			ServerMessage.COLUMN_MESSAGE + " VARCHAR(256), " +
			ServerMessage.COLUMN_MIMETYPE + " VARCHAR(128) " +
			");"; 
	//@formatter:on

	public static synchronized PenDocumentSQLiteOpenHelper getInstance(Context context) {
		// The check and the assignment sit inside a synchronized method, so concurrent first calls
		// still build just one helper.
		if (instance == null) {
			// The application context is kept instead of the caller's, so the singleton does not
			// keep an activity or service alive.
			instance = new PenDocumentSQLiteOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	private PenDocumentSQLiteOpenHelper(Context context) {

		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Opening the database here triggers onCreate or onUpgrade right away, during the first
		// getInstance call, and that call throws if the database cannot be opened.
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the full version 5 schema in one go; onUpgrade is not called for a newly created
		// database.
		db.execSQL(CREATE_TABLE_PENDOCUMENTS);
		db.execSQL(CREATE_TABLE_STROKESCOLLECTION);
		db.execSQL(CREATE_TABLE_STROKESSESSION);
		db.execSQL(CREATE_TABLE_ATTACHMENTS);
		db.execSQL(CREATE_TABLE_LOCATION);
		db.execSQL(CREATE_TABLE_SERVER_MESSAGE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version "
				+ oldVersion + " to "
				+ newVersion);
		// The steps are separate ifs with no else, so a database several versions behind runs
		// every later step in order. For example, oldVersion 3 skips the first two blocks and runs
		// the version 4 and version 5 steps.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE " + PenDocument.TABLE_NAME + " ADD COLUMN " + PenDocument.COLUMN_UNSAVED_VALUES + " TEXT");
		}
				
		if (oldVersion < 3) {
			// Drops a table that the current schema does not define; IF EXISTS keeps the step from
			// failing when that table is absent.
			db.execSQL("DROP TABLE IF EXISTS historyMessages");
			db.execSQL("ALTER TABLE " + PenDocument.TABLE_NAME + " ADD COLUMN " + PenDocument.COLUMN_MESSAGE + " TEXT");
		}
		
		if (oldVersion < 4) {			
			// Reuses the current CREATE string, so any later change to that string also changes
			// what this step builds.
			db.execSQL(CREATE_TABLE_STROKESSESSION );
		}
		
		if (oldVersion < 5) {			
			// Existing attachment rows get a null type, which cursorToAttachment reads back as
			// ordinal 0.
			db.execSQL("ALTER TABLE " + Attachment.TABLE_NAME + " ADD COLUMN " + Attachment.COLUMN_TYPE + " INTEGER");
		}

	}

	/**
	 * Drops all six tables and rebuilds them through onCreate, so every stored row is lost.
	 */
	private void dropAllTables(SQLiteDatabase db) {

		db.execSQL("DROP TABLE IF EXISTS " + PenDocument.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + StrokesCollection.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + StrokesSession.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + Attachment.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + Location.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ServerMessage.TABLE_NAME);

		onCreate(db);
	}

	// PenDocument database routines

	public void createOrUpdate(com.milador.liveforms.PenDocument penDocument) {

		ContentValues values = new ContentValues();
		// An id of -1 marks an object that has no row yet. Leaving _id out lets AUTOINCREMENT
		// assign one, while a known id makes replace overwrite the row with that id.
		if (penDocument.getId() != -1) {
			values.put(PenDocument._ID, penDocument.getId());
		}
		// Status is stored as its enum ordinal, so reordering the enum constants changes what the
		// stored rows mean.
		values.put(PenDocument.COLUMN_STATUS, penDocument.getStatus().ordinal());
		values.put(PenDocument.COLUMN_FORMIDABLE_ID, penDocument.getFormidableId());
		values.put(PenDocument.COLUMN_NAME, penDocument.getName());
		// getDate and getRetryTime must be non-null here; both are stored as epoch milliseconds.
		values.put(PenDocument.COLUMN_DATE, penDocument.getDate().getTime());
		values.put(PenDocument.COLUMN_RETRYTIME, penDocument.getRetryTime().getTime());
		values.put(PenDocument.COLUMN_SUBMITCOUNT, penDocument.getSubmitCount());
		values.put(PenDocument.COLUMN_PAGEADDRESS, penDocument.getFirstPage());
		values.put(PenDocument.COLUMN_UNSAVED_VALUES, penDocument.getUnsavedValues());
		values.put(PenDocument.COLUMN_MESSAGE, penDocument.getMessage());


		// Inserting Row
		long docId = db.replaceOrThrow(PenDocument.TABLE_NAME, null, values);
		// replaceOrThrow throws on failure instead of returning -1, so the id set here is a real
		// row id before any child row uses it. For example, a new document with id -1 might come
		// back as 7, and every child row below is then written with penDocument_id 7.
		penDocument.setId(docId);
		long penDocumentId = penDocument.getId();
		// The strokes collection must be non-null, because the called method reads its id at once.
		createOrUpdate(penDocumentId, penDocument.getStrokesCollection());
		// Each attachment in the list is upserted separately; stored attachment rows for this
		// document that are no longer in the list are left as they are.
		for (com.milador.liveforms.Attachment attachment : penDocument.getAttachments()) {
			createOrUpdate(penDocumentId, attachment);
		}
		// Location and server message are optional and are written only when present; a null
		// leaves any older stored row in place.
		if (penDocument.getLocation() != null) {
			createOrUpdate(penDocumentId, penDocument.getLocation());
		}
		if (penDocument.getServerMessage() != null) {
			createOrUpdate(penDocumentId, penDocument.getServerMessage());
		}

	}

	public void createOrUpdate(long penDocumentId, IStrokesCollection strokesCollection) {

		ContentValues values = new ContentValues();
		// Same -1 rule as for the document: with no id a new row is inserted, and with a known id
		// that row is replaced.
		if (strokesCollection.getId() != -1) {
			values.put(StrokesCollection._ID, strokesCollection.getId());
		}
		values.put(StrokesCollection.COLUMN_PENDOCUMENT_ID, penDocumentId);
		values.put(StrokesCollection.COLUMN_NAME, strokesCollection.getName());
		values.put(StrokesCollection.COLUMN_STROKEFORMAT, strokesCollection.getStrokeFormat().ordinal());
		values.put(StrokesCollection.COLUMN_STATUS, strokesCollection.getStatus().ordinal());
		values.put(StrokesCollection.COLUMN_FILE, strokesCollection.getFile());

		// Inserting Row
		long insertId = db.replace(StrokesCollection.TABLE_NAME, null, values);
		// Unlike replaceOrThrow, replace returns -1 on failure, and that -1 is stored as the id,
		// so the next save inserts a fresh row.
		strokesCollection.setId(insertId);

	}

	public void createOrUpdate(long penDocumentId, com.milador.liveforms.Attachment attachment) {

		ContentValues values = new ContentValues();
		if (attachment.getId() != -1) {
			values.put(Attachment._ID, attachment.getId());
		}
		values.put(Attachment.COLUMN_PENDOCUMENT_ID, penDocumentId);
		values.put(Attachment.COLUMN_FILE, attachment.getFile());
		values.put(Attachment.COLUMN_MIMETYPE, attachment.getMimeType());
		values.put(Attachment.COLUMN_THUMBNAIL, attachment.getThumbNail());
		values.put(Attachment.COLUMN_STATUS, attachment.getStatus().ordinal());
		values.put(Attachment.COLUMN_NAME, attachment.getName());
		values.put(Attachment.COLUMN_RETRYTIME, attachment.getRetryTime().getTime());
		// getType must be non-null; its ordinal fills the column added in version 5.
		values.put(Attachment.COLUMN_TYPE, attachment.getType().ordinal());

		// Inserting Row
		long insertId = db.replace(Attachment.TABLE_NAME, null, values);
		attachment.setId(insertId);

	}

	public void createOrUpdate(long penDocumentId, android.location.Location location) {

		// delete old stored location
		String whereClause = Location.COLUMN_PENDOCUMENT_ID + "=?";
		String[] whereArgs = { String.valueOf(penDocumentId) };
		// Removes every location row for the document first, so at most one location is kept per
		// document and the location object needs no id.
		db.delete(Location.TABLE_NAME, whereClause, whereArgs);

		ContentValues values = new ContentValues();
		values.put(Location.COLUMN_PENDOCUMENT_ID, penDocumentId);
		values.put(Location.COLUMN_LONGITUDE, location.getLongitude());
		values.put(Location.COLUMN_LATITUDE, location.getLatitude());
		values.put(Location.COLUMN_TIME, location.getTime());
		values.put(Location.COLUMN_ACCURACY, location.getAccuracy());
		values.put(Location.COLUMN_PROVIDER, location.getProvider());
		// The returned row id is not kept, because the location object carries no id.
		db.replace(Location.TABLE_NAME, null, values);

	}

	public void createOrUpdate(long penDocumentId, com.milador.liveforms.ServerMessage serverMessage) {

		ContentValues values = new ContentValues();
		// Same -1 rule as above; a message with a known id overwrites its own row.
		if (serverMessage.getId() != -1) {
			values.put(ServerMessage._ID, serverMessage.getId());
		}
		values.put(ServerMessage.COLUMN_PENDOCUMENT_ID, penDocumentId);
		values.put(ServerMessage.COLUMN_MESSAGE, serverMessage.getMessage());
		values.put(ServerMessage.COLUMN_MIMETYPE, serverMessage.getMimeType());
		

		// Inserting Row
		long insertId = db.replace(ServerMessage.TABLE_NAME, null, values);
		serverMessage.setId(insertId);

	}

	public void deletePenDocument(com.milador.liveforms.PenDocument penDocument) {
		// Public entry point that uses the shared connection.
		deletePenDocument(penDocument, db);
	}

	private void deletePenDocument(com.milador.liveforms.PenDocument penDocument, SQLiteDatabase db) {

		String table = PenDocument.TABLE_NAME;
		String whereClause = PenDocument._ID + "=?";
		String[] whereArgs = { String.valueOf(penDocument.getId()) };
		// Deletes only the penDocuments row with this id; rows in the child tables are tied to it
		// only through their ON DELETE CASCADE references.
		db.delete(table, whereClause, whereArgs);

	}

	public ArrayList<com.milador.liveforms.PenDocument> getPenDocuments() {

		// Newest documents come first, ordered by the stored epoch milliseconds.
		String orderBy = PenDocument.COLUMN_DATE + " DESC";
		ArrayList<com.milador.liveforms.PenDocument> penDocuments = new ArrayList<com.milador.liveforms.PenDocument>();
		// Documents found without a strokes collection are collected here and deleted after the
		// walk instead of being returned.
		ArrayList<com.milador.liveforms.PenDocument> corruptPenDocuments = new ArrayList<com.milador.liveforms.PenDocument>();
		Cursor cursor = db.query(PenDocument.TABLE_NAME, null, null, null, null, null, orderBy);

		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop body
		// never runs and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			com.milador.liveforms.PenDocument penDocument = cursorToPenDocument(cursor);
			// Each document costs four more queries, one per child table, and they run while the
			// outer cursor is still open.
			loadStrokesCollection(db, penDocument);
			loadAttachments(db, penDocument);
			loadLocation(db, penDocument);
			loadServerMessage(db, penDocument);			
			// A document with no strokes collection row is skipped and queued for deletion, so the
			// returned list holds no document whose getStrokesCollection is null.
			if (penDocument.getStrokesCollection() == null) {
				// This PenDocument has no StrokesCollection.
				// The document should be removed!
				corruptPenDocuments.add(penDocument);
				cursor.moveToNext();
				continue;
			}
			penDocuments.add(penDocument);
			cursor.moveToNext();
		}

		// Make sure to close the cursor
		cursor.close();
		
		// Delete corrupt documents
		for (com.milador.liveforms.PenDocument penDocument : corruptPenDocuments) {
			// Deletion runs only after the cursor is closed, so rows are not removed from the
			// table while it is still being walked.
			deletePenDocument(penDocument);
		}

		return penDocuments;
	}

	private void loadStrokesCollection(SQLiteDatabase db, com.milador.liveforms.PenDocument penDocument) {

		String[] selectionArgs = { Long.toString(penDocument.getId()) };
		String selection = StrokesCollection.COLUMN_PENDOCUMENT_ID + "=?";
		Cursor cursor = db.query(StrokesCollection.TABLE_NAME, null, selection, selectionArgs, null, null, null);
		cursor.moveToFirst();
		// Only the first matching row is used; the query has no ordering, so when several rows
		// match, SQLite decides which one comes first.
		if (!cursor.isAfterLast()) {
			IStrokesCollection strokesCollection = cursorToStrokesCollection(cursor);
			penDocument.setStrokesCollection(strokesCollection);
		}

		// StrokesCollection stays unset if no row was found

		// Make sure to close the cursor
		cursor.close();

	}

	private void loadAttachments(SQLiteDatabase db, com.milador.liveforms.PenDocument penDocument) {

		String[] selectionArgs = { Long.toString(penDocument.getId()) };
		String selection = Attachment.COLUMN_PENDOCUMENT_ID + "=?";
		Cursor cursor = db.query(Attachment.TABLE_NAME, null, selection, selectionArgs, null, null, null);
		cursor.moveToFirst();
		// Every attachment row for the document is added, in the order SQLite returns them.
		while (!cursor.isAfterLast()) {
			com.milador.liveforms.Attachment attachment = cursorToAttachment(cursor);
			penDocument.addAttachment(attachment);
			cursor.moveToNext();
		}

		// Make sure to close the cursor
		cursor.close();

	}

	private void loadLocation(SQLiteDatabase db, com.milador.liveforms.PenDocument penDocument) {

		String[] selectionArgs = { Long.toString(penDocument.getId()) };
		String selection = Location.COLUMN_PENDOCUMENT_ID + "=?";
		Cursor cursor = db.query(Location.TABLE_NAME, null, selection, selectionArgs, null, null, null);
		cursor.moveToFirst();
		// At most one location is expected, because createOrUpdate deletes older rows before
		// inserting.
		if (!cursor.isAfterLast()) {
			android.location.Location location = cursorToLocation(cursor);
			penDocument.setLocation(location);
		}

		// Make sure to close the cursor
		cursor.close();

	}
	
	private void loadServerMessage(SQLiteDatabase db, com.milador.liveforms.PenDocument penDocument) {

		String[] selectionArgs = { Long.toString(penDocument.getId()) };
		String selection = ServerMessage.COLUMN_PENDOCUMENT_ID + "=?";
		Cursor cursor = db.query(ServerMessage.TABLE_NAME, null, selection, selectionArgs, null, null, null);
		cursor.moveToFirst();
		// Only the first server message row is attached, and the query has no ordering.
		if (!cursor.isAfterLast()) {
			com.milador.liveforms.ServerMessage serverMessage = cursorToServerMessage(cursor);
			penDocument.setServerMessage(serverMessage);
		}

		// Make sure to close the cursor
		cursor.close();

	}

	private com.milador.liveforms.PenDocument cursorToPenDocument(Cursor cursor) {

		com.milador.liveforms.PenDocument penDocument = new com.milador.liveforms.PenDocument();
		// Only _id uses getColumnIndexOrThrow; the other columns use getColumnIndex, which returns
		// -1 for a missing column instead of throwing.
		long id = cursor.getLong(cursor.getColumnIndexOrThrow(PenDocument._ID));
		penDocument.setId(id);
		int status = cursor.getInt(cursor.getColumnIndex(PenDocument.COLUMN_STATUS));
		// Maps the stored ordinal back to the enum; a value outside the enum's range throws
		// ArrayIndexOutOfBoundsException.
		penDocument.setStatus(com.milador.liveforms.PenDocument.Status.values()[status]);
		penDocument.setFormidableId(cursor.getInt(cursor.getColumnIndex(PenDocument.COLUMN_FORMIDABLE_ID)));
		penDocument.setName(cursor.getString(cursor.getColumnIndex(PenDocument.COLUMN_NAME)));
		// A null date column reads as 0 from an SQLite cursor, which gives a Date at the start of
		// the epoch rather than null.
		penDocument.setDate(new Date(cursor.getLong(cursor.getColumnIndex(PenDocument.COLUMN_DATE))));
		penDocument.setRetryTime(new Date(cursor.getLong(cursor.getColumnIndex(PenDocument.COLUMN_RETRYTIME))));
		penDocument.setSubmitCount(cursor.getInt(cursor.getColumnIndex(PenDocument.COLUMN_SUBMITCOUNT)));
		penDocument.setFirstPage(cursor.getString(cursor.getColumnIndex(PenDocument.COLUMN_PAGEADDRESS)));
		penDocument.setUnsavedValues(cursor.getString(cursor.getColumnIndex(PenDocument.COLUMN_UNSAVED_VALUES)));
		penDocument.setMessage(cursor.getString(cursor.getColumnIndex(PenDocument.COLUMN_MESSAGE)));
		return penDocument;
	}

	private IStrokesCollection cursorToStrokesCollection(Cursor cursor) {

		// The stored format ordinal is mapped straight through values(), so an out-of-range value
		// throws here.
		IStrokesCollection.StrokeFormat strokesFormat = IStrokesCollection.StrokeFormat.values()[cursor.getInt(cursor.getColumnIndex(StrokesCollection.COLUMN_STROKEFORMAT))];
		int status = cursor.getInt(cursor.getColumnIndex(StrokesCollection.COLUMN_STATUS));

		// The row is always rebuilt as an MiladorStrokesCollection, whatever stroke format it
		// records.
		MiladorStrokesCollection strokesCollection = new MiladorStrokesCollection();
		strokesCollection.setStrokeFormat(strokesFormat);
		strokesCollection.setId(cursor.getLong(cursor.getColumnIndexOrThrow(StrokesCollection._ID)));
		strokesCollection.setName(cursor.getString(cursor.getColumnIndex(StrokesCollection.COLUMN_NAME)));
		strokesCollection.setStatus(IStrokesCollection.Status.values()[status]);
		strokesCollection.setFile(cursor.getString(cursor.getColumnIndex(StrokesCollection.COLUMN_FILE)));
		// Every loaded collection gets progress 100, whatever its stored status.
		strokesCollection.setProgress(100);
		return strokesCollection;

	}

	private com.milador.liveforms.Attachment cursorToAttachment(Cursor cursor) {

		com.milador.liveforms.Attachment attachment = new com.milador.liveforms.Attachment();
		// Rows upgraded from before version 5 have a null type, which getInt reads as 0, so they
		// map to the first Type constant.
		attachment.setType(com.milador.liveforms.Attachment.Type.values()[cursor.getInt(cursor.getColumnIndex(Attachment.COLUMN_TYPE))]);
		long id = cursor.getLong(cursor.getColumnIndexOrThrow(Attachment._ID));
		attachment.setId(id);
		int status = cursor.getInt(cursor.getColumnIndex(Attachment.COLUMN_STATUS));
		attachment.setStatus(com.milador.liveforms.Attachment.Status.values()[status]);
		attachment.setName(cursor.getString(cursor.getColumnIndex(Attachment.COLUMN_NAME)));
		attachment.setRetryTime(new Date(cursor.getLong(cursor.getColumnIndex(Attachment.COLUMN_RETRYTIME))));
		attachment.setFile(cursor.getString(cursor.getColumnIndex(Attachment.COLUMN_FILE)));
		attachment.setMimeType(cursor.getString(cursor.getColumnIndex(Attachment.COLUMN_MIMETYPE)));
		// Barcode attachments never get a thumbnail set, even when the column holds a value.
		if (attachment.getType() != com.milador.liveforms.Attachment.Type.BARCODE) {
			attachment.setThumbNail(cursor.getString(cursor.getColumnIndex(Attachment.COLUMN_THUMBNAIL)));
		}
		return attachment;

	}

	private android.location.Location cursorToLocation(Cursor cursor) {

		// The stored provider string becomes the provider name of the rebuilt Location.
		android.location.Location location = new android.location.Location(
				cursor.getString(cursor.getColumnIndex(Location.COLUMN_PROVIDER)));
		location.setLongitude(cursor.getDouble(cursor.getColumnIndex(Location.COLUMN_LONGITUDE)));
		location.setLatitude(cursor.getDouble(cursor.getColumnIndex(Location.COLUMN_LATITUDE)));
		location.setTime(cursor.getLong(cursor.getColumnIndex(Location.COLUMN_TIME)));
		// Accuracy is read as a float, the type that Location.setAccuracy takes.
		location.setAccuracy(cursor.getFloat(cursor.getColumnIndex(Location.COLUMN_ACCURACY)));
		return location;

	}
	
	private com.milador.liveforms.ServerMessage cursorToServerMessage(Cursor cursor) {

		String message = cursor.getString(cursor.getColumnIndex(ServerMessage.COLUMN_MESSAGE));
		String mimeType = cursor.getString(cursor.getColumnIndex(ServerMessage.COLUMN_MIMETYPE));
		com.milador.liveforms.ServerMessage serverMessage = new com.milador.liveforms.ServerMessage(message, mimeType); 
		int id = cursor.getInt(cursor.getColumnIndexOrThrow(ServerMessage._ID));
		serverMessage.setId(id);
		return serverMessage;

	}

	/**
	 * Column names for the attachments table; _ID comes from BaseColumns.
	 */
	public static abstract class Attachment implements BaseColumns {

		public static final String TABLE_NAME = "attachments";
		public static final String COLUMN_PENDOCUMENT_ID = "penDocument_id";
		public static final String COLUMN_STATUS = "status";
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_FILE = "file";
		public static final String COLUMN_MIMETYPE = "mimeType";
		public static final String COLUMN_THUMBNAIL = "thumbnail";
		public static final String COLUMN_RETRYTIME = "retryTime";
		public static final String COLUMN_TYPE = "type";

	}

	/**
	 * Column names for the penDocuments table, which every table except strokesSession references
	 * directly.
	 */
	public static abstract class PenDocument implements BaseColumns {

		public static final String TABLE_NAME = "penDocuments";
		public static final String COLUMN_STATUS = "status";
		public static final String COLUMN_FORMIDABLE_ID = "formidableId";
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_PAGEADDRESS = "pageAddress";
		public static final String COLUMN_DATE = "date";
		public static final String COLUMN_RETRYTIME = "retryTime";
		public static final String COLUMN_SUBMITCOUNT = "submitCount";
		public static final String COLUMN_MESSAGE = "message";
		public static final String COLUMN_UNSAVED_VALUES = "unsavedValues";

	}

	/**
	 * Column names for the strokesCollection table.
	 */
	public static abstract class StrokesCollection implements BaseColumns {

		public static final String TABLE_NAME = "strokesCollection";
		public static final String COLUMN_PENDOCUMENT_ID = "penDocument_id";
		public static final String COLUMN_STROKEFORMAT = "strokeFormat";
		public static final String COLUMN_STATUS = "status";
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_FILE = "file";

	}

	/**
	 * Column names for the strokesSession table, whose rows reference strokesCollection rather
	 * than penDocuments.
	 */
	public static abstract class StrokesSession implements BaseColumns {

		public static final String TABLE_NAME = "strokesSession";
		public static final String COLUMN_STROKESCOLLECTION_ID = "strokesCollection_id";
		public static final String COLUMN_PAGEADDRESS = "pageAddress";
		public static final String COLUMN_PEN_ID = "penId";
		public static final String COLUMN_STATUS = "status";
		public static final String COLUMN_FILE = "file";

	}

	/**
	 * The coordinate, time, accuracy and provider columns are private, so only this helper can
	 * build queries on them.
	 */
	public static abstract class Location implements BaseColumns {

		public static final String TABLE_NAME = "locations";
		public static final String COLUMN_PENDOCUMENT_ID = "penDocument_id";
		private static final String COLUMN_LONGITUDE = "longitude";
		private static final String COLUMN_LATITUDE = "latitude";
		private static final String COLUMN_TIME = "time";
		private static final String COLUMN_ACCURACY = "accuracy";
		private static final String COLUMN_PROVIDER = "provider";

	}
	/**
	 * Column names for the serverMessages table.
	 */
	public static abstract class ServerMessage implements BaseColumns {

		public static final String TABLE_NAME = "serverMessages";
		public static final String COLUMN_PENDOCUMENT_ID = "penDocument_id";
		public static final String COLUMN_MESSAGE = "message";
		public static final String COLUMN_MIMETYPE = "mimeType";
		
	}
	

}
