package pcms2.services.vfs;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named file whose contents can be read.
 */
public interface VirtualFileSource
{
    String getName();

    InputStream getInputStream()
            throws IOException;

    /**
     * True only when the file was removed.
     */
    boolean delete();
}
