/*
 * Exercises the app's Room database under Robolectric, one test per DAO. Each test takes the
 * shared database instance, which setUp empties first. It then runs inserts, queries, updates and
 * deletes of that DAO on one worker thread and asserts the rows read back. onWorker blocks until
 * the body finishes and rethrows the body's own exception, so a failed assertion inside the worker
 * fails the test. Inserts with repeated keys check that a later matching row replaces the earlier
 * one rather than adding a row or failing.
 */
package com.valrivel.xieyi.rtk_audio_connect.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Room refuses the main thread, so each test body runs on a worker thread, as the app's callers must. */
@RunWith(RobolectricTestRunner.class)
public class MyRoomDatabaseTest {
    /**
     * One thread shared by every test and never shut down; the test thread waits on each task, so
     * only one body runs at a time and in order.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private MyRoomDatabase db;

    /**
     * Unlike Runnable, this lets a test body throw checked exceptions and call assertions freely.
     */
    private interface Body {
        void run() throws Exception;
    }

    private static void onWorker(Body body) throws Throwable {
        try {
            // Wrapping the body as a Callable that returns null lets it throw; get() blocks until
            // it ends, and unwrapping the ExecutionException hands an AssertionError from the
            // worker to JUnit as itself.
            WORKER.submit(() -> {
                body.run();
                return null;
            }).get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }

    @Before
    public void setUp() throws Throwable {
        // The instance is shared, so rows from an earlier test would remain; clearAllTables
        // empties it, on the worker because Room refuses that call on the main thread.
        db = MyRoomDatabase.Companion.getDatabase(RuntimeEnvironment.getApplication());
        onWorker(db::clearAllTables);
    }

    private static EqIndexEntity eq(String address, int mode, int index, int sampleRate, String nick) {
        // nick goes into the fourth constructor argument and the sample rate is narrowed to a
        // byte; the last two fields are always "00" and "11".
        return new EqIndexEntity(address, mode, index, nick, (byte) sampleRate, "00", "11");
    }

    @Test
    public void eqIndexDaoStoresAndQueriesRows() throws Throwable {
        // Once built, the same instance comes back whatever context is passed, even null.
        assertSame(db, MyRoomDatabase.Companion.getDatabase(null));
        EqIndexDao dao = db.eqIndexDao();
        onWorker(() -> {
            EqIndexEntity a2 = eq("A", 0, 2, 0, "a2"), a1 = eq("A", 0, 1, 1, "a1"), g0 = eq("A", 1, 0, 0, "g0");
            dao.insert(a2);
            // Same address, mode and index as a1 but sample rate 0: inserting a1 afterwards
            // replaces it, which is why "A" then has three rows and the lookup with byte 0 gives
            // null.
            dao.insert(eq("A", 0, 1, 0, "old"));
            dao.insert(a1);
            dao.insert(g0);
            dao.insert(eq("B", 0, 1, 1, "b1"));
            // Rows come back by ascending index (g0 is 0, a1 is 1, a2 is 2), not in insertion
            // order; assertEquals works only because the entities compare by value, since Room
            // builds new objects.
            assertEquals(Arrays.asList(g0, a1, a2), dao.getEqIndexs("A"));
            assertEquals(Arrays.asList(a1, a2), dao.getEqIndexs("A", 0));
            assertEquals(a1, dao.getEqIndex("A", 1, (byte) 1));
            assertNull(dao.getEqIndex("A", 1, (byte) 0));
            assertEquals(g0, dao.getEqIndex("A", 1, 0));
            assertEquals(a2, dao.getEqIndex("A", 2));
            a2.setCustomizeEqData("22");
            dao.update(a2);
            assertEquals("22", dao.getEqIndex("A", 0, 2).getCustomizeEqData());
            dao.deleteAll();
            // B's row is gone too, so deleteAll clears every address, not just the last one
            // queried.
            assertEquals(Collections.emptyList(), dao.getEqIndexs("B"));
        });
    }

    @Test
    public void eqIndexStatusDaoKeepsOneRowPerAddress() throws Throwable {
        EqIndexStatusDao dao = db.eqIndexStatusDao();
        onWorker(() -> {
            EqIndexStatusEntity a = new EqIndexStatusEntity("A", (byte) 1, 5, 2, 3, 1);
            // This row and the next share address "A"; the test expects only the later one to
            // remain.
            dao.insert(new EqIndexStatusEntity("A", (byte) 0, 1, 0, 0, 0));
            dao.insert(a);
            assertEquals(Collections.singletonList(a), dao.getEqIndexs());
            a.setEqEntryIndex(4);
            dao.update(a);
            assertEquals(a, dao.getEqIndex("A"));
            assertNull(dao.getEqIndex("B"));
            dao.deleteAll();
            assertEquals(Collections.emptyList(), dao.getEqIndexs());
        });
    }

    @Test
    public void keyMapDaoQueriesByScenarioBudAndClickType() throws Throwable {
        KeyMapDao dao = db.keyMapDao();
        onWorker(() -> {
            KeyMap single = new KeyMap((byte) 0, (byte) 0, (byte) 1, (byte) 7, "play"),
                    dbl = new KeyMap((byte) 0, (byte) 0, (byte) 2, (byte) 8, "next"),
                    other = new KeyMap((byte) 1, (byte) 0, (byte) 1, (byte) 9, "call");
            // Same first three bytes as single, so inserting single replaces it and three rows
            // remain.
            dao.insert(new KeyMap((byte) 0, (byte) 0, (byte) 1, (byte) 0, "old"));
            dao.insert(single);
            dao.insert(dbl);
            dao.insert(other);
            assertEquals(3, dao.getKeyMaps().size());
            assertEquals(Arrays.asList(single, dbl), dao.getKeyMaps((byte) 0, (byte) 0));
            assertEquals(dbl, dao.getKeyMaps((byte) 0, (byte) 0, 2));
            assertEquals(other, dao.getKeyMap((byte) 1, (byte) 0));
            // No row has this pair, so the lookup gives null rather than throwing.
            assertNull(dao.getKeyMap((byte) 0, (byte) 1));
            other.setMmi((byte) 10);
            dao.update(other);
            assertEquals(other, dao.getKeyMaps((byte) 1, (byte) 0, 1));
            dao.deleteAll();
            assertEquals(Collections.emptyList(), dao.getKeyMaps());
        });
    }
}
