/*
 * Drives a sky and lighting model from one angle in degrees that runs from -25 to 205 and wraps
 * back to -25. advance moves that angle in one of two ways: it travels toward a target picked from
 * the wall-clock hour, at a speed read off a piecewise-linear curve, or it jumps to a value set
 * through setPendingAngle. advance then blends five parallel colour and parameter tables at the
 * angle stops that bracket the angle, and places a point on a sphere of the given radius. The
 * getters derive factors and directions from the angle and from those blended outputs.
 * updateSnapshot copies all of them into the one Snapshot object, which advance refreshes only
 * when the angle actually changed.
 */
package com.norlano.lw.naturemagictree.renderer;

import engine.graphics.math.util.VectorMath;

import java.util.Calendar;

public class SkyModel {

    /**
     * Single shared instance, filled by updateSnapshot and returned as is by getSnapshot, so
     * holders see it change in place after each advance that moves the angle.
     */
    public Snapshot snapshot = new Snapshot();
    /**
     * Ascending angles at which zenithColors, lightParams, ambientColors, fogColors and
     * paletteStops each have one entry; advance blends entries i-1 and i for the first stop i
     * above the angle, so all six arrays must keep the same length and order.
     */
    float[] angleStops;
    /**
     * Knots of (angle, speed) read by interpolateHeight; the speed is the number of degrees the
     * angle advances per unit of deltaTime in automatic mode, slowest (0.75) around -25..-15 and
     * 160..172.5 and fastest (6) between 22 and 155.
     */
    Point2[] heightPoints;
    /**
     * Parallel to hourStops: the target for an hour is the entry just before the first stop above
     * that hour, wrapping to the last entry when the hour is below the first stop.
     */
    float[] targetAngles;
    float[] hourStops;
    float hour;
    /**
     * Angle that automatic mode travels toward; it is replaced only when the clock is re-read.
     */
    float targetAngle;
    /**
     * Read only when automatic is false; advance copies it straight into angle with no travel.
     */
    float pendingAngle;
    boolean automatic;
    Color3[] zenithColors;
    Params7[] lightParams;
    Color3[] ambientColors;
    Vec3[] fogColors;
    Palette[] paletteStops;
    /**
     * Distance of the point written to position from the origin; minAngle/maxAngle set its
     * elevation and minOffset/maxOffset its sideways swing, all passed through toRadians.
     */
    float radius;
    float[] position;
    float minAngle;
    float maxAngle;
    float maxOffset;
    float minOffset;
    /**
     * Current sky angle in degrees, the single input every getter derives from; it starts at -15
     * and in automatic mode only ever increases, wrapping from above 205 to -25.
     */
    float angle;
    float sunSine;
    /**
     * Blended outputs overwritten by each advance; getPaletteColors, getLightParams,
     * getAmbientColor and getFogColor return these live arrays, so callers must copy what they
     * keep.
     */
    Palette paletteOut;
    Params7 lightOut;
    Color3 ambientOut;
    Vec3 fogOut;
    Color3 zenithOut;
    /**
     * Milliseconds of the last clock read; starting at 0 makes the first advance read the clock at
     * once.
     */
    long lastUpdate;
    /**
     * Elevation in degrees used for the fixed light and sun direction returned once the angle is
     * at or beyond 200 or -20.
     */
    float fallbackAngle;

