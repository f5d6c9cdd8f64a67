package com.utility.ly.report;

import static com.utility.ly.report.LyEventsReporterTest.cacheDir;
import static com.utility.ly.report.LyEventsReporterTest.idleWorker;
import static com.utility.ly.report.LyEventsReporterTest.writeCacheFile;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import eventserver.EventCollector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    Application app = RuntimeEnvironment.getApplication();
    LyEventsReporter reporter = LyEventsReporter.getInstance();
    EventCollector collector;

    @Before
    public void startCollector() throws Exception {
        // start also clears the reports kept from the previous test, since that list is static.
        this.collector = new EventCollector();
        this.collector.start();
    }

    @After
    public void stopCollector() {
        this.collector.stop();
    }

    static void advanceSeconds(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        idleWorker();
    }

    static JSONObject report(int index) throws Exception {
        return new JSONObject(EventCollector.reports().get(index));
    }

    static List<String> names(JSONObject report) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray events = report.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            names.add(events.getJSONObject(i).getString("name"));
        }
        return names;
    }

    @Test
    public void roundPostsEventsAndDeletesTheirCacheFiles() throws Exception {
        reporter.initialize(app, new JSONObject("{\"ips\":[\"127.0.0.1\"]}"), "user-1");
        idleWorker();
        reporter.logEvent("levelUp", Collections.singletonMap("level", "3"));
        reporter.logEvent("quit", null);

        // The first round falls 30 seconds after initialize: nothing at 29 s, then one report at
        // 30 s holding everything logged so far, after which the cache folder is empty.
        advanceSeconds(29);
        assertEquals(0, EventCollector.reports().size());
        advanceSeconds(1);
        assertEquals(1, EventCollector.reports().size());
        JSONObject report = report(0);
        assertEquals(Arrays.asList("firstin", "levelUp", "quit"), names(report));
        assertEquals("3", report.getJSONArray("events").getJSONObject(1).getJSONObject("params").getString("level"));
        assertEquals("unknow-adid", report.getString("idfa"));
        assertEquals("user-1", report.getString("userid"));
        assertEquals(app.getPackageName(), report.getString("app"));
        assertEquals(0, cacheDir(app).listFiles().length);
    }

    @Test
    public void failedRoundKeepsEventsForTheNextServer() throws Exception {
        reporter.initialize(app, new JSONObject("{\"ips\":[\"127.0.0.2\"]}"), "user-1");
        idleWorker();
        reporter.logEvent("kept", null);

        advanceSeconds(30);
        assertEquals(0, EventCollector.reports().size());
        assertEquals(1, cacheDir(app).listFiles().length);

        // The later successful report carries user-2, so the user id is read when the report is
        // sent, not when the event was logged.
        reporter.updateServerIps(new JSONObject("{\"ips\":[\"127.0.0.1\"]}"));
        reporter.setCustomUserId("user-2");
        advanceSeconds(180);
        assertEquals(1, EventCollector.reports().size());
        assertEquals(Arrays.asList("firstin", "kept"), names(report(0)));
        assertEquals("user-2", report(0).getString("userid"));
        assertEquals(0, cacheDir(app).listFiles().length);
    }

    @Test
    public void roundsKeepTheirFloorsAndBackgroundSendsAtOnce() throws Exception {
        // fore 5 and back 100 are below the floors the timings show: foreground rounds still come
        // 30 s apart and background rounds 300 s apart.
        reporter.initialize(app, new JSONObject("{\"ips\":[\"127.0.0.1\"],\"fore\":5,\"back\":100}"));
        idleWorker();
        advanceSeconds(30);
        assertEquals(1, EventCollector.reports().size());

        reporter.logEvent("second", null);
        advanceSeconds(29);
        assertEquals(1, EventCollector.reports().size());
        advanceSeconds(1);
        assertEquals(Arrays.asList("second"), names(report(1)));

        // Stopping the only activity sends a report holding just sessionEnd at once, with no clock
        // advance.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        idleWorker();
        assertEquals(Arrays.asList("sessionEnd"), names(report(2)));

        // the round due in the foreground comes, then the back interval (at least 300 s) holds
        advanceSeconds(30);
        reporter.logEvent("inBackground", null);
        advanceSeconds(299);
        assertEquals(3, EventCollector.reports().size());
        advanceSeconds(1);
        assertEquals(Arrays.asList("inBackground"), names(report(3)));
    }

    @Test
    public void roundSendsFilesOfEarlierRunsBeyondMemoryAsTheirOwnReport() throws Exception {
        // The older file holds 1 line and the newer one MAX_LINES_IN_MEM lines. The newer file is
        // taken back into memory and gets firstin, so report 0 has MAX_LINES_IN_MEM + 1 events.
        // The older file, beyond what memory holds, follows as report 1, and both files are
        // removed.
        writeCacheFile(app, "event_cache_1000.cache", 1, "oldest");
        writeCacheFile(app, "event_cache_2000.cache", LyEventsReporter.MAX_LINES_IN_MEM, "recent");
        reporter.initialize(app, new JSONObject("{\"ips\":[\"127.0.0.1\"]}"));
        idleWorker();

        advanceSeconds(30);
        assertEquals(2, EventCollector.reports().size());
        assertEquals(LyEventsReporter.MAX_LINES_IN_MEM + 1, report(0).getJSONArray("events").length());
        assertEquals(Arrays.asList("oldest"), names(report(1)));
        assertEquals(0, cacheDir(app).listFiles().length);
    }
}
