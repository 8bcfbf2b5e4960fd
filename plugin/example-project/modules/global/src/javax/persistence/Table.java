/*
 * Table annotation with one optional element naming the table.
 */
package javax.persistence;

public @interface Table {
    String name() default "";
}
