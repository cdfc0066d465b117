/*
 * Single-method hook that turns one Java instance into the Node to be dumped.
 */
package dev.norvetix.networklock.lib.snakeyaml.representer;

import dev.norvetix.networklock.lib.snakeyaml.nodes.Node;

public interface Represent {
    /**
     * Create a Node for the given Java instance.
     *
     * @param data - Java instance to be represented as a YAML Node
     * @return the Node to dump to YAML document
     */
    Node representData(Object data);
}
