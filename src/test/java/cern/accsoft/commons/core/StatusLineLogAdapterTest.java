/*
 * Checks that StatusLineLogAdapter passes info, warn and error to the same level of a
 * commons-logging log, in call order, and that its constructor refuses a null log with a
 * NullPointerException.
 */
package cern.accsoft.commons.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.Test;

public class StatusLineLogAdapterTest {

    /** Records "level:message" for each call that reaches it. */
    public static class RecordingLog extends SimpleLog {
        private static final long serialVersionUID = 1L;
        public final List<String> calls = new ArrayList<String>();

        public RecordingLog() {
            super("recording");
            // SimpleLog only reaches log() for enabled levels; LOG_LEVEL_ALL enables every one.
            setLevel(LOG_LEVEL_ALL);
        }

        @Override
        protected void log(int type, Object message, Throwable t) {
            // Records the numeric level, so info("i") is stored as "3:i" since LOG_LEVEL_INFO is
            // 3.
            calls.add(type + ":" + message);
        }
    }

    @Test
    public void eachLevelReachesTheSameLevelOfTheLog() {
        RecordingLog log = new RecordingLog();
        StatusLine statusLine = new StatusLineLogAdapter(log);
        statusLine.info("i");
        statusLine.warn("w");
        statusLine.error("e");
        assertEquals(java.util.Arrays.asList(SimpleLog.LOG_LEVEL_INFO + ":i", SimpleLog.LOG_LEVEL_WARN + ":w",
                SimpleLog.LOG_LEVEL_ERROR + ":e"), log.calls);
    }

    @Test(expected = NullPointerException.class)
    public void aNullLogIsRefused() {
        new StatusLineLogAdapter(null);
    }
}
