// Stand-in for the host's API (net.neoforged.fml.common.EventBusSubscriber): written from the mod's calls, plain but working.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/**
 * Marks a class whose static {@code @SubscribeEvent} methods the loader registers. Each handler is
 * routed by its event type: mod-bus events to the mod's bus, the others to the game bus.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** Owning mod id; empty means the mod whose package holds the class. */
    String modid() default "";

    /** Sides on which the class is registered. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
