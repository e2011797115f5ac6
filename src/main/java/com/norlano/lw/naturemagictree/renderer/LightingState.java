package com.norlano.lw.naturemagictree.renderer;

/**
 * The light a renderer draws with, taken from the sky: the snapshot itself, ambient and diffuse
 * strengths, and the environment's light direction and global illumination colour.
 */
public class LightingState {

    public class Environment {
        public float[] lightDirection = new float[3];
        public float[] globalIlluminationColor = new float[3];
    }

    /**
     * The snapshot is kept by reference; later changes to it are visible through sky.
     */
    SkyModel.Snapshot sky;
    float ambient;
    float diffuse;
    Environment environment = new Environment();

    public void update(SkyModel.Snapshot sky) {
        this.sky = sky;
        // Only three entries are copied. A shorter array throws, and later writes to the
        // snapshot's arrays do not reach the environment.
        System.arraycopy(sky.lightDirection, 0, environment.lightDirection, 0, 3);
        System.arraycopy(sky.ambientColor, 0, environment.globalIlluminationColor, 0, 3);
        ambient = sky.ambientStrength;
        diffuse = sky.duskFactor;
    }
}
