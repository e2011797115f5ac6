/*
 * Runs the app in Robolectric for a person to look at, chosen by the "start" system property.
 * "settings" and "welcome" print the activity's preference rows or visible texts and save a
 * 1080×1920 PNG under target/. "wallpaper" runs the live wallpaper through WallpaperHost and
 * prints, once per simulated second, the sun angle, the scene, the camera position and a count of
 * draws by renderer. Native graphics mode makes the screenshots real pixels.
 */
package com.norlano.lw.naturemagictree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norlano.lw.naturemagictree.scene.TreeSceneRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;

import app.shader.MeshShader;
import app.wallpaper.gl.GlWallpaperService;
import glstub.ShadowGlDriver;

/**
 * The start: runs the program in Robolectric, the host, as a user meets it.
 * mvn -q test -Dtest=Start -Dstart=settings|welcome|wallpaper (README; -Dseconds=N for the wallpaper).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Defaults to "settings"; any other unknown value runs nothing.
        String what = System.getProperty("start", "settings");
        if (what.equals("settings")) {
            // As the wallpaper picker's settings button does: Settings with no action opens MAIN.
            Settings settings = Robolectric.buildActivity(Settings.class, new Intent()).setup().get();
            System.out.println("== " + settings.getTitle());
            print(settings.getPreferenceScreen(), "");
            screenshot(settings, "settings");
        } else if (what.equals("welcome")) {
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            System.out.println("== " + welcome.getTitle());
            printViews(welcome.getWindow().getDecorView(), "");
            screenshot(welcome, "welcome");
        } else if (what.equals("wallpaper")) {
            wallpaper(Integer.parseInt(System.getProperty("seconds", "30")));
        }
    }

    /**
     * The live wallpaper as the phone runs it, at 30 frames a simulated second.
     */
    static void wallpaper(int seconds) throws Exception {
        // WallpaperHost.start returns once the scene reports ready, or after a 10-second limit.
        GlWallpaperService.GlEngine engine = WallpaperHost.start(1080, 1920);
        TreeSceneRenderer scene = (TreeSceneRenderer) engine.scene;
        // The bound is inclusive, so N seconds print N + 1 lines, starting at second 0.
        for (int second = 0; second <= seconds; second++) {
            // The draw log is cleared each second, so the counts cover only that second's 30
            // frames.
            ShadowGlDriver.draws.clear();
            WallpaperHost.frames(engine, 30, 33);
            Map<String, Integer> drawn = new TreeMap<>();
            for (ShadowGlDriver.Draw draw : ShadowGlDriver.draws) {
                // A draw is credited to the renderable whose program handle it used, keyed by
                // class name and the draw's count, e.g. "X(36)" → how many such draws.
                for (MeshShader renderable : scene.renderables) {
                    if (renderable.programHandle == draw.program) {
                        drawn.merge(renderable.getClass().getSimpleName() + "(" + draw.count + ")", 1, Integer::sum);
                    }
                }
            }
            // The motion player's track and idle flag are private and are read by reflection; idle
            // is labelled as the manual camera.
            Object track = ReflectionHelpers.getField(scene.motionPlayer, "currentTrack");
            boolean idle = ReflectionHelpers.getField(scene.motionPlayer, "idle");
            System.out.printf("%3ds sun %6.1f  scene %-22s camera (%5.1f %5.1f %5.1f)  drawn %s%n", second,
                    (float) ReflectionHelpers.getField(scene.sky, "angle"),
                    idle ? "IDLE (manual camera)" : TreeSceneRenderer.SceneId.values()[(int) ReflectionHelpers.getField(track, "key")],
                    scene.cameraPosition[0], scene.cameraPosition[1], scene.cameraPosition[2], drawn);
        }
    }

    static void printViews(View view, String indent) {
        // Only shown TextViews print, with buttons in brackets; the indent never grows, so the
        // output is flat.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(indent + (view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // A missing title prints as "-"; nested groups print four spaces deeper.
            System.out.println(indent + (p.getTitle() == null ? "-" : p.getTitle())
                    + (p.getSummary() == null ? "" : "  |  " + p.getSummary()));
            if (p instanceof PreferenceGroup) print((PreferenceGroup) p, indent + "    ");
        }
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at an exact 1080×1920 gives the picture a fixed size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target/ does not exist, opening the
        // file throws.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/" + name + ".png");
    }
}
