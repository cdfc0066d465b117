/*
 * Stand-in, not shipped: authlib's PropertyMap, a Guava multimap from property name to property,
 * changeable in place.
 */
package com.mojang.authlib.properties;

import com.google.common.collect.ForwardingMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

public class PropertyMap extends ForwardingMultimap<String, Property> {

    private final Multimap<String, Property> properties;

    public PropertyMap() {
        this.properties = LinkedHashMultimap.create();
    }

    public PropertyMap(Multimap<String, Property> properties) {
        this.properties = LinkedHashMultimap.create(properties);
    }

    @Override
    protected Multimap<String, Property> delegate() {
        return properties;
    }
}
