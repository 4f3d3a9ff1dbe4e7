/*
 * Opens a stream on a URL; the caller must close it, and failures surface as IOException.
 */
package pro.gravit.utils.helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class IOHelper {
    private IOHelper() {
    }

    public static InputStream newInput(URL url) throws IOException {
        return url.openStream();
    }
}
