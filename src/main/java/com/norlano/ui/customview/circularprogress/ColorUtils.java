/*
 * Blends two colors channel by channel into a fully opaque color.
 */
package com.norlano.ui.customview.circularprogress;

import android.graphics.Color;

public class ColorUtils {
    /**
     * fraction weights startColor: 1 gives startColor's RGB and 0 gives endColor's. Both input
     * alphas are ignored.
     */
    public static int getRGBGradient(int startColor, int endColor, float fraction) {
        int red = interpolate(Color.red(startColor), Color.red(endColor), fraction);
        int green = interpolate(Color.green(startColor), Color.green(endColor), fraction);
        int blue = interpolate(Color.blue(startColor), Color.blue(endColor), fraction);

        return Color.argb(255, red, green, blue);
    }

    /**
     * Example: a=200, b=100, proportion 0.25 gives 50+75=125.
     */
    private static int interpolate(float a, float b, float proportion) {
        return Math.round(a * proportion + b * (1 - proportion));
    }
}
