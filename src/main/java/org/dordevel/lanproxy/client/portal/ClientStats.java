/*
 * Collects client runtime figures in one shared instance: connection state and uptime, a reconnect
 * count, open sessions keyed by user id, lifetime byte and session totals, and per-second traffic
 * for the last 60 seconds. Writers call the on, begin, end and add methods, while readers get
 * counts, a sorted session snapshot and a traffic series. Traffic lives in a ring of 60 buckets
 * indexed by epoch second modulo 60 and guarded by trafficLock. Everything else uses volatile
 * fields, atomics or a concurrent map.
 */
package org.dordevel.lanproxy.client.portal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Static accessible client runtime statistics.
 */
public class ClientStats {

    private static final ClientStats INSTANCE = new ClientStats();

    private static final int TRAFFIC_WINDOW_SECONDS = 60;

    private volatile boolean connected;

    private volatile long connectTime;

    private final AtomicLong reconnectCount = new AtomicLong();

    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    /**
     * Ring buffer in which each slot remembers the second it last counted, so a slot left over
     * from an older minute is recognised as stale by comparing that second.
     */
    private final TrafficBucket[] buckets = new TrafficBucket[TRAFFIC_WINDOW_SECONDS];

    private final Object trafficLock = new Object();

    private final AtomicLong totalSessions = new AtomicLong();

    private final AtomicLong totalBytesFromServer = new AtomicLong();

    private final AtomicLong totalBytesToServer = new AtomicLong();

    private ClientStats() {
    }

    public static ClientStats getInstance() {
        return INSTANCE;
    }

    /**
     * The time is stored before the flag; since both are volatile, a reader that sees connected as
     * true also sees the new connect time.
     */
    public void onConnected() {
        this.connectTime = System.currentTimeMillis();
        this.connected = true;
    }

    /**
     * The flag is cleared first, so getUptimeSeconds returns 0 rather than computing from a
     * cleared time.
     */
    public void onDisconnected() {
        this.connected = false;
        this.connectTime = 0;
    }

    public void onReconnect() {
        reconnectCount.incrementAndGet();
    }

    public boolean isConnected() {
        return this.connected;
    }

    public long getUptimeSeconds() {
        // Read once into a local so the check and the subtraction use the same value even if a
        // disconnect runs at the same time.
        long begin = connectTime;
        if (!connected || begin <= 0) {
            return 0;
        }
        return (System.currentTimeMillis() - begin) / 1000;
    }

    public long getReconnectCount() {
        return reconnectCount.get();
    }

    public int getActiveSessionCount() {
        return sessions.size();
    }

    /**
     * Null ids are ignored. A second begin for the same id replaces the old Session, restarting
     * its time and byte counters, and still counts towards totalSessions.
     */
    public void beginSession(String userId, String target) {
        if (userId == null) {
            return;
        }
        totalSessions.incrementAndGet();
        sessions.put(userId, new Session(userId, target, System.currentTimeMillis()));
    }

    public void endSession(String userId) {
        if (userId != null) {
            sessions.remove(userId);
        }
    }

    public void clearSessions() {
        sessions.clear();
    }

    /**
     * Non-positive counts are ignored. Totals and the traffic ring are updated even when no
     * session matches the id, so they can exceed the sum of the session counters.
     */
    public void addBytesFromServer(String userId, long bytes) {
        if (bytes <= 0) {
            return;
        }
        totalBytesFromServer.addAndGet(bytes);
        recordTraffic(bytes, 0L);
        Session session = userId == null ? null : sessions.get(userId);
        if (session != null) {
            session.bytesFromServer.addAndGet(bytes);
        }
    }

    public void addBytesToServer(String userId, long bytes) {
        if (bytes <= 0) {
            return;
        }
        totalBytesToServer.addAndGet(bytes);
        recordTraffic(0L, bytes);
        Session session = userId == null ? null : sessions.get(userId);
        if (session != null) {
            session.bytesToServer.addAndGet(bytes);
        }
    }

    public long getTotalSessions() {
        return totalSessions.get();
    }

    public long getTotalBytesFromServer() {
        return totalBytesFromServer.get();
    }

