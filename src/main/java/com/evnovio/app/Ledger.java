/*
 * Keeps per-SSID byte counters in SQLite and derives every other view from them. addAt grows the
 * running usage totals and the matching hourly bucket. Quotas and meter baselines store a snapshot
 * of those totals, and reads subtract that snapshot to get usage since then. Quota state is also
 * mirrored into the usage.limit_bytes and alerted columns, while quota_warnings holds a separate
 * one-shot 80% flag. Public methods synchronize on the helper, so read-then-write sequences from
 * threads sharing one instance do not interleave.
 */
package com.evnovio.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** SQLite store of per-SSID RX/TX totals, hourly history, meters and quotas. */
final class Ledger extends SQLiteOpenHelper {
    // Schema version 5; onUpgrade adds the tables of each later version in
    // place, so the running totals are kept.
    Ledger(Context c) { this(c, "ledger.db"); }
    // Opens the given database file.
    Ledger(Context c, String name) { super(c, name, null, 5); }

    // Opening takes one lock shared by every helper, so two helpers opening a new file at once
    // do not both read version 0 and run onCreate.
    @Override public SQLiteDatabase getWritableDatabase() {
        synchronized (Ledger.class) { return super.getWritableDatabase(); }
    }
    @Override public SQLiteDatabase getReadableDatabase() {
        synchronized (Ledger.class) { return super.getReadableDatabase(); }
    }

    /**
     * Builds the whole version-5 schema at once; on a fresh database usage is still empty, so the
     * copy inside createQuotas inserts nothing.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE usage(ssid TEXT PRIMARY KEY," +
                "rx INTEGER NOT NULL,tx INTEGER NOT NULL,limit_bytes INTEGER NOT NULL DEFAULT 0," +
                "alerted INTEGER NOT NULL DEFAULT 0)");
        createHistory(db);
        createMeters(db);
        createQuotas(db);
        createWarnings(db);
    }

    private void createHistory(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE hourly(ssid TEXT NOT NULL,hour INTEGER NOT NULL," +
                "rx INTEGER NOT NULL,tx INTEGER NOT NULL,PRIMARY KEY(ssid,hour))");
    }

    // meter_base is the running total at the last reset;
    // meter_resets keeps each closed billing window for the reset log.
    private void createMeters(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE meter_base(ssid TEXT PRIMARY KEY," +
                "rx INTEGER NOT NULL,tx INTEGER NOT NULL," +
                "reset_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE meter_resets(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ssid TEXT NOT NULL,start_at INTEGER NOT NULL,end_at INTEGER NOT NULL," +
                "rx INTEGER NOT NULL,tx INTEGER NOT NULL)");
    }

    // quotas(ssid, amount, baseline) takes over the single usage.limit_bytes
    // threshold: usage accrued after the baseline counts against the quota.
    private void createQuotas(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE quotas(ssid TEXT PRIMARY KEY,amount INTEGER NOT NULL," +
                "baseline INTEGER NOT NULL,cutoff INTEGER NOT NULL DEFAULT 0,notified INTEGER NOT NULL DEFAULT 0)");
        // Column order is ssid, amount, baseline, cutoff, notified: each positive old limit
        // becomes a quota with baseline 0, so all usage so far counts, and its alerted flag
        // carries over as notified.
        db.execSQL("INSERT INTO quotas SELECT ssid,limit_bytes,0,0,alerted FROM usage WHERE limit_bytes>0");
    }

    private void createWarnings(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE quota_warnings(ssid TEXT PRIMARY KEY,enabled INTEGER NOT NULL DEFAULT 0," +
                "notified INTEGER NOT NULL DEFAULT 0)");
    }

    /**
     * Each step runs for every version above from, so upgrading from 1 creates all four table
     * groups in order; createQuotas reads the existing usage rows to migrate their limits.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {
        if (from < 2) createHistory(db);
        if (from < 3) createMeters(db);
        if (from < 4) createQuotas(db);
        if (from < 5) createWarnings(db);
    }

    synchronized boolean earlyWarningEnabled(String ssid) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT enabled FROM quota_warnings WHERE ssid=?", new String[]{ssid})) {
            // A missing row counts as disabled.
            return c.moveToFirst() && c.getInt(0) != 0;
        }
    }

    // The 80% warning re-arms only when freshly enabled, or when forceArm is set.
    synchronized void setEarlyWarning(String ssid, boolean on, boolean forceArm) {
        // The old state is read before the update, because re-arming depends on whether the flag
        // was off before this call.
        boolean wasOn = earlyWarningEnabled(ssid);
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO quota_warnings VALUES(?,0,0)", new Object[]{ssid});
        // The second parameter is bound as 1 or 0 and tested by CASE WHEN. For example, with on
        // true and the flag previously off, notified resets to 0; with on true, already on and
        // forceArm false, notified keeps its value.
        db.execSQL("UPDATE quota_warnings SET enabled=?,notified=CASE WHEN ? THEN 0 ELSE notified END WHERE ssid=?",
                new Object[]{on ? 1 : 0, forceArm || (on && !wasOn) ? 1 : 0, ssid});
    }

    synchronized boolean earlyWarningDue(String ssid) {
        Quota q = quota(ssid);
        // The threshold uses integer division: amount 1000 gives 1000-200=800, amount 7 gives
        // 7-1=6. It returns false once the quota is reached.
        if (q.amount() <= 0 || q.reached() || q.used() < q.amount() - q.amount() / 5) return false;
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM quota_warnings WHERE ssid=? AND enabled=1 AND notified=0", new String[]{ssid})) {
            return c.moveToFirst();
        }
    }

    // Marks the early warning as sent.
    synchronized void earlyWarningSent(String ssid) {
        getWritableDatabase().execSQL("UPDATE quota_warnings SET notified=1 WHERE ssid=?", new Object[]{ssid});
    }

    /** A quota rule plus how much usage since its baseline counts against it. */
    static record Quota(String ssid, long amount, long baseline, boolean cutoff, boolean notified, long used) {
        /**
         * An amount of 0 means no quota, which is never reached.
         */
        boolean reached() { return amount > 0 && used >= amount; }
    }

