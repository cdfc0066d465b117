/*
 * Escaping contract with two entry points: escape a whole string at once, or wrap an Appendable so
 * text appended to the wrapper is escaped before it reaches the wrapped output. Implementations
 * choose the escaping rules.
 */
package dev.norvetix.networklock.lib.snakeyaml.external.com.google.gdata.util.common.base;

public interface Escaper {
    /**
     * Returns the escaped form of the given string.
     *
     * @param string the literal string to be escaped
     * @return the escaped form of {@code string}
     */
    public String escape(String string);

    /**
     * Returns an {@code Appendable} instance which automatically escapes all text
     * appended to it before passing the resulting text to an underlying {@code
     * Appendable}.
     *
     * @param out the underlying {@code Appendable} to which escaped output is
     *        written
     */
    public Appendable escape(Appendable out);
}
