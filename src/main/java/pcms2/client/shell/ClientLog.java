/*
 * Formats log messages with a three-letter level code, a timestamp and a padded component name,
 * and writes them to stdout and to a shared file writer. The root log opens the file, and every
 * log derived through identify shares that same writer.
 */
package pcms2.client.shell;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import pcms2.framework.log.AbstractLog;
import pcms2.framework.log.Log;

/**
 * Only messages above DEBUG are kept. Each goes to stdout and is appended to client.log
 * in the working directory.
 */
public class ClientLog
        extends AbstractLog
        implements Log
{
    private String name;

    private PrintWriter logger;

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss.SSS");


    public ClientLog(String id)
            throws FileNotFoundException
    {
        super(id, null);
        // The name keeps the text after the first dot and is padded with spaces to at least 20
        // characters. For "shell" there is no dot, so indexOf gives -1, the whole id is kept and
        // 15 spaces are added; "client.submit" would become "submit" plus 14 spaces. Longer names
        // are not cut.
        name = id.substring(id.indexOf(".") + 1);
        while (name.length() < 20) name += " ";
        // Opened in append mode, so entries from earlier runs are kept.
        logger = new PrintWriter(new FileOutputStream("client.log", true));
    }

    public ClientLog(String id, AbstractLog parent, PrintWriter logger)
    {
        super(id, parent);
        name = id.substring(id.indexOf(".") + 1);
        while (name.length() < 20) name += " ";
        this.logger = logger;
    }


    protected void logImpl(int priority, String message, Throwable t)
    {
        if (priority > DEBUG) {
            String msg = levelName(priority) + " " + dateFormat.format(new Date()) + " " + name + " " + message;
            System.out.println(msg);
            if (t != null)
                t.printStackTrace();
            // Writes to the shared writer are serialized so that concurrent loggers do not
            // interleave lines or stack traces in the file; the stdout copy is printed outside
            // this lock. Flushing after each line hands it to the file at once, before any trace.
            synchronized(logger) {
                logger.println(msg);
                logger.flush();
                if (t != null)
                    t.printStackTrace(logger);
            }
        }
    }

    private String levelName(int priority)
    {
        if (priority == INFO)
            return "INF";
        if (priority == WARNING)
            return "WRN";
        if (priority == ERROR)
            return "ERR";
        if (priority == GLOBAL)
            return "GLB";
        if (priority == CONFIG)
            return "CFG";
        if (priority == FAIL)
            return "FLR";
        if (priority == FATAL)
            return "FTL";
        // Priorities not matched above map to UNK.
        return "UNK";
    }

    /**
     * Child logs share this log's writer, so all of them append to the same file.
     */
    protected Log identifyImpl(String id)
    {
        return new ClientLog(id, this, logger);
    }
}
