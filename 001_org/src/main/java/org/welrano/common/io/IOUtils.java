package org.welrano.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class IOUtils {

    private IOUtils() {
    }

    /**
     * Loads properties written in UTF-8 through props.put, then closes the stream.
     */
    public static void loadUtf8Properties(InputStream in, Properties props) throws IOException {
        try {
            // Properties.load of a byte stream reads ISO 8859-1, so the reader is what supplies
            // the UTF-8 decoding.
            props.load(new InputStreamReader(in, "UTF-8"));
        } finally {
            // Closed even when loading fails.
            in.close();
        }
    }
}
