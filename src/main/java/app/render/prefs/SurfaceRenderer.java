/*
 * Draws a list of MeshShader renderables with GLES20, optionally into an off-screen framebuffer at
 * reduced resolution that an UpscaleQuad then stretches onto the framebuffer bound at setup. The
 * expected order is initialize on the GL thread, then reload to build resources and buffers. Each
 * frame then runs advanceTime, which resizes the off-screen target when the surface size or scale
 * changes, then checkAllReady, then bindRenderTarget, then drawing, then drawRenderTarget with
 * bindRenderTarget's result. setResolutionScale only records a request, and the request takes
 * effect in advanceTime. The subclass hooks onCreateResources, onLoad and onDrawFrame supply the
 * scene.
 */
package app.render.prefs;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.math.MatrixState;
import app.shader.MeshShader;
import app.shader.UpscaleQuad;
import app.util.DebugLog;
import app.wallpaper.gl.WallpaperEnvironment;

import java.util.ArrayList;

public class SurfaceRenderer {



    /**
     * In framebuffer mode, element 0 receives its own buffer in setupBuffers and is left out of
     * the shared vertex and index buffer assignment.
     */
    public ArrayList<MeshShader> renderables = new ArrayList<>();

    protected UpscaleQuad renderHelper;

    /**
     * True for the whole of reload, so checkAllReady reports not ready while resources are being
     * rebuilt.
     */
    boolean initializing;

    /**
     * The caller sizes these arrays; setupBuffers fills them with GL names and hands them out in
     * order.
     */
    public int[] vertexBuffers;
    public int[] indexBuffers;
    protected MatrixState matrixState;
    WallpaperEnvironment surfaceHost;

    Context appContext;
    int fallbackWidth;
    int fallbackHeight;
    /**
     * A latch: once checkAllReady sets it, it is not recomputed.
     */
    protected boolean allReady = false;

    /**
     * Only stored and returned through setRenderScale and getRenderScale; it does not size the
     * off-screen target.
     */
    float renderScale = 5f;
    public boolean redrawRequested = false;

    /**
     * requestedScale is what preferences asked for, currentScale is the request accepted in
     * advanceTime, and scale is currentScale possibly capped for large screens. width and height
     * hold the full surface size last seen. The one-element arrays take the generated GL names.
     */
    protected class RenderTarget {
        //off-screen target for drawing at a reduced resolution
        int[] framebufferIds=new int[1];
        int[] textureIds=new int[1];
        int[] renderbufferIds=new int[1];
        public boolean ready=false;
        float requestedScale =1f;
        float currentScale =1f;
        float scale=1f;
        boolean resizeNeeded=false;
        int width=0;
        int height=0;

        public void requestResize(){
            resizeNeeded=true;
        }
        public void setRequestedScale(float scale) {
            this.requestedScale = scale;

        }
    }

    private RenderTarget renderTarget=new RenderTarget();


    protected int applyRenderScale(int dimension) {
        // Truncates to an int. For example, 1080 at scale 0.5 gives 540 while the target is ready;
        // otherwise the full size is returned.
        return (int) (renderTarget.ready?(dimension*renderTarget.scale):dimension);
    }

    /**
     * Required because the scaled target size is usually not a power of two; bindRenderTarget will
     * not use the target without it.
     */
    protected boolean hasNpotSupport =false;
    protected boolean useFramebuffer =false;
    protected void setBlendFunc(int src, int dest) {
        // In preview mode the alpha factors ZERO and ONE leave the destination alpha untouched
        // while color blends normally.
        if (isPreviewMode())
            GLES20.glBlendFuncSeparate(src, dest, GLES20.GL_ZERO, GLES20.GL_ONE);
        else
            GLES20.glBlendFunc(src, dest);
    }

    public void setResolutionScale(float scale) {

        renderTarget.setRequestedScale(scale);
    }

