/*
 * Persists one login record and serves it from memory: every getter goes through current(), which
 * reads row 1 from SQLite the first time a database can be opened, and every save goes through
 * store(), which replaces row 1 and only then swaps the in-memory copy. mOpenHelper, mLoaded,
 * mAccount and mTimestamp are shared state touched only under mLock, so a load, a save and a
 * delete never interleave. While no context exists, each access retries the load, so the first
 * call that finds a context reads the stored row before answering. Both saveAccountInfo overloads
 * first build a full AccountInfo with no null fields, then hand it to store().
 */
package com.tencent.ktsdk.common.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;
import com.tencent.ktsdk.vipcharge.LoginExpireCheck;
import com.tencent.ktsdk.vipcharge.LoginTokenRefresher;

/**
 * Holds the one logged-in account, kept in one row of an SQLite table in the app's database and
 * mirrored in memory, so a save is seen at once by every reader. Safe from any thread: every
 * access goes through one lock. The instance is created lazily from UniSDKShell.getContext(), so
 * getInstance() works before the init step calls checkAccountDBHelper; until a context exists it
 * holds no account.
 * <p>
 * String getters never return null ("" with no account). getAccountInfo() returns a copy (null
 * with no account); getAccountInfoByDB() is the base record of the same row, whose isExpired is
 * never null. When an account comes to be held (loaded at init, or saved by a login) the login
 * expiry check and the token refresher are started; each checks the login type itself.
 */
public class AccountDBHelper {
    private static final String TAG = "AccountDBHelper";

    private static final String DB_NAME = "ktsdk_account.db";
    /**
     * Raising this version makes onUpgrade drop and recreate the table, so the stored account is
     * lost on that upgrade.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "account";
    private static final String COL_ID = "_id";
    /** The single row's id: a save replaces it, so the table never holds more than one account. */
    private static final String ROW_ID = "1";

    /**
     * Column names are shared by onCreate, store and ensureLoaded; onCreate runs only when the
     * database file is new, so adding or renaming a column also needs a DB_VERSION bump.
     */
    private static final String COL_KT_LOGIN = "kt_login";
    private static final String COL_MAIN_LOGIN = "main_login";
    private static final String COL_VUSERID = "vuserid";
    private static final String COL_VUSESSION = "vusession";
    private static final String COL_OPEN_ID = "open_id";
    private static final String COL_ACCESS_TOKEN = "access_token";
    private static final String COL_KT_USERID = "kt_userid";
    private static final String COL_NICK = "nick";
    private static final String COL_NICK_ENCODE = "nick_encode";
    private static final String COL_LOGO = "logo";
    private static final String COL_THD_ACCOUNT_ID = "thd_account_id";
    private static final String COL_THD_ACCOUNT_NAME = "thd_account_name";
    private static final String COL_MD5 = "md5";
    /**
     * The AccountInfo save writes this as given; the base-record save derives it as the opposite
     * of is_expired.
     */
    private static final String COL_IS_LOGIN = "is_login";
    /**
     * Both save paths write only "0" or "1" here, and ensureLoaded reads any other stored text as
     * "0".
     */
    private static final String COL_IS_EXPIRED = "is_expired";
    /**
     * Milliseconds: the save time, or the base record's own timestamp when that is positive.
     */
    private static final String COL_TIMESTAMP = "timestamp";

    /** Delay of the first login expiry check after an account comes to be held. */
    private static final long LOGIN_CHECK_DELAY_MS = 5000L;

    /**
     * Volatile so that the double-checked locking in getInstance() never hands out a partly built
     * instance.
     */
    private static volatile AccountDBHelper sInstance;

    /**
     * Separate from the class monitor that getInstance() uses, and held by every method that
     * touches the fields below.
     */
    private final Object mLock = new Object();
    /**
     * Built once from the first context found and then reused; SQLiteOpenHelper keeps the open
     * database, so later openDb calls are cheap.
     */
    private OpenHelper mOpenHelper;
    /**
     * True once a read of the table succeeded (row found or not), or once a delete ran with a
     * database. It stays false while no database opens or the query throws, so the next access
     * tries again.
     */
    private boolean mLoaded = false;
    /** The held account with no null fields, or null with none; guarded by mLock. */
    private VipchargeInterface.AccountInfo mAccount;
    /**
     * The stored timestamp of the held account, or 0 with none; it is reported as the base
     * record's timestamp.
     */
    private long mTimestamp;

