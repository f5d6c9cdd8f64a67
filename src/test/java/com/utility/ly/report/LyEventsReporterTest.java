/*
 * Robolectric tests of the LyEventsReporter singleton that check its effects on disk and in the
 * log rather than its internals. Each test initializes the reporter with a config whose ips list
 * holds 127.0.0.1. Most then drive its worker thread by hand through idleWorker and read back the
 * JSON lines written under the app's eventcache folder. UploadTest shares the static helpers, so
 * their file layout and worker lookup serve both classes.
 */
package com.utility.ly.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LyEventsReporterTest {
    static final String CONFIG = "{\"ips\":[\"127.0.0.1\"]}";

    Application app = RuntimeEnvironment.getApplication();
    LyEventsReporter reporter = LyEventsReporter.getInstance();

    /** Runs what the reporter's worker thread has due. */
    static void idleWorker() {
        // Several live threads may carry the worker's name, so the loop keeps the one with the
        // largest thread id; at least one must exist, so initialize has to run before this.
        Looper worker = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread thread = looper.getThread();
            if (thread.isAlive() && thread.getName().equals("lyreport_worker")
                    && (worker == null || thread.getId() > worker.getThread().getId())) {
                worker = looper;
            }
        }
        shadowOf(worker).idle();
    }

    static File cacheDir(Application app) {
        return new File(app.getCacheDir(), "eventcache");
    }

    /** The events in the cache files, one JSON object a line. */
    static List<JSONObject> cachedEvents(Application app) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // listFiles gives null when the folder is missing, so the reporter must have made it
        // already; sorting by name puts event_cache_1000.cache ahead of event_cache_2000.cache,
        // giving oldest-first order for the names these tests use.
        File[] files = cacheDir(app).listFiles();
        Arrays.sort(files);
        for (File file : files) {
            for (String line : Files.readAllLines(file.toPath())) {
                events.add(new JSONObject(line));
            }
        }
        return events;
    }

    static List<String> names(List<JSONObject> events) throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            names.add(event.getString("evtname"));
        }
        return names;
    }

    /**
     * Plants a cache file as an earlier run would leave it: count lines whose timestamps run up
     * from 1000 and whose param n counts from 0, so count 2 gives timestamps 1000 and 1001.
     */
    static void writeCacheFile(Application app, String name, int count, String evtName) throws IOException {
        cacheDir(app).mkdirs();
        try (FileWriter writer = new FileWriter(new File(cacheDir(app), name))) {
            for (int i = 0; i < count; i++) {
                writer.write("{\"evtname\":\"" + evtName + "\",\"timestamp\":" + (1000 + i) + ",\"param\":{\"n\":" + i + "}}\n");
            }
        }
    }

    @Test
    public void initializeRecordsFirstinThenSessionStart() throws Exception {
        reporter.initialize(app, new JSONObject(CONFIG), "user-1");
        idleWorker();
        assertEquals(Arrays.asList("firstin"), names(cachedEvents(app)));

        // A second initialize with a null config adds sessionStart, not a second firstin.
        reporter.initialize(app, null);
        idleWorker();
        assertEquals(Arrays.asList("firstin", "sessionStart"), names(cachedEvents(app)));
    }

    @Test
    public void logEventStoresStringParamsAndNullParams() throws Exception {
        reporter.initialize(app, new JSONObject(CONFIG));
        idleWorker();
        Map<String, String> params = new HashMap<>();
        params.put("level", "3");
        reporter.logEvent("levelUp", params);
        reporter.logEvent("noParams", null);

        // No idleWorker runs after logEvent, so these calls must reach the cache file before they
        // return; the null map still yields an empty param object.
        List<JSONObject> events = cachedEvents(app);
        assertEquals(Arrays.asList("firstin", "levelUp", "noParams"), names(events));
        assertEquals("3", events.get(1).getJSONObject("param").getString("level"));
        assertEquals(0, events.get(2).getJSONObject("param").length());
    }

    @Test
    public void logEventInJsonTypeKeepsJsonTypesAndDropsOthers() throws Exception {
        reporter.initialize(app, new JSONObject(CONFIG));
        idleWorker();
        Map<String, Object> params = new HashMap<>();
        params.put("s", "text");
        params.put("i", 7);
        params.put("l", 1L << 40);
        params.put("d", 2.5d);
        params.put("f", 1.5f);
        params.put("b", true);
        params.put("list", new ArrayList<String>());
        reporter.logEventInJsonType("typed", params);

        // Index 1 skips firstin. Seven params go in and six come out: the list is not a JSON type
        // and is dropped, the float reads back as the double 1.5, and the long 1L << 40 keeps its
        // full value 1099511627776.
        JSONObject param = cachedEvents(app).get(1).getJSONObject("param");
        assertEquals(6, param.length());
        assertEquals("text", param.getString("s"));
        assertEquals(7, param.getInt("i"));
        assertEquals(1L << 40, param.getLong("l"));
        assertEquals(2.5d, param.getDouble("d"), 0);
        assertEquals(1.5d, param.getDouble("f"), 0);
        assertTrue(param.getBoolean("b"));
        assertFalse(param.has("list"));
    }

    @Test
    public void initializeRestoresEventsOfEarlierRuns() throws Exception {
        writeCacheFile(app, "event_cache_1000.cache", 2, "old");
        reporter.initialize(app, new JSONObject(CONFIG));
        idleWorker();

        // the restored file is in memory again: the new event goes into it, not into a new file
        assertEquals(1, cacheDir(app).listFiles().length);
        assertEquals(Arrays.asList("old", "old", "firstin"), names(cachedEvents(app)));
    }

    @Test
    public void eventsStayInMemoryWhenNoCacheFileCanBeMade() throws Exception {
        // No idleWorker follows here, because createSymbolicLink throws if the folder already
        // exists, so the link must be in place before the worker could make it.
        reporter.initialize(app, new JSONObject(CONFIG));
        // the cache folder leads nowhere, as when storage fails
        Files.createSymbolicLink(cacheDir(app).toPath(), new File(app.getCacheDir(), "gone").toPath());
        reporter.DEBUG = true;
        // The bound is inclusive, so MAX_LINES_IN_MEM + 2 events are logged, going past the
        // in-memory limit while the folder can't be reached.
        for (int i = 0; i <= LyEventsReporter.MAX_LINES_IN_MEM + 1; i++) {
            reporter.logEvent("e", null);
        }
        // exists follows the link to its missing target and answers false, showing nothing was
        // created there.
        assertFalse(cacheDir(app).exists());
    }

    @Test
    public void sessionTrackerRecordsBackgroundAndForeground() throws Exception {
        reporter.initialize(app, new JSONObject(CONFIG));
        idleWorker();
        // setup starts the activity, yet no sessionStart appears: a first start after the tracker
        // is made does not count as one.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Arrays.asList("firstin"), names(cachedEvents(app)));

        controller.pause().stop();
        assertEquals(Arrays.asList("firstin", "sessionEnd"), names(cachedEvents(app)));

        controller.restart().start().resume();
        assertEquals(Arrays.asList("firstin", "sessionEnd", "sessionStart"), names(cachedEvents(app)));
    }

    @Test
    public void printDebugInfosLogsTheReportersState() throws Exception {
        reporter.initialize(app, new JSONObject(CONFIG));
        idleWorker();
        ShadowLog.clear();
        reporter.printDebugInfos();

        StringBuilder log = new StringBuilder();
        // The checked strings must match the reporter's own log text under tag LYEVENT exactly;
        // "History Files 1, 1 in Memory" reflects the single cache file holding firstin.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LYEVENT")) {
            log.append(item.msg).append('\n');
        }
        assertTrue(log.toString(), log.toString().contains("Device ADID unknow-adid"));
        assertTrue(log.toString(), log.toString().contains("Sever IP in use 127.0.0.1"));
        assertTrue(log.toString(), log.toString().contains("History Files 1, 1 in Memory"));
    }
}