    public SkyModel(float radius, float minAngle, float maxAngle, float minOffset, float maxOffset) {
        angleStops = new float[]{-25.0f, -15.0f, -9.0f, 7.5f, 15.0f, 20.0f, 45.0f, 60.0f, 90.0f, 120.0f, 135.0f, 160.0f, 165.0f, 172.5f, 182.0f, 195.0f, 205.0f};
        heightPoints = new Point2[]{new Point2(-25.0f, 0.75f), new Point2(-15.0f, 0.75f), new Point2(-12.0f, 2.0f), new Point2(20.0f, 2.0f), new Point2(22.0f, 6.0f), new Point2(135.0f, 6.0f), new Point2(155.0f, 6.0f), new Point2(160.0f, 0.75f), new Point2(172.5f, 0.75f), new Point2(175.0f, 2.0f), new Point2(190.0f, 2.0f), new Point2(192.0f, 1.0f), new Point2(205.0f, 1.0f)};
        targetAngles = new float[]{-15.0f, 15.0f, 45.0f, 90.0f, 135.0f, 165.0f, 195.0f, 205.0f};
        hourStops = new float[]{7.0f, 8.0f, 10.0f, 14.5f, 19.0f, 21.0f, 22.0f, 23.0f};
        hour = 0.0f;
        targetAngle = -15.0f;
        pendingAngle = -25.0f;
        automatic = true;
        zenithColors = new Color3[]{new Color3(0.05f, 0.24f, 0.37f), new Color3(0.25500003f, 0.34f, 0.45900002f), new Color3(0.592f, 0.32000002f, 0.48000002f), new Color3(0.592f, 0.4f, 0.152f), new Color3(0.7125f, 0.5025f, 0.27f), new Color3(0.81f, 0.86f, 0.72f), new Color3(0.52f, 0.75f, 0.99f), new Color3(0.52f, 0.75f, 0.99f), new Color3(0.54f, 0.76f, 1.0f), new Color3(0.52f, 0.75f, 0.99f), new Color3(0.81f, 0.86f, 0.72f), new Color3(0.9499999f, 0.67f, 0.36f), new Color3(0.629f, 0.425f, 0.1615f), new Color3(0.75999993f, 0.32000002f, 0.28f), new Color3(0.555f, 0.3f, 0.45000002f), new Color3(0.11f, 0.22f, 0.35f), new Color3(0.11f, 0.22f, 0.35f)};
        lightParams = new Params7[]{new Params7(0.7f, 0.7f, 0.2f, 0.7f, 0.7f, 0.3f, 0.0f), new Params7(0.7f, 0.7f, 0.2f, 0.7f, 0.7f, 0.3f, 0.0f), new Params7(0.7f, 0.7f, 0.2f, 0.7f, 0.7f, 0.3f, 0.2f), new Params7(0.7f, 0.7f, 0.2f, 0.7f, 0.7f, 0.3f, 0.45f), new Params7(0.7f, 0.7f, 0.2f, 0.7f, 0.7f, 0.3f, 0.5f), new Params7(0.7f, 0.7f, 0.2f, 0.7f, 0.7f, 0.3f, 0.5f), new Params7(0.9f, 0.9f, 0.7f, 0.9f, 0.9f, 0.6f, 0.6f), new Params7(1.0f, 1.0f, 0.7f, 0.9f, 0.9f, 0.7f, 0.8f), new Params7(1.0f, 1.0f, 0.7f, 1.0f, 1.0f, 1.0f, 0.85f), new Params7(1.0f, 1.0f, 0.7f, 0.9f, 0.9f, 0.7f, 0.8f), new Params7(0.9f, 0.9f, 0.7f, 0.9f, 0.9f, 0.6f, 0.6f), new Params7(0.7f, 0.7f, 0.2f, 0.7f, 0.7f, 0.3f, 0.5f), new Params7(0.7f, 0.7f, 0.2f, 0.7f, 0.7f, 0.3f, 0.45f), new Params7(0.7f, 0.7f, 0.2f, 0.7f, 0.7f, 0.3f, 0.4f), new Params7(0.7f, 0.7f, 0.2f, 0.7f, 0.7f, 0.3f, 0.2f), new Params7(0.7f, 0.7f, 0.2f, 0.7f, 0.7f, 0.3f, 0.0f), new Params7(0.7f, 0.7f, 0.2f, 0.7f, 0.7f, 0.3f, 0.0f)};
        ambientColors = new Color3[]{new Color3(0.5f, 0.7f, 1.0f), new Color3(0.5f, 0.7f, 1.0f), new Color3(1.0f, 0.8f, 0.9f), new Color3(1.3f, 1.0f, 0.7f), new Color3(1.15f, 1.15f, 0.7f), new Color3(1.05f, 1.05f, 0.9f), new Color3(1.0f, 1.0f, 1.0f), new Color3(1.0f, 1.0f, 1.0f), new Color3(1.0f, 1.0f, 1.0f), new Color3(1.0f, 1.0f, 1.0f), new Color3(1.0f, 1.0f, 1.0f), new Color3(1.05f, 1.05f, 0.9f), new Color3(1.2f, 1.15f, 0.7f), new Color3(1.3f, 1.0f, 0.7f), new Color3(1.0f, 0.8f, 0.9f), new Color3(0.5f, 0.7f, 1.0f), new Color3(0.5f, 0.7f, 1.0f)};
        fogColors = new Vec3[]{new Vec3(0.16f, 0.26f, 0.36f), new Vec3(0.16f, 0.26f, 0.36f), new Vec3(0.85f, 0.25f, 0.4f), new Vec3(1.0f, 0.6f, 0.2f), new Vec3(1.0f, 0.75f, 0.3f), new Vec3(1.0f, 0.75f, 0.3f), new Vec3(1.0f, 1.0f, 1.0f), new Vec3(1.0f, 1.0f, 1.0f), new Vec3(1.0f, 1.0f, 1.0f), new Vec3(1.0f, 1.0f, 1.0f), new Vec3(1.0f, 1.0f, 1.0f), new Vec3(1.0f, 0.75f, 0.3f), new Vec3(1.0f, 0.6f, 0.2f), new Vec3(1.0f, 0.3f, 0.2f), new Vec3(0.85f, 0.25f, 0.4f), new Vec3(0.16f, 0.26f, 0.36f), new Vec3(0.16f, 0.26f, 0.36f)};
        paletteStops = new Palette[]{new Palette(new float[]{0.7f, 0.6f, 0.4f, 1.0f, 0.05f, 0.24f, 0.37f, 0.3f, 0.04f, 0.16f, 0.26f, 0.2f, 0.01f, 0.16f, 0.26f, 0.1f, 0.0f, 0.12f, 0.2f, 0.05f, 0.0f, 0.0f, 0.0f, 0.0f, 0.7f, 0.6f, 0.4f, 1.0f, 0.05f, 0.24f, 0.37f, 0.3f, 0.04f, 0.16f, 0.26f, 0.2f}), new Palette(new float[]{0.9f, 0.8f, 0.5f, 1.0f, 0.3f, 0.4f, 0.54f, 1.0f, 0.09f, 0.23f, 0.39f, 1.0f, 0.09f, 0.21f, 0.33f, 1.0f, 0.075f, 0.16f, 0.2f, 1.0f, 0.07f, 0.11f, 0.16f, 1.0f, 0.9f, 0.8f, 0.5f, 1.0f, 0.3f, 0.4f, 0.54f, 1.0f, 0.09f, 0.23f, 0.39f, 1.0f}), new Palette(new float[]{1.0f, 0.07f, 0.03f, 1.0f, 0.74f, 0.4f, 0.6f, 1.0f, 0.36f, 0.36f, 0.6f, 1.0f, 0.3f, 0.3f, 0.64f, 1.0f, 0.0f, 0.26f, 0.54f, 1.0f, 0.0f, 0.16f, 0.44f, 1.0f, 0.9f, 0.9f, 0.9f, 1.0f, 0.4f, 0.7f, 0.83f, 1.0f, 0.15f, 0.5f, 0.78f, 1.0f}), new Palette(new float[]{1.0f, 0.15f, 0.09f, 1.0f, 0.74f, 0.5f, 0.19f, 1.0f, 0.7f, 0.56f, 0.38f, 1.0f, 0.4f, 0.46f, 0.84f, 1.0f, 0.0f, 0.36f, 0.74f, 1.0f, 0.0f, 0.26f, 0.64f, 1.0f, 0.9f, 0.9f, 0.9f, 1.0f, 0.4f, 0.7f, 0.83f, 1.0f, 0.15f, 0.5f, 0.78f, 1.0f}), new Palette(new float[]{1.0f, 0.63f, 0.29f, 1.0f, 0.95f, 0.67f, 0.36f, 1.0f, 0.52f, 0.65f, 0.68f, 1.0f, 0.08f, 0.42f, 0.76f, 1.0f, 0.0f, 0.27f, 0.65f, 1.0f, 0.0f, 0.21f, 0.61f, 1.0f, 0.9f, 0.9f, 0.9f, 1.0f, 0.4f, 0.7f, 0.83f, 1.0f, 0.15f, 0.5f, 0.78f, 1.0f}), new Palette(new float[]{1.0f, 0.95f, 0.51f, 1.0f, 0.81f, 0.86f, 0.72f, 1.0f, 0.45f, 0.67f, 0.78f, 1.0f, 0.08f, 0.42f, 0.76f, 1.0f, 0.0f, 0.27f, 0.65f, 1.0f, 0.0f, 0.21f, 0.61f, 1.0f, 0.95f, 0.95f, 0.95f, 1.0f, 0.45f, 0.7f, 0.85f, 1.0f, 0.15f, 0.5f, 0.78f, 1.0f}), new Palette(new float[]{1.0f, 1.0f, 1.0f, 1.0f, 0.52f, 0.75f, 0.99f, 1.0f, 0.17f, 0.54f, 0.91f, 1.0f, 0.09f, 0.44f, 0.8f, 1.0f, 0.0f, 0.3f, 0.66f, 1.0f, 0.0f, 0.25f, 0.61f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.52f, 0.75f, 0.99f, 1.0f, 0.17f, 0.54f, 0.91f, 1.0f}), new Palette(new float[]{1.0f, 1.0f, 1.0f, 1.0f, 0.52f, 0.75f, 0.99f, 1.0f, 0.17f, 0.54f, 0.91f, 1.0f, 0.09f, 0.44f, 0.8f, 1.0f, 0.0f, 0.3f, 0.66f, 1.0f, 0.0f, 0.25f, 0.61f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.52f, 0.75f, 0.99f, 1.0f, 0.17f, 0.54f, 0.91f, 1.0f}), new Palette(new float[]{1.0f, 1.0f, 1.0f, 1.0f, 0.54f, 0.76f, 1.0f, 1.0f, 0.18f, 0.56f, 0.94f, 1.0f, 0.13f, 0.5f, 0.88f, 1.0f, 0.08f, 0.44f, 0.82f, 1.0f, 0.0f, 0.34f, 0.74f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.54f, 0.76f, 1.0f, 1.0f, 0.18f, 0.56f, 0.94f, 1.0f}), new Palette(new float[]{1.0f, 1.0f, 1.0f, 1.0f, 0.52f, 0.75f, 0.99f, 1.0f, 0.17f, 0.54f, 0.91f, 1.0f, 0.09f, 0.44f, 0.8f, 1.0f, 0.0f, 0.3f, 0.66f, 1.0f, 0.0f, 0.25f, 0.61f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.52f, 0.75f, 0.99f, 1.0f, 0.17f, 0.54f, 0.91f, 1.0f}), new Palette(new float[]{1.0f, 0.95f, 0.51f, 1.0f, 0.81f, 0.86f, 0.72f, 1.0f, 0.45f, 0.67f, 0.78f, 1.0f, 0.08f, 0.42f, 0.76f, 1.0f, 0.0f, 0.27f, 0.65f, 1.0f, 0.0f, 0.21f, 0.61f, 1.0f, 0.95f, 0.95f, 0.95f, 1.0f, 0.45f, 0.7f, 0.85f, 1.0f, 0.15f, 0.5f, 0.78f, 1.0f}), new Palette(new float[]{1.0f, 0.63f, 0.29f, 1.0f, 0.95f, 0.67f, 0.36f, 1.0f, 0.52f, 0.65f, 0.68f, 1.0f, 0.08f, 0.42f, 0.76f, 1.0f, 0.0f, 0.27f, 0.65f, 1.0f, 0.0f, 0.21f, 0.61f, 1.0f, 0.9f, 0.9f, 0.9f, 1.0f, 0.4f, 0.7f, 0.83f, 1.0f, 0.15f, 0.5f, 0.78f, 1.0f}), new Palette(new float[]{1.0f, 0.15f, 0.09f, 1.0f, 0.74f, 0.5f, 0.19f, 1.0f, 0.7f, 0.56f, 0.38f, 1.0f, 0.4f, 0.46f, 0.84f, 1.0f, 0.0f, 0.36f, 0.74f, 1.0f, 0.0f, 0.26f, 0.64f, 1.0f, 0.9f, 0.9f, 0.9f, 1.0f, 0.4f, 0.7f, 0.83f, 1.0f, 0.15f, 0.5f, 0.78f, 1.0f}), new Palette(new float[]{0.85f, 0.3f, 0.25f, 1.0f, 0.95f, 0.4f, 0.35f, 1.0f, 0.65f, 0.43f, 0.35f, 1.0f, 0.4f, 0.36f, 0.7f, 1.0f, 0.0f, 0.26f, 0.64f, 1.0f, 0.0f, 0.16f, 0.54f, 1.0f, 0.9f, 0.9f, 0.9f, 1.0f, 0.4f, 0.7f, 0.83f, 1.0f, 0.15f, 0.5f, 0.78f, 1.0f}), new Palette(new float[]{1.0f, 0.07f, 0.03f, 1.0f, 0.74f, 0.4f, 0.6f, 1.0f, 0.36f, 0.36f, 0.6f, 1.0f, 0.3f, 0.3f, 0.64f, 1.0f, 0.0f, 0.26f, 0.54f, 1.0f, 0.0f, 0.16f, 0.44f, 1.0f, 0.9f, 0.9f, 0.9f, 1.0f, 0.4f, 0.7f, 0.83f, 1.0f, 0.15f, 0.5f, 0.78f, 1.0f}), new Palette(new float[]{0.7f, 0.6f, 0.4f, 1.0f, 0.088f, 0.176f, 0.28f, 0.6f, 0.07f, 0.147f, 0.22399999f, 0.4f, 0.063f, 0.14f, 0.21000001f, 0.3f, 0.048f, 0.096f, 0.15f, 0.2f, 0.035f, 0.06f, 0.085f, 0.1f, 0.7f, 0.6f, 0.4f, 1.0f, 0.088f, 0.176f, 0.28f, 0.6f, 0.07f, 0.147f, 0.22399999f, 0.4f}), new Palette(new float[]{0.7f, 0.6f, 0.4f, 1.0f, 0.05f, 0.24f, 0.37f, 0.3f, 0.04f, 0.16f, 0.26f, 0.2f, 0.01f, 0.16f, 0.26f, 0.1f, 0.0f, 0.12f, 0.2f, 0.05f, 0.0f, 0.0f, 0.0f, 0.0f, 0.7f, 0.6f, 0.4f, 1.0f, 0.05f, 0.24f, 0.37f, 0.3f, 0.04f, 0.16f, 0.26f, 0.2f})};
        position = new float[3];
        paletteOut = new Palette(new float[36]);
        lightOut = new Params7(1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f);
        ambientOut = new Color3(1.0f, 1.0f, 1.0f);
        fogOut = new Vec3(1.0f, 1.0f, 1.0f);
        zenithOut = new Color3(1.0f, 1.0f, 1.0f);
        lastUpdate = 0L;
        fallbackAngle = 35.0f;
        this.radius = radius;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        this.maxOffset = maxOffset;
        this.minOffset = minOffset;
        this.angle = -15.0f;
        // With deltaTime 0 the angle cannot move, so this call only reads the clock to set
        // targetAngle and fills the blended outputs for -15; the angle is unchanged, so advance
        // skips the snapshot, which is why updateSnapshot is called next.
        advance(0.0);
        updateSnapshot();
    }