    /**
     * Every column but the integer id and the timestamp is TEXT, one for each String field of
     * AccountInfo.
     */
    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY, "
                    + COL_KT_LOGIN + " TEXT, " + COL_MAIN_LOGIN + " TEXT, " + COL_VUSERID + " TEXT, "
                    + COL_VUSESSION + " TEXT, " + COL_OPEN_ID + " TEXT, " + COL_ACCESS_TOKEN + " TEXT, "
                    + COL_KT_USERID + " TEXT, " + COL_NICK + " TEXT, " + COL_NICK_ENCODE + " TEXT, "
                    + COL_LOGO + " TEXT, " + COL_THD_ACCOUNT_ID + " TEXT, " + COL_THD_ACCOUNT_NAME + " TEXT, "
                    + COL_MD5 + " TEXT, " + COL_IS_LOGIN + " TEXT, " + COL_IS_EXPIRED + " TEXT, "
                    + COL_TIMESTAMP + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops before recreating, so a schema change starts from an empty table and an
            // upgrade leaves no account held.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    /**
     * No I/O here: creating the singleton never touches disk or needs a context.
     */
    private AccountDBHelper() {
    }

    /** Never null; the database is opened on first use once UniSDKShell has a context. */
    public static AccountDBHelper getInstance() {
        if (sInstance == null) {
            synchronized (AccountDBHelper.class) {
                if (sInstance == null) {
                    sInstance = new AccountDBHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * The init step: loads the stored account with ctx (or the SDK context) and, if one is held,
     * starts the login expiry check and the token refresher.
     */
    public static AccountDBHelper checkAccountDBHelper(Context ctx) {
        // ctx matters only if no OpenHelper exists yet; once one is built, later calls keep using
        // the first context.
        AccountDBHelper helper = getInstance();
        boolean held;
        synchronized (helper.mLock) {
            helper.ensureLoaded(ctx);
            // Both checks need a non-empty kt_login, so a stored row without a login type starts
            // nothing; fields read from the table are never null.
            held = helper.mAccount != null && !TextUtils.isEmpty(helper.mAccount.kt_login);
        }
        TVCommonLog.i(TAG, "### checkAccountDBHelper account held:" + held);
        // The checks start outside mLock, for the lock-order reason given on store(), and they
        // start on every call that finds an account held.
        if (held) {
            startLoginChecks();
        }
        return helper;
    }

    /** Logs the account with access_token and vusession masked; info may be null. */
    public static void printAccountInfo(VipchargeInterface.AccountInfo info) {
        if (info == null) {
            TVCommonLog.i(TAG, "### printAccountInfo null");
            return;
        }
        TVCommonLog.i(TAG, "### printAccountInfo kt_login:" + info.kt_login + ", main_login:" + info.main_login
                + ", nick:" + info.nick + ", open_id:" + info.open_id + ", access_token:" + mask(info.access_token)
                + ", vuserid:" + info.vuserid + ", vusession:" + mask(info.vusession) + ", kt_userid:" + info.kt_userid
                + ", thd_account_id:" + info.thd_account_id + ", is_login:" + info.is_login
                + ", is_expired:" + info.is_expired);
    }

    /**
     * current() may load the row first. The null check and the field read happen under one lock,
     * so a concurrent delete cannot clear mAccount between them. The returned field is never null,
     * because mAccount is only ever built by copyOf or column().
     */
    public String getKtLogin() {
        synchronized (mLock) {
            return current() == null ? "" : mAccount.kt_login;
        }
    }

    public String getMainLogin() {
        synchronized (mLock) {
            return current() == null ? "" : mAccount.main_login;
        }
    }

    public String getThdAccountId() {
        synchronized (mLock) {
            return current() == null ? "" : mAccount.thd_account_id;
        }
    }

    public String getKtUserId() {
        synchronized (mLock) {
            return current() == null ? "" : mAccount.kt_userid;
        }
    }

    public String getOpenId() {
        synchronized (mLock) {
            return current() == null ? "" : mAccount.open_id;
        }
    }

    public String getAccessToken() {
        synchronized (mLock) {
            return current() == null ? "" : mAccount.access_token;
        }
    }

    public String getVuserId() {
        synchronized (mLock) {
            return current() == null ? "" : mAccount.vuserid;
        }
    }

    public String getVuSession() {
        synchronized (mLock) {
            return current() == null ? "" : mAccount.vusession;
        }
    }

    /** A copy of the held account (changing it changes nothing stored), or null with none. */
    public VipchargeInterface.AccountInfo getAccountInfo() {
        synchronized (mLock) {
            // copyOf builds a new object, so a caller that edits the result leaves mAccount
            // unchanged.
            return current() == null ? null : copyOf(mAccount);
        }
    }

    /** The base record of the held account, or null with none; isExpired is "0" or "1". */
    public VipchargeInterface.AccountBaseInfo getAccountInfoByDB() {
        synchronized (mLock) {
            if (current() == null) {
                return null;
            }
            VipchargeInterface.AccountBaseInfo base = new VipchargeInterface.AccountBaseInfo();
            // Already "0" or "1": ensureLoaded and both saves normalise is_expired before it
            // reaches mAccount.
            base.isExpired = mAccount.is_expired;
            base.timestamp = mTimestamp;
            base.openId = mAccount.open_id;
            base.accessToken = mAccount.access_token;
            base.nick = mAccount.nick;
            // The record's face comes from the account's logo column.
            base.face = mAccount.logo;
            base.thirdAccountId = mAccount.thd_account_id;
            base.thirdAccountName = mAccount.thd_account_name;
            return base;
        }
    }

    /**
     * Replaces the held account with info (absent fields stored as ""). Its is_expired, "0" unless
     * given as "1", is also the base record's isExpired. Returns false for null or a failed write,
     * which leaves the held account as it was.
     */
    public boolean saveAccountInfo(VipchargeInterface.AccountInfo info) {
        if (info == null) {
            TVCommonLog.e(TAG, "### saveAccountInfo info null");
            return false;
        }
        // Copying first keeps the caller's object unchanged by the next line and never shared with
        // mAccount; copyOf also turns null fields into "".
        VipchargeInterface.AccountInfo account = copyOf(info);
        // Only the exact text "1" counts as expired; "true", "" or null become "0".
        account.is_expired = "1".equals(account.is_expired) ? "1" : "0";
        // For this overload, the stored timestamp is always the current time.
        return store(account, System.currentTimeMillis());
    }

    /**
     * Saves the login page's base record. It updates the held account when that has the same (or
     * no) open id, else it starts a new one. The base record carries no login type: an account
     * still without one that has an open id and an access token is an open-API login, held as
     * "qq", so the login-gated paths see it logged in.
     */
    public boolean saveAccountInfo(VipchargeInterface.AccountBaseInfo base) {
        if (base == null) {
            TVCommonLog.e(TAG, "### saveAccountInfo base null");
            return false;
        }
        VipchargeInterface.AccountInfo account;
        synchronized (mLock) {
            String openId = nz(base.openId);
            // Merge or replace: with open_id "A" held, a record for "A" updates it and keeps
            // kt_login, vuserid and the rest. A record for "B" starts from a blank account, so
            // nothing of "A" is carried over. A held account whose open_id is "" is always merged
            // into.
            if (current() != null && (mAccount.open_id.isEmpty() || mAccount.open_id.equals(openId))) {
                account = copyOf(mAccount);
            } else {
                // copyOf of an empty AccountInfo gives an account whose every field is "".
                account = copyOf(new VipchargeInterface.AccountInfo());
            }
            account.open_id = openId;
            account.access_token = nz(base.accessToken);
            account.nick = nz(base.nick);
            account.logo = nz(base.face);
            account.thd_account_id = nz(base.thirdAccountId);
            account.thd_account_name = nz(base.thirdAccountName);
            // isExpired "1" gives is_expired "1" and is_login "0"; any other value, null included,
            // gives "0" and "1".
            account.is_expired = "1".equals(base.isExpired) ? "1" : "0";
            account.is_login = "1".equals(account.is_expired) ? "0" : "1";
            // A kt_login already held, such as "wx", is kept; only an empty one, with both open id
            // and token set, becomes "qq".
            if (account.kt_login.isEmpty() && !account.open_id.isEmpty() && !account.access_token.isEmpty()) {
                account.kt_login = "qq";
            }
        }
        // A timestamp of 0 or below is replaced by the current time.
        return store(account, base.timestamp > 0 ? base.timestamp : System.currentTimeMillis());
    }

    /** Deletes the stored account; getKtLogin() is "" afterwards. Stops the login checks. */
    public void deleteAccount() {
        synchronized (mLock) {
            // Null while there is no context or the file cannot be opened; the in-memory account
            // is cleared either way.
            SQLiteDatabase db = openDb();
            if (db != null) {
                try {
                    // There is no where clause, so every row goes, not only row 1.
                    db.delete(TABLE, null, null);
                } catch (Exception e) {
                    TVCommonLog.e(TAG, "### deleteAccount err:" + e.toString());
                }
            }
            mAccount = null;
            mTimestamp = 0;
            // With a database, the cleared state counts as loaded, so the next getter does not
            // reread the table.
            mLoaded = db != null;
        }
        TVCommonLog.i(TAG, "### deleteAccount");
        // Stopped outside mLock, like the starts in store().
        LoginExpireCheck.StopLoginExpireCheck();
        LoginTokenRefresher.stopLoginTokenRefresh();
    }

    /**
     * Writes account as the one row, then holds it. The login checks are started outside the
     * lock: their start methods hold their own class lock while they read getKtLogin().
     */
    private boolean store(VipchargeInterface.AccountInfo account, long timestamp) {
        synchronized (mLock) {
            // Loading first marks the cache as read, so later getters answer from mAccount instead
            // of rereading the row written below.
            ensureLoaded(null);
            SQLiteDatabase db = openDb();
            if (db == null) {
                TVCommonLog.e(TAG, "### saveAccountInfo no database");
                return false;
            }
            ContentValues values = new ContentValues();
            // A fixed id with CONFLICT_REPLACE overwrites row 1, so a second login replaces the
            // first rather than adding a row.
            values.put(COL_ID, ROW_ID);
            values.put(COL_KT_LOGIN, account.kt_login);
            values.put(COL_MAIN_LOGIN, account.main_login);
            values.put(COL_VUSERID, account.vuserid);
            values.put(COL_VUSESSION, account.vusession);
            values.put(COL_OPEN_ID, account.open_id);
            values.put(COL_ACCESS_TOKEN, account.access_token);
            values.put(COL_KT_USERID, account.kt_userid);
            values.put(COL_NICK, account.nick);
            values.put(COL_NICK_ENCODE, account.nick_encode);
            values.put(COL_LOGO, account.logo);
            values.put(COL_THD_ACCOUNT_ID, account.thd_account_id);
            values.put(COL_THD_ACCOUNT_NAME, account.thd_account_name);
            values.put(COL_MD5, account.md5);
            values.put(COL_IS_LOGIN, account.is_login);
            values.put(COL_IS_EXPIRED, account.is_expired);
            values.put(COL_TIMESTAMP, timestamp);
            try {
                // insertWithOnConflict returns -1 on error; both that and a thrown exception
                // return false before mAccount is touched.
                if (db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0) {
                    TVCommonLog.e(TAG, "### saveAccountInfo write failed");
                    return false;
                }
            } catch (Exception e) {
                TVCommonLog.e(TAG, "### saveAccountInfo err:" + e.toString());
                return false;
            }
            // Memory changes only after the write succeeded, so the held account matches the
            // table. Both callers pass a private copy, so account is kept without copying it
            // again.
            mAccount = account;
            mTimestamp = timestamp;
        }
        TVCommonLog.i(TAG, "### saveAccountInfo kt_login:" + account.kt_login);
        // Reads the local account rather than mAccount, so no lock is needed here; an empty
        // kt_login starts no checks.
        if (!account.kt_login.isEmpty()) {
            startLoginChecks();
        }
        return true;
    }

    private static void startLoginChecks() {
        LoginExpireCheck.StartLoginExpireCheck(LOGIN_CHECK_DELAY_MS, false);
        LoginTokenRefresher.startLoginTokenRefresh();
    }

    /** The held account after loading it if not yet done; call with mLock held. */
    private VipchargeInterface.AccountInfo current() {
        // After the first successful load, this is just a field read.
        ensureLoaded(null);
        return mAccount;
    }

    /** Reads the stored row once a database can be opened; call with mLock held. */
    private void ensureLoaded(Context ctx) {
        if (mLoaded) {
            return;
        }
        // Without a database nothing is read and mLoaded stays false, so every access retries
        // until a context appears.
        SQLiteDatabase db = openDb(ctx);
        if (db == null) {
            return;
        }
        Cursor cursor = null;
        try {
            // Only row 1 is read, since store() never writes any other id.
            cursor = db.query(TABLE, null, COL_ID + "=?", new String[]{ROW_ID}, null, null, null);
            // An empty table leaves mAccount null but still counts as loaded.
            if (cursor.moveToFirst()) {
                VipchargeInterface.AccountInfo account = new VipchargeInterface.AccountInfo();
                account.kt_login = column(cursor, COL_KT_LOGIN);
                account.main_login = column(cursor, COL_MAIN_LOGIN);
                account.vuserid = column(cursor, COL_VUSERID);
                account.vusession = column(cursor, COL_VUSESSION);
                account.open_id = column(cursor, COL_OPEN_ID);
                account.access_token = column(cursor, COL_ACCESS_TOKEN);
                account.kt_userid = column(cursor, COL_KT_USERID);
                account.nick = column(cursor, COL_NICK);
                account.nick_encode = column(cursor, COL_NICK_ENCODE);
                account.logo = column(cursor, COL_LOGO);
                account.thd_account_id = column(cursor, COL_THD_ACCOUNT_ID);
                account.thd_account_name = column(cursor, COL_THD_ACCOUNT_NAME);
                account.md5 = column(cursor, COL_MD5);
                account.is_login = column(cursor, COL_IS_LOGIN);
                // Any stored text but "1" reads as "0", which keeps getAccountInfoByDB's isExpired
                // to two values.
                account.is_expired = "1".equals(column(cursor, COL_IS_EXPIRED)) ? "1" : "0";
                mAccount = account;
                mTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(COL_TIMESTAMP));
            }
            // Reached only when the query and the reads did not throw; an exception skips this
            // line, so a later access tries again.
            mLoaded = true;
            TVCommonLog.i(TAG, "### load account held:" + (mAccount != null));
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### load account err:" + e.toString());
        } finally {
            // Closed in finally, so the cursor is released whether the row was read or the query
            // threw.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private SQLiteDatabase openDb() {
        return openDb(null);
    }

    /** The writable database, or null while there is no context or it cannot be opened. */
    private SQLiteDatabase openDb(Context ctx) {
        try {
            if (mOpenHelper == null) {
                // An explicit ctx wins over the SDK's; neither is consulted again once mOpenHelper
                // exists.
                Context context = ctx != null ? ctx : UniSDKShell.getContext();
                if (context == null) {
                    TVCommonLog.e(TAG, "### no context yet");
                    return null;
                }
                // The application context is kept where there is one, because the helper lives as
                // long as the singleton.
                mOpenHelper = new OpenHelper(context.getApplicationContext() != null
                        ? context.getApplicationContext() : context);
            }
            // The first call creates the file and runs onCreate or onUpgrade; any failure there
            // becomes null rather than an exception for the caller.
            return mOpenHelper.getWritableDatabase();
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### open database err:" + e.toString());
            return null;
        }
    }

    private static String column(Cursor cursor, String name) {
        // getColumnIndexOrThrow throws on a missing column, which ensureLoaded catches; a SQL NULL
        // becomes "".
        return nz(cursor.getString(cursor.getColumnIndexOrThrow(name)));
    }

    private static VipchargeInterface.AccountInfo copyOf(VipchargeInterface.AccountInfo src) {
        // All fifteen fields pass through nz, so the copy never holds null. A new AccountInfo
        // field must also be added here, in store, in ensureLoaded and in onCreate.
        VipchargeInterface.AccountInfo dst = new VipchargeInterface.AccountInfo();
        dst.open_id = nz(src.open_id);
        dst.access_token = nz(src.access_token);
        dst.nick = nz(src.nick);
        dst.logo = nz(src.logo);
        dst.nick_encode = nz(src.nick_encode);
        dst.thd_account_name = nz(src.thd_account_name);
        dst.thd_account_id = nz(src.thd_account_id);
        dst.md5 = nz(src.md5);
        dst.kt_login = nz(src.kt_login);
        dst.vuserid = nz(src.vuserid);
        dst.vusession = nz(src.vusession);
        dst.kt_userid = nz(src.kt_userid);
        dst.main_login = nz(src.main_login);
        dst.is_login = nz(src.is_login);
        dst.is_expired = nz(src.is_expired);
        return dst;
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }

    private static String mask(String secret) {
        // Shows only whether the value exists: "empty" for null or "", otherwise "***", never any
        // of its characters.
        return TextUtils.isEmpty(secret) ? "empty" : "***";
    }
}
