package app.engine.gl.util.source;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class ShaderSource {

    /**
     * The GLSL text of a raw shader resource. The raw shaders are plain text whether inline or
     * not, so both flags read the same way.
     */
    public static String load(Context context, int resId, boolean inline, boolean external) {
        // The \A delimiter matches only at the start of input, so one next() returns the whole
        // stream.
        try (InputStream in = context.getResources().openRawResource(resId);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // An empty resource has no token and next() would throw, so it yields the empty
            // string.
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            // Rethrown unchecked so callers need not declare IOException.
            throw new RuntimeException(e);
        }
    }
}
