/*
 * Package-private parser step that yields one Event per call.
 */
package dev.norvetix.networklock.lib.snakeyaml.parser;

import dev.norvetix.networklock.lib.snakeyaml.events.Event;

interface Production {
    Event produce();
}
