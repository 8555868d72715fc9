/*
 * Unchecked exception that carries its own cause and prints a merged stack trace: the cause's
 * frames, minus those shared with this exception, followed by this exception's header and frames.
 * The merged text is built once, cached in stack_trace, and computed before serialization so that
 * it is written with the object.
 */
package pcms2.framework;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

public class NestingRuntimeException
        extends RuntimeException
        implements Serializable
{
    private Throwable cause;

    private String stack_trace;

    private final static String LINE_SEP = System.getProperty("line.separator");

    private final static int LINE_SEP_LENGHT = LINE_SEP.length();

    public synchronized  String getStackTraceString()
    {
        // Cached after the first call; the method is synchronized so that concurrent callers build
        // the text only once.
        if (stack_trace != null)
            return stack_trace;
        StringWriter sw = new StringWriter();
        super.printStackTrace(new PrintWriter(sw));
        String native_st = sw.toString();
        if (native_st.endsWith(LINE_SEP))
            native_st = native_st.substring(0, native_st.length() - LINE_SEP_LENGHT);
        if (cause == null) {
            stack_trace = native_st;
            return native_st;
        }
        // Throwable prints getCause() after "Caused by: "; the cause's trace is merged in below
        // instead, so that section is dropped.
        int caused_by = native_st.indexOf(LINE_SEP + "Caused by: ");
        if (caused_by != -1)
            native_st = native_st.substring(0, caused_by);
        String cause_st;
        if (cause instanceof NestingRuntimeException)
            cause_st = ((NestingRuntimeException) cause).getStackTraceString();
        else {
            sw = new StringWriter();
            cause.printStackTrace(new PrintWriter(sw));
            cause_st = sw.toString();
            if (cause_st.endsWith(LINE_SEP))
                cause_st = cause_st.substring(0, cause_st.length() - LINE_SEP_LENGHT);
        }
        char[] cause_chars = cause_st.toCharArray();
        char[] native_chars = native_st.toCharArray();
        int cause_chars_length = cause_chars.length;
        int native_chars_length = native_chars.length;
        // Length of the first line of this trace, which repeats the cause's toString before this
        // exception's own line (see toString); that line is skipped when the native trace is
        // appended.
        int head = cause.toString().length() + LINE_SEP_LENGHT;
        // Keep the cause's trace up to the frames it shares with this one, then append this trace without its header line
        for (int i_c = cause_chars_length, i_n = native_chars_length, tail = cause_chars_length;; ) {
            // The loop ends at the first differing character counted from the end, or when either
            // trace runs out.
            if (--i_c < 0 || --i_n < 0 || native_chars[i_n] != cause_chars[i_c]) {
                int head_len = native_chars_length - head;
                StringBuffer sb = new StringBuffer(tail + head_len);
                sb.append(cause_chars, 0, tail);
                sb.append(native_chars, head, head_len);
                return stack_trace = new String(sb);
            }
            // tail marks the start of the earliest fully matched line in the shared suffix. For
            // example, with \n separators, take a cause trace of C, at a, at m and this trace of
            // C, N, at x, at m; they share the line at m, so the result is C, at a, then N, at x,
            // at m.
            if (cause_chars[i_c] == '\n')
                tail = i_c + 1;
        }
    }


    public NestingRuntimeException()
    {
        super();
    }

    public NestingRuntimeException(String message)
    {
        super(message);
    }

    public NestingRuntimeException(Throwable cause)
    {
        super(cause.getMessage());
        this.cause = cause;
    }

    public NestingRuntimeException(String msg, Throwable cause)
    {
        super(msg);
        this.cause = cause;
    }

    public Throwable getCause()
    {
        return cause;
    }

    /**
     * With a cause, the text is two lines: the cause's toString, then this exception's own.
     * Printed traces therefore begin with the cause's line, which head skips.
     */
    public String toString()
    {
        return cause == null ? super.toString()
                             : cause.toString() + LINE_SEP + super.toString();
    }

    public void printStackTrace()
    {
        System.err.println(getStackTraceString());
    }

    public void printStackTrace(PrintStream s)
    {
        s.println(getStackTraceString());
    }

    public void printStackTrace(PrintWriter s)
    {
        s.println(getStackTraceString());
    }

    /**
     * Fills in stack_trace before the default field writing, so the merged text is part of the
     * serialized state.
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException
    {
        getStackTraceString();
        out.defaultWriteObject();
    }
}
