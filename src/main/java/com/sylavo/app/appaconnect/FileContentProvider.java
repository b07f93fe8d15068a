/*
 * Writes one stored recording to a text file. The constructor loads the record and its readings
 * from the DAO. CreateFile() asks the subclass for the header, then walks the readings with
 * hasNextContent() and getNextContent(), which pass each reading and its index to FormatContent().
 * The charset follows the device language. mIndex only moves forward, so a second CreateFile() on
 * the same provider writes no rows.
 */
package com.sylavo.app.appaconnect;

import com.sylavo.lib.protocol.ReadingInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;

public abstract class FileContentProvider {
    protected SQLiteDAO mSQLiteDAO;
    protected long mRecordID;
    protected SQLiteDAO.RecordInfo mRecordInfo;
    protected ArrayList<ReadingInfo> mReadings;
    protected int mIndex;

    public FileContentProvider(SQLiteDAO sqliteDAO, long recordID) {
        mSQLiteDAO = sqliteDAO;
        mRecordID = recordID;
        // Data is loaded only when exactly one record matches the ID. Otherwise mRecordInfo and
        // mReadings stay null, and CreateFile() returns false without creating a file.
        ArrayList<SQLiteDAO.RecordInfo> listRecord = mSQLiteDAO.getRecordLists(mRecordID);
        if (listRecord.size() == 1) {
            mRecordInfo = listRecord.get(0);
            mReadings = mSQLiteDAO.getListReading(mRecordID);
            // An empty reading list is stored as null, so a record with no readings also produces
            // no file.
            if (mReadings == null || mReadings.size() < 1) {
                mReadings = null;
            } else {
                mIndex = 0;
            }
        }
    }

    public abstract String getFileName();

    public abstract String FormatContent(int index, ReadingInfo reading);

    public abstract String getTitle();

    public boolean CreateFile(File file) throws IOException {
        boolean status = false;
        // createNewFile() returns false for an existing file, so that file is left untouched and
        // the result is false.
        if ((mReadings != null) && (file.createNewFile())) {
            FileOutputStream fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut, getFileCharset());
            PrintWriter pw = new PrintWriter(myOutWriter);
            String title = getTitle();
            if (title != null) {
                // getTitle() runs twice here, so subclasses that build row patterns in it must
                // give the same result each time.
                pw.println(getTitle());
            }

            while (hasNextContent()) {
                // The ohm sign is written as "Ohm" because single-byte charsets such as ISO-8859-1
                // cannot encode it.
                pw.println(getNextContent().replace("Ω", "Ohm"));
            }

            pw.flush();
            pw.close();
            // PrintWriter keeps write errors to itself; checkError reports them.
            status = !pw.checkError();
        }
        return status;
    }

    protected String getNextContent() {
        if ((mReadings != null) && (mIndex != mReadings.size())) {
            return FormatContent(mIndex, mReadings.get(mIndex++));
        }
        return null;
    }

    protected boolean hasNextContent() {
        return (mReadings != null) && (mIndex < mReadings.size());
    }

    /**
     * Chosen by language code, and for Chinese by country too: China gets GB2312, other Chinese
     * locales Big5. Languages not listed fall back to ISO-8859-1.
     */
    protected String getFileCharset() {
        String charset = "ISO-8859-1";
        String devLanguage = Locale.getDefault().getLanguage();
        // Both Chinese locales share the language "zh", so the country test is what separates Big5
        // from the later GB2312 branch.
        if (devLanguage.equals(Locale.TRADITIONAL_CHINESE.getLanguage())
                && !Locale.getDefault().getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry()))
            charset = "Big5";
        else if (devLanguage.equals(Locale.GERMAN.getLanguage()) || devLanguage.equals(Locale.FRENCH.getLanguage()))
            charset = "ISO-8859-15";
        else if (devLanguage.equals((new Locale("ru")).getLanguage()))
            charset = "windows-1251";
        else if (devLanguage.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()))
            charset = "GB2312";
        return charset;
    }
}
