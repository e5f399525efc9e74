/*
 * Keeps the latest 200 formatted log lines in a static deque shared by all instances of this log4j
 * appender, so the portal can read them through lines() without a reference to the appender.
 */
package org.dordevel.lanproxy.client.portal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Keep latest log lines in memory, for portal log tail display.
 */
public class MemoryLogAppender extends AppenderSkeleton {

    private static final int MAX_LINES = 200;

    private static final Deque<String> LINES = new ArrayDeque<String>();

    @Override
    protected void append(LoggingEvent event) {
        String line;
        if (getLayout() != null) {
            line = getLayout().format(event);
        } else {
            // Used when no layout is configured: level, logger name and message, without timestamp
            // or stack trace.
            line = event.getLevel() + " " + event.getLoggerName() + " - " + event.getMessage();
        }
        synchronized (LINES) {
            LINES.addLast(line);
            // Oldest lines are dropped once the count passes 200, under the same lock that lines()
            // uses.
            while (LINES.size() > MAX_LINES) {
                LINES.removeFirst();
            }
        }
    }

    public static List<String> lines() {
        synchronized (LINES) {
            // Returns a copy, so callers can iterate while logging continues.
            return new ArrayList<String>(LINES);
        }
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }
}