    /**
     * Maps -15..195 onto 0..180 degrees and squares the sine, so the result is 0 at both ends and
     * 1 at angle 90 (105 * 180 / 210 = 90); outside that span it is 0.
     */
    public float getSunVisibility() {
        float angle = this.angle;
        float result = 0.0f;
        if (angle >= -15.0f && angle <= 195.0f) {
            result = 0.0f + 1.0f * (float) Math.sin(VectorMath.toRadians(((angle + 15.0f) * 180.0f) / 210.0f));
        }
        return result * result;
    }

    public void setPendingAngle(float angle) {
        this.pendingAngle = angle;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    /**
     * Returns whether the angle changed, which is also the only case in which the snapshot is
     * refreshed; in manual mode, passing the same pendingAngle twice yields false the second time.
     */
    public boolean advance(double deltaTime) {
        float oldAngle = this.angle;
        if (this.automatic) {
            // Re-read the wall clock at most once a minute to pick the target angle
            double timeSinceUpdate = (System.currentTimeMillis() - this.lastUpdate) / 1000.0;
            if (timeSinceUpdate >= 60.0) {
                final Calendar calendar = Calendar.getInstance();
                // For example, 13:30 becomes 13.5.
                this.hour = calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60.0f;
                // HOUR_OF_DAY is 0..23 and the minutes add less than 1, so the value is already
                // below 24; at 23:00 or later the hour is reset to 0, which falls below the first
                // stop and so picks the last target.
                this.hour %= 24.0f;
                if (this.hour >= this.hourStops[this.hourStops.length - 1]) {
                    this.hour = 0.0f;
                }
                // Example: 13.5 first falls below 14.5 at index 3, so the target is
                // targetAngles[2] = 45; 3.0 falls below 7 at index 0 and wraps to targetAngles[7]
                // = 205; 22.5 stops at index 7 and picks 195.
                for (int index = 0; index < this.hourStops.length; ++index) {
                    if (this.hour < this.hourStops[index]) {
                        int lastIndex = index - 1;
                        if (lastIndex < 0) {
                            lastIndex = this.hourStops.length - 1;
                        }
                        this.targetAngle = this.targetAngles[lastIndex];
                        break;
                    }
                }
                this.lastUpdate = System.currentTimeMillis();
            }
            if (this.angle != this.targetAngle) {
                // Every knot speed is positive, so the angle only grows; a target behind it is
                // reached by running past 205, wrapping to -25 and climbing again.
                this.angle += this.interpolateHeight() * deltaTime;
                // Snaps when this step crossed the target from below, so the angle lands exactly
                // on it and the inequality test above stops further motion.
                if (oldAngle < this.targetAngle && this.targetAngle <= this.angle) {
                    this.angle = this.targetAngle;
                }
                // The wrap is checked after the snap, so a target of 205 is held at 205 rather
                // than wrapped.
                if (this.angle > 205.0f) {
                    this.angle = -25.0f;
                }
            }
        } else {
            this.angle = this.pendingAngle;
        }
        // Example: angle 30 lies between stop 20 (index 5) and stop 45 (index 6), giving div = 10
        // / 25 = 0.4. At exactly 205 no stop is greater, so the outputs keep their last values.
        for (int index = 0; index < this.angleStops.length; ++index) {
            if (this.angleStops[index] > this.angle) {
                final float div = (this.angle - this.angleStops[index - 1]) / (this.angleStops[index] - this.angleStops[index - 1]);
                this.paletteOut.set(this.lerpPalette(this.paletteStops[index - 1], this.paletteStops[index], div));
                this.lightOut.set(this.lerpParams7(this.lightParams[index - 1], this.lightParams[index], div));
                this.ambientOut.set(this.lerpColor3(this.ambientColors[index - 1], this.ambientColors[index], div));
                this.fogOut.set(this.lerpVec3(this.fogColors[index - 1], this.fogColors[index], div));
                this.zenithOut.set(this.lerpColor3(this.zenithColors[index - 1], this.zenithColors[index], div));
                break;
            }
        }
        this.sunSine = (float) Math.sin(VectorMath.toRadians(this.angle));
        // progress runs from 0 at angle 0 to 1 at 180 and drives the sideways offset; the
        // elevation uses sin(angle), so it is maxAngle at 90 and minAngle at 0 and 180, e.g.
        // minAngle 10, maxAngle 70 and angle 30 give 10 + 60 * 0.5 = 40.
        final float progress = 0.5f * (1.0f - (float) Math.cos(VectorMath.toRadians(this.angle)));
        float interpolatedAngle = this.minAngle + (this.maxAngle - this.minAngle) * this.sunSine;
        float offset = this.minOffset + (this.maxOffset - this.minOffset) * progress;
        // Polar placement: z comes from the elevation, then the horizontal part cos(elevation) is
        // split between y and x by the offset, so the point always lies at distance radius from
        // the origin.
        this.position[2] = this.radius * (float) Math.sin(VectorMath.toRadians(interpolatedAngle));
        this.position[1] = this.radius * (float) Math.cos(VectorMath.toRadians(interpolatedAngle));
        this.position[0] = -this.position[1] * (float) Math.sin(VectorMath.toRadians(offset));
        this.position[1] *= (float) Math.cos(VectorMath.toRadians(offset));
        if (oldAngle != this.angle) {
            this.updateSnapshot();
            return true;
        }
        return false;
    }

    /**
     * Each lerp helper returns a new array holding from + (to - from) * factor per element, so
     * factor 0 gives from and 1 gives to; advance copies the result into the output holders.
     */
    float[] lerpVec3(final Vec3 from, final Vec3 to, float factor) {
        final float[] result = new float[3];
        for (int index = 0; index < result.length; ++index) {
            result[index] = from.components[index] + (to.components[index] - from.components[index]) * factor;
        }
        return result;
    }

    float[] lerpColor3(final Color3 from, final Color3 to, float factor) {
        final float[] result = new float[3];
        for (int index = 0; index < result.length; ++index) {
            result[index] = from.components[index] + (to.components[index] - from.components[index]) * factor;
        }
        return result;
    }

    /**
     * All 36 palette entries blend independently; both inputs must hold at least 36 values.
     */
    float[] lerpPalette(final Palette from, final Palette to, float factor) {
        final float[] result = new float[36];
        for (int index = 0; index < result.length; ++index) {
            result[index] = from.values[index] + (to.values[index] - from.values[index]) * factor;
        }
        return result;
    }

    float[] lerpParams7(final Params7 from, final Params7 to, float factor) {
        final float[] result = new float[7];
        for (int index = 0; index < result.length; ++index) {
            result[index] = from.values[index] + (to.values[index] - from.values[index]) * factor;
        }
        return result;
    }

    /**
     * Works like getSunVisibility but over 0.7..179.3: (angle - 0.7) * 180 / 178.6 reaches 90 at
     * angle 90, so the squared result is 1 there and 0 at and beyond the two ends.
     */
    public float getSunriseFactor() {
        float angle = this.angle;
        float result = 0.0f;
        if (angle >= 0.7f && angle <= 179.3f) {
            result = (float) Math.sin(VectorMath.toRadians(((angle - 0.7f) * 180.0f) / 178.6f));
        }
        return result * result;
    }

    /**
     * Stays 1 through the day. It falls linearly from 1 at 182 to 0 at 195 (188.5 gives 0.5) and
     * rises linearly from 0 at -20 to 1 at -15 (-17.5 gives 0.5). It is 0 elsewhere in the night,
     * and the final clamp removes the negative values the first formula gives above 195.
     */
    public float getHorizonFade() {
        float angle = this.angle;
        float result;
        if (angle > 182.0f) {
            result = (195.0f - angle) / 13.0f;
        } else if (angle <= -15.0f) {
            if (angle <= -20.0f) {
                result = 0.0f;
            } else {
                result = (angle + 20.0f) / 5.0f;
            }
        } else {
            result = 1.0f;
        }
        return (result < 0.0f) ? 0.0f : result;
    }

    public float[] getFogColor() {
        return this.fogOut.components;
    }

    /**
     * Piecewise-linear lookup of the travel speed: at or below the first knot it returns the first
     * value, otherwise it blends the two knots bracketing the angle. Example: angle 21 lies
     * between (20, 2) and (22, 6), so div = 0.5 and the speed is 4. An angle above the last knot
     * finds no bracket and falls back to the first value.
     */
    float interpolateHeight() {
        float value = this.heightPoints[0].value;
        float nextValue = this.heightPoints[0].value;
        float nextAngle = this.heightPoints[0].angle;
        if (this.angle > this.heightPoints[0].angle) {
            for (int index = 1; index < this.heightPoints.length; ++index) {
                if (this.angle <= this.heightPoints[index].angle) {
                    if (index != this.heightPoints.length - 1) {
                        nextAngle = this.heightPoints[index].angle;
                        nextValue = this.heightPoints[index].value;
                    }
                    final float div = (this.angle - this.heightPoints[index - 1].angle) / (nextAngle - this.heightPoints[index - 1].angle);
                    return this.heightPoints[index - 1].value * (1.0f - div) + nextValue * div;
                }
            }
        }
        return value;
    }

    /**
     * Unit vector built the same way as position in advance, but with the angle clamped to
     * 5.5..174.5, so in twilight the light keeps the direction it has at those limits instead of
     * following the angle past them.
     */
    public float[] getLightDirection() {
        final float[] result = new float[3];
        float angle = this.angle;
        if (angle >= 174.5f) {
            angle = 174.5f;
        }
        if (angle <= 5.5f) {
            angle = 5.5f;
        }
        final float progress = 0.5f * (1.0f - (float) Math.cos(VectorMath.toRadians(angle)));
        float interpolatedAngle = this.minAngle + (this.maxAngle - this.minAngle) * (float) Math.sin(VectorMath.toRadians(angle));
        float offset = this.minOffset + (this.maxOffset - this.minOffset) * progress;
        result[2] = (float) Math.sin(VectorMath.toRadians(interpolatedAngle));
        result[1] = (float) Math.cos(VectorMath.toRadians(interpolatedAngle));
        result[0] = -result[1] * (float) Math.sin(VectorMath.toRadians(offset));
        result[1] *= (float) Math.cos(VectorMath.toRadians(offset));
        // Tested on the unclamped angle, so the fixed vector (0, sin 35°, cos 35°) applies from
        // 200 upward and from -20 downward.
        if (this.angle >= 200.0f || this.angle <= -20.0f) {
            result[0] = 0.0f;
            result[1] = (float) Math.sin(VectorMath.toRadians(this.fallbackAngle));
            result[2] = (float) Math.cos(VectorMath.toRadians(this.fallbackAngle));
        }
        return result;
    }

    /**
     * Uses two clamps: angle (5.5..174.5) feeds the sideways progress, while sunAngle (5.5..172.5)
     * is stretched onto 5.5..176.5 by (s - 5.5) * 171 / 167 + 5.5, so the sun's elevation reaches
     * its end value at angle 172.5 rather than 174.5.
     */
    public float[] getSunDirection() {
        final float[] result = new float[3];
        float angle = this.angle;
        if (angle >= 174.5f) {
            angle = 174.5f;
        }
        if (angle <= 5.5f) {
            angle = 5.5f;
        }
        float sunAngle = (this.angle >= 172.5f) ? 172.5f : this.angle;
        if (sunAngle <= 5.5f) {
            sunAngle = 5.5f;
        }
        final float normalizedSunAngle = ((sunAngle - 5.5f) * 171.0f / 167.0f + 5.5f);
        final float progress = 0.5f * (1.0f - (float) Math.cos(VectorMath.toRadians(angle)));
        // Elevation ignores minAngle: it is 0.8 * maxAngle * sin(normalised angle), peaking at 80%
        // of maxAngle when the normalised angle is 90.
        float interpolatedAngle = 0.8f * this.maxAngle * (float) Math.sin(VectorMath.toRadians(normalizedSunAngle));
        // The offset is centred on the middle of the offset range and swings 85% of the half range
        // each way; e.g. offsets 0..100 give half range 50 and swing 42.5, so the offset runs from
        // 7.5 at progress 0 to 92.5 at progress 1.
        final float halfRange = (this.maxOffset - this.minOffset) * 0.5f;
        final float swing = halfRange * 0.85f;
        float offset = halfRange + this.minOffset - swing + swing * 2.0f * progress;
        result[2] = (float) Math.sin(VectorMath.toRadians(interpolatedAngle));
        result[1] = (float) Math.cos(VectorMath.toRadians(interpolatedAngle));
        result[0] = -result[1] * (float) Math.sin(VectorMath.toRadians(offset));
        result[1] *= (float) Math.cos(VectorMath.toRadians(offset));
        if (this.angle >= 200.0f || this.angle <= -20.0f) {
            result[0] = 0.0f;
            result[1] = (float) Math.sin(VectorMath.toRadians(this.fallbackAngle));
            result[2] = (float) Math.cos(VectorMath.toRadians(this.fallbackAngle));
        }
        return result;
    }

    /**
     * Built the same way as getLightDirection; it differs only in using a fixed 55° rather than
     * fallbackAngle for the night vector.
     */
    public float[] getMoonDirection() {
        final float[] result = new float[3];
        float moonAngle = this.angle;
        if (moonAngle >= 174.5f) {
            moonAngle = 174.5f;
        }
        if (moonAngle <= 5.5f) {
            moonAngle = 5.5f;
        }
        final float progress = 0.5f * (1.0f - (float) Math.cos(VectorMath.toRadians(moonAngle)));
        float interpolatedAngle = this.minAngle + (this.maxAngle - this.minAngle) * (float) Math.sin(VectorMath.toRadians(moonAngle));
        float offset = this.minOffset + (this.maxOffset - this.minOffset) * progress;
        result[2] = (float) Math.sin(VectorMath.toRadians(interpolatedAngle));
        result[1] = (float) Math.cos(VectorMath.toRadians(interpolatedAngle));
        result[0] = -result[1] * (float) Math.sin(VectorMath.toRadians(offset));
        result[1] *= (float) Math.cos(VectorMath.toRadians(offset));
        if (this.angle >= 200.0f || this.angle <= -20.0f) {
            result[0] = 0.0f;
            result[1] = (float) Math.sin(VectorMath.toRadians(55.0f));
            result[2] = (float) Math.cos(VectorMath.toRadians(55.0f));
        }
        return result;
    }

    /**
     * The centre-and-swing form reduces to minOffset + (maxOffset - minOffset) * progress because
     * the swing equals the full half range; e.g. offsets 0..100 at angle 90 give 50. From 200
     * upward and from -20 downward it returns a fixed 10.
     */
    public float getFogDistance() {
        final float progress = 0.5f * (1.0f - (float) Math.cos(VectorMath.toRadians(this.angle)));
        final float swing = (this.maxOffset - this.minOffset) * 0.5f * 1.0f;
        return (this.angle >= 200.0f || this.angle <= -20.0f) ? 10.0f : (this.maxOffset - this.minOffset) * 0.5f + this.minOffset - swing + swing * 2.0f * progress;
    }

    /**
     * Branches are tested in order, so a boundary angle takes the earlier branch. The sine ramps
     * up from 0 at -15 to 1 at 5.5 and down again over 174.4..195. The result is 0 on (-20, -15]
     * and (195, 200], rises with half amplitude toward -25 and 205, and is 1 everywhere else,
     * including the day. It is squared, so the peak at the night ends is 0.25.
     */
    public float getNightFactor() {
        float result = 1.0f;
        if (this.angle >= -15.0f && this.angle <= 5.5f) {
            result = (float) Math.sin(VectorMath.toRadians(((this.angle + 15.0f) * 90.0f) / 20.5f));
        } else if (this.angle >= 174.4f && this.angle <= 195.0f) {
            result = (float) Math.sin(VectorMath.toRadians(((195.0f - ((this.angle >= 195.0f) ? 195.0f : this.angle)) * 90.0f) / 20.5f));
        } else if (this.angle > -20.0f && this.angle <= -15.0f) {
            result = 0.0f;
        } else if (this.angle > 195.0f && this.angle <= 200.0f) {
            result = 0.0f;
        } else if (this.angle >= 200.0f && this.angle <= 205.0f) {
            result = 0.5f * (float) Math.sin(VectorMath.toRadians((90.0f * (this.angle - 200.0f)) / 5.0f));
        } else if (this.angle >= -25.0f && this.angle <= -20.0f) {
            result = 0.5f * (float) Math.sin(VectorMath.toRadians(((-20.0f - this.angle) * 90.0f) / 5.0f));
        }
        return result * result;
    }

    /**
     * Uses the same branch layout as getNightFactor; only the two outer night ramps use amplitude
     * 0.95, so after squaring they peak at 0.9025 at -25 and 205 instead of 0.25.
     */
    public float getDuskFactor() {
        float result = 1.0f;
        if (this.angle >= -15.0f && this.angle <= 5.5f) {
            result = (float) Math.sin(VectorMath.toRadians(((this.angle + 15.0f) * 90.0f) / 20.5f));
        } else if (this.angle >= 174.4f && this.angle <= 195.0f) {
            result = (float) Math.sin(VectorMath.toRadians(((195.0f - ((this.angle >= 195.0f) ? 195.0f : this.angle)) * 90.0f) / 20.5f));
        } else if (this.angle > -20.0f && this.angle <= -15.0f) {
            result = 0.0f;
        } else if (this.angle > 195.0f && this.angle <= 200.0f) {
            result = 0.0f;
        } else if (this.angle >= 200.0f && this.angle <= 205.0f) {
            result = 0.95f * (float) Math.sin(VectorMath.toRadians((90.0f * (this.angle - 200.0f)) / 5.0f));
        } else if (this.angle >= -25.0f && this.angle <= -20.0f) {
            result = 0.95f * (float) Math.sin(VectorMath.toRadians(((-20.0f - this.angle) * 90.0f) / 5.0f));
        }
        return result * result;
    }

    /**
     * Returns a new four-element array holding the blended RGB plus a fixed 1.0, matching the
     * four-slot zenith array in Snapshot.
     */
    public float[] getZenithColor() {
        final float[] result = {1.0f, 1.0f, 1.0f, 1.0f};
        for (int index = 0; index < 3; ++index) {
            result[index] = this.zenithOut.components[index];
        }
        return result;
    }

    public float[] getAmbientColor() {
        return this.ambientOut.components;
    }

    public Snapshot getSnapshot() {
        return this.snapshot;
    }

    /**
     * Linear ramps run from 0 at 200 to 1 at 205 and from 0 at -20 to 1 at -25 (-22.5 gives 0.5),
     * and the result is 0 in between; it is not clamped, so an angle outside -25..205 gives a
     * value above 1.
     */
    public float getFadeAmount() {
        float amount;
        if (this.angle > 200.0f) {
            amount = this.angle - 200.0f;
        } else {
            if (!(this.angle <= -20.0f)) {
                return 0.0f;
            }
            amount = -this.angle - 20.0f;
        }
        return (amount) / 5.0f;
    }

    /**
     * Returns 1 minus a dip: 0.65 through the day, rising smoothly to 1 over 174.4..195 and over 5
     * down to -15, 1 in (-20, -15] and (195, 200], then falling to 0.4 (1 - 0.6) at -25 and 205.
     * Each boundary gets the same value from either neighbouring branch.
     */
    public float getAmbientStrength() {
        float result;
        if (this.angle >= 174.4f && this.angle <= 195.0f) {
            result = (float) Math.sin(VectorMath.toRadians(((195.0f - this.angle) * 90.0f) / 20.6f)) * 0.35f;
        } else if (this.angle > -20.0f && this.angle <= -15.0f) {
            return 1.0f;
        } else if (this.angle > 195.0f && this.angle <= 200.0f) {
            return 1.0f;
        } else if (this.angle >= 200.0f && this.angle <= 205.0f) {
            result = (float) Math.sin(VectorMath.toRadians((90.0f * (this.angle - 200.0f)) / 5.0f)) * 0.6f;
        } else if (this.angle >= -25.0f && this.angle <= -20.0f) {
            result = (float) Math.sin(VectorMath.toRadians(((-20.0f - this.angle) * 90.0f) / 5.0f)) * 0.6f;
        } else if (this.angle >= -15.0f && this.angle <= 5.0f) {
            result = (float) Math.sin(VectorMath.toRadians(((this.angle + 15.0f) * 90.0f) / 20.0f)) * 0.35f;
        } else {
            return 0.65f;
        }
        return 1.0f - result;
    }

    public float[] getPaletteColors() {
        return this.paletteOut.values;
    }

    public float[] getLightParams() {
        return this.lightOut.values;
    }

    public float[] getPosition() {
        return this.position;
    }

    /**
     * Matches the angles where getSunVisibility is 0: 195 and above, or -15 and below.
     */
    public boolean isNight() {
        return this.angle >= 195.0f || this.angle <= -15.0f;
    }

    /**
     * Evaluates every getter against the current angle and the blended outputs, then copies the
     * results into snapshot, so it must run after advance has refreshed those outputs and the
     * position.
     */
    void updateSnapshot() {
        this.snapshot.apply(this.getSunVisibility(), this.getSunriseFactor(), this.getNightFactor(), this.getDuskFactor(), this.getAmbientStrength(), this.getZenithColor(), this.getAmbientColor(), this.getFogColor(), this.getHorizonFade(), this.getPaletteColors(), this.getLightParams(), this.getPosition(), this.getLightDirection(), this.getSunDirection(), this.getMoonDirection(), this.getFogDistance(), this.getFadeAmount());
    }

    /**
     * Three floats in a fixed array that set overwrites in place, so the holder keeps its identity
     * while its contents change; set(float[]) reads only the first three entries. Vec3 has the
     * same shape.
     */
    class Color3 {
        float[] components;

        public Color3(final float r, final float g, final float b) {
            this.components = new float[3];
            this.set(r, g, b);
        }

        public void set(final float r, final float g, final float b) {
            this.components[0] = r;
            this.components[1] = g;
            this.components[2] = b;
        }

        public void set(final float[] values) {
            this.set(values[0], values[1], values[2]);
        }
    }

    class Vec3 {
        float[] components;

        public Vec3(final float x, final float y, final float z) {
            this.components = new float[3];
            this.set(x, y, z);
        }

        public void set(final float x, final float y, final float z) {
            this.components[0] = x;
            this.components[1] = y;
            this.components[2] = z;
        }

        public void set(final float[] values) {
            this.set(values[0], values[1], values[2]);
        }
    }

    /**
     * Keeps its own 36-float array and copies into it, so the arrays passed to the constructor are
     * not aliased; set reads the first 36 entries of its argument, which must hold at least that
     * many.
     */
    class Palette {
        float[] values;

        public Palette(final float[] values) {
            this.values = new float[36];
            this.set(values);
        }

        public void set(final float[] newValues) {
            for (int index = 0; index < this.values.length; ++index) {
                this.values[index] = newValues[index];
            }
        }
    }

    /**
     * One knot of the speed curve: an angle in degrees and the speed at that angle.
     */
    class Point2 {
        float angle;
        float value;

        public Point2(final float angle, final float value) {
            this.angle = angle;
            this.value = value;
        }
    }

    /**
     * Seven blended lighting values held in one array that both set overloads overwrite in place.
     */
    class Params7 {
        float[] values;

        public Params7(final float v1, final float v2, final float v3, final float v4, final float v5, final float v6, final float v7) {
            this.values = new float[7];
            this.set(v1, v2, v3, v4, v5, v6, v7);
        }

        public void set(final float v1, final float v2, final float v3, final float v4, final float v5, final float v6, final float v7) {
            this.values[0] = v1;
            this.values[1] = v2;
            this.values[2] = v3;
            this.values[3] = v4;
            this.values[4] = v5;
            this.values[5] = v6;
            this.values[6] = v7;
        }

        public void set(final float[] newValues) {
            this.set(newValues[0], newValues[1], newValues[2], newValues[3], newValues[4], newValues[5], newValues[6]);
        }
    }

    /**
     * Holds copies of the derived values, so readers are unaffected when the live output arrays
     * are overwritten; the Snapshot object itself is reused and changes on each refresh.
     */
    public class Snapshot {
        float sunVisibility;
        float sunriseFactor;
        float nightFactor;
        float duskFactor;
        float ambientStrength;
        float[] zenithColor;
        float[] ambientColor;
        float[] fogColor;
        float horizonFade;
        float[] paletteValues;
        float[] lightParams;
        float[] position;
        float[] lightDirection;
        public float[] sunDirection;
        float[] moonDirection;
        float fadeAmount;

        public Snapshot() {
            this.zenithColor = new float[4];
            this.ambientColor = new float[3];
            this.fogColor = new float[3];
            this.paletteValues = new float[36];
            this.lightParams = new float[7];
            this.position = new float[3];
            this.lightDirection = new float[3];
            this.sunDirection = new float[3];
            this.moonDirection = new float[3];
        }

        /**
         * Copies each array by the source's length into preallocated targets, so no source may be
         * longer than its slot: 4 for zenith, 36 for the palette, 7 for light parameters and 3 for
         * the rest.
         */
        public void apply(final float sunVisibility, final float sunriseFactor, final float nightFactor, final float duskFactor, final float ambientStrength, final float[] zenithColor, final float[] ambientColor, final float[] fogColor, final float horizonFade, final float[] paletteValues, final float[] lightParams, final float[] position, final float[] lightDirection, final float[] sunDirection, final float[] moonDirection, final float fogDistance, final float fadeAmount) {
            this.sunVisibility = sunVisibility;
            this.sunriseFactor = sunriseFactor;
            this.nightFactor = nightFactor;
            this.duskFactor = duskFactor;
            this.ambientStrength = ambientStrength;
            this.fadeAmount = fadeAmount;
            System.arraycopy(zenithColor, 0, this.zenithColor, 0, zenithColor.length);
            System.arraycopy(ambientColor, 0, this.ambientColor, 0, ambientColor.length);
            System.arraycopy(fogColor, 0, this.fogColor, 0, fogColor.length);
            this.horizonFade = horizonFade;
            System.arraycopy(paletteValues, 0, this.paletteValues, 0, paletteValues.length);
            System.arraycopy(lightParams, 0, this.lightParams, 0, lightParams.length);
            System.arraycopy(position, 0, this.position, 0, position.length);
            System.arraycopy(lightDirection, 0, this.lightDirection, 0, lightDirection.length);
            System.arraycopy(sunDirection, 0, this.sunDirection, 0, sunDirection.length);
            System.arraycopy(moonDirection, 0, this.moonDirection, 0, moonDirection.length);
        }
    }
}
