/*
 * Stand-in for the platform's cache factory. Only the temporary file cache is served: it writes
 * each stream to a file in the folder named by the setting kd.tempfile.dir (by default a folder
 * kd-tempfile in the system temp folder) and returns the file's URL, so a download can be read back.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.stub.Settings;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    public static class TempFileCache {

        /**
         * The timeout is how long the platform keeps the file; files here stay until removed.
         */
        public String saveAsUrl(String fileName, InputStream in, int timeout) {
            try {
                Path dir = Path.of(Settings.get("kd.tempfile.dir", System.getProperty("java.io.tmpdir") + "/kd-tempfile"));
                Files.createDirectories(dir);
                Path file = dir.resolve(fileName);
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                return file.toUri().toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
