/*
 * Self-validation levels; Level2Config turns self-validation on for any value other than NONE.
 */
package lansaren.qsrv.hf.blocks.booksim;

public enum SelfValidationLevel
{
    NONE,
    CHECK,
    DEBUG
}
