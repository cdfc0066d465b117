/*
 * Token stream read by lookahead, in which checkToken and peekToken inspect the next token without
 * consuming it and getToken removes it. The single-ID checkToken is a default method that wraps
 * its argument in a one-element array and calls the varargs form, so an implementation supplies
 * only the varargs check and both forms always agree.
 */
package dev.norvetix.networklock.lib.snakeyaml.scanner;

import dev.norvetix.networklock.lib.snakeyaml.tokens.Token;

/**
 * This interface represents an input stream of Tokens.
 *
 * @see Token
 */
public interface Scanner {

    /**
     * Check whether the next token is one of the given types.
     *
     * @return <code>true</code> if the next token can be assigned to a
     * variable of at least one of the given types
     */
    boolean checkToken(Token.ID... choices);

    /**
     * Check whether the next token is of the given type.
     *
     * @return <code>true</code> if the next token is of the given type
     */
    default boolean checkToken(Token.ID choice) {
        return checkToken(new Token.ID[]{choice});
    }

    /**
     * Return the next token, but do not delete it from the stream.
     *
     * @return The token that will be returned on the next call to
     * <code>getToken()</code>
     */
    Token peekToken();

    /**
     * Return the next token, removing it from the stream.
     *
     * @return The obtained token
     */
    Token getToken();

    void resetDocumentIndex();
}
