/*
 * Stand-in, not shipped: SpongeAPI's Listener, marking a method that receives the event its one
 * parameter names, at an Order.
 */
package org.spongepowered.api.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Listener {

    Order order() default Order.DEFAULT;
}
