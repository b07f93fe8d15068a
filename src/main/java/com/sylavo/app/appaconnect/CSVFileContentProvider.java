/*
 * Turns one stored recording into CSV text. The base class loads the record and its readings, and
 * this class supplies the file name, the header line and one line per reading. The columns depend
 * on the record type: data log records get index and seconds, app-recorded records get index, date
 * and time, and any other type gets index only, each followed by function, reading and unit.
 * getTitle() must run before rows are formatted because it builds the row pattern, and
 * getFileName() must run before app-recorded rows because it sets their start time.
 */
package com.sylavo.app.appaconnect;

import android.content.Context;

import com.sylavo.lib.protocol.ReadingInfo;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CSVFileContentProvider extends FileContentProvider {
    /**
     * Patterns are filled in two passes. The first String.format puts the column separator into
     * each %s and turns %%s and %%d into %s and %d; the second fills the cells. With ';',
     * CSV_AUTO_SAVE_ROW_FORMAT becomes "%d";"%s";"%s";"%s", and index 1 with cells f, r, u then
     * gives "1";"f";"r";"u".
     */
    private static final String CSV_DATA_LOG_COLUMN_TITLE = "\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    private static final String CSV_RECORD_BY_APP_COLUMN_TITLE = "\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    private static final String CSV_AUTO_SAVE_COLUMN_TITLE = "\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    private static final String CSV_DATA_LOG_ROW_FORMAT = "\"%%d\"%s\"%%d\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    private static final String CSV_RECORD_BY_APP_ROW_FORMAT = "\"%%d\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    private static final String CSV_AUTO_SAVE_ROW_FORMAT = "\"%%d\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    private static final String CSV_FILE_NAME_FORMAT = "%s_%s.csv";
    private String mCSVSeparator = ",";
    private Context mContext;
    /**
     * Comma-separated four-column defaults. getTitle() replaces both with patterns that use
     * mCSVSeparator and match the record type.
     */
    private String mCSVColumnTitleFormat = "\"%s\",\"%s\",\"%s\",\"%s\"";
    private String mCSVRowFormat = "\"%d\",\"%s\",\"%s\",\"%s\"";
    /**
     * Date and time cells in app-recorded rows use the default locale's styles.
     */
    private DateFormat localeDateFormat = DateFormat.getDateInstance();
    private DateFormat localeTimeFormat = DateFormat.getTimeInstance();
    /**
     * Start time of the record, set in getFileName(). Until then it holds the time the provider
     * was created.
     */
    private Calendar recordCalendar = Calendar.getInstance();


    public CSVFileContentProvider(SQLiteDAO sqliteDAO, long recordID, Context context) {
        super(sqliteDAO, recordID);
        mContext = context;

        // Use ';' as column separator when the locale uses ',' as decimal separator
        String decimalSeparator = ".";
        NumberFormat numberFormat = NumberFormat.getInstance();
        // Only a DecimalFormat exposes its symbols; any other NumberFormat keeps '.' and so gets
        // ',' columns. A French locale, for example, has ',' as decimal separator and so gets ';'
        // columns.
        if (numberFormat instanceof DecimalFormat) {
            decimalSeparator = Character.toString(((DecimalFormat) numberFormat).getDecimalFormatSymbols().getDecimalSeparator());
        }
        if (decimalSeparator.equals(",")) {
            mCSVSeparator = ";";
        } else {
            mCSVSeparator = ",";
        }
    }

    /**
     * Besides naming the file, this sets recordCalendar from the record date, which app-recorded
     * rows use as their start time. Call it before the rows are formatted.
     */
    @Override
    public String getFileName() {
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        String filenameSuffix = "";

        // The stored date must match the default locale's date-time format. If it does not parse,
        // the suffix stays empty, giving a name like "name_.csv", and recordCalendar keeps its
        // earlier time.
        try {
            recordCalendar.setTime(dateFormat.parse(mRecordInfo.mDate));
            SimpleDateFormat sdf = new SimpleDateFormat(SystemReference.SQLITE_FILENAME_DATE_FORMAT, SystemReference.SQLITE_DATE_LOCALE);
            filenameSuffix = sdf.format(recordCalendar.getTime());
        } catch (ParseException e) {
        }
        // Slashes in the record name become underscores, so the name cannot point into a
        // subdirectory.
        return String.format(CSV_FILE_NAME_FORMAT, mRecordInfo.mName.replace("/", "_"), filenameSuffix);
    }

    /**
     * Requires getTitle() to have run first, since getTitle() builds mCSVRowFormat for the record
     * type. Data log rows carry seconds since start (offset * index), app-recorded rows a date
     * and time, other types neither.
     */
    @Override
    public String FormatContent(int index, ReadingInfo reading) {
        String outputString;
        // The index is 1-based in the file. With an offset of 2 and index 3, the row starts
        // "4","6": the fourth reading, at 6 seconds.
        if (mRecordInfo.mType == SQLiteDAO.LIST_TYPE_DMM_DATA_LOG) {
            outputString = String.format(Locale.getDefault(), mCSVRowFormat, index + 1, mRecordInfo.mTimeOffset * index,
                    reading.getFunctionString(mContext), reading.getReadingString(mContext), reading.getUnitString(mContext));
        } else if (mRecordInfo.mType == SQLiteDAO.LIST_TYPE_APP_RECORDED) {
            // A fresh Calendar is used so recordCalendar stays at the start time. Adding to it
            // directly would shift each row by the sum of all earlier offsets.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(recordCalendar.getTime());
            calendar.add(Calendar.SECOND, mRecordInfo.mTimeOffset * index);
            Date resultdate = new Date(calendar.getTimeInMillis());
            outputString = String.format(Locale.getDefault(), mCSVRowFormat, index + 1,
                    localeDateFormat.format(resultdate), localeTimeFormat.format(resultdate),
                    reading.getFunctionString(mContext), reading.getReadingString(mContext), reading.getUnitString(mContext));
        } else {
            outputString = String.format(Locale.getDefault(), mCSVRowFormat, index + 1,
                    reading.getFunctionString(mContext), reading.getReadingString(mContext), reading.getUnitString(mContext));
        }
        return outputString;
    }

    @Override
    public String getTitle() {
        String outputString;
        if (mRecordInfo.mType == SQLiteDAO.LIST_TYPE_DMM_DATA_LOG) {
            // Each branch sets both the header pattern and mCSVRowFormat. The row pattern's column
            // count must equal the argument count in the matching FormatContent branch.
            mCSVColumnTitleFormat = String.format(Locale.getDefault(), CSV_DATA_LOG_COLUMN_TITLE,
                    mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
            mCSVRowFormat = String.format(Locale.getDefault(), CSV_DATA_LOG_ROW_FORMAT,
                    mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
            outputString = String.format(Locale.getDefault(), mCSVColumnTitleFormat, mContext.getString(R.string.index),
                    mContext.getString(R.string.time_second), mContext.getString(R.string.function), mContext.getString(R.string.reading),
                    mContext.getString(R.string.unit));
        } else if (mRecordInfo.mType == SQLiteDAO.LIST_TYPE_APP_RECORDED) {
            mCSVColumnTitleFormat = String.format(Locale.getDefault(), CSV_RECORD_BY_APP_COLUMN_TITLE,
                    mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
            mCSVRowFormat = String.format(Locale.getDefault(), CSV_RECORD_BY_APP_ROW_FORMAT,
                    mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
            outputString = String.format(Locale.getDefault(), mCSVColumnTitleFormat, mContext.getString(R.string.index),
                    mContext.getString(R.string.date), mContext.getString(R.string.time),
                    mContext.getString(R.string.function), mContext.getString(R.string.reading),
                    mContext.getString(R.string.unit));
        } else {
            mCSVColumnTitleFormat = String.format(Locale.getDefault(), CSV_AUTO_SAVE_COLUMN_TITLE,
                    mCSVSeparator, mCSVSeparator, mCSVSeparator);
            mCSVRowFormat = String.format(Locale.getDefault(), CSV_AUTO_SAVE_ROW_FORMAT,
                    mCSVSeparator, mCSVSeparator, mCSVSeparator);
            outputString = String.format(Locale.getDefault(), mCSVColumnTitleFormat, mContext.getString(R.string.index),
                    mContext.getString(R.string.function), mContext.getString(R.string.reading),
                    mContext.getString(R.string.unit));
        }
        return outputString;
    }
}
