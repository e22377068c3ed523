package seltevo.billing.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The connection an action reads through: 2 marks actions that read only through the slave connection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActionConType {
    /**
     * Kept at run time on the action class. Only 2 has a meaning stated here.
     */
    int value();
}
