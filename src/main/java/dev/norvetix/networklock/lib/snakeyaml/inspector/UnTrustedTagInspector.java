/*
 * TagInspector that refuses every global tag: isGlobalTagAllowed always returns false, whatever
 * tag it gets.
 */
package dev.norvetix.networklock.lib.snakeyaml.inspector;

import dev.norvetix.networklock.lib.snakeyaml.nodes.Tag;

public final class UnTrustedTagInspector implements TagInspector {

    @Override
    public boolean isGlobalTagAllowed(Tag tag) {
        return false;
    }
}
