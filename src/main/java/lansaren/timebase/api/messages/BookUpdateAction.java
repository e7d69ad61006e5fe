/*
 * The kind of change one level-two increment makes to a book level.
 */
package lansaren.timebase.api.messages;

public enum BookUpdateAction {
    INSERT,
    UPDATE,
    DELETE
}