	/**
	 * Framebuffer that was bound when rendering was set up; used when the render target is not
	 * bound.
	 */
    protected int[] defaultFramebuffer=new int[1];
    /**
     * Grows by every delta passed to advanceTime.
     */
    public double elapsedTime=0f;

    public SurfaceRenderer(WallpaperEnvironment wallpaperEnvironment) {
        super();

        matrixState=new MatrixState();
        surfaceHost = wallpaperEnvironment;

    }


    /**
     * Must run with a GL context current, because it queries the extension string and the
     * framebuffer binding. The framebuffer bound at this moment becomes the destination for final
     * output.
     */
    public void initialize(boolean shareScene) {
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);

        hasNpotSupport =extensions.contains("GL_OES_texture_npot");
        useFramebuffer =shareScene;
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, defaultFramebuffer, 0);

        if (useFramebuffer) {
            int[] buffID = new int[1];
            // This buffer name goes to the UpscaleQuad. createRenderTexture and drawRenderTarget
            // need renderHelper, so they depend on shareScene having been true here.
            GLES20.glGenBuffers(buffID.length, buffID, 0);
            renderHelper =new UpscaleQuad(this, buffID[0]);
        }

    }

    /**
     * Returns true only when the off-screen target was bound, which happens when it is ready, NPOT
     * textures are supported, currentScale is below 1 and the framebuffer is complete. The caller
     * passes this result to drawRenderTarget so the upscale pass runs only after an off-screen
     * draw.
     */
    protected boolean bindRenderTarget(){

        boolean bound=false;
        if(renderTarget.ready && hasNpotSupport && renderTarget.currentScale<1f){

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget.framebufferIds[0]);
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status == GLES20.GL_FRAMEBUFFER_COMPLETE) {
                bound=true;
                GLES20.glViewport(0, 0,applyRenderScale( getSurfaceWidth()),applyRenderScale( getSurfaceHeight()));
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.f);
                GLES20.glClearDepthf(1.0f);
            }else{

                // For an incomplete target, a full-size frame is drawn first; then bound stays
                // false and the default framebuffer is rebound below.
                GLES20.glViewport(0, 0, getSurfaceWidth(), getSurfaceHeight());
                onDrawFrame();
            }


        }

        if(!bound){

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, defaultFramebuffer[0]);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glViewport(0, 0, getSurfaceWidth(), getSurfaceHeight());
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.f);
            GLES20.glClearDepthf(1.0f);


        }

        // Clears whichever framebuffer ended up bound.
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);


        return bound;
    }

    public boolean checkReady(double delta_millisecond){
        // Passes 0 for twr, which checkAllReady does not read.
        return this.checkAllReady(0,delta_millisecond);
    }

    boolean suspended;
    public boolean checkAllReady(long twr, double delta_millisecond) {

        // Returns early during reload or suspension, so neither readiness nor a dirty layout is
        // handled until later.
        if (initializing) {
            return false;
        }
        if (suspended) {
            return false;
        }


        // Until ready, either setupGl() is called on each renderable not yet started (after a
        // redraw request) or each renderable's isStarted() is polled. Once allReady is true it
        // stays true here.
        if (!allReady) { // Not ready until every renderable has started

            // The request is consumed here. setupGl is tried on every renderable that has not
            // started, even after one fails, and any failure keeps allReady false. An empty list
            // counts as ready.
            if (redrawRequested){
                redrawRequested =false;
                allReady=true;

                for (int i = 0; i < renderables.size(); i++) {

                    if(!renderables.get(i).isStarted()){
                        boolean partialReady=renderables.get(i).setupGl();
                        allReady=allReady&&partialReady;
                    }


                }

            }else{
                allReady=true;

                for (int i = 0; i < renderables.size(); i++) {

                    boolean partialReady=renderables.get(i).isStarted();
                    allReady=allReady&&partialReady;
                }
            }



        }



        // The layout refresh runs whether or not the renderables are ready.
        if(layoutDirty){
            refreshLayout();
        }

        return allReady;
    }


    /**
     * Builds the off-screen color texture and depth renderbuffer at the scaled size, for example
     * 540x960 for a 1080x1920 surface at scale 0.5. A requestedScale of exactly 1 means no target
     * at all.
     */
    void createRenderTexture() {


        System.out.println("createRenderTextureBuffer");
        if(renderTarget.requestedScale ==1f){
            renderTarget.ready =false;
            return;
        }
        if(!renderTarget.ready){
            DebugLog.log("createRenderToTextureBuffer");

            int height = (int) (renderTarget.height*renderTarget.scale);
            int width = (int) (renderTarget.width*renderTarget.scale);


            // Leaves depth testing on with LEQUAL as part of this setup.
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);



            // Clears any pending error so that the following checks reflect only these calls.
            GLES20.glGetError();



            GLES20.glGenFramebuffers(1, renderTarget.framebufferIds, 0);


            GLES20.glGenTextures(1, renderTarget.textureIds, 0);

            GLES20.glGenRenderbuffers(1, renderTarget.renderbufferIds, 0);

            int error = GLES20.glGetError();
            boolean ok = error == GLES20.GL_NO_ERROR;

            // Color texture
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTarget.textureIds[0]);
            // Linear filtering smooths the texture when it is stretched to full size, and clamping
            // keeps the edges from wrapping.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);


            error = GLES20.glGetError();
            ok = ok && error == GLES20.GL_NO_ERROR;


            // A null data pointer only allocates storage; the contents start undefined until the
            // first draw.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);


            error = GLES20.glGetError();
            ok = ok && error == GLES20.GL_NO_ERROR;



            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderTarget.renderbufferIds[0]);
            // The depth storage uses the same size as the color texture, which completeness
            // requires.
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);



            error = GLES20.glGetError();
            ok = ok && error == GLES20.GL_NO_ERROR;


            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget.framebufferIds[0]);

            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                    renderTarget.textureIds[0], 0);



            error = GLES20.glGetError();
            ok = ok && error == GLES20.GL_NO_ERROR;



            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER,
                    renderTarget.renderbufferIds[0]);



            error = GLES20.glGetError();
            ok = ok && error == GLES20.GL_NO_ERROR;

            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);

            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE || !ok) {
                // Couldn't create the framebuffer: its names are given back at once.
                GLES20.glDeleteFramebuffers(1, renderTarget.framebufferIds, 0);
                GLES20.glDeleteRenderbuffers(1, renderTarget.renderbufferIds, 0);
                GLES20.glDeleteTextures(1, renderTarget.textureIds, 0);
                renderTarget.ready=false;

            } else {

                // renderHelper must exist here. It samples this texture when drawing the upscale
                // pass.
                this.renderHelper.setPrimaryTexture(renderTarget.textureIds[0]);
                renderTarget.ready=true;

            }

            // Unbinds to 0, not to defaultFramebuffer, so the next bindRenderTarget chooses the
            // binding.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);



        }
    }


    protected boolean sizeChanged=false;
    /**
     * Only in framebuffer mode does this step check the surface size and scale. A change in either
     * accepts the requested scale, caps it, flags a resize and redraws once.
     */
    public void advanceTime(double delta_millisecond) {
        this.elapsedTime += delta_millisecond;

        sizeChanged=false;
        if(useFramebuffer ){
            int width=getSurfaceWidth();
            int height=getSurfaceHeight();
            if(renderTarget.height!=height|| renderTarget.width!=width || renderTarget.requestedScale!= renderTarget.currentScale){
                renderTarget.height=height;
                renderTarget.width=width;

                // The capped value goes only into scale; currentScale keeps the requested value,
                // so later comparisons see the request.
                renderTarget.scale= renderTarget.currentScale =renderTarget.requestedScale;
                int longest=height;
                if(height<width)
                    longest=width;
                // The caps use exact float matches, so only 0.75, 0.6 and 0.5 are limited. For
                // example, with a longest side of 2560: 0.75 gives 1920 > 1536, so scale becomes
                // 0.6; 0.6 gives 1536 > 1280, so 0.5; and 0.5 gives 1280 > 1024, so 0.4.
                if(renderTarget.currentScale ==0.75f && renderTarget.currentScale *longest>1536){
                    renderTarget.scale=1536f/ longest;
                }else if(renderTarget.currentScale ==0.6f && renderTarget.currentScale *longest>1280){
                    renderTarget.scale=1280f/ longest;
                }else if(renderTarget.currentScale ==0.5f && renderTarget.currentScale *longest>1024){
                    renderTarget.scale=1024f/ longest;
                }

                renderTarget.requestResize();
                renderHelper.updateAspect(getSurfaceWidth(), getSurfaceHeight());
                sizeChanged=true;
            }


            if(renderTarget.resizeNeeded){
                renderTarget.resizeNeeded=false;
                // The old target is always removed first. A new one is built only when
                // currentScale is below 1.
                deleteRenderTarget();
                if(renderTarget.currentScale <1f){
                    createRenderTexture();
                }
            }
            if(sizeChanged){
                // The viewport uses the scaled size only if the rebuilt target is ready.
                GLES20.glViewport(0, 0, applyRenderScale(getSurfaceWidth()), applyRenderScale(getSurfaceHeight()));

                onDrawFrame();
            }
        }
    }


    protected void onCreateResources(){
        throw null;
    }
    protected void onLoad(){
        throw null;
    }
    protected void onDrawFrame(){
        throw null;
    }

    public void setRenderScale(float f) {
        renderScale = f;
    }

    public void render() {
        throw null;
    }

    public void release() {
        throw null;
    }

    protected void drawRenderTarget(boolean rendered){
        // Runs only after an off-screen draw. Depth testing and blending are turned off so the
        // quad simply overwrites the cleared default framebuffer.
        if(rendered){
            //If we used extra frame bufffer, we probably need to upscale it

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, defaultFramebuffer[0]);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            GLES20.glViewport(0, 0, getSurfaceWidth(), getSurfaceHeight());
            GLES20.glClearColor(0f, 0f, 0f, 1.f);
            GLES20.glClearDepthf(1.0f);

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);


            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_BLEND);


            // Uses the matrix computed by updateMatrices.
            renderHelper.draw(matrixState.modelViewProjection);


        }
    }

    /**
     * Afterwards ready is always false, whether or not anything was deleted. The zero checks skip
     * names that were never generated.
     */
    void deleteRenderTarget(){
        // GL objects are deleted only when ready. A failed creation has already deleted its names.
        if(renderTarget.ready){
            if(renderTarget.framebufferIds[0]!=0)
                GLES20.glDeleteFramebuffers(1, renderTarget.framebufferIds, 0);

            if(renderTarget.renderbufferIds[0]!=0)
                GLES20.glDeleteRenderbuffers(1, renderTarget.renderbufferIds, 0);

            if(renderTarget.textureIds[0]!=0)
                GLES20.glDeleteTextures(1, renderTarget.textureIds, 0);




        }



        renderTarget.ready=false;
    }



    public Context getContext() {


            if (surfaceHost != null)
                return surfaceHost.getContext();
            // appContext is used only when there is no surface host.
            return appContext;


    }



    protected void updateMatrices() {

        // For example, 1080x1920 gives a ratio of 0.5625, so x spans -0.5625 to 0.5625 and y spans
        // -1 to 1.
        float ratio = (float)getSurfaceWidth() / getSurfaceHeight();
        Matrix.orthoM(matrixState.projection, 0, -ratio, ratio, -1, +1, -1, 2);

        // Set the camera position (View matrix)
        Matrix.setLookAtM(matrixState.view, 0, 0, 0, 0,0, 0, -5f, 0f, 1f, 0f);


        // Model matrix

        Matrix.setIdentityM(matrixState.model, 0);



        // Calculate the projection and view transformation

        Matrix.multiplyMM(matrixState.modelView, 0, matrixState.view, 0, matrixState.model, 0);
        // The result is modelViewProjection = projection * view * model.
        Matrix.multiplyMM(matrixState.modelViewProjection, 0, matrixState.projection, 0, matrixState.modelView, 0);
    }






    public float getRenderScale() {
        return renderScale;
    }


    public int getSurfaceHeight() {

            if (surfaceHost != null)
                return surfaceHost.getSurfaceHeight();

            return fallbackHeight;
    }

    public int getSurfaceWidth() {

            if (surfaceHost != null)
                return surfaceHost.getSurfaceWidth();

            return fallbackWidth;
    }

    boolean layoutDirty;

    public boolean isPreviewMode() {
        return (surfaceHost != null) && surfaceHost.isPreview();
    }

    public void recycleRenderables() {
        for(int i=0;i<renderables.size();i++){
            // Calls wrapTime on every renderable in list order.
            renderables.get(i).wrapTime();
        }
    }

    public void refreshFramebufferBinding() {
        if (useFramebuffer) {

            // Re-reads the current binding so the final output goes to whatever framebuffer is
            // bound now.
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, defaultFramebuffer, 0);
        }
    }

    public void reload(){
        // The hooks run in a fixed order: resources, then buffers, then load. initializing keeps
        // checkAllReady false until all three finish.
        initializing=true;
        onCreateResources();
        setupBuffers();
        onLoad();
        initializing=false;
    }


    /**
     * Generates all vertex and index buffer names at once and hands them out in list order. A
     * renderable with both takes one of each, one with either takes just that kind, and a paused
     * one takes none. For example, [A(both), B(vertex), C(index)] uses vertex names 0 and 1 and
     * index names 0 and 1, so the arrays need at least that many entries.
     */
    protected void setupBuffers() {

        int scene_idx = 0;
        if (useFramebuffer) {
            // ready is cleared so createRenderTexture builds a fresh target instead of skipping.
            renderTarget.ready=false;
            scene_idx++;
            createRenderTexture();
            int[] buffID = new int[1];
            GLES20.glGenBuffers(buffID.length, buffID, 0);
            renderables.get(0).setBufferId(MeshShader.BufferUsage.bufferData, buffID[0]);

        }




        int vboidx = 0;
        if(vertexBuffers!=null){
            if(vertexBuffers.length!=0)
                GLES20.glGenBuffers(vertexBuffers.length, vertexBuffers, 0);
        }
        int iboidx = 0;
        if(indexBuffers!=null){
            if(indexBuffers.length>0)
                GLES20.glGenBuffers(indexBuffers.length, indexBuffers, 0);
        }


        for (int i = scene_idx; i < renderables.size(); i++) {
            MeshShader r = renderables.get(i);


            if (r.isPaused()) {
                // A paused renderable shares buffers instead of taking names from the arrays.
                r.shareBuffersWith();
                continue;
            }

            if (r.hasVertexBuffer()&&r.hasIndexBuffer())
                r.setBufferIds(vertexBuffers[vboidx++], indexBuffers[iboidx++]);
            else{
                if (r.hasVertexBuffer())
                    r.setBufferId(MeshShader.BufferUsage.bufferData, vertexBuffers[vboidx++]);
                else if (r.hasIndexBuffer())
                    r.setBufferId(MeshShader.BufferUsage.bufferIbo, indexBuffers[iboidx++]);
                else
                    r.reload();
            }
        }



    }

    public void refreshLayout() {
        // The flag is cleared first. Then the upscale quad's aspect is updated to the surface, and
        // the matrices are rebuilt.
        layoutDirty=false;
        if (useFramebuffer) {

            if(renderHelper !=null)
                renderHelper.updateAspect(getSurfaceWidth(), getSurfaceHeight());
        }

        updateMatrices();
    }


    public void requestRedraw() {
        // Only honored by checkAllReady while allReady is still false.
        redrawRequested=true;
    }

    /**
     *
     * Mark layoutDirty so the next readiness check refreshes the layout
     */
    public void markLayoutDirty() {
        layoutDirty=true;
    }
}
