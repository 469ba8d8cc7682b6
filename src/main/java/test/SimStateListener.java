package test;

/**
 * A listener that DialogSimNum.registerListener keeps; it has no members of its own.
 */
public interface SimStateListener {
}
