package pcms2.services.client;

import java.io.IOException;

import pcms2.framework.Service;
import pcms2.services.vfs.VirtualFileSource;

public interface SubmitService
        extends Service
{
    /**
     * Returns the number of the stored submission.
     */
    int submit(LoginPassword loginPassword, Request request)
            throws AuthorizationFailedException, IOException;


    /**
     * A solution: its language, its problem and its source files.
     */
    interface Request
    {
        /**
         * The id of one of the problem's LanguageInformation entries.
         */
        String getLanguageId();

        String getProblemAlias();

        /**
         * There may be several files, and each is read through its own fresh stream.
         */
        VirtualFileSource[] getSources();
    }
}
