/*
 * Checks the Log wrapper: of the four levels, only errors reach android.util.Log, under the tag
 * with :OP: in front, and a null message is written as the text null.
 */
package com.syrano.ws.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void onlyErrorsGoOutWithThePrefix() {
        Log.d("Tag", "debug");
        Log.i("Tag", "info");
        Log.w("Tag", "warn");
        Log.e("Tag", "broken");
        Log.e("Tag", null);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(":OP:Tag");
        // There are two entries, one for each Log.e call; the debug, info and warning calls leave
        // none.
        assertEquals(2, logs.size());
        assertEquals(android.util.Log.ERROR, logs.get(0).type);
        assertEquals("broken", logs.get(0).msg);
        assertEquals("null", logs.get(1).msg);
    }
}
