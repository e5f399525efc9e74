/*
 * Keeps traffic counters per inet port in one static registry holding one collector per port,
 * created on first request and never removed. Callers add to a collector's atomic counters as
 * bytes move and channels change. Reports return fresh copies that are not in the registry, and
 * can zero the live byte counts while reading them.
 */
package org.dordevel.lanproxy.server.metrics;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.*;

/**
 * Bytes read from and written to the users of one inet port, and its open channels.
 */
public class MetricsCollector {

    private static final Map<Integer, MetricsCollector> COLLECTORS = new ConcurrentHashMap<Integer, MetricsCollector>();

    private final int port;

    private final AtomicLong readBytes = new AtomicLong();

    private final AtomicLong wroteBytes = new AtomicLong();

    private final AtomicInteger channels = new AtomicInteger();

    private MetricsCollector(int port) {
        this.port = port;
    }

    /**
     * Synchronized because the containsKey check and the put are separate steps; two threads
     * asking for a new port together still get the same collector.
     */
    public static synchronized MetricsCollector getCollector(int port) {
        if (!COLLECTORS.containsKey(port)) {
            COLLECTORS.put(port, new MetricsCollector(port));
        }
        return COLLECTORS.get(port);
    }

    public static List<MetricsCollector> getAllMetrics() {
        return copyAll(false);
    }

    /**
     * The byte counts start again from 0; the open channels stay.
     */
    public static List<MetricsCollector> getAndResetAllMetrics() {
        return copyAll(true);
    }

    private static List<MetricsCollector> copyAll(boolean reset) {
        List<MetricsCollector> list = new ArrayList<MetricsCollector>();
        for (MetricsCollector collector : COLLECTORS.values()) {
            // The copy is built directly and not put into COLLECTORS, so changing it leaves the
            // live counters untouched.
            MetricsCollector copy = new MetricsCollector(collector.port);
            // getAndSet(0) reads and zeros in one step. An increment racing with the reset lands
            // in this snapshot or the next, never neither: with 500 bytes read, the copy shows 500
            // and the live count restarts at 0.
            copy.readBytes.set(reset ? collector.readBytes.getAndSet(0) : collector.readBytes.get());
            copy.wroteBytes.set(reset ? collector.wroteBytes.getAndSet(0) : collector.wroteBytes.get());
            // The channel count is a level, not a total, so it is copied and never reset.
            copy.channels.set(collector.channels.get());
            list.add(copy);
        }
        return list;
    }

    public void incrementReadBytes(long bytes) {
        readBytes.addAndGet(bytes);
    }

    public void incrementWroteBytes(long bytes) {
        wroteBytes.addAndGet(bytes);
    }

    /**
     * The delta may be negative; the count is the running sum of every delta passed in.
     */
    public void changeChannels(int delta) {
        channels.addAndGet(delta);
    }
}
