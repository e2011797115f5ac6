package com.norlano.lw.naturemagictree;

import static org.junit.Assert.assertTrue;

import com.norlano.lw.naturemagictree.scene.TreeSceneRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.wallpaper.gl.GlWallpaperService;
import glstub.ShadowGlDriver;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    @Test
    public void framesDrawEveryRenderer() throws Exception {
        GlWallpaperService.GlEngine engine = WallpaperHost.start(1080, 1920);
        Thread.sleep(300);
        WallpaperHost.frames(engine, 10, 16);
        TreeSceneRenderer scene = (TreeSceneRenderer) engine.scene;
        System.out.println("draws " + ShadowGlDriver.draws.size());
        assertTrue(ShadowGlDriver.draws.size() > 0);
    }
}
