/*
 * YAMLException subtype that only passes its message to the parent constructor.
 */
package dev.norvetix.networklock.lib.snakeyaml.error;

public class MissingEnvironmentVariableException extends YAMLException{
    public MissingEnvironmentVariableException(String message) {
        super(message);
    }
}
