/*
 * Checks SQLiteHelper and SQLiteDAO against the Robolectric database: the tables exist, a version
 * 1 file is upgraded, bad records are refused, and readings attach inside a caller's transaction.
 * It also checks that instruments are found, updated and removed by address. The CSV tests cover
 * CSVFileContentProvider's file name, content and charset. Tests that change the default Locale
 * rely on restoreLocale putting the starting one back after each test.
 */
package com.sylavo.app.appaconnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sylavo.lib.protocol.ReadingInfo;
import com.sylavo.stubs.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.*;

/** Rules of the database (JOBS 28) and of the CSV files. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private final AppHost host = new AppHost();
    /**
     * Taken when the test instance is built, before any test changes the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private ArrayList<String> tables() {
        // Lists table names from sqlite_master, sorted by name.
        Cursor tables = SQLiteHelper.getDatabase(host.app).rawQuery(
                "SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[]{"table"});
        ArrayList<String> names = new ArrayList<>();
        while (tables.moveToNext()) {
            names.add(tables.getString(0));
        }
        tables.close();
        return names;
    }

    @Test
    public void databaseIsCreatedWithTheThreeTablesAndVersionOneIsUpgraded() {
        assertTrue(tables().containsAll(Arrays.asList(SQLiteDAO.INSTRUMENT_TABLE_NAME,
                SQLiteDAO.RECORD_LIST_TABLE_NAME, SQLiteDAO.RECORD_DATA_TABLE_NAME)));

        // The open database is closed before its file is deleted and rebuilt by hand as version 1,
        // with an instrument table of address, name and model but no status column.
        SQLiteHelper.getDatabase(host.app).close();
        host.app.deleteDatabase(SQLiteHelper.DATABASE_NAME);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(host.app.getDatabasePath(SQLiteHelper.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE InstrumentTable (BTAddress TEXT, Name TEXT, Model INTEGER)");
        ContentValues row = new ContentValues();
        row.put("BTAddress", "00:00:00:00:03:01");
        row.put("Name", "Old meter");
        row.put("Model", 2);
        old.insert("InstrumentTable", null, row);
        old.setVersion(1);
        old.close();

        // Opening through a new SQLiteDAO is expected to upgrade to DATABASE_VERSION, keep the old
        // row and give it supported status.
        SQLiteDAO.Instrument[] upgraded = new SQLiteDAO(host.app).getInstruments("00:00:00:00:03:01");
        assertEquals("Old meter", upgraded[0].mName);
        assertEquals(SQLiteDAO.INSTRUMENT_STATUS_SUPPORTED, upgraded[0].mStatus);
        assertEquals(SQLiteHelper.DATABASE_VERSION, SQLiteHelper.getDatabase(host.app).getVersion());
    }

    @Test
    public void recordsAreRefusedWithoutTypeNameDateOrWithANegativeOffset() {
        SQLiteDAO dao = new SQLiteDAO(host.app);
        // Each call breaks one rule (type 3, offset -1, empty name, null name, empty date) and
        // must return -1; lookups with id -1 return null.
        assertEquals(-1, dao.createNewRecord("Name", 3, 0, "date"));
        assertEquals(-1, dao.createNewRecord("Name", 0, -1, "date"));
        assertEquals(-1, dao.createNewRecord("", 0, 0, "date"));
        assertEquals(-1, dao.createNewRecord(null, 0, 0, "date"));
        assertEquals(-1, dao.createNewRecord("Name", 0, 0, ""));
        assertNull(dao.getRecordLists(-1));
        assertNull(dao.getListReading(-1));
    }

    @Test
    public void readingsAttachedInsideTheCallersTransactionAreStored() throws Exception {
        SQLiteDatabase db = SQLiteHelper.getDatabase(host.app);
        SQLiteDAO dao = new SQLiteDAO(db);
        long id = dao.createNewRecord("Name", 0, 1, "Sat Jan 02 03:04:05 UTC 2021");
        // The writer opens a transaction on the same database on its own thread and attaches the
        // reading inside it.
        Thread writer = new Thread(() -> {
            db.beginTransaction();
            dao.attachRecordReading(id, new ArrayList<>(Arrays.asList(new ReadingInfo(2, 1000, 1, 3, 0))));
            db.setTransactionSuccessful();
            db.endTransaction();
        });
        // The thread is a daemon, so a writer stuck in attachRecordReading cannot keep the JVM
        // running; the join waits at most 5 s, and a thread still alive then fails the test.
        writer.setDaemon(true);
        writer.start();
        writer.join(5000);
        assertFalse(writer.isAlive());
        assertEquals(1, dao.getListReading(id).size());
    }

    @Test
    public void instrumentsAreLookedUpUpdatedAndRemovedByAddress() {
        SQLiteDAO dao = new SQLiteDAO(host.app);
        dao.addInstrument("00:00:00:00:03:02", "First", 2, 1);
        dao.addInstrument("00:00:00:00:03:03", "Second", 6, 1);
        // A null address lists every stored instrument.
        assertEquals(2, dao.getInstruments(null).length);
        // A status update on a known address returns true and leaves the other row as it was.
        assertTrue(dao.updateInstrumentStatus("00:00:00:00:03:03", 0));
        assertEquals(0, dao.getInstruments("00:00:00:00:03:03")[0].mStatus);
        assertEquals(1, dao.getInstruments("00:00:00:00:03:02")[0].mStatus);
        // A name update on an unknown address returns false.
        assertFalse(dao.updateInstrumentName("00:00:00:00:03:04", "None"));
        dao.removeInstrument("00:00:00:00:03:02");
        // After removal the lookup returns null, not an empty array.
        assertNull(dao.getInstruments("00:00:00:00:03:02"));
        assertNotNull(dao.getInstruments("00:00:00:00:03:03"));
    }

    @Test
    public void csvFileIsNamedFromTheRecordDateAndWrittenOnlyWithReadings() throws Exception {
        // Locale.US fixes how the dates in the expected file name are parsed and formatted.
        Locale.setDefault(Locale.US);
        SQLiteDAO dao = new SQLiteDAO(host.app);
        long empty = dao.createNewRecord("Empty", 2, 0, "Sat Jan 02 03:04:05 UTC 2021");
        long ohms = dao.createNewRecord("A/B", 2, 0, "Sat Jan 02 03:04:05 UTC 2021");
        dao.attachRecordReading(ohms, new ReadingInfo(5, 1000, 13, 1, 0));

        File folder = host.app.getCacheDir();
        CSVFileContentProvider none = new CSVFileContentProvider(dao, empty, host.app);
        File noFile = new File(folder, none.getFileName());
        // A record without readings writes no file, and CreateFile returns false.
        assertFalse(none.CreateFile(noFile));
        assertFalse(noFile.exists());

        CSVFileContentProvider csv = new CSVFileContentProvider(dao, ohms, host.app);
        String name = csv.getFileName();
        // The slash in the record name becomes an underscore, then the record date is parsed with
        // SQLITE_DATE_FORMAT and rewritten with SQLITE_FILENAME_DATE_FORMAT, then .csv is added.
        assertEquals("A_B_" + new java.text.SimpleDateFormat(SystemReference.SQLITE_FILENAME_DATE_FORMAT, Locale.US)
                .format(new java.text.SimpleDateFormat(SystemReference.SQLITE_DATE_FORMAT, Locale.US)
                        .parse("Sat Jan 02 03:04:05 UTC 2021")) + ".csv", name);
        File file = new File(folder, name);
        assertTrue(csv.CreateFile(file));
        // A second CreateFile on a file that already exists returns false.
        assertFalse(csv.CreateFile(file));
        // The second line holds the one reading as four quoted fields, with the function and unit
        // written as words.
        assertEquals("\"1\",\"Resistance\",\"100.0\",\"Ohm\"",
                Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).get(1));
    }

    @Test
    public void csvCharsetFollowsTheLanguage() {
        SQLiteDAO dao = new SQLiteDAO(host.app);
        long id = dao.createNewRecord("Name", 2, 0, "Sat Jan 02 03:04:05 UTC 2021");
        // Each row gives language, country and expected charset; every provider is built after its
        // Locale becomes the default.
        String[][] expected = {{"zh", "TW", "Big5"}, {"zh", "CN", "GB2312"}, {"de", "CH", "ISO-8859-15"},
                {"fr", "FR", "ISO-8859-15"}, {"ru", "RU", "windows-1251"}, {"ja", "JP", "ISO-8859-1"}};
        for (String[] language : expected) {
            Locale.setDefault(new Locale(language[0], language[1]));
            assertEquals(language[2], new CSVFileContentProvider(dao, id, host.app).getFileCharset());
        }
    }
}
