/*
 * Converts a whole byte stream to a String decoded as UTF-8.
 */
package app.cloak.messenger.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

public class Util {

    public static String streamToString(InputStream inputStream) throws IOException {
        char[] buffer = new char[4 * 1024];

        Reader in = new InputStreamReader(inputStream, "UTF8");
        StringWriter sw = new StringWriter();

        // Copies 4096-char chunks until read returns -1; the stream is not closed here.
        for (int n; -1 != (n = in.read(buffer)); ) {
            sw.write(buffer, 0, n);
        }

        return sw.toString();
    }
}
