package com.elsatia.util.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a management operation for JMX clients; impact as in MBeanOperationInfo (0 INFO,
 * 1 ACTION).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OperationDisplayInfo {
    String value();

    int impact();
}
