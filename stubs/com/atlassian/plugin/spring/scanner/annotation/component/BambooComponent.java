// Stand-in for Atlassian spring-scanner's @BambooComponent, which Maven Central does not serve.
// In Bamboo it marks a class that the host's container creates and wires; here it only compiles.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BambooComponent {
    String value() default "";
}
