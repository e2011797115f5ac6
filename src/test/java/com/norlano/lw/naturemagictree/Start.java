package com.norlano.lw.naturemagictree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the program in Robolectric, the host, as a user meets it.
 * mvn -q test -Dtest=Start -Dstart=settings|welcome|wallpaper (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String what = System.getProperty("start", "settings");
        if (what.equals("settings")) {
            // As the wallpaper picker's settings button does: Settings with no action opens MAIN.
            Settings settings = Robolectric.buildActivity(Settings.class, new Intent()).setup().get();
            System.out.println("== " + settings.getTitle());
            print(settings.getPreferenceScreen(), "");
            screenshot(settings, "settings");
        }
    }

    static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            System.out.println(indent + (p.getTitle() == null ? "-" : p.getTitle())
                    + (p.getSummary() == null ? "" : "  |  " + p.getSummary()));
            if (p instanceof PreferenceGroup) print((PreferenceGroup) p, indent + "    ");
        }
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/" + name + ".png");
    }
}
