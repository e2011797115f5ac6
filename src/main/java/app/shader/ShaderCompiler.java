/*
 * Compiles shader sources and links them into GL programs, throwing a RuntimeException instead of
 * returning 0 on any failure. MeshShader calls compileShader for each stage and then linkProgram
 * with the two shader names.
 */
package app.shader;

import android.opengl.GLES20;

public class ShaderCompiler {
    public static int linkProgram(int vertexShader, int fragmentShader, String[] attributeNames) {
        int program = GLES20.glCreateProgram();
        String infoLog = "";
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            int i = 0;
            if (attributeNames != null) {
                int length = attributeNames.length;
                while (i < length) {
                    // Locations must be bound before glLinkProgram to take effect;
                    // attributeNames[0] gets location 0, the next name 1, and so on.
                    GLES20.glBindAttribLocation(program, i, attributeNames[i]);
                    i++;
                }
            }
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            // This queries the link status. A failed program's log is kept, then the program is
            // deleted and the handle is set to 0, which leads to the exception below.
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] == 0) {
                infoLog = GLES20.glGetProgramInfoLog(program);
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        if (program != 0) {
            return program;
        }
        // When glCreateProgram itself returned 0, infoLog is still empty and only the GL error
        // code is printed.
        System.out.println("gl error:" + GLES20.glGetError() + " " + infoLog);
        throw new RuntimeException("Error creating program.");
    }

    public static int compileShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);
            int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            // The compile log is not read; a failed shader is deleted and the caller only sees the
            // exception below.
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        if (shader != 0) {
            return shader;
        }
        throw new RuntimeException("Error creating shader.");
    }
}
