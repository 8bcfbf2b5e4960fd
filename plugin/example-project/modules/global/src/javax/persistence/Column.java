/*
 * Column annotation with a name plus insertable and updatable flags, both true by default.
 */
package javax.persistence;

public @interface Column {
    String name() default "";

    boolean insertable() default true;

    boolean updatable() default true;
}