    public long getTotalBytesToServer() {
        return totalBytesToServer.get();
    }

    /**
     * Returns the traffic of the most recent 60 seconds, ordered from oldest to newest.
     */
    public List<TrafficPoint> trafficSeries() {
        long now = System.currentTimeMillis() / 1000;
        List<TrafficPoint> points = new ArrayList<TrafficPoint>(TRAFFIC_WINDOW_SECONDS);
        synchronized (trafficLock) {
            // Walks the 60 seconds ending at now, and a slot whose stored second differs holds
            // older data and is reported as zero. At second 1000, for example, the loop reads 941
            // to 1000, and second 941 uses slot 41.
            for (long second = now - TRAFFIC_WINDOW_SECONDS + 1; second <= now; second++) {
                TrafficBucket bucket = buckets[slotOf(second)];
                if (bucket == null || bucket.second != second) {
                    points.add(new TrafficPoint(second, 0, 0));
                } else {
                    points.add(new TrafficPoint(second, bucket.bytesFromServer, bucket.bytesToServer));
                }
            }
        }
        return points;
    }

    private void recordTraffic(long bytesFromServer, long bytesToServer) {
        long second = System.currentTimeMillis() / 1000;
        synchronized (trafficLock) {
            int slot = slotOf(second);
            TrafficBucket bucket = buckets[slot];
            if (bucket == null) {
                bucket = new TrafficBucket();
                buckets[slot] = bucket;
            }
            // A slot is reused every 60 seconds, so its counters are reset when it last counted
            // another second; seconds 1000 and 1060 both map to slot 40.
            if (bucket.second != second) {
                bucket.second = second;
                bucket.bytesFromServer = 0;
                bucket.bytesToServer = 0;
            }
            bucket.bytesFromServer += bytesFromServer;
            bucket.bytesToServer += bytesToServer;
        }
    }

    /**
     * For current epoch seconds the remainder lies in 0 to 59.
     */
    private static int slotOf(long second) {
        return (int) (second % TRAFFIC_WINDOW_SECONDS);
    }

    /**
     * Copies the current sessions and sorts them by start time, oldest first, comparing explicitly
     * rather than subtracting longs. The listed Session objects are live, so their byte counters
     * keep changing after the copy.
     */
    public List<Session> snapshot() {
        List<Session> list = new ArrayList<Session>(sessions.values());
        Collections.sort(list, new Comparator<Session>() {

            @Override
            public int compare(Session o1, Session o2) {
                if (o1.since < o2.since) {
                    return -1;
                }
                return o1.since == o2.since ? 0 : 1;
            }
        });
        return list;
    }

    /**
     * Mutable, and read or written only while holding trafficLock.
     */
    private static class TrafficBucket {

        private long second;

        private long bytesFromServer;

        private long bytesToServer;
    }

    public static class TrafficPoint {

        private final long second;

        private final long bytesFromServer;

        private final long bytesToServer;

        TrafficPoint(long second, long bytesFromServer, long bytesToServer) {
            this.second = second;
            this.bytesFromServer = bytesFromServer;
            this.bytesToServer = bytesToServer;
        }

        public long getSecond() {
            return second;
        }

        public long getBytesFromServer() {
            return bytesFromServer;
        }

        public long getBytesToServer() {
            return bytesToServer;
        }
    }

    public static class Session {

        private final String userId;

        private final String target;

        private final long since;

        private final AtomicLong bytesFromServer = new AtomicLong();

        private final AtomicLong bytesToServer = new AtomicLong();

        Session(String userId, String target, long since) {
            this.userId = userId;
            this.target = target;
            this.since = since;
        }

        public String getUserId() {
            return userId;
        }

        public String getTarget() {
            return target;
        }

        public long getSince() {
            return since;
        }

        /**
         * Whole seconds since the session began, truncated.
         */
        public long getDurationSeconds() {
            return (System.currentTimeMillis() - since) / 1000;
        }

        public long getBytesFromServer() {
            return bytesFromServer.get();
        }

        public long getBytesToServer() {
            return bytesToServer.get();
        }
    }
}
