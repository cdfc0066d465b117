package dev.norvetix.networklock.lib.snakeyaml.introspector;

/**
 * BeanAccess defines the strategy for bean inspection.
 */
public enum BeanAccess {

    /**
     * The default strategy.
     */
    DEFAULT,
    /**
     * Scanning of an object is done by field introspection.
     */
    FIELD,

    /**
     * Scanning of an object is done through its properties.
     */
    PROPERTY,

}
