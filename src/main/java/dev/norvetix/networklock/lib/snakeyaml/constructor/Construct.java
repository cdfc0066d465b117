package dev.norvetix.networklock.lib.snakeyaml.constructor;

import dev.norvetix.networklock.lib.snakeyaml.nodes.Node;

/**
 * Construct concrete Java instances from YAML nodes
 */
public interface Construct {

    /**
     * Construct a Java instance with all the properties injected when it is possible.
     * Recursive structures and self-references are possible due to the 2 steps
     * constructions.
     *
     * @param node Node to construct the Java instance from
     * @return the created instance or a place holder if the instance has reference loop
     */
    Object construct(Node node);

    /**
     * When the instance is constructed it only creates the needed type. The
     * constructor interface does not execute any operations to complete
     * the instance construction. This is done here after all the instances in
     * the recursive structure were created and before the instance is used by
     * the application.
     *
     * @param node Node to construct the Java instance from
     * @param data the instance constructed from the <code>Node</code>
     */
    void construct2ndStep(Node node, Object data);
}
