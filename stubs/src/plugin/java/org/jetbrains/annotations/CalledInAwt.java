// Stand-in for IntelliJ's org.jetbrains.annotations.CalledInAwt (the IDE platform's, not in kotlin-compiler nor in the annotations jar): marks a method that runs on the Swing thread.
package org.jetbrains.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface CalledInAwt {
}
