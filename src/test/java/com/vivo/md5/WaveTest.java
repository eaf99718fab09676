/*
 * Checks getM2, which builds a signature from a URL's query values and returns empty when no value
 * is non-empty.
 */
package com.vivo.md5;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaveTest {
    @Test
    public void signsTheSortedDecodedValuesOfTheQuery() {
        Context context = RuntimeEnvironment.getApplication();
        // Sorted by name, a=1 and b=x y are decoded and joined with leading colons into ":1:x y".
        // The empty c is skipped, and 2%7C is prefixed to waveStringNet's result.
        String sign = Wave.getM2(context, "https://example.com/login?b=x%20y&a=1&c=");
        assertEquals("2%7C" + Wave.waveStringNet(context, ":1:x y"), sign);
        assertEquals("", Wave.getM2(context, "https://example.com/login?c="));
    }

    @Test
    public void aQueryEndingInTheQuestionMarkHasNoValues() {
        assertEquals("", Wave.getM2(RuntimeEnvironment.getApplication(), "https://example.com/login?"));
    }
}
