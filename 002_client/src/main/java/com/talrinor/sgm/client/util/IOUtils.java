/*
 * Stream helpers that decode UTF-8 text, whole or as lines, and close resources while swallowing
 * IOException. Neither reader closes the stream it is given, so the caller still owns it.
 */
package com.talrinor.sgm.client.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class IOUtils {

    public static String toString(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        InputStreamReader reader = new InputStreamReader(in, Charsets.UTF_8);
        // Reads 4096-char chunks until read returns -1; an empty stream yields an empty string.
        for (int n; (n = reader.read(buf)) != -1; ) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    public static List<String> readLines(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charsets.UTF_8));
        List<String> lines = new ArrayList<String>();
        // readLine strips line terminators, so "a\nb\n" gives [a, b].
        for (String line; (line = reader.readLine()) != null; ) {
            lines.add(line);
        }
        return lines;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }
}
