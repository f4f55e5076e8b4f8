/*
 * Streams an HTTP response body into a local file. download rejects non-2xx codes and refused MIME
 * types with an IOException, passes the expected length to the callback, then copies in chunks of
 * the callback's buffer size and reports the running byte count after each write. A true answer
 * from reportProgress stops the copy, and a copy that does not reach end of stream deletes its
 * partly written file.
 */
package com.mivorio.dev905094.app1038528;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies what a URL serves into a file, reporting progress to a callback that may cancel.
 */
final class FileFetcher {
    interface DownloadCallback {
        int getBufferSize();

        /** Returns true to cancel the download. */
        boolean reportProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * A refused MIME type or an HTTP error ends with an IOException; a cancel returns early. A
     * partial file is deleted.
     */
    static void download(String fromUri, File file, String acceptHeader,
            Collection<String> unacceptableMimeTypes, DownloadCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the hundreds digit: 204 / 100 is 2 and passes, 304 / 100
            // is 3 and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String mimeType = connection.getContentType();
            // Parameters after ";" are stripped before lookup, so "audio/mpeg; charset=x" is
            // matched as "audio/mpeg".
            if (mimeType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(mimeType.split(";")[0].trim())) {
                throw new IOException("Unacceptable MIME type " + mimeType);
            }
            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on unchanged.
            callback.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[callback.getBufferSize()];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    // A cancel returns with complete still false, so the finally block deletes the
                    // partial file; no exception reaches the caller.
                    if (callback.reportProgress(total)) {
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
