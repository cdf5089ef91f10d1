package com.htc.pitroad.boost.process;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.htc.pitroad.boost.model.ProcessWeight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RamSizeUtilTest {

    @Test
    public void sizeBelowOneKilobyteIsScoredAsAFractionOfAKilobyte() {
        Context context = RuntimeEnvironment.getApplication();
        ProcessWeight weight = RamSizeUtil.normalizeRamSize(context, 500);
        assertEquals(0.5f, weight.score, 0.01f);
        assertEquals("kB", weight.name);
    }

    @Test
    public void sizeValueKeepsThreeSignificantDigits() {
        assertEquals("123", RamSizeUtil.formatSizeValue(123.4f));
        assertEquals("12.3", RamSizeUtil.formatSizeValue(12.34f));
        assertEquals("1.23", RamSizeUtil.formatSizeValue(1.234f));
    }
}
