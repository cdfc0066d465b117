/*
 * Package-private emitter state whose single expect step may throw IOException.
 */
package dev.norvetix.networklock.lib.snakeyaml.emitter;

import java.io.IOException;

interface EmitterState {
    void expect() throws IOException;
}
