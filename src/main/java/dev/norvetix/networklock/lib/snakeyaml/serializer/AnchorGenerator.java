/*
 * Single-method source of anchor names; nextAnchor receives the node it should name.
 */
package dev.norvetix.networklock.lib.snakeyaml.serializer;

import dev.norvetix.networklock.lib.snakeyaml.nodes.Node;

public interface AnchorGenerator {
    /**
     * Provide the next anchor value
     *
     * @param node - node to generate anchor for
     * @return anchor value
     */
    String nextAnchor(Node node);
}
