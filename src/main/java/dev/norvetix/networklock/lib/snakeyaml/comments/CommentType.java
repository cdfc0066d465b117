/*
 * Lists the three comment kinds: blank line, block and inline.
 */
package dev.norvetix.networklock.lib.snakeyaml.comments;

public enum CommentType {
    BLANK_LINE, BLOCK, IN_LINE;
}
