package app.shader;

import android.opengl.GLES20;

public class ShaderCompiler {
    public static int linkProgram(int vertexShader, int fragmentShader, String[] attributeNames) {
        int glCreateProgram = GLES20.glCreateProgram();
        String infoLog = "";
        if (glCreateProgram != 0) {
            GLES20.glAttachShader(glCreateProgram, vertexShader);
            GLES20.glAttachShader(glCreateProgram, fragmentShader);
            int i = 0;
            if (attributeNames != null) {
                int length = attributeNames.length;
                while (i < length) {
                    GLES20.glBindAttribLocation(glCreateProgram, i, attributeNames[i]);
                    i++;
                }
            }
            GLES20.glLinkProgram(glCreateProgram);
            int[] linkStatus = new int[1];
            // This queries the link status. A failed program's log is kept, then the program is
            // deleted and the handle is set to 0, which leads to the exception below.
            GLES20.glGetProgramiv(glCreateProgram, 35714, linkStatus, 0);
            if (linkStatus[0] == 0) {
                infoLog = GLES20.glGetProgramInfoLog(glCreateProgram);
                GLES20.glDeleteProgram(glCreateProgram);
                glCreateProgram = 0;
            }
        }
        if (glCreateProgram != 0) {
            return glCreateProgram;
        }
        System.out.println("gl error:" + GLES20.glGetError() + " " + infoLog);
        throw new RuntimeException("Error creating program.");
    }

    public static int compileShader(int type, String shaderCode) {
        int glCreateShader = GLES20.glCreateShader(type);
        if (glCreateShader != 0) {
            GLES20.glShaderSource(glCreateShader, shaderCode);
            GLES20.glCompileShader(glCreateShader);
            int[] compileStatus = new int[1];
            // This queries the compile status. On failure the shader is deleted and an exception
            // is thrown; the info log is not reported.
            GLES20.glGetShaderiv(glCreateShader, 35713, compileStatus, 0);
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(glCreateShader);
                glCreateShader = 0;
            }
        }
        if (glCreateShader != 0) {
            return glCreateShader;
        }
        throw new RuntimeException("Error creating shader.");
    }
}
