/*
 * Single-method policy deciding whether a global YAML tag may be used.
 */
package dev.norvetix.networklock.lib.snakeyaml.inspector;

import dev.norvetix.networklock.lib.snakeyaml.nodes.Tag;

/**
 * Tells if a tag is allowed
 */
public interface TagInspector {

    boolean isGlobalTagAllowed(Tag tag);
}
