/*
 * Checks storage and rule helpers against hand-built input rather than through the running
 * services. Ledger gets a raw version-1 SQLite file, Diagnostics a log padded to its rotation
 * size, UsageCadence literal millisecond times and AppUpdates JSON strings. Each test then reads
 * results back.
 */
package com.evnovio.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void upgradeFromVersion1KeepsTotalsAndTurnsLimitsIntoQuotas() {
        File path = ctx.getDatabasePath("old.db"); path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Creates the version-1 schema by hand, with a per-SSID limit_bytes and an alerted flag,
        // so that opening it through Ledger runs the upgrade.
        db.execSQL("CREATE TABLE usage(ssid TEXT PRIMARY KEY,rx INTEGER NOT NULL,tx INTEGER NOT NULL,limit_bytes INTEGER NOT NULL DEFAULT 0,alerted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("INSERT INTO usage VALUES('Home',300,200,1000,1),('Cafe',10,5,0,0)");
        db.setVersion(1); db.close();
        Ledger ledger = new Ledger(ctx, "old.db");
        assertEquals(new Ledger.Row("Home", 300, 200, 1000, true), ledger.rows().get(0));
        assertEquals(new Ledger.Row("Cafe", 10, 5, 0, false), ledger.rows().get(1));
        // Home's old limit of 1000 comes back in its quota, and 500 is its rx 300 plus tx 200.
        assertEquals(new Ledger.Quota("Home", 1000, 0, false, true, 500), ledger.quota("Home"));
        assertEquals(0, ledger.quota("Cafe").amount());
        ledger.close();
    }

    @Test public void diagnosticsRotatesOnlyPast256KiB() throws Exception {
        File log = new File(ctx.getFilesDir(), "diagnostics.log"), old = new File(ctx.getFilesDir(), "diagnostics.previous.log");
        // Pads the log to exactly 262,144 bytes. At that size the next event still appends, and
        // only the one after it rotates.
        try (RandomAccessFile f = new RandomAccessFile(log, "rw")) { f.setLength(256 * 1024); }
        Diagnostics.event(ctx, "kept");
        assertFalse(old.exists());
        long full = log.length();
        Diagnostics.event(ctx, "fresh");
        // The rotated file keeps the whole previous log. The new log holds only the fresh line:
        // one non-space token, a space, then the message.
        assertEquals(full, old.length());
        assertTrue(Files.readString(log.toPath()).matches("\\S+ fresh\n"));
    }

    @Test public void usageCadenceRefusesAndSpacesAttempts() {
        UsageCadence c = new UsageCadence();
        // Each flag alone refuses a claim: the first set, the second cleared, or the third set.
        // The accepted claim at the same time 100,000 shows that refusals do not start the
        // spacing.
        assertFalse(c.claim(100_000, true, true, false));
        assertFalse(c.claim(100_000, false, false, false));
        assertFalse(c.claim(100_000, false, true, true));
        assertTrue(c.claim(100_000, false, true, false));
        // After the claim accepted at 100,000, a claim 29,999 ms later is refused and one 30,000
        // ms later is accepted. A time before the last claim (50,000) is accepted.
        assertFalse(c.claim(129_999, false, true, false));
        assertTrue(c.claim(130_000, false, true, false));
        assertTrue(c.claim(50_000, false, true, false));
    }

    private static String feed(int schema, String pkg, String name, int minSdk) {
        return "{\"schema\":" + schema + ",\"package\":\"" + pkg + "\",\"versionCode\":15,\"versionName\":\"" + name + "\",\"minSdk\":" + minSdk + "}";
    }

    @Test public void updateDocumentIsCheckedAndComparedWithInstall() throws Exception {
        AppUpdates.Release r = AppUpdates.parse(feed(1, "com.evnovio.app", "2.10.3", 31));
        assertEquals(new AppUpdates.Release(15, "2.10.3", 31), r);
        // Each of these must throw: schema 2, another package, a two-part version name, minSdk 28
        // and an empty object.
        for (String bad : new String[]{feed(2, "com.evnovio.app", "2.10.3", 31), feed(1, "com.other", "2.10.3", 31),
                feed(1, "com.evnovio.app", "2.10", 31), feed(1, "com.evnovio.app", "2.10.3", 28), "{}"})
            try { AppUpdates.parse(bad); fail(bad); } catch (Exception expected) {}
        // Gives true only when the release's versionCode 15 exceeds the second argument and the
        // third argument reaches its minSdk of 31.
        assertTrue(AppUpdates.newer(r, 14, 31));
        assertFalse(AppUpdates.newer(r, 15, 35));
        assertFalse(AppUpdates.newer(r, 14, 30));
    }
}
