package jeus.scf.net;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jeus.scf.message.MessageContainer;

/** Marks a public one-argument method that receives the messages of exactly this class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Handles {
    Class<? extends MessageContainer> type();

    /** Whether the method also receives this member's own messages. */
    boolean allowLoopback() default true;
}
