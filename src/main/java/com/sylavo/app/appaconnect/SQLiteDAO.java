/*
 * Stores and reads back Bluetooth instruments, recording lists and the readings that belong to
 * each list, in three SQLite tables. Lists are keyed by SQLite's implicit rowid, and each reading
 * row points back to its list through ListID, so removing a list deletes its readings first.
 * createNewRecord returns the rowid that attachRecordReading then needs, and getRecordLists and
 * getListReading read rows back, returning null rather than an empty list when nothing matches.
 * Instruments are looked up, renamed, re-flagged and deleted by Bluetooth address, always passed
 * as a bound argument. The database is taken in the constructor, and close closes it, so this
 * object cannot be used again after close.
 */
package com.sylavo.app.appaconnect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sylavo.lib.protocol.ReadingInfo;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SQLiteDAO {
    /**
     * Values for the Status column; updateInstrumentDatabase gives every instrument row present at
     * migration time the supported value.
     */
    public static final int INSTRUMENT_STATUS_NOT_SUPPORTED = 0;
    public static final int INSTRUMENT_STATUS_SUPPORTED = 1;
    public static final int RECORD_IS_NOT_OL = 0;
    public static final int RECORD_IS_OL = 1;
	/**
	 * The only list types createNewRecord accepts; any other type makes it return -1 without
	 * inserting.
	 */
	public static final int LIST_TYPE_APP_RECORDED = 0;
    public static final int LIST_TYPE_DMM_DATA_LOG = 1;
    public static final int LIST_TYPE_DMM_AUTO_SAVE = 2;
	/**
	 * None of the CREATE statements declares a key, so this is SQLite's implicit rowid: the value
	 * db.insert returns for a new list and the value stored in ListID.
	 */
	public static final String KEY_ID = "rowid";

    private static final String TAG = SQLiteDAO.class.getSimpleName();

	// Column names
    public static final String COLUMN_INSTRUMENT_BT_ADDRESS = "BTAddress";
    public static final String COLUMN_INSTRUMENT_NAME = "Name";
    public static final String COLUMN_INSTRUMENT_MODEL = "Model";
    public static final String COLUMN_INSTRUMENT_STATUS = "Status";

    public static final String COLUMN_RECORD_LIST_NAME = "Name";
	public static final String COLUMN_RECORD_LIST_TYPE = "Type";
	public static final String COLUMN_RECORD_LIST_DATE = "Date";
	public static final String COLUMN_RECORD_LIST_ID = "ListID";
	public static final String COLUMN_RECORD_READING = "Reading";
	public static final String COLUMN_RECORD_UNIT = "Unit";
	public static final String COLUMN_RECORD_SCALE = "Scale";
	public static final String COLUMN_RECORD_FUNCTION = "Function";
    public static final String COLUMN_RECORD_TIMEOFFSET = "TimeOffset";

	// Table Information
	public static final String INSTRUMENT_TABLE_NAME = "InstrumentTable";
	public static final String RECORD_LIST_TABLE_NAME = "RecordingListTable";
	public static final String RECORD_DATA_TABLE_NAME = "RecordingDataTable";

	// Table Create String
	public static final String INSTRUMENT_TABLE_CREATE_SQL_STRING = "CREATE TABLE "
			+ INSTRUMENT_TABLE_NAME + " ("
			+ COLUMN_INSTRUMENT_BT_ADDRESS + " TEXT, "
			+ COLUMN_INSTRUMENT_NAME + " TEXT, "
			+ COLUMN_INSTRUMENT_MODEL + " INTEGER, "
			+ COLUMN_INSTRUMENT_STATUS + " INTEGER)";

	/**
	 * Date is stored as text, and getRecordLists parses it with SystemReference.SQLITE_DATE_FORMAT
	 * in the US locale, so stored dates must follow that pattern.
	 */
	public static final String RECORD_LIST_TABLE_CREATE_SQL_STRING = "CREATE TABLE "
			+ RECORD_LIST_TABLE_NAME + " ("
			+ COLUMN_RECORD_LIST_NAME + " TEXT, "
			+ COLUMN_RECORD_LIST_TYPE + " INTEGER, "
			+ COLUMN_RECORD_LIST_DATE + " TEXT, "
			+ COLUMN_RECORD_TIMEOFFSET + " INTEGER)";


	/**
	 * ListID holds the rowid of the owning list row; no foreign key is declared, so removeRecord
	 * deletes these rows itself.
	 */
	public static final String RECORD_DATA_TABLE_CREATE_SQL_STRING = "CREATE TABLE "
			+ RECORD_DATA_TABLE_NAME + " ("
			+ COLUMN_RECORD_LIST_ID + " INTEGER, "
			+ COLUMN_RECORD_READING + " INTEGER, "
			+ COLUMN_RECORD_UNIT + " INTEGER, "
			+ COLUMN_RECORD_SCALE + " INTEGER, "
			+ COLUMN_RECORD_FUNCTION + " INTEGER)";

	private SQLiteDatabase db;

	/**
	 * One list row as built by getRecordLists, where mDate holds the date already reformatted for
	 * display rather than the stored text; the default constructor's mID of -1 matches the "no id"
	 * value the query methods use.
	 */
	public static class RecordInfo{
		public String mDate;
        public String mName;
        public int mType;
        public long mID;
        public int mTimeOffset;

		RecordInfo(){
            mDate = "";
            mName = "";
            mType = SQLiteDAO.LIST_TYPE_APP_RECORDED;
            mID = -1;
            mTimeOffset = 0;
		}

		/**
		 * Null name or date become empty strings, so readers never see null in these fields.
		 */
		RecordInfo(String listName, String listDate, int listType, long listID, int timeOffset){
            mName = listName==null ? "" : listName;
            mDate = listDate==null ? "" : listDate;
            mType = listType;
            mID = listID;
            mTimeOffset = timeOffset;
		}
	}

    public static class Instrument {
        public String mBTAddress;
        public String mName;
        public int mModel;
        public int mStatus;
    }

    
    public SQLiteDAO(Context context){
		db = SQLiteHelper.getDatabase(context);
	}
	
	/**
	 * Wraps a database the caller has already opened; close on this object closes that database
	 * too.
	 */
	public SQLiteDAO(SQLiteDatabase db){
		this.db = db;
	}

	public void close(){
		db.close();
	}
	
	/**
	 * Returns the new rowid, or -1 when the type is not one of the three list types, the offset is
	 * negative, or the name or date is null or empty; db.insert also returns -1 on failure.
	 * Example: type 5 with valid other arguments returns -1 and writes nothing.
	 */
	public long createNewRecord(String listName, int listType, int timeOffset, String listDate){
        if(listType == LIST_TYPE_APP_RECORDED || listType == LIST_TYPE_DMM_DATA_LOG || listType == LIST_TYPE_DMM_AUTO_SAVE){
            if(timeOffset >= 0){
                if(listName != null && !listName.equals("")){
                    if(listDate != null && !listDate.equals("")){
                        ContentValues cv = new ContentValues();
                        cv.put(COLUMN_RECORD_LIST_NAME, listName);
                        cv.put(COLUMN_RECORD_LIST_TYPE, listType);
                        cv.put(COLUMN_RECORD_TIMEOFFSET, timeOffset);
                        cv.put(COLUMN_RECORD_LIST_DATE, listDate);
                        return db.insert(RECORD_LIST_TABLE_NAME, null, cv);
                    }
                }
            }
        }
		return -1;
	}
	
	public boolean updateRecordName(long id, String new_Name){
		ContentValues cv = new ContentValues();
        cv.put(COLUMN_RECORD_LIST_NAME, new_Name);
		// The id is written into the where clause as a decimal number; the result is true only
		// when at least one row changed, so an unknown id gives false.
		String where = KEY_ID + "=" + Long.toString(id);
        return db.update(RECORD_LIST_TABLE_NAME, cv, where, null) > 0;
	}

    public boolean updateRecordTimeOffset(long id, int newOffset){
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_RECORD_TIMEOFFSET, newOffset);
        String where = KEY_ID + "=" + Long.toString(id);
        return db.update(RECORD_LIST_TABLE_NAME, cv, where, null) > 0;
    }

	/**
	 * Readings are deleted before their list row, so no ListID is left pointing at a missing list.
	 */
	public void removeRecord(long id){
        db.delete(RECORD_DATA_TABLE_NAME, COLUMN_RECORD_LIST_ID + "=" + Long.toString(id), null);
		db.delete(RECORD_LIST_TABLE_NAME, KEY_ID + "=" + Long.toString(id), null);	  
	}

    public void removeAllRecord(){
        // Passing -1 fetches every list; each is then removed with its readings by its rowid.
        ArrayList<RecordInfo> mRecordInfos = getRecordLists(-1);
        // getRecordLists returns null when there are no records
        if (mRecordInfos == null)
            return;
        for (RecordInfo mRInfo : mRecordInfos)
            removeRecord(mRInfo.mID);
    }
	
	/**
	 * An id of -1 returns all lists, any other id only that rowid; rows come newest rowid first,
	 * so rowids 1, 2, 3 return as 3, 2, 1, and null comes back when no row matches.
	 */
	public ArrayList<RecordInfo> getRecordLists(long id){
        String[] columns = { SQLiteDAO.KEY_ID, COLUMN_RECORD_LIST_NAME, COLUMN_RECORD_LIST_TYPE, COLUMN_RECORD_LIST_DATE, COLUMN_RECORD_TIMEOFFSET};
		String where = null;
		
		if(id != -1)
			where = KEY_ID + "=" + Long.toString(id);

        Cursor result = db.query(RECORD_LIST_TABLE_NAME, columns, where, null, null, null, KEY_ID + " " + "DESC", null);

        ArrayList<RecordInfo> recordInfos = new ArrayList<RecordInfo>();
        if(result.moveToFirst()){
            SimpleDateFormat inputformat = new SimpleDateFormat(SystemReference.SQLITE_DATE_FORMAT, SystemReference.SQLITE_DATE_LOCALE);
            DateFormat outputformat = DateFormat.getDateTimeInstance();
            do{
                ParsePosition pos = new ParsePosition(0);
                // A fresh ParsePosition is needed for each row because parse advances it past the
                // text it read.
                Date date = inputformat.parse(result.getString(3), pos);
                // Indices follow the columns array: 0 rowid, 1 name, 2 type, 3 date, 4 offset; the
                // date is reformatted in the device's default date-time style.
                RecordInfo recordInfo = new RecordInfo(result.getString(1), outputformat.format(date), result.getInt(2), result.getLong(0), result.getInt(4));
                recordInfos.add(recordInfo);
            } while(result.moveToNext());
        }else{
        	recordInfos = null;
        }
        result.close();
		
        return recordInfos;
	}

	/**
	 * One ContentValues is reused: ListID is set once and the four reading columns are overwritten
	 * on each pass, so every insert writes the current reading; an empty list inserts nothing.
	 */
	public void attachRecordReading(long listID, ArrayList<ReadingInfo> readings){
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_RECORD_LIST_ID, listID);
		for(ReadingInfo ri : readings){
			cv.put(COLUMN_RECORD_READING, ri.getReading());
			cv.put(COLUMN_RECORD_UNIT, ri.getUnitIndex());
			cv.put(COLUMN_RECORD_SCALE, ri.getScaleIndex());
			cv.put(COLUMN_RECORD_FUNCTION, ri.getFunctionIndex());

            // inTransaction reports this thread's own transaction, which the insert joins.
            if(db.inTransaction())
                Log.e(TAG, "The database is in transaction!");
			db.insert(RECORD_DATA_TABLE_NAME, null, cv);
		}
	}

    public void attachRecordReading(long listID, ReadingInfo reading){
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_RECORD_LIST_ID, listID);
        cv.put(COLUMN_RECORD_READING, reading.getReading());
        cv.put(COLUMN_RECORD_UNIT, reading.getUnitIndex());
        cv.put(COLUMN_RECORD_SCALE, reading.getScaleIndex());
        cv.put(COLUMN_RECORD_FUNCTION, reading.getFunctionIndex());

        db.insert(RECORD_DATA_TABLE_NAME, null, cv);
    }
	
	/**
	 * An id of -1 returns null without querying; there is no ORDER BY, and null also comes back
	 * when the list has no readings.
	 */
	public ArrayList<ReadingInfo> getListReading(long id){
        String[] columns = new String[]{COLUMN_RECORD_READING, COLUMN_RECORD_UNIT, COLUMN_RECORD_SCALE, COLUMN_RECORD_FUNCTION};
        String where;

        if (id == -1)
            return null;

        where = COLUMN_RECORD_LIST_ID + "=" + Long.toString(id);
        Cursor result = db.query(RECORD_DATA_TABLE_NAME, columns, where, null, null, null, null);

        ArrayList<ReadingInfo> readings;
		if(result.moveToFirst()){
            readings = new ArrayList<>();
			do{
                ReadingInfo reading = new ReadingInfo();
                // Column indices follow the columns array: reading, unit, scale, function.
                reading.setReading(result.getInt(0));
                reading.setUnitIndex(result.getInt(1));
                reading.setScale(result.getInt(2));
                reading.setFunctionIndex(result.getInt(3));
                readings.add(reading);
			}while(result.moveToNext());
		}else{
            readings = null;
		}

        result.close();
        return readings;
	}
	
	/**
	 * A plain insert with no check for an existing address, so adding one address twice gives two
	 * rows and getInstruments returns both.
	 */
	public void addInstrument(String bt_addr, String name, int model, int supported){
		ContentValues cv = new ContentValues();
        cv.put(COLUMN_INSTRUMENT_BT_ADDRESS, bt_addr);
        cv.put(COLUMN_INSTRUMENT_NAME, name);
        cv.put(COLUMN_INSTRUMENT_MODEL, model);
        cv.put(COLUMN_INSTRUMENT_STATUS, supported);
		db.insert(INSTRUMENT_TABLE_NAME, null, cv);
	}
	
	public boolean updateInstrumentName(String bt_addr, String new_Name){
		String where;
		ContentValues cv = new ContentValues();
        cv.put(COLUMN_INSTRUMENT_NAME, new_Name);
        where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";
		
		// Returns true only when at least one row with that address changed.
		return db.update(INSTRUMENT_TABLE_NAME, cv, where, new String[]{String.valueOf(bt_addr)}) > 0;
	}
	
	public void removeInstrument(String bt_addr){
		db.delete(INSTRUMENT_TABLE_NAME, COLUMN_INSTRUMENT_BT_ADDRESS + "=?", new String[]{String.valueOf(bt_addr)});
	}

    public boolean updateInstrumentStatus(String bt_addr, int supported){
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_INSTRUMENT_STATUS, supported);
        String where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";
        return db.update(INSTRUMENT_TABLE_NAME, cv, where, new String[]{String.valueOf(bt_addr)}) > 0;
    }

    // Update table if old version found
    public void updateInstrumentDatabase(int oldVersion){
        // Only a version 1 table is migrated: the Status column is added, then every existing row
        // is set to supported one address at a time; other versions leave the table unchanged.
        if(oldVersion == 1){
            // Add the status column
            db.execSQL("ALTER TABLE " + INSTRUMENT_TABLE_NAME + " ADD COLUMN " + COLUMN_INSTRUMENT_STATUS + " Integer");

            String[] columns = new String[4];
            columns[0] = COLUMN_INSTRUMENT_BT_ADDRESS;
            Cursor cursor = db.query(INSTRUMENT_TABLE_NAME, columns, null, null, null, null, null);
            // Mark existing instruments as supported
            if(cursor.moveToFirst()){
                do {
                    // Only column 0, the address, is read from the cursor; rows sharing an address
                    // are updated together by one call.
                    updateInstrumentStatus(cursor.getString(0), INSTRUMENT_STATUS_SUPPORTED);
                }while(cursor.moveToNext());
            }
            cursor.close();
        }
    }
	
	/**
	 * A null address returns every instrument, any other value only matching rows; the array is
	 * sized from the cursor count, and null is returned when nothing matches.
	 */
	public Instrument[] getInstruments(String bt_addr){
        String[] columns = new String[]{COLUMN_INSTRUMENT_BT_ADDRESS, COLUMN_INSTRUMENT_NAME, COLUMN_INSTRUMENT_MODEL, COLUMN_INSTRUMENT_STATUS};
        String where = null;
        String[] whereArgs = null;
        Instrument[] instruments;

        if(bt_addr != null) {
            where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";
            whereArgs = new String[]{bt_addr};
        }
        Cursor result = db.query(INSTRUMENT_TABLE_NAME, columns, where, whereArgs, null, null, null);
        if(result.moveToFirst()){
            instruments = new Instrument[result.getCount()];
            int count = 0;
            do {
                instruments[count] = new Instrument();
                instruments[count].mBTAddress = result.getString(0);
                instruments[count].mName = result.getString(1);
                instruments[count].mModel = result.getInt(2);
                instruments[count].mStatus = result.getInt(3);
                count++;
            } while (result.moveToNext());
        }else{
            instruments = null;
        }
        result.close();
		
		return instruments;
	}
    
}
