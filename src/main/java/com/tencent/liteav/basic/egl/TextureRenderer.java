package com.tencent.liteav.basic.egl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import player.bridge.Decoder;

import com.tencent.liteav.basic.log.TXCLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * FBO Filter
 */
public class TextureRenderer {
    public int      samplerLocation;
    private boolean hasListener = false;

    public FrameCallback listener;
    public float[]       vertexCoords;
    public float[]       texCoords;

    public int programId;



    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;

    public int aPositionLocation;
    public int aTexCoordLocation;
    private int mvpMatrixLocation = -1;
    private float[] mvpMatrix = null;

    public int framebufferId = -1;            //FBO id
    public int textureId = -1;                //纹理 id

    public boolean useFramebuffer = false;    //是否使用FBO rendering

    public boolean extraFlag = false;

    public boolean initialized;               //初始化标识

    public int width, height;                 //framebuffer宽高

    public boolean isOesTexture = false;


    private final LinkedList<Runnable> taskQueue = new LinkedList<>();

    private final String vertexShaderSource;      //顶点着色器
    private final String fragmentShaderSource;    //像素着色器

    public int getTextureId() {
        return textureId;
    }

    public TextureRenderer() {
        this(Decoder.decode(""),
                Decoder.decode(""));
    }

    public TextureRenderer(String vertexShader, String fragmentShader) {
        this(vertexShader, fragmentShader, false);
    }

    public TextureRenderer(String vertexShader, String fragmentShader, boolean isOesFilter) {

        vertexShaderSource = vertexShader;
        fragmentShaderSource = fragmentShader;

        isOesTexture = isOesFilter;                                      //是否属于OES扩展
        if (true == isOesTexture) {
            TXCLog.i(Decoder.decode(""), Decoder.decode(""));
        }

        //初始化顶点坐标记录数组
        vertexCoords = TextureMatrix.VERTEX_COORDS;
        vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertexCoords).position(0);

        //初始化纹理坐标记录数组
        texCoordBuffer = ByteBuffer.allocateDirect(TextureMatrix.TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoords = TextureMatrix.getTextureCoords(Orientation.NORMAL, false, true);
        texCoordBuffer.put(texCoords).position(0);
    }
    public int drawTexture(int texId) {
        return renderWithBuffers(texId, vertexBuffer, texCoordBuffer);
    }


