/*
 * Packages a client submission in the shapes SubmitService expects. SubmitRequest carries a
 * language id, a problem alias and the source files, and SubmitFileSource presents a file on disk
 * as a VirtualFileSource, so the service reads each source the same way whatever its origin.
 */
package pcms2.client.submit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import pcms2.services.client.SubmitService;
import pcms2.services.vfs.VirtualFileSource;

/**
 * Submission of solutions.
 */
public class Submit
{
    /**
     * A solution in the given language for the given problem.
     */
    public static class SubmitRequest
            implements SubmitService.Request
    {
        private final String languageId;

        private final String problemAlias;

        /**
         * The array is kept as passed and handed out by getSources, so any later change made to it
         * by a caller shows through.
         */
        private final VirtualFileSource[] sources;


        public SubmitRequest(String languageId, String problemAlias, VirtualFileSource[] sources)
        {
            this.languageId = languageId;
            this.problemAlias = problemAlias;
            this.sources = sources;
        }

        public String getLanguageId()
        {
            return languageId;
        }

        public String getProblemAlias()
        {
            return problemAlias;
        }

        public VirtualFileSource[] getSources()
        {
            return sources;
        }
    }


    /**
     * A source file on disk.
     */
    public static class SubmitFileSource
            implements VirtualFileSource
    {
        private final File file;


        public SubmitFileSource(File file)
        {
            this.file = file;
        }

        public String getName()
        {
            // Only the last path element, with no directory part.
            return file.getName();
        }

        public InputStream getInputStream()
                throws IOException
        {
            // Opens a new stream on every call; the caller must close it.
            return new FileInputStream(file);
        }

        public boolean delete()
        {
            // Removes the file from disk and returns false when it could not be deleted.
            return file.delete();
        }
    }
}
