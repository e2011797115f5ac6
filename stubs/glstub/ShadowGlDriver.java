/*
 * Object names come from one counter shared by buffers, textures, framebuffers, renderbuffers,
 * shaders and programs, and reset() sets it back to 1.
 */
package glstub;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the OpenGL ES 2 driver, which Robolectric (the host) lacks: a Robolectric shadow of
 * GLES20, registered in robolectric.properties for the start and the tests. It hands out object
 * names, keeps each shader's source, compiles a shader that has a main(), links a program whose
 * two shaders compiled, finds the attributes and uniforms that the program's sources declare,
 * names GL_OES_texture_npot among its extensions, and records each draw call (program, mode,
 * count). Every other GLES20 call does nothing.
 */
@Implements(GLES20.class)
public class ShadowGlDriver {

    /**
     * One draw call: the program in use, the primitive mode and the vertex or index count.
     */
    public static class Draw {
        public final int program;
        public final int mode;
        public final int count;

        Draw(int program, int mode, int count) {
            this.program = program;
            this.mode = mode;
            this.count = count;
        }
    }

    public static final List<Draw> draws = new ArrayList<>();
    static final Map<Integer, String> shaderSources = new HashMap<>();
    static final Map<Integer, List<Integer>> programShaders = new HashMap<>();
    static final Map<Integer, Map<String, Integer>> boundAttributes = new HashMap<>();
    static int nextName = 1;
    static int currentProgram;

    @Resetter
    public static void reset() {
        draws.clear();
        shaderSources.clear();
        programShaders.clear();
        boundAttributes.clear();
        nextName = 1;
        currentProgram = 0;
    }

    /**
     * The source of a program's shaders, joined.
     */
    public static String programSource(int program) {
        StringBuilder source = new StringBuilder();
        for (int shader : programShaders.getOrDefault(program, new ArrayList<>())) {
            source.append(shaderSources.get(shader)).append('\n');
        }
        return source.toString();
    }

    static void names(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            names[offset + i] = nextName++;
        }
    }

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_EXTENSIONS ? "GL_OES_texture_npot GL_OES_depth_texture" : "OpenGL ES 2.0 stand-in";
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        names(n, buffers, offset);
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        names(n, textures, offset);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        names(n, framebuffers, offset);
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
        names(n, renderbuffers, offset);
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        // Always reports complete without checking attachments, unlike GLES20, which returns an
        // incompleteness code when attachments are missing or mismatched.
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    @Implementation
    protected static int glCreateShader(int type) {
        shaderSources.put(nextName, "");
        return nextName++;
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        shaderSources.put(shader, source);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        // Ignores pname: every query reports 1 if the source contains "void main", unlike GLES20,
        // where each pname returns its own value.
        params[offset] = shaderSources.getOrDefault(shader, "").contains("void main") ? 1 : 0;
    }

    @Implementation
    protected static int glCreateProgram() {
        programShaders.put(nextName, new ArrayList<>());
        boundAttributes.put(nextName, new HashMap<>());
        return nextName++;
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        programShaders.get(program).add(shader);
    }

    @Implementation
    protected static void glBindAttribLocation(int program, int index, String name) {
        boundAttributes.get(program).put(name, index);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        List<Integer> shaders = programShaders.getOrDefault(program, new ArrayList<>());
        int compiled = 0;
        for (int shader : shaders) {
            if (shaderSources.get(shader).contains("void main")) compiled++;
        }
        // Also ignores pname.
        params[offset] = shaders.size() == 2 && compiled == 2 ? 1 : 0;
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        if (!declares(program, "attribute", name)) return -1;
        // A declared attribute that was never bound gets 0 here, while GLES20 assigns its own
        // location at link time.
        return boundAttributes.get(program).getOrDefault(name, 0);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return declares(program, "uniform", name) ? name.hashCode() & 0xffff : -1;
    }

    static boolean declares(int program, String qualifier, String name) {
        Matcher m = Pattern.compile("\\b" + qualifier + "\\s+\\w+\\s+" + Pattern.quote(name) + "\\s*[;\\[]")
                .matcher(programSource(program));
        return m.find();
    }

    @Implementation
    protected static void glUseProgram(int program) {
        currentProgram = program;
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws.add(new Draw(currentProgram, mode, count));
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        draws.add(new Draw(currentProgram, mode, count));
    }
}
