/*
 * Checks how SkyModel sets and moves the sun angle, driving advance(seconds) with fixed steps and
 * reading or setting its private angle, targetAngle and lastUpdate by reflection. `clockTarget`
 * copies the hour-to-angle table so the automatic target can be compared with what the model
 * picked.
 */
package com.norlano.lw.naturemagictree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norlano.lw.naturemagictree.renderer.SkyModel;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/**
 * The day/night rules of SkyModel (plain JUnit: it needs no Android).
 */
public class SkyTest {

    /**
     * The sun angle that the clock asks for now: night until 7, dawn, morning, noon, afternoon,
     * sunset, dusk, then night again from 23.
     */
    static float clockTarget() {
        Calendar now = Calendar.getInstance();
        // Minutes become a fraction: 14:30 gives 14.5.
        float hour = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60f;
        float[][] stops = {{7, -15}, {8, 15}, {10, 45}, {14.5f, 90}, {19, 135}, {21, 165}, {22, 195}, {23, 205}};
        float target = 205;
        // The stops rise in hour, so the last one passed wins; at 9.25 the angle is 15, and before
        // 7 nothing matches and 205 stays.
        for (float[] stop : stops) {
            if (hour >= stop[0]) target = stop[1];
        }
        return hour >= 23 ? 205 : target;
    }

    static SkyModel sky() {
        return new SkyModel(20f, 10f, 70f, -60f, 60f);
    }

    @Test
    public void automaticSkyTargetsTheAngleOfTheClock() {
        SkyModel sky = sky();
        assertEquals(clockTarget(), (float) ReflectionHelpers.getField(sky, "targetAngle"), 0f);
    }

    @Test
    public void staticSkyJumpsToThePendingAngle() {
        SkyModel sky = sky();
        sky.setAutomatic(false);
        sky.setPendingAngle(45f);
        // advance returns true when the angle changed; in static mode it jumps straight to the
        // pending angle.
        assertTrue(sky.advance(0.016));
        assertEquals(45f, (float) ReflectionHelpers.getField(sky, "angle"), 0f);
        assertFalse(sky.isNight());
        assertEquals(0f, sky.getFadeAmount(), 0f);
        // Unchanged angle: nothing to report.
        assertFalse(sky.advance(0.016));
    }

    @Test
    public void automaticSkyClimbsAtTheHeightTableSpeedAndWrapsPast205() {
        SkyModel sky = sky();
        // Setting lastUpdate to now keeps the injected target of -15 in place while the advances
        // below run.
        ReflectionHelpers.setField(sky, "lastUpdate", System.currentTimeMillis());
        ReflectionHelpers.setField(sky, "targetAngle", -15f);
        ReflectionHelpers.setField(sky, "angle", 100f);
        // One second at 6 degrees a second: 100 becomes 106.
        sky.advance(1.0);
        // Daytime speed is 6 degrees a second.
        assertEquals(106f, (float) ReflectionHelpers.getField(sky, "angle"), 1e-4f);
        ReflectionHelpers.setField(sky, "angle", 204.5f);
        // 204.5 + 6 = 210.5 passes 205, and the angle is asserted to wrap to -25, which counts as
        // night.
        sky.advance(1.0);
        assertEquals(-25f, (float) ReflectionHelpers.getField(sky, "angle"), 0f);
        assertTrue(sky.isNight());
        // Then it climbs to the target and stops there.
        for (int i = 0; i < 100; i++) sky.advance(1.0);
        assertEquals(-15f, (float) ReflectionHelpers.getField(sky, "angle"), 0f);
    }

    @Test
    public void deepNightFadesOut() {
        SkyModel sky = sky();
        sky.setAutomatic(false);
        sky.setPendingAngle(202.5f);
        sky.advance(0.016);
        // At 202.5 degrees the fade is halfway, 0.5.
        assertEquals(0.5f, sky.getFadeAmount(), 1e-6f);
    }
}