    public int renderToFramebuffer(int inTexId, final int framebuffer, int outTexId) {
        if (!initialized) {
            return -1;
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        draw(inTexId, vertexBuffer, texCoordBuffer);

        if(listener instanceof FrameCallback){
            listener.onFrame(outTexId);
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return outTexId;
    }

    public void setFloatUniform(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    /**
     *
     * @param width    宽
     * @param height   高
     */
    public void setSize(int width, int height) {
        if (this.height == height && this.width == width) {
            return;
        }

        this.width = width;
        this.height = height;

        if (true == useFramebuffer) {
            if (framebufferId != -1) {  //销毁之前FBO
                deleteFramebuffer();
            }

            int[] frame = new int[1];
            GLES20.glGenFramebuffers(1, frame, 0);       // 申请 FBO
            framebufferId = frame[0];
            textureId = TextureUtil.createTexture(width, height, GLES20.GL_RGBA, GLES20.GL_RGBA);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    public void setCoordinates(int videoWidth, int videoHeight, int rotation, float[] texCoords, float dstAspectRatio, boolean flipVertical, boolean flipHorizontal) {
        if (texCoords == null) {
            texCoords = TextureMatrix.getTextureCoords(Orientation.NORMAL, false, true);
        }

        float srcAspectRatio = (float) videoWidth / videoHeight;

        int newWidth = videoWidth;
        int newHeight = videoHeight;

        if (srcAspectRatio > dstAspectRatio) {
            newWidth = (int)(videoHeight * dstAspectRatio);
        } else if (srcAspectRatio < dstAspectRatio) {
            newHeight = (int)(videoWidth / dstAspectRatio);
        }

        float wOffset = (1.0f - (float) newWidth / videoWidth) / 2.0f;
        float hOffset = (1.0f - (float) newHeight / videoHeight) / 2.0f;

        for(int i = 0 ; i < texCoords.length / 2 ; i ++){
            int wIndex = i * 2;
            int hIndex = wIndex + 1;
            if (texCoords[wIndex] < 0.5f) {
                texCoords[wIndex] += wOffset;
            } else {
                texCoords[wIndex] -= wOffset;
            }

            if (texCoords[hIndex] < 0.5f) {
                texCoords[hIndex] += hOffset;
            } else {
                texCoords[hIndex] -= hOffset;
            }
        }

        rotation /= 90;
        float temp = 0.0f;
        for (int i=0; i<rotation; i++) {
            temp = texCoords[0];
            texCoords[0] = texCoords[2];
            texCoords[2] = texCoords[6];
            texCoords[6] = texCoords[4];
            texCoords[4] = temp;

            temp = texCoords[1];
            texCoords[1] = texCoords[3];
            texCoords[3] = texCoords[7];
            texCoords[7] = texCoords[5];
            texCoords[5] = temp;
        }

        if (rotation == 0 || rotation == 2) {
            if(flipVertical) {
                for(int i = 0; i < 7; i += 2) {
                    texCoords[i] = 1 - texCoords[i];
                }
            }

            if(flipHorizontal) {
                for(int i = 1; i < 8; i += 2) {
                    texCoords[i] = 1 - texCoords[i];
                }
            }
        } else {
            if(flipVertical) {
                for (int i = 1; i < 8; i += 2) {
                    texCoords[i] = 1 - texCoords[i];
                }
            }

            if(flipHorizontal) {
                for(int i = 0; i < 7; i += 2) {
                    texCoords[i] = 1 - texCoords[i];
                }
            }
        }

        setBuffers(TextureMatrix.VERTEX_COORDS.clone(), texCoords);
    }

    /**
     *
     * @param decodeTexId     纹理 id
     * @param vertexBuf        顶点信息
     * @param coordBuf         纹理信息
     */
    public void draw(int decodeTexId, FloatBuffer vertexBuf, FloatBuffer coordBuf) {
        //使用 PROGRAM CORE画面
        GLES20.glUseProgram(programId);

        runPendingTasks();

        if (!initialized) {
            return;
        }

        //绑定纹理坐标和顶点坐标数组
        vertexBuf.position(0);
        GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuf);
        GLES20.glEnableVertexAttribArray(aPositionLocation);
        coordBuf.position(0);
        GLES20.glVertexAttribPointer(aTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, coordBuf);
        GLES20.glEnableVertexAttribArray(aTexCoordLocation);

        if(mvpMatrixLocation >= 0 && mvpMatrix != null) {
            GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        }

        if (decodeTexId != -1) {
            //绑定输入纹理
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            if (true == isOesTexture) {
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, decodeTexId);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, decodeTexId);
            }
            GLES20.glUniform1i(samplerLocation, 0);
        }


        onPreDraw();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(aPositionLocation);
        GLES20.glDisableVertexAttribArray(aTexCoordLocation);


        onPostDraw();
        if (true == isOesTexture) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    /**
     * SET  后续绘制监听器
     *
     * @param listener
     */
    public void setListener(FrameCallback listener) {
        hasListener = listener != null;
        this.listener = listener;
    }

    public void runOnDraw(final Runnable runnable) {
        synchronized (taskQueue) {
            taskQueue.addLast(runnable);
        }
    }

    public void setUseFramebuffer(boolean useFramebuffer) {
        this.useFramebuffer = useFramebuffer;
    }

    public void setBuffers(float[] vertex, float[] texCoords) {
        vertexCoords = vertex;
        vertexBuffer = ByteBuffer.allocateDirect(TextureMatrix.VERTEX_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertexCoords).position(0);
        texCoordBuffer = ByteBuffer.allocateDirect(TextureMatrix.TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.texCoords = texCoords;
        texCoordBuffer.put(this.texCoords).position(0);
    }


    public boolean init() {
       //捆绑载入顶点着色器和片元着色器
        programId = TextureUtil.createProgram(vertexShaderSource, fragmentShaderSource);
        //引入  attribute及 uniform 引用地址
        initialized = !(programId == 0 || !getLocations());
        //预留 自定义 filter
        onInit();

        return initialized;
    }


    public boolean getLocations() {
        aPositionLocation = GLES20.glGetAttribLocation(programId, Decoder.decode(""));
        samplerLocation = GLES20.glGetUniformLocation(programId, Decoder.decode(""));
        mvpMatrixLocation = GLES20.glGetUniformLocation(programId, Decoder.decode(""));
        aTexCoordLocation = GLES20.glGetAttribLocation(programId, Decoder.decode(""));
        return true;
    }

    public void onInit() {
        //预留函数
    }

    public void onPreDraw() {
        //预留函数
    }

    public void onPostDraw() {
        //预留函数
    }

    public int renderToOwnFramebuffer(int inTexId) {
        return renderToFramebuffer(inTexId, framebufferId, textureId);
    }

    public int renderWithBuffers(int inTexId, FloatBuffer vertexData, FloatBuffer texCoordData) {
        if (!initialized) {
            return -1;
        }

        draw(inTexId, vertexData, texCoordData);

        if(listener instanceof FrameCallback){
            listener.onFrame(inTexId);
        }
        return 1;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void runPendingTasks() {
        synchronized (taskQueue) {
            while (!taskQueue.isEmpty()) {
                taskQueue.removeFirst().run();
            }
        }
    }

    public void release() {
        GLES20.glDeleteProgram(programId);
        resetSize();
        initialized = false;
    }

    public void resetSize() {
        deleteFramebuffer();
        width = height = -1;
    }

    public void deleteFramebuffer() {                 //销毁 fbo framebufferId
        if (framebufferId != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            framebufferId = -1;
        }

        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
    }

    public void flipVertical() {
        if(texCoords != null) {
            for (int i = 0; i < 8; i += 2) {
                texCoords[i] = 1 - texCoords[i];
            }
            setBuffers(vertexCoords, texCoords);
        }
    }

    public void flipHorizontal() {
        if(texCoords != null) {
            for (int i = 1; i < 8; i += 2) {
                texCoords[i] = 1 - texCoords[i];
            }
            setBuffers(vertexCoords, texCoords);
        }
    }

    public interface FrameCallback {
        void onFrame(int tex);
    }
}
