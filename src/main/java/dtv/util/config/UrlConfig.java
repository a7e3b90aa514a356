package dtv.util.config;

import java.io.File;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;

/** A setting that names a resource by URL or by file path. */
public class UrlConfig {

    private final String _value;

    /**
     * Creates the setting.
     *
     * @param argValue a URL (file:, jar:, http:) or a file path, relative to the working directory
     */
    public UrlConfig(String argValue) {
        _value = argValue;
    }

    /**
     * Gets the setting as a URL.
     *
     * @return the URL, or the file path as a file: URL
     */
    public URL getUrl() {
        try {
            return new URL(_value);
        } catch (MalformedURLException ex) {
            try {
                return new File(_value).toURI().toURL();
            } catch (MalformedURLException fileEx) {
                throw new UncheckedIOException(fileEx);
            }
        }
    }
}
