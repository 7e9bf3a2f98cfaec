/*
 * Holds the column names, sort orders and CREATE statement for the birthday table that the content
 * provider and the backup restore share. The column order in BIRDB_CREATE fixes positions 0 to 20,
 * which RestoreBackupThread reads by index, so reordering or inserting a column changes what each
 * index means. Every column except pic is NOT NULL, so an insert must supply all of the others.
 * Columns declared LONG get NUMERIC affinity in SQLite.
 */
package org.cybemex.birthdaymanager.db;

import android.provider.BaseColumns;

/**
 * Implementing BaseColumns makes _ID available, and ID reuses it as the primary key column name.
 */
public class DB implements BaseColumns {
    public static final String AUTHORITY_MAIN = "org.cybemex.birthdaymanager.db";

    /**
     * DB_NAME and DB_VERSION are read by DatabaseHelper when the provider opens its database;
     * raising the version is what makes onUpgrade run.
     */
    public static String DB_NAME = "birthdaymanager.db";

    public static int DB_VERSION = 1;

    public static final String ID = BaseColumns._ID;
    public static final String SRC = "src";
    public static final String SRCID = "srcid";
    public static final String DATE = "date";
    public static final String MONTH = "month";
    public static final String DAY = "day";
    public static final String FIXDATE = "fixdate";
    public static final String LUNAR = "lunar";
    public static final String NAME = "name";
    public static final String FAVORITE = "favorite";
    public static final String PIC = "pic";
    public static final String NOTI = "noti";
    public static final String NOTI1 = "noti1";
    public static final String NOTI3 = "noti3";
    public static final String NOTI7 = "noti7";
    public static final String REV1 = "rev1";
    public static final String REV2 = "rev2";
    public static final String REV3 = "rev3";
    public static final String REV4 = "rev4";
    public static final String REV5 = "rev5";
    public static final String REV6 = "rev6";

    /**
     * The provider's query applies DEFAULT_SORT_ORDER when no sort order is given, which returns
     * rows in ascending id order.
     */
    public static final String DEFAULT_SORT_ORDER = ID + " ASC";
    public static final String DATE_SORT_ORDER = DATE + " ASC";
    public static final String FIXDATE_SORT_ORDER = FIXDATE + " ASC";

    /**
     * id:record id
     * src:source of the record
     * srcid:record id in the source
     * date:birthday date
     * month: 月
     * day: 日
     * fixdate: 完整的生日
     * lunar:農曆 / 國曆
     * name: 名字
     * favorite:是否為最愛
     * pic:頭像
     * noti:是否提醒
     * noti1:是否提醒1天前
     * noti3:是否提醒3天前
     * noti7:是否提醒7天前
     */

    public static String BIRDB_CREATE =
            "CREATE TABLE IF NOT EXISTS birthday (" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    SRC + " INTEGER NOT NULL, " +
                    SRCID + " LONG NOT NULL, " +
                    DATE + " LONG NOT NULL, " +
                    MONTH + " INTEGER NOT NULL, " +
                    DAY + " INTEGER NOT NULL, " +
                    FIXDATE + " LONG NOT NULL, " +
                    LUNAR + " INTEGER NOT NULL, " +
                    NAME + " TEXT NOT NULL, " +
                    FAVORITE + " INTEGER NOT NULL, " +
                    PIC + " BLOB, " +
                    NOTI + " INTEGER NOT NULL, " +
                    NOTI1 + " INTEGER NOT NULL, " +
                    NOTI3 + " INTEGER NOT NULL, " +
                    NOTI7 + " INTEGER NOT NULL, " +
                    REV1 + " LONG NOT NULL, " +
                    REV2 + " LONG NOT NULL, " +
                    REV3 + " LONG NOT NULL, " +
                    REV4 + " TEXT NOT NULL, " +
                    REV5 + " TEXT NOT NULL, " +
                    REV6 + " TEXT NOT NULL);";
}
