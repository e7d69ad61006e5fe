package lansaren.qsrv.hf.blocks.booksim;

import lansaren.qsrv.hf.pub.InstrumentMessage;

/**
 *  An exception encapsulating a failure inside the automated message stream
 *  validator. The cause exception carries the salient information, namely
 *  the failure.
 */

public class SelfValidationException extends RuntimeException
{
    /**
     *  A copy of the message on which the failure occurred.
     */

    public final InstrumentMessage       problem;

    /**
     *  A string representing a book-dependent activity log, or null if
     *  none is available.
     */

    public final String                  activityLog;

    public SelfValidationException (InstrumentMessage problem, CharSequence activityLog, Throwable cause) {
        // The text is built lazily in getMessage.
        super (null, cause);
        // Cloned because the config reuses its output messages, so the original may be refilled
        // later; problem must not be null.
        this.problem = problem.clone ();
        // Stored as a String so the log text no longer changes after construction.
        this.activityLog = activityLog == null ? null : activityLog.toString ();
    }

    @Override
    public String           getMessage () {
        return ("Message " + problem + " caused " + getCause () +
                (activityLog == null ? "" : (" after:\n" + activityLog)));
    }
}
