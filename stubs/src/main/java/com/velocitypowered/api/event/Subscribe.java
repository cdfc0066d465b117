/*
 * Stand-in, not shipped: Velocity 3.x API's Subscribe, marking an event handler; handlers of higher
 * priority are called first.
 */
package com.velocitypowered.api.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    short priority() default 0;
}
