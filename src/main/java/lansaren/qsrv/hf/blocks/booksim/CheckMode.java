/*
 * Selects snapshot-frequency handling: DIAGNOSE throws on late increments, FIX resends snapshots
 * periodically.
 */
package lansaren.qsrv.hf.blocks.booksim;

public enum CheckMode {
    IGNORE,
    DIAGNOSE,
    FIX
}
