/*
 * Exercises ReportConfig in two ways: by parsing a map of string values directly, and by reading
 * back a server answer that ConfigStorage saved for app id 77 through ReportConfigManager. The
 * first test checks which values are kept or replaced and how the comma lists are split. The
 * second checks that a field of the wrong JSON type keeps its default while a correctly typed
 * field is applied.
 */
package com.vivo.analytics.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vivo.analytics.storage.ErrorReporter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportConfigTest {
    @Test
    public void outOfRangeLimitsFallBackAndListsAreParsed() {
        ReportConfig config = new ReportConfig();
        // Entries in change take the form name-type, so e1-1 gives type 1 and e2-0 gives type 0;
        // the entry bad has no dash and is expected to be skipped, so its lookup returns the
        // caller's default of 7.
        config.updateFromMap(new HashMap<>(Map.of("upSize", "500", "maxSize", "1000", "delay", "0",
                "netType", "5", "change", "e1-1,bad,e2-0", "blackList", "a,b", "forbid", "yes")));
        // The assertions expect upSize 500, maxSize 1000 and delay 0 to be replaced, while
        // blackList is split on commas and forbid yes still reads as false.
        assertEquals(100, config.getUpSize());
        assertEquals(3000, config.getMaxSize());
        assertEquals(3 * 60 * 1000, config.getDelayTime());
        assertEquals(1, config.getNetType());
        assertEquals(1, config.getEventType("e1", 0));
        assertEquals(0, config.getEventType("e2", 1));
        assertEquals(7, config.getEventType("bad", 7));
        assertTrue(config.isEventBlacklisted("b"));
        assertFalse(config.isEventBlacklisted("c"));
        assertFalse(config.isForbid());
    }

    @Test
    public void serverValuesOfTheWrongKindAreNotApplied() throws Exception {
        // CommonParamsUtil is set up first; saveResponse followed by markUpdated makes the stored
        // answer the one that getConfig reads for app 77.
        CommonParamsUtil.init(RuntimeEnvironment.getApplication());
        ConfigStorage storage = ConfigStorage.getInstance(RuntimeEnvironment.getApplication());
        JSONObject answer = new JSONObject("{\"singleImd\":{\"a\":1},\"maxSize\":2000,\"unknown\":\"1\"}");
        storage.saveResponse("77", answer, new ErrorReporter("77", "1", answer));
        storage.markUpdated("77");
        ReportConfig config = ReportConfigManager.getInstance().getConfig("77");
        assertTrue(config.getSingleImdUrl().endsWith("/client/upload/reportSingleImd"));
        assertEquals(2000, config.getMaxSize());
    }
}
