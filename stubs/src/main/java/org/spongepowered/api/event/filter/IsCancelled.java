/*
 * Stand-in, not shipped: SpongeAPI's IsCancelled filter. Without it a listener gets only events
 * not cancelled; with it, only cancelled ones (TRUE) or all of them (UNDEFINED).
 */
package org.spongepowered.api.event.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.spongepowered.api.util.Tristate;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IsCancelled {

    Tristate value() default Tristate.TRUE;
}
