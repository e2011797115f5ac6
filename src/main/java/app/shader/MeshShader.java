/*
 * Keeps one mesh's interleaved vertex floats, optional short indices, GLSL program and texture
 * slots, and drives their GL lifetime. The constructors register the object with the renderer and
 * mark every texture slot empty. setupGl then calls uploadBuffers, which builds the program
 * through initProgram only while programHandle is 0, looks up uniform and attribute locations, and
 * uploads the arrays through direct buffers to caller-supplied buffer ids. A draw is bracketed by
 * bind, which sets attribute pointers through enableVertexAttribs, and unbind. reload and the
 * buffer-id setters delete the program and repeat the upload, and MeshLoader fills the arrays from
 * a text resource on its own thread.
 */
package app.shader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.GLES20;
import android.util.Log;

import app.render.prefs.SurfaceRenderer;
import app.engine.gl.util.source.ShaderSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class MeshShader {

    public float alpha;
    public Context context;
    public float[] vertices;
    /**
     * Number of vertices; parseData sets it from the "v" header and compares each index against
     * it.
     */
    public int vertexCount;
    /**
     * Floats per vertex, the sum of attributeSizes; enableVertexAttribs multiplies it by 4 for the
     * byte stride, and parseData uses it to size and address vertices.
     */
    public int vertexStride;
    public short[] indices;
    /**
     * -1 means no index data: attachRenderer sets it so, and uploadBuffers uploads indices only
     * once parseData or a caller sets a real count.
     */
    public int indexCount;
    public ShortBuffer indexBuffer;
    public int vertexShaderResId;
    public int fragmentShaderResId;
    public String[] attributeNames;
    public String[] uniformNames;
    public int[] attributeSizes;
    public int[] uniformHandles;
    /**
     * 0 means no linked program; initProgram builds one only in that state and reload returns to
     * it.
     */
    public int programHandle = 0;
    public boolean shadersInline = false;
    public boolean storageRequested = false;
    public boolean checkResourceNames = true;
    /**
     * One GL texture name per slot, -1 for an empty slot; bind puts slot i on textureUnits[i].
     */
    public int[] textureHandles;
    public boolean enabled = true;
    /**
     * The scene draws this renderer with alpha blending on.
     */
    public boolean blendEnabled = false;
    public boolean usesIndexBuffer = false;
    /**
     * Parallel to attributeNames and attributeSizes; a negative entry marks an inactive attribute,
     * which is skipped when pointers are set or disabled.
     */
    public int attributeHandles[];
    public FloatBuffer vertexBuffer;
    public double time;
    /**
     * -1 means no vertex buffer, so bind skips the array-buffer binding and the attribute setup.
     */
    public int vertexBufferId = -1;
    public int indexBufferId = -1;
    public MeshShader template;
    protected SurfaceRenderer renderer;
    protected boolean paused = false;
    /**
     * Maps slot index to texture unit, so bind can serve at most 32 texture slots.
     */
    protected final int[] textureUnits = {GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2, GLES20.GL_TEXTURE3,
            GLES20.GL_TEXTURE4, GLES20.GL_TEXTURE5, GLES20.GL_TEXTURE6, GLES20.GL_TEXTURE7,
            GLES20.GL_TEXTURE8, GLES20.GL_TEXTURE9, GLES20.GL_TEXTURE10, GLES20.GL_TEXTURE11,
            GLES20.GL_TEXTURE12, GLES20.GL_TEXTURE13, GLES20.GL_TEXTURE14, GLES20.GL_TEXTURE15,
            GLES20.GL_TEXTURE16, GLES20.GL_TEXTURE17, GLES20.GL_TEXTURE18, GLES20.GL_TEXTURE19,
            GLES20.GL_TEXTURE20, GLES20.GL_TEXTURE21, GLES20.GL_TEXTURE22, GLES20.GL_TEXTURE23,
            GLES20.GL_TEXTURE24, GLES20.GL_TEXTURE25, GLES20.GL_TEXTURE26, GLES20.GL_TEXTURE27,
            GLES20.GL_TEXTURE28, GLES20.GL_TEXTURE29, GLES20.GL_TEXTURE30, GLES20.GL_TEXTURE31};
    /**
     * Usage hint for the vertex upload only; index data is always uploaded with GL_STATIC_DRAW.
     */
    public int usageHint = GLES20.GL_STATIC_DRAW;
    protected int rawResourceId;
    /**
     * Set by MeshLoader once parsing ends.
     */
    protected boolean dataLoaded = false;
    protected boolean started = false;
    /**
     * Kept after linking so reload can delete the shader objects along with the program.
     */
    int vertexShader;
    int fragmentShader;

    public MeshShader(SurfaceRenderer renderer) {
        attachRenderer(renderer, 1);
    }

    public MeshShader(SurfaceRenderer renderer, int textureCount) {
        attachRenderer(renderer, textureCount);
    }

    private boolean hasStoragePermission() {
        return context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Must run on the GL thread with uniformHandles and attributeHandles already sized to
     * uniformNames and attributeNames, as uploadBuffers does; a compile or link failure surfaces
     * as the RuntimeException from ShaderCompiler.
     */
    public void initProgram() {
        String vertexSource;
        String fragmentSource;
        String resourceEntryName;
        int i;

        // An existing program is reused, and only the locations below are queried again.
        if (this.programHandle == 0) {
            boolean shader_vert_es_30_inline;
            boolean shader_frag_es_30_inline = shadersInline;
            // With name checking on, each shader's flag comes from its own resource name.
            // Otherwise both shaders share shadersInline.
            if (checkResourceNames) {
                hasStoragePermission();
                // The source flags follow whether the resource entry names start with "e_"
                resourceEntryName = context.getResources().getResourceEntryName(vertexShaderResId);
                shader_vert_es_30_inline = resourceEntryName.startsWith("e_");
                resourceEntryName = context.getResources().getResourceEntryName(fragmentShaderResId);
                shader_frag_es_30_inline = resourceEntryName.startsWith("e_");
            } else {
                if (storageRequested) {
                    hasStoragePermission();
                }
                shader_vert_es_30_inline = shader_frag_es_30_inline;
            }
            // The two boolean flags passed to the loader are always opposites of each other.
            vertexSource = ShaderSource.load(context, vertexShaderResId, shader_vert_es_30_inline, !shader_vert_es_30_inline);
            vertexShader = ShaderCompiler.compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
            fragmentSource = ShaderSource.load(context, fragmentShaderResId, shader_frag_es_30_inline, !shader_frag_es_30_inline);
            fragmentShader = ShaderCompiler.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            // Linking also binds attributeNames[i] to location i, so the queries below normally
            // return i for each used attribute.
            programHandle = ShaderCompiler.linkProgram(vertexShader, fragmentShader, attributeNames);
        }
        i = 0;
        while (i < uniformHandles.length) {
            // GL returns -1 for a name that is not an active uniform, for example one the compiler
            // dropped as unused; the -1 is kept and only logged.
            uniformHandles[i] = GLES20.glGetUniformLocation(programHandle, uniformNames[i]);
            if (uniformHandles[i] == -1) {
                Log.d("Shader", "mGPUUniformsHandle eliminado:" + i + " " + uniformNames[i] + " " + getClass().getSimpleName());
            }
            i++;
        }

        for (i = 0; i < attributeHandles.length; i++) {
            attributeHandles[i] = GLES20.glGetAttribLocation(programHandle, attributeNames[i]);
            if (attributeHandles[i] == -1) {
                Log.d("Shader", "mGPUAtributtesHandle eliminado:" + i + " " + attributeNames[i] + " " + getClass().getSimpleName());
            }
        }
    }

    public void addTime(double addedBy) {
        this.time += addedBy;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Returns at once; the mesh arrays are replaced on a background thread and dataLoaded turns
     * true only after parsing finishes, so vertices and indices must not be read before that.
     */
    public void startLoading(int rawResourceId) {
        this.rawResourceId = rawResourceId;
        try {
            new MeshLoader().start();

        } catch (Exception e) {
        }
        return;

    }

    /**
     * Rebuilds the program and reuploads through reload, so it needs the GL thread; when enabled
     * is false only the ids are stored.
     */
    public void setBufferIds(int vertexBufferId, int indexBufferId) {
        this.vertexBufferId = vertexBufferId;
        this.indexBufferId = indexBufferId;
        reload();
    }

    /**
     * Stores the renderer's context, which initProgram and MeshLoader read, and adds this object
     * to the renderer's renderables.
     */
    public void attachRenderer(SurfaceRenderer renderer, int textureCount) {
        this.renderer = renderer;
        context = this.renderer.getContext();
        this.renderer.renderables.add(this);
        textureHandles = new int[textureCount];
        // Every slot starts at -1, so bind skips textures until setTextureHandle or
        // setPrimaryTexture fills them.
        for (int i = 0; i < textureCount; i++) {
            textureHandles[i] = -1;
        }
        this.time = 0.0f;
        indexCount = -1;
    }

    public void setBufferId(BufferUsage usage, int bufferId) {
        // Any value other than bufferData, including null, replaces the index buffer id.
        if (usage == BufferUsage.bufferData) {
            this.vertexBufferId = bufferId;
        } else {
            this.indexBufferId = bufferId;
        }
        reload();
    }

    public void setAttributeSizes(int[] sizes) {
        this.attributeSizes = sizes;
        // Example: sizes {2, 2} for position and texture coordinates give a stride of 4 floats, or
        // 16 bytes per vertex.
        this.vertexStride = 0;
        for (int i = 0; i < this.attributeSizes.length; i++) {
            this.vertexStride += attributeSizes[i];
        }
    }

    public void bind() {
        GLES20.glUseProgram(programHandle);
        // With several slots, each filled slot i goes to unit i and the active unit is reset to 0
        // afterwards; with a single slot only unit 0 is used.
        if (this.textureHandles.length > 1) {
            for (int i = 0; i < this.textureHandles.length; i++) {
                if (this.textureHandles[i] != -1) {
                    GLES20.glActiveTexture(this.textureUnits[i]);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureHandles[i]);
                }
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        } else if (this.textureHandles[0] != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureHandles[0]);
        }
        // Attribute pointers are set after this binding because they refer to the currently bound
        // array buffer; the index buffer is not bound by this method.
        if (this.vertexBufferId != -1) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBufferId);
            enableVertexAttribs();
        }
    }

    public void setUsage(int usage) {
        this.usageHint = usage;
    }

    public void setTextureHandle(int index, int textureHandle) {
        this.textureHandles[index] = textureHandle;
    }

    public void unbind() {
        // Disables only attributes with a valid location, matching what enableVertexAttribs
        // enabled, then clears both buffer bindings.
        for (int i = 0; i < this.attributeSizes.length; i++) {
            if (this.attributeHandles[i] >= 0) {
                GLES20.glDisableVertexAttribArray(this.attributeHandles[i]);
            }
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public void setPrimaryTexture(int textureHandle) {
        this.textureHandles[0] = textureHandle;
    }

    public boolean hasVertexBuffer() {
        return vertexBufferId != -1;
    }

    public boolean hasIndexBuffer() {
        return indexBufferId != -1;
    }

    public boolean setupGl() {
        // Only the first call on an enabled mesh uploads; later calls and calls while disabled
        // upload nothing, and every path returns true.
        if (!started && enabled) {
            started = true;
            uploadBuffers();
            return true;
        }
        System.out.println("Escena iniciada");
        return true;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void uploadBuffers() {
        // Handle arrays are reallocated only when no program exists, which holds on the first call
        // and on each call after reload.
        if (this.programHandle == 0) {
            this.attributeHandles = new int[this.attributeNames.length];
            this.uniformHandles = new int[this.uniformNames.length];
        }
        initProgram();

        // An empty vertex array skips the vertex upload entirely.
        if (vertices.length > 0) {
            // The direct buffer is allocated once at 4 bytes per float; an existing buffer is
            // refilled only when its limit is below its capacity, otherwise its current contents
            // are uploaded unchanged.
            if (vertexBuffer == null) {
                vertexBuffer = ByteBuffer.allocateDirect(4 * vertices.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
                vertexBuffer.clear();
                vertexBuffer.put(vertices, 0, vertices.length);
            } else if (vertexBuffer.limit() != vertexBuffer.capacity()) {
                vertexBuffer.clear();
                vertexBuffer.put(vertices, 0, vertices.length);
            }
            vertexBuffer.position(0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
            // The byte size comes from capacity, so the whole direct buffer is uploaded, e.g. 24
            // floats give 96 bytes.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, this.usageHint);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        // The buffer is sized for the whole indices array but only the first indexCount shorts are
        // written and uploaded, e.g. an indexCount of 36 gives 72 bytes.
        if (indexCount != -1) {
            if (indexBuffer == null) {
                indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
                indexBuffer.clear();
                indexBuffer.put(indices, 0, indexCount);
            } else if (indexBuffer.limit() != indexBuffer.capacity()) {
                indexBuffer.clear();
                indexBuffer.put(indices, 0, indexCount);
            }
            indexBuffer.position(0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexCount * 2, indexBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }

    public void reload() {
        if (enabled) {
            // GL ignores a delete of name 0, so a reload before any program exists changes nothing
            // there; resetting programHandle to 0 makes uploadBuffers recompile and relink.
            GLES20.glDeleteProgram(programHandle);
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            programHandle = 0;
            uploadBuffers();
        }
    }

    public void shareBuffersWith() {
        // template must be set before this call; this mesh then uploads its own arrays into the
        // template's buffers.
        vertexBufferId = template.vertexBufferId;
        indexBufferId = template.indexBufferId;
        reload();
    }

    public void wrapTime() {
        // Example: a time of 10000.5 is reset to 0, while 10000 itself is kept.
        if (this.time > 10000.0f) {
            this.time = 0.0d;
        }
    }

    /**
     * Attributes are interleaved; the byte offset grows by each attribute's size even when its
     * location is -1, so later attributes keep their place. With sizes {2, 2}: stride 16 bytes,
     * offsets 0 and 8.
     */
    public void enableVertexAttribs() {
        int tamanio = 0;
        for (int i = 0; i < this.attributeSizes.length; i++) {
            if (this.attributeHandles[i] >= 0) {
                GLES20.glVertexAttribPointer(this.attributeHandles[i], this.attributeSizes[i], GLES20.GL_FLOAT, false, this.vertexStride * 4, tamanio);
                GLES20.glEnableVertexAttribArray(this.attributeHandles[i]);
            }
            tamanio += this.attributeSizes[i] * 4;
        }
    }

    /**
     * Selects which id setBufferId replaces: vertex data or index data.
     */
    public enum BufferUsage {
        bufferData,
        bufferIbo
    }

    /**
     * Runs parseData on its own thread, writing the outer fields directly and making no GL calls.
     */
    private class MeshLoader extends Thread {
        // Text mesh: a "v <count>" line followed by vertex lines, an "isa <count>" line followed by one index per line
        void parseData() {
            InputStream inputStream = context.getResources().openRawResource(rawResourceId);
            InputStreamReader streamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            try {
                int tamanios = 0;
                int leidos = 0;
                boolean leyendoIndices = false;
                boolean leyendoVertices = false;
                while (true) {
                    String nextLine = bufferedReader.readLine();
                    if (nextLine == null) {
                        break;
                    }
                    // Inside a block each line is consumed until the count from its header is
                    // reached, then leidos resets for the next block.
                    if (leyendoIndices && leidos < tamanios) {
                        // An index above vertexCount only prints a message and is still stored.
                        indices[leidos] = Short.valueOf(nextLine);
                        if (vertexCount < indices[leidos]) {
                            System.out.println("=============================================================================Error de lectura");
                        }
                        leidos++;
                        if (leidos == tamanios) {
                            leyendoIndices = false;
                            leidos = 0;
                        }
                    } else if (leyendoVertices && leidos < tamanios) {
                        // Each vertex line must hold at most vertexStride numbers separated by
                        // single spaces, since value i lands at vertexStride * leidos + i.
                        String[] datos = nextLine.split(" ");
                        for (int i = 0; i < datos.length; i++) {
                            vertices[(vertexStride * leidos) + i] = Float.valueOf(datos[i]);
                        }
                        leidos++;
                        if (leidos == tamanios) {
                            leyendoVertices = false;
                            leidos = 0;
                        }
                    } else if (nextLine.indexOf("v ") == 0) {
                        tamanios = Integer.valueOf(nextLine.split(" ")[1]);
                        vertexCount = tamanios;
                        vertices = new float[vertexCount * vertexStride];
                        leyendoVertices = true;
                    } else if (nextLine.indexOf("isa ") == 0) {
                        tamanios = Integer.valueOf(nextLine.split(" ")[1]);
                        indexCount = tamanios;
                        indices = new short[indexCount];
                        leyendoIndices = true;
                        leyendoVertices = false;
                        leidos = 0;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            this.parseData();
            // Set only after parsing, so the flag means the arrays are complete; GL upload is left
            // to code running on the GL thread.
            dataLoaded = true;
            renderer.requestRedraw();

        }
    }
}
