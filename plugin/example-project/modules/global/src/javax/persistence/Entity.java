/*
 * Entity annotation with a single optional name element.
 */
package javax.persistence;

public @interface Entity {
    String name() default "";
}