    synchronized Quota quota(String ssid) {
        // used is total traffic past the baseline, clamped at zero. For example, totals 5000 and
        // baseline 3000 give used 2000, and totals below the baseline give 0.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT q.amount,q.baseline,q.cutoff,q.notified," +
                        "MAX(0,u.rx+u.tx-q.baseline) FROM quotas q JOIN usage u ON u.ssid=q.ssid WHERE q.ssid=?",
                new String[]{ssid})) {
            if (c.moveToFirst())
                return new Quota(ssid, c.getLong(0), c.getLong(1), c.getInt(2) != 0, c.getInt(3) != 0, c.getLong(4));
        }
        // With no quota row, or no usage row for the join, an all-zero quota is returned with
        // amount 0, so it is not reached.
        return new Quota(ssid, 0, 0, false, false, 0);
    }

    // Saving a quota re-arms its notification. With startNow the baseline is
    // the current running total, so only usage from now on counts; otherwise
    // the baseline is zero.
    synchronized void saveQuota(String ssid, long amount, boolean startNow, boolean cutoff) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long baseline = 0;
            // Without a usage row the baseline stays 0.
            if (startNow)
                try (Cursor c = db.rawQuery("SELECT rx+tx FROM usage WHERE ssid=?", new String[]{ssid})) {
                    if (c.moveToFirst()) baseline = c.getLong(0);
                }
            // REPLACE overwrites any existing rule, and writing notified as 0 re-arms it.
            db.execSQL("INSERT OR REPLACE INTO quotas VALUES(?,?,?,?,0)",
                    new Object[]{ssid, amount, baseline, cutoff ? 1 : 0});
            // Mirrors the amount into the legacy usage columns inside the same transaction; this
            // does nothing if the SSID has no usage row yet.
            db.execSQL("UPDATE usage SET limit_bytes=?,alerted=0 WHERE ssid=?", new Object[]{amount, ssid});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Marks the current quota occurrence as handled.
    synchronized void quotaNotified(String ssid) {
        getWritableDatabase().execSQL("UPDATE quotas SET notified=1 WHERE ssid=?", new Object[]{ssid});
    }

    // Changes amount and cutoff while keeping the baseline; this re-arms the
    // one-shot notification.
    synchronized void changeQuota(String ssid, long amount, boolean cutoff) {
        // The baseline is read first. If quota() finds no row, the baseline becomes 0 and all
        // usage counts.
        Quota q = quota(ssid);
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO quotas VALUES(?,?,?,?,0)",
                new Object[]{ssid, amount, q.baseline(), cutoff ? 1 : 0});
        getWritableDatabase().execSQL("UPDATE usage SET limit_bytes=?,alerted=0 WHERE ssid=?",
                new Object[]{amount, ssid});
    }

    // True if some cutoff-mode quota is set and not yet handled.
    synchronized boolean hasArmedCutoff() {
        // amount>0 skips quotas that were cleared to zero.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM quotas WHERE cutoff=1 AND amount>0 AND notified=0 LIMIT 1", null)) {
            return c.moveToFirst();
        }
    }

    static record Meter(String ssid, long rx, long tx, long since) {
        // since: when the open window started; 0 means "since tracking began".
    }

    static record Reset(long start, long end, long rx, long tx) {
    }

    static record Row(String ssid, long rx, long tx, long limit, boolean alerted) {
    }

    /**
     * Stamps the delta with the wall-clock time.
     */
    void add(String ssid, long rx, long tx) {
        synchronized (this) {
            addAt(ssid, rx, tx, System.currentTimeMillis(), true);
        }
    }

    synchronized void addAt(String ssid, long rx, long tx, long now) {
        addAt(ssid, rx, tx, now, true);
    }

    /**
     * Totals, hourly bucket and pruning run in one transaction, so history never gets ahead of or
     * behind the totals. Each table is upserted with insert-or-ignore of a zero row followed by an
     * increment.
     */
    synchronized void addAt(String ssid, long rx, long tx, long now, boolean recordHourly) {
        if (rx < 0 || tx < 0) return;   // negative deltas are ignored
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("INSERT OR IGNORE INTO usage(ssid,rx,tx) VALUES(?,0,0)", new Object[]{ssid});
            db.execSQL("UPDATE usage SET rx=rx+?,tx=tx+? WHERE ssid=?", new Object[]{rx, tx, ssid});
            // The bucket is computed even when recordHourly is false, because pruning below
            // measures from it.
            long bucket = hourStart(now);
            if (recordHourly) {
                db.execSQL("INSERT OR IGNORE INTO hourly(ssid,hour,rx,tx) VALUES(?,?,0,0)", new Object[]{ssid, bucket});
                db.execSQL("UPDATE hourly SET rx=rx+?,tx=tx+? WHERE ssid=? AND hour=?", new Object[]{rx, tx, ssid, bucket});
            }
            // keep 90 days of history
            long cutoff = bucket - 90L * 24 * 3600000;
            db.execSQL("DELETE FROM hourly WHERE hour<?", new Object[]{cutoff});
            // Closed meter windows follow the same 90-day limit, measured by their end time.
            db.execSQL("DELETE FROM meter_resets WHERE end_at<?", new Object[]{cutoff});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only the usage columns change; the quotas table is left untouched.
     */
    synchronized void limit(String ssid, long bytes) {
        getWritableDatabase().execSQL("UPDATE usage SET limit_bytes=?,alerted=0 WHERE ssid=?",
                new Object[]{bytes, ssid});
    }

    synchronized List<Row> rows() {
        List<Row> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT ssid,rx,tx,limit_bytes,alerted FROM usage ORDER BY rx+tx DESC", null)) {
            while (c.moveToNext())
                out.add(new Row(c.getString(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getInt(4) != 0));
        }
        return out;
    }

    synchronized void alerted(String ssid) {
        getWritableDatabase().execSQL("UPDATE usage SET alerted=1 WHERE ssid=?", new Object[]{ssid});
    }

    // Start of the local-calendar hour containing now.
    static long hourStart(long now) {
        // Uses the default time zone, so buckets follow local hours; for example 10:47:12.345
        // becomes 10:00:00.000 on the same day.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // The open billing window: usage minus the baseline of the last reset.
    synchronized List<Meter> meters() {
        List<Meter> out = new ArrayList<>();
        // With no meter_base row, the whole running total is the open window and since is 0.
        // MAX(0, …) keeps a total below its baseline from going negative.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT u.ssid,MAX(0,u.rx-COALESCE(b.rx,0)),MAX(0,u.tx-COALESCE(b.tx,0)),COALESCE(b.reset_at,0)" +
                " FROM usage u LEFT JOIN meter_base b ON u.ssid=b.ssid ORDER BY u.ssid", null)) {
            while (c.moveToNext())
                out.add(new Meter(c.getString(0), c.getLong(1), c.getLong(2), c.getLong(3)));
        }
        return out;
    }

    // Per-SSID reset: log the closed window, then make the current running
    // total the new baseline -- both in one transaction.
    synchronized void resetMeter(String ssid, long now) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // start_at is the previous reset time, or 0 for the first window. This insert must run
            // before the baseline is overwritten below. For example, total rx 900 and base rx 600
            // log 300, then 900 becomes the new base.
            db.execSQL("INSERT INTO meter_resets(ssid,start_at,end_at,rx,tx)" +
                            " SELECT u.ssid,COALESCE(b.reset_at,0),?," +
                            "MAX(0,u.rx-COALESCE(b.rx,0)),MAX(0,u.tx-COALESCE(b.tx,0))" +
                            " FROM usage u LEFT JOIN meter_base b ON u.ssid=b.ssid WHERE u.ssid=?",
                    new Object[]{now, ssid});
            // If the SSID has no usage row, both statements affect nothing and no window is
            // logged.
            db.execSQL("INSERT OR REPLACE INTO meter_base(ssid,rx,tx,reset_at)" +
                            " SELECT ssid,rx,tx,? FROM usage WHERE ssid=?",
                    new Object[]{now, ssid});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Newest first -- the closed windows for one SSID.
    synchronized List<Reset> resets(String ssid) {
        List<Reset> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT start_at,end_at,rx,tx FROM meter_resets WHERE ssid=? ORDER BY id DESC",
                new String[]{ssid})) {
            while (c.moveToNext())
                out.add(new Reset(c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3)));
        }
        return out;
    }

    // Hourly totals for `hours` hours from dayStart; empty hours stay NaN.
    synchronized double[] hourly(String ssid, long dayStart, int hours) {
        double[] v = new double[hours];
        Arrays.fill(v, Double.NaN);
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT hour,rx+tx FROM hourly WHERE ssid=? AND hour>=? AND hour<?",
                new String[]{ssid, Long.toString(dayStart), Long.toString(dayStart + hours * 3600000L)})) {
            while (c.moveToNext()) {
                // Each bucket maps to its hour offset from dayStart; for example, a bucket at
                // dayStart + 3 × 3,600,000 ms lands in slot 3.
                int slot = (int) ((c.getLong(0) - dayStart) / 3600000L);
                // The range check keeps a rounded-down offset from indexing outside the array.
                if (slot >= 0 && slot < hours) v[slot] = c.getLong(1);
            }
        }
        return v;
    }
}
