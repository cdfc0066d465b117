/*
 * Stand-in, not shipped: Velocity 3.x API's DataDirectory, the binding annotation under which the
 * proxy injects a plug-in's data folder (a Path).
 */
package com.velocitypowered.api.plugin.annotation;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@BindingAnnotation
public @interface DataDirectory {
}
