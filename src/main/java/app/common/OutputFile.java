package app.common;

import android.net.Uri;

import java.io.OutputStream;

/**
 * A file opened for writing by TalnoRaUtil.createOutputFile: where it is and the stream to fill.
 */
public class OutputFile {
    private final Uri uri;
    private final OutputStream outputStream;

    public OutputFile(Uri uri, OutputStream outputStream) {
        this.uri = uri;
        this.outputStream = outputStream;
    }

    public Uri getUri() {
        return uri;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}
