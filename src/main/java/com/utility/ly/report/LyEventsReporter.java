/*
 * Collects app events, keeps them as JSON lines in files under the cache directory, and
 * periodically uploads them as gzip-compressed JSON to a report server chosen from the advertising
 * id's hash. One shared reporter holds a list of EventCacheFile objects and locks on that list
 * whenever it changes it. Recording appends to the last usable file, and uploads mark files as
 * sending so that events arriving meanwhile go to a fresh file. initialize must run first: it
 * restores cached files and starts a HandlerThread whose handler fetches the advertising id, picks
 * the server and runs the repeating upload task. Files that do not fit in memory stay on disk and
 * are sent one at a time after the in-memory batch succeeds.
 */
package com.utility.ly.report;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LyEventsReporter {
    public static final String SERVERIP_IPS_KEY = "ips";
    public static final String SERVERIP_KEY = "_event_server";
    public static final String REPORT_INTERVAL_FORE_KEY = "fore";
    public static final String REPORT_INTERVAL_BACK_KEY = "back";

    /**
     * Event cap of 1800. It is both the per-file fullness threshold and the limit on the total
     * number of events restored into memory at startup.
     */
    public static final int MAX_LINES_IN_MEM = 30 * 60;

    /**
     * Shared instance, set by the private constructor and returned by getInstance.
     */
    private static LyEventsReporter instance;

    private Context context;

    private Handler handler;
    private AdIdWorkerThread workerThread;

    /**
     * Upload delays in seconds. The background and foreground values come from the config with
     * floors; currentIntervalSec is the one the repeating upload task uses next, and the session
     * callbacks switch it.
     */
    private int backIntervalSec;
    private int foreIntervalSec;
    private int currentIntervalSec;
    /**
     * Hash of the advertising id, or of its fallback string, kept so updateServerIps can reselect
     * a server with the same mapping.
     */
    private int adidHash;

    /**
     * Sent as userid only when the advertising id is unavailable and this value is non-empty.
     */
    private String customUserId = "";
    /**
     * Null until the worker thread's first task runs; after that it is either the device id or the
     * string unknow-adid.
     */
    private String adid;

    ArrayList<String> serverIps;
    /**
     * Host placed into the report URL. It is null until the worker's first task picks one, and
     * while it is null every upload returns false without posting.
     */
    private String serverHost;

    /**
     * Cache files held in memory; recordEvent writes to the last entry, and every change to the
     * list locks on the list itself.
     */
    private ArrayList<EventCacheFile> eventCaches;

    /**
     * Enables verbose logging. initialize resets it to false, so it must be set after initialize.
     */
    public boolean DEBUG;

    private LyEventsReporter() {
        instance = this;
    }

    /**
     * Restores cache files left by earlier runs into eventCaches, newest first, until their
     * combined event count would pass MAX_LINES_IN_MEM. The file that crosses the limit and all
     * older ones stay on disk for loadPendingFile. Files with no readable events are deleted.
     */
    private void loadCachedFiles() {
        File dir = new File(this.context.getCacheDir(), "eventcache");
        if (dir.exists()) {
            File[] files = dir.listFiles();
            ArrayList<File> sortedFiles = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    sortedFiles.add(files[i]);
                }
            }
            // Names begin with event_cache_ and the creation milliseconds, so sorting by name
            // orders the files by creation time, oldest first.
            Collections.sort(sortedFiles, new Comparator<File>() {
                public int compare(File a, File b) {
                    return a.getName().compareTo(b.getName());
                }
            });
            if (this.DEBUG) {
                Log.d("LYEVENT", String.format("load file counts %d", new Object[]{Integer.valueOf(sortedFiles.size())}));
            }
            synchronized (eventCaches)
            {
                int totalEventCount = 0;
                // Walks backwards from the newest file. Example: newest-first files of 1000, 700
                // and 400 events give running totals of 1000, 1700 and then 2100, which is above
                // 1800, so the third file is closed and left on disk.
                for (int i = sortedFiles.size() - 1; i >= 0; i--) {
                    EventCacheFile cacheFile = new EventCacheFile(sortedFiles.get(i));
                    // A file with no parsed events is deleted instead of being kept.
                    if (cacheFile.eventCount() > 0 || cacheFile.isFull()) {
                        totalEventCount += cacheFile.eventCount();
                        if (totalEventCount > MAX_LINES_IN_MEM) {
                            cacheFile.closeStream();
                            break;
                        }
                        Log.d("LYEVENT", String.format("Event idx %d: event count %d", new Object[]{Integer.valueOf(i), Integer.valueOf(cacheFile.eventCount())}));
                        eventCaches.add(cacheFile);
                    } else {
                        cacheFile.discard();
                    }
                }
            }
            if (this.DEBUG)
                Log.d("LYEVENT", String.format("EventCache restore counts %d", new Object[]{Integer.valueOf(this.eventCaches.size())}));
        }
    }

    /**
     * Wraps the event in an EventRecord stamped with the current time and appends it to the last
     * cache file in the list, both in memory and as a line in that file. A null params map becomes
     * an empty map so that serialization can iterate it.
     */
    private void recordEvent(String evtName, Map params)
    {
        if (this.DEBUG) {
            Log.d("LYEVENT", String.format("Receive LOG: %s", evtName));
        }
        Map pm = params;
        if (params == null) {
            pm = new HashMap();
        }

        EventCacheFile usingFile = null;
        final EventRecord record = new EventRecord();
        record.name = evtName;
        record.params = pm;
        record.timestamp = System.currentTimeMillis();

        synchronized (this.eventCaches) {
            // The last file is reused only if no upload has marked it sending and it holds at most
            // 1800 events. A sending file is left alone so that events recorded during an upload
            // are not deleted along with it.
            if (this.eventCaches.size() >= 1) {
                EventCacheFile last = this.eventCaches.get(this.eventCaches.size() - 1);
                if (!last.sending) {
                    if (!last.isFull()) {
                        usingFile = last;
                    } else {
                        last.closeStream();
                        this.eventCaches.remove(this.eventCaches.size() - 1);
                    }
                }
            }
            // Covers an empty list, a sending last file and a full one.
            if (usingFile == null) {
                usingFile = new EventCacheFile(this.context);
                this.eventCaches.add(usingFile);
            }
            usingFile.addEvent(record);
        }
    }

    /**
     * Uploads one file loaded from disk that is not in eventCaches. serialize marks the file
     * sending. On success the file is deleted; on failure the flag is cleared and the stream
     * closed, which leaves the file on disk for a later attempt.
     */
    private boolean uploadCacheFile(EventCacheFile cacheFile) {
        if (this.serverHost == null)
            return false;
        if (cacheFile.sending)
            return false;
        // Reports go over plain HTTP to port 8095 on the selected host.
        String url = String.format("http://%s:8095/event/report", new Object[]{this.serverHost});
        StringBuilder jsonString = new StringBuilder("{");
        jsonString.append("\"events\":[");

        String jsonCache = cacheFile.serialize();
        // serialize returns a JSON array. Dropping its first and last characters leaves the
        // comma-separated events, which are spliced into the events array; an empty array leaves
        // nothing, giving an empty events list.
        jsonString.append(jsonCache.substring(1, jsonCache.length() - 1));

        jsonString.append("],");
        jsonString.append("\"idfa\":\"");
        jsonString.append(this.adid);
        // userid is added only when no advertising id was obtained.
        if (this.adid.equals("unknow-adid")) {
            if (!this.customUserId.isEmpty()) {
                jsonString.append("\",\"userid\":\"");
                jsonString.append(this.customUserId);
            }
        }
        jsonString.append("\",");
        jsonString.append("\"app\":\"");
        jsonString.append(this.context.getPackageName());
        jsonString.append("\"}");
        boolean postResult = postGzip(jsonString.toString(), url);
        if (!postResult) {
            cacheFile.cancelSending();
            cacheFile.closeStream();
        } else {
            cacheFile.discard();
        }
        return postResult;
    }

    /**
     * Sends content as a UTF-8, gzip-compressed POST body with a 10 second connect timeout and a
     * 20 second read timeout. It returns true only when the response code is 200, and any
     * exception returns false.
     */
    private boolean postGzip(String content, String url) {
        boolean postResult = false;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);

            OutputStream os = new BufferedOutputStream(new GZIPOutputStream(conn.getOutputStream()));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(content);
            writer.flush();
            // Closing the writer finishes the gzip stream, writing its trailer before the response
            // is requested.
            writer.close();
            os.close();

            conn.connect();
            try {
                if (conn.getResponseCode() == 200)
                    postResult = true;
                // The response body is read only to log it in debug mode; a read failure after a
                // 200 still leaves the result true.
                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append('\n');
                }
                if (this.DEBUG)
                    Log.d("LYEVENT", result.toString());
            } catch (Exception e) {
                Log.d("LYEVENT", String.valueOf(e.getMessage()));
            } finally {
                conn.disconnect();
                Log.d("LYEVENT", "finished");
            }
        } catch (Exception e) {
            Log.d("LYEVENT", String.valueOf(e.getMessage()));
        }
        return postResult;
    }

    /**
     * Finds the newest file on disk that is not already held in eventCaches and has at least one
     * event, and returns it loaded with its append stream open. Empty files met on the way are
     * deleted. Returns null when no such file exists or the directory is missing. The returned
     * file is not added to eventCaches.
     */
    private EventCacheFile loadPendingFile()
    {
        File dir = new File(this.context.getCacheDir(), "eventcache");
        if (dir.exists()) {
            File[] files = dir.listFiles();
            ArrayList<File> sortedFiles = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    sortedFiles.add(files[i]);
                }
            }
            Collections.sort(sortedFiles, new Comparator<File>() {
                public int compare(File a, File b) {
                    return a.getName().compareTo(b.getName());
                }
            });
            if (this.DEBUG)
                Log.d("LYEVENT", String.format("There is %d files in Cache DIR", new Object[]{Integer.valueOf(sortedFiles.size())}));
            synchronized (eventCaches)
            {
                EventCacheFile pendingFile = null;
                for (int i = sortedFiles.size() - 1; i >= 0; i--)
                {
                    File file = sortedFiles.get(i);
                    boolean isLoaded = false;
                    // Files are matched with File.equals, which compares paths.
                    for (int j = 0; j < eventCaches.size(); j++) {
                        EventCacheFile cacheFile = eventCaches.get(j);
                        if (file.equals(cacheFile.file)) {
                            isLoaded = true;
                            break;
                        }
                    }
                    if (isLoaded) {
                        if (this.DEBUG) {
                            Log.d("LYEVENT", String.format("file %s is in memory, skip", new Object[]{file.getName()}));
                        }
                        continue;
                    }
                    if (this.DEBUG)
                        Log.d("LYEVENT", String.format("Load file %s", new Object[]{file.getName()}));
                    pendingFile = new EventCacheFile(file);
                    if (pendingFile.eventCount() > 0) {
                        if (this.DEBUG)
                            Log.d("LYEVENT", String.format("event count %d loaded", new Object[]{Integer.valueOf(pendingFile.eventCount())}));
                        return pendingFile;
                    }
                    pendingFile.discard();
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Sends every non-sending file in eventCaches as one batch. Serialization runs under the lock
     * and marks each file sending. The post runs outside the lock so recordEvent can keep adding
     * events, and those go to a new file. Returns true without posting when there is nothing to
     * send.
     */
    private boolean uploadInMemoryEvents() {
        if (this.serverHost == null)
            return false;
        String url = String.format("http://%s:8095/event/report", new Object[]{this.serverHost});

        StringBuilder jsonString = new StringBuilder("{");
        jsonString.append("\"events\":[");
        int cacheCount = 0;
        synchronized (this.eventCaches) {
            for (int i = 0; i < this.eventCaches.size(); i++) {
                EventCacheFile cacheFile = this.eventCaches.get(i);
                if (!cacheFile.sending) {
                    String jsonCache = cacheFile.serialize();
                    jsonString.append(jsonCache.substring(1, jsonCache.length() - 1));
                    cacheCount++;
                    if (i != this.eventCaches.size() - 1) {
                        jsonString.append(",");
                    }
                }
            }
        }
        jsonString.append("],");
        jsonString.append("\"idfa\":\"");
        jsonString.append(this.adid);
        if (this.adid.equals("unknow-adid")) {
            if (!this.customUserId.isEmpty()) {
                jsonString.append("\",\"userid\":\"");
                jsonString.append(this.customUserId);
            }
        }
        jsonString.append("\",");
        jsonString.append("\"app\":\"");
        jsonString.append(this.context.getPackageName());
        jsonString.append("\"}");
        // Checked after the body is built. A list where every file is already sending counts as
        // success, so the caller moves on to disk files.
        if (cacheCount == 0) {
            return true;
        }
        boolean status = postGzip(jsonString.toString(), url);
        synchronized (this.eventCaches) {
            // On failure every file has its sending flag cleared, so its events are included again
            // in the next batch.
            if (!status) {
                for (int i = 0; i < this.eventCaches.size(); i++) {
                    this.eventCaches.get(i).cancelSending();
                }
            } else {
                // On success, sending files are deleted from disk and removed from the list. The
                // index advances only when nothing was removed, because a removal shifts later
                // entries down.
                for (int i = 0; i < this.eventCaches.size(); ) {
                    EventCacheFile cacheFile = this.eventCaches.get(i);
                    if (cacheFile.sending) {
                        cacheFile.discard();
                        this.eventCaches.remove(i);
                    } else {
                        i++;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Creates the shared instance on the first call; initialize must still be called before any
     * events are recorded.
     */
    public static LyEventsReporter getInstance() {
        if (instance == null)
            instance = new LyEventsReporter();
        return instance;
    }

    /**
     * Sets up storage, server selection and timers. Order matters: context and eventCaches must
     * exist before loadCachedFiles runs. The advertising id, server host and first session event
     * are set asynchronously on the worker thread, so uploads attempted before that task runs
     * return false.
     */
    public void initialize(Context context, JSONObject ipConfig) {
        this.DEBUG = false;

        this.context = context.getApplicationContext();
        this.eventCaches = new ArrayList<>();
        loadCachedFiles();

        this.serverIps = new ArrayList<>();
        if (ipConfig != null) {
            JSONArray arr = ipConfig.optJSONArray(SERVERIP_IPS_KEY);
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    String ip = arr.optString(i);
                    if (ip != null) {
                        this.serverIps.add(ip);
                    }
                }
            }

            // Intervals have floors: a back value of 120 becomes 300 and a fore value of 10
            // becomes 30. Missing keys give 600 and 180.
            this.backIntervalSec = ipConfig.optInt(REPORT_INTERVAL_BACK_KEY, 600);
            this.backIntervalSec = Math.max(this.backIntervalSec, 300);

            this.foreIntervalSec = ipConfig.optInt(REPORT_INTERVAL_FORE_KEY, 180);
            this.foreIntervalSec = Math.max(this.foreIntervalSec, 30);
        } else {
            this.backIntervalSec = 600;
            this.foreIntervalSec = 180;
        }
        this.currentIntervalSec = this.foreIntervalSec;

        SharedPreferences prefs = this.context.getSharedPreferences("cc_logs", 0);
        // Zero means no earlier run has recorded the first-launch event.
        final long adidSent = prefs.getLong("adid_send", 0L);

        // All handler tasks, including the id fetch and every upload, run in order on this one
        // thread, so uploads never overlap each other.
        this.workerThread = new AdIdWorkerThread("lyreport_worker");
        this.workerThread.start();
        this.handler = new Handler(this.workerThread.getLooper());
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                LyEventsReporter.this.adid = LyEventsReporter.this.workerThread.fetchAdvertisingId();
                if (LyEventsReporter.this.adid == null || LyEventsReporter.this.adid.equals("00000000-0000-0000-0000-000000000000")) {
                    LyEventsReporter.this.adid = "unknow-adid";
                    if (LyEventsReporter.this.DEBUG) {
                        Log.d("LYEVENT", "failed to get adid");
                    }
                }
                // The server is picked from the list by the hash of the advertising id
                LyEventsReporter.this.adidHash = LyEventsReporter.this.adid.hashCode();
                if (LyEventsReporter.this.serverIps.size() > 0) {
                    // Masking the sign bit keeps the index non-negative. Example: a hash of -7
                    // masks to 2147483641, and with 3 servers 2147483641 % 3 = 1, so the second
                    // address is used.
                    int targetIpIndex = (LyEventsReporter.this.adidHash & Integer.MAX_VALUE) % LyEventsReporter.this.serverIps.size();
                    LyEventsReporter.this.serverHost = LyEventsReporter.this.serverIps.get(targetIpIndex);
                } else {
                    // Fallback host used when the config lists no servers.
                    LyEventsReporter.this.serverHost = "collector.example";
                }
                // On first launch, records firstin and stores the flag with commit, which writes
                // synchronously here on the worker thread. Later launches record sessionStart
                // instead.
                if (adidSent == 0) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("adid_send", 1L);
                    editor.commit();

                    LyEventsReporter.this.recordEvent("firstin", null);
                } else {
                    LyEventsReporter.this.recordEvent("sessionStart", null);
                }
            }
        });
        // Session callbacks are registered only when the context is an Application.
        if (this.context instanceof Application) {
            LifecycleTracker tracker = new LifecycleTracker(new SessionListener() {
                @Override
                public void onSessionStart() {
                    LyEventsReporter.this.currentIntervalSec = LyEventsReporter.this.foreIntervalSec;
                    LyEventsReporter.this.recordEvent("sessionStart", null);

                }

                @Override
                public void onSessionEnd() {
                    // Going to the background switches to the longer interval and queues an
                    // immediate upload on the worker, so the sessionEnd event is sent right away.
                    LyEventsReporter.this.currentIntervalSec = LyEventsReporter.this.backIntervalSec;
                    LyEventsReporter.this.recordEvent("sessionEnd", null);
                    LyEventsReporter.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LyEventsReporter.this.uploadInMemoryEvents();
                        }
                    });
                }
            });
            ((Application) this.context).registerActivityLifecycleCallbacks(tracker);
            this.context.registerComponentCallbacks(tracker);
        }

        // Repeating upload task, first run 30 seconds after initialize. It sends the in-memory
        // batch, then, while each upload succeeds, loads and sends one more pending disk file,
        // stopping at the first failure or when none remain. It then reposts itself with the
        // current interval, so a session change takes effect at the next scheduling.
        this.handler.postDelayed(new Runnable() {
            public void run() {
                EventCacheFile cacheFile;
                // The loop's update step uploads the file the body just loaded. A failed in-memory
                // upload skips the disk files entirely.
                for (boolean postSuccess = LyEventsReporter.this.uploadInMemoryEvents();
                        postSuccess; postSuccess = LyEventsReporter.this.uploadCacheFile(cacheFile)) {
                    cacheFile = LyEventsReporter.this.loadPendingFile();
                    if (cacheFile == null)
                        break;
                    if (LyEventsReporter.this.DEBUG)
                        Log.d("LYEVENT", String.format("send file %s", new Object[]{cacheFile.file.getName()}));
                }
                if (LyEventsReporter.this.handler != null) {
                    LyEventsReporter.this.handler.postDelayed(this, LyEventsReporter.this.currentIntervalSec * 1000);
                }
            }
        }, 30000L);
    }

    /**
     * Stores the custom user id before running the main initialize.
     */
    public void initialize(Context context, JSONObject ipConfig, String customUserId) {
        this.customUserId = customUserId;
        initialize(context, ipConfig);
    }

    /**
     * Copies the caller's map into a new one so that later changes by the caller do not alter the
     * recorded event.
     */
    public void logEvent(String evtName, Map<String, String> params)
    {
        if (params == null) {
            recordEvent(evtName, null);
        } else {
            Map paramsCopy = new HashMap();
            Iterator<String> it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value = params.get(key);
                paramsCopy.put(key, value);
            }
            recordEvent(evtName, paramsCopy);
        }
    }

    /**
     * Keeps only String, Integer, Double, Boolean, Long and Float values, which JSON writes
     * directly; other values are dropped silently. Example: a map from a to a string and from b to
     * a list records only a.
     */
    public void logEventInJsonType(String evtName, Map<String, Object> params)
    {
        Map validParams = new HashMap();
        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            Object o = params.get(key);
            if (o instanceof String || o instanceof Integer || o instanceof Double || o instanceof Boolean || o instanceof Long || o instanceof Float) {
                validParams.put(key, o);
            }
        }
        recordEvent(evtName, validParams);
    }

    /**
     * Logs the adid, the server host, each in-memory file's event count and sending state, and how
     * many files in the cache directory are held in memory.
     */
    public void printDebugInfos()
    {
        Log.d("LYEVENT", "=============LyEventReporter Status===============");
        Log.d("LYEVENT", String.format("Device ADID %s", new Object[]{this.adid}));
        Log.d("LYEVENT", String.format("Sever IP in use %s", new Object[]{this.serverHost}));
        Log.d("LYEVENT", String.format("EventCache count %d", new Object[]{Integer.valueOf(this.eventCaches.size())}));
        int sendingCnt = 0;
        for (int i = 0; i < this.eventCaches.size(); i++) {
            EventCacheFile cacheFile = this.eventCaches.get(i);
            if (cacheFile.sending)
            {
                sendingCnt++;
                Log.d("LYEVENT", String.format("EventCache %d (Sending): event count %d", new Object[]{Integer.valueOf(i), Integer.valueOf(cacheFile.events.size())}));
            }
            else {
                Log.d("LYEVENT", String.format("EventCache %d: event count %d", new Object[]{Integer.valueOf(i), Integer.valueOf(cacheFile.events.size())}));
            }
        }
        File dir = new File(this.context.getCacheDir(), "eventcache");
        if (dir.exists()) {
            File[] files = dir.listFiles();
            ArrayList fileInDir = new ArrayList();
            int inMemoryCnt = 0;
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    fileInDir.add(files[i]);
                    for (int j = 0; j < this.eventCaches.size(); j++) {
                        EventCacheFile cacheFile = this.eventCaches.get(j);
                        if (files[i].equals(cacheFile.file)) {
                            inMemoryCnt++;
                            break;
                        }
                    }
                }
            }
            Log.d("LYEVENT", String.format("History Files %d, %d in Memory", new Object[]{Integer.valueOf(fileInDir.size()), Integer.valueOf(inMemoryCnt)}));
        }
        Log.d("LYEVENT", String.format("Summary:EventCache sending count %d", new Object[] { Integer.valueOf(sendingCnt) }));
        Log.d("LYEVENT", "==================================================");
    }

    public void setCustomUserId(String userId) {
        this.customUserId = userId;
    }

    /**
     * Rebuilds the server list and reselects the host from the stored adidHash; if the config has
     * no ips array, the current host is kept. Intervals get the same defaults and floors as in
     * initialize, and the current interval is set to the foreground value.
     */
    public void updateServerIps(JSONObject ipConfig) {
        JSONArray arr = ipConfig.optJSONArray(SERVERIP_IPS_KEY);
        this.serverIps = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String ip = arr.optString(i);
                if (ip != null) {
                    this.serverIps.add(ip);
                }
            }
            if (this.serverIps.size() > 0) {
                int targetIpIndex = (this.adidHash & Integer.MAX_VALUE) % this.serverIps.size();
                this.serverHost = this.serverIps.get(targetIpIndex);
            } else {
                this.serverHost = "collector.example";
            }
        }
        this.backIntervalSec = ipConfig.optInt(REPORT_INTERVAL_BACK_KEY, 600);
        this.backIntervalSec = Math.max(this.backIntervalSec, 300);

        this.foreIntervalSec = ipConfig.optInt(REPORT_INTERVAL_FORE_KEY, 180);
        this.foreIntervalSec = Math.max(this.foreIntervalSec, 30);
        this.currentIntervalSec = this.foreIntervalSec;
    }

    /**
     * One cache file on disk, plus its events in memory and an append stream. serialize sets the
     * sending flag and cancelSending clears it; recordEvent and uploadInMemoryEvents skip files
     * marked sending.
     */
    private class EventCacheFile {
        private File file;
        private boolean sending = false;
        private OutputStream stream;
        private ArrayList<LyEventsReporter.EventRecord> events;

        /**
         * Loads an existing file. Each line is parsed as a JSON object with evtname, timestamp and
         * param, and lines that fail to parse are skipped. After reading, an append stream is
         * opened so new events extend the same file; if an IOException occurs, the stream stays
         * null and events live only in memory.
         */
        public EventCacheFile(File file)
        {
            this.file = file;
            this.events = new ArrayList<>();
            try {
                BufferedReader reader = new BufferedReader(new FileReader(this.file));
                try
                {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        try
                        {
                            LyEventsReporter.EventRecord event = new LyEventsReporter.EventRecord();
                            JSONObject jsonEvent = new JSONObject(line);
                            event.name = jsonEvent.getString("evtname");
                            event.timestamp = jsonEvent.getLong("timestamp");
                            event.params = new HashMap();
                            JSONObject jsonParams = jsonEvent.getJSONObject("param");
                            Iterator it = jsonParams.keys();
                            while (it.hasNext()) {
                                String key = (String)it.next();
                                Object value = jsonParams.get(key);
                                event.params.put(key, value);
                            }
                            this.events.add(event);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException ignored) {
                }
                finally {
                    reader.close();
                }
                this.stream = new FileOutputStream(this.file, true);
            } catch (IOException ignored) {
            }
        }

        /**
         * Creates a new, empty file in the eventcache directory, named with the current
         * milliseconds. FileNotFoundException is caught first because it is a subclass of
         * IOException: it leaves the file set but no stream, while any other IOException leaves
         * file null.
         */
        public EventCacheFile(Context context) {
            this.events = new ArrayList<>();

            long currentTime = System.currentTimeMillis();
            try
            {
                File dir = new File(context.getCacheDir(), "eventcache");
                if (!dir.exists()) {
                    dir.mkdir();
                }
                this.file = File.createTempFile(String.format(Locale.ENGLISH, "event_cache_%d", new Object[]{Long.valueOf(currentTime)}), "cache", dir);
                this.stream = new FileOutputStream(this.file, true);
            }
            catch (FileNotFoundException ignored)
            {
                this.stream = null;
            }
            catch (IOException e) {
                this.file = null;
            }
        }

        /**
         * Closes the stream and deletes the file; used once a file's events are sent or when it
         * holds none.
         */
        public void discard() {
            try {
                if (this.stream != null) {
                    this.stream.close();
                }
                if (this.file != null)
                    this.file.delete();
            }
            catch (IOException ignored) {
            }
        }

        /**
         * Events are always kept in memory. The disk line uses the keys evtname, timestamp and
         * param, the format the file constructor reads back. Write and JSON failures are ignored,
         * so such an event exists only in memory.
         */
        public synchronized void addEvent(LyEventsReporter.EventRecord event) {
            this.events.add(event);
            if (this.stream != null) {
                try {
                    JSONObject jsonEvent = new JSONObject();
                    jsonEvent.put("evtname", event.name);
                    jsonEvent.put("timestamp", event.timestamp);
                    JSONObject jsonParams = new JSONObject();
                    Iterator it = event.params.keySet().iterator();
                    while (it.hasNext()) {
                        String key = (String)it.next();
                        Object param = event.params.get(key);
                        jsonParams.put(key, param);
                    }
                    jsonEvent.put("param", jsonParams);
                    String dumpEvent = jsonEvent.toString() + "\n";
                    // getBytes uses the platform's default charset.
                    this.stream.write(dumpEvent.getBytes());
                } catch (JSONException e) {
                } catch (IOException ignored) {
                }
            }
        }

        public void closeStream() {
            if (LyEventsReporter.this.DEBUG && this.file != null)
                Log.d("LYEVENT", String.format("close file %s", new Object[]{this.file.getName()}));
            try {
                if (this.stream != null)
                    this.stream.close();
            }
            catch (IOException ignored) {
            }
        }

        public int eventCount() {
            return this.events.size();
        }

        /**
         * Marks the file sending as a side effect; callers must clear the flag with cancelSending
         * if the upload fails. It uses EventRecord.toJson, whose keys differ from the on-disk
         * format.
         */
        public String serialize() {
            this.sending = true;
            JSONArray eventArray = new JSONArray();
            for (int i = 0; i < this.events.size(); i++) {
                JSONObject jsonEvent = this.events.get(i).toJson();
                eventArray.put(jsonEvent);
            }
            return eventArray.toString();
        }

        /**
         * Full only above 1800 events, so a file can hold 1801 before recordEvent moves on to a
         * new one.
         */
        public boolean isFull() {
            return this.events.size() > LyEventsReporter.MAX_LINES_IN_MEM;
        }

        public void cancelSending() {
            this.sending = false;
        }
    }

    /**
     * One event: its name, its parameter map and its creation time in epoch milliseconds.
     */
    private class EventRecord {
        public String name;
        public Map params;
        long timestamp;

        private EventRecord() {
        }

        /**
         * Builds the upload form of the event with the keys name, time and params.
         */
        public JSONObject toJson() {
            JSONObject jsonEvent = new JSONObject();
            try {
                jsonEvent.put("name", this.name);
                jsonEvent.put("time", this.timestamp);
                JSONObject jsonParams = new JSONObject();
                Iterator it = this.params.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String)it.next();
                    Object param = this.params.get(key);
                    jsonParams.put(key, param);
                }
                jsonEvent.put("params", jsonParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonEvent;
        }
    }

    /**
     * HandlerThread behind the reporter's handler; tasks posted there run one at a time off the
     * main thread.
     */
    public class AdIdWorkerThread extends HandlerThread
    {
        public AdIdWorkerThread(String name) {
            super(name);
        }

        /**
         * Blocking lookup of the advertising id through Google Play services, which must not be
         * called on the main thread. Any failure, including a null info, yields null, which the
         * caller replaces with unknow-adid.
         */
        public String fetchAdvertisingId() {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(LyEventsReporter.this.context);
            }
            catch (GooglePlayServicesNotAvailableException e)
            {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (adInfo == null) {
                return null;
            }
            try {
                return adInfo.getId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onLooperPrepared()
        {
            super.onLooperPrepared();
        }

        /**
         * Runs the looper until it quits, executing the tasks posted to the reporter's handler.
         */
        public void run()
        {
            super.run();
        }
    }
}
