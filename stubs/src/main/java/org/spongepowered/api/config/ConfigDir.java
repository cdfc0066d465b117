/*
 * Stand-in, not shipped: SpongeAPI's ConfigDir, the Guice binding annotation for a plug-in's
 * configuration folder: the shared config/ folder, or config/<plugin id>/ when sharedRoot is false.
 */
package org.spongepowered.api.config;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
public @interface ConfigDir {

    boolean sharedRoot();
}
