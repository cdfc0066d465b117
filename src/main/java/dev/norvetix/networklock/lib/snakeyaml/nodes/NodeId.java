/*
 * Four kinds of node: scalar, sequence, mapping and anchor.
 */
package dev.norvetix.networklock.lib.snakeyaml.nodes;

public enum NodeId {
    scalar, sequence, mapping, anchor
}
