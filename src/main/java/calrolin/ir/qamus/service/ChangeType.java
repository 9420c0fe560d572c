/*
 * Favorite row states, stored by ordinal, so constant order matters.
 */
package calrolin.ir.qamus.service;

public enum ChangeType {
    ADD,
    EDIT,
    REMOVED;
}
