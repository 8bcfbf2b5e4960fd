/*
 * Models a Java annotation as plain data, a fully qualified name plus attributes, so it can be
 * written out as source text. All text comes from toString: AnnotationInfo renders its name and
 * attributes, and each attribute subclass renders an optional "name = " prefix followed by its
 * value. AnnotationValueAttribute, and arrays of AnnotationInfo objects, therefore nest whole
 * annotations inside one another. No setters exist, so values are fixed once constructed.
 */
package com.telsaria.studio.intellij.inspection.fix.entity;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AnnotationInfo
{
    private String annotationFqn;
    private AnnotationAttribute[] attributes;

    public AnnotationInfo( String annotationFqn, AnnotationAttribute... attributes ) {
        this.annotationFqn = annotationFqn;
        this.attributes = attributes;
    }

    public String getAnnotationFqn( ) {
        return annotationFqn;
    }

    public AnnotationAttribute[] getAttributes( ) {
        return attributes;
    }

    @Override
    public String toString( ) {
        // With no attributes the result is just "@" plus the name; otherwise the attributes are
        // joined by a comma and newline inside parentheses, so a Column with
        // StringValueAttribute("name", "X") gives @javax.persistence.Column(name = "X").
        return attributes.length == 0 ?
                "@" + annotationFqn :
                StreamEx.of(attributes).joining(",\n","@" + annotationFqn + "(",")");
    }

    /**
     * Base for all attribute kinds; it holds the optional name, and each subclass appends its
     * value text after super.toString().
     */
    public abstract static class AnnotationAttribute
    {
        protected String name;

        public AnnotationAttribute( @Nullable String name ) {
            this.name = name;
        }

        @Override
        public String toString( ) {
            // A null name gives an empty prefix, so the value stands alone as the annotation's
            // unnamed value.
            return name == null ? "" : name + " = ";
        }
    }

    public static class AnnotationValueAttribute extends AnnotationAttribute
    {
        private AnnotationInfo value;

        public AnnotationValueAttribute( @NotNull AnnotationInfo value ) {
            super(null);
            this.value = value;
        }

        public AnnotationValueAttribute( @Nullable String name, @NotNull AnnotationInfo value ) {
            super(name);
            this.value = value;
        }

        @Override
        public String toString( ) {
            return super.toString() + value.toString();
        }
    }

    public static class ArrayValueAttribute extends AnnotationAttribute
    {
        private Object[] value;

        public ArrayValueAttribute( @NotNull Object[] value ) {
            super(null);
            this.value = value;
        }

        public ArrayValueAttribute( @Nullable String name, @NotNull Object[] value ) {
            super(name);
            this.value = value;
        }

        @Override
        public String toString( ) {
            // Elements are rendered by their own toString and joined by a comma and newline, with
            // an opening brace and newline first and a closing brace last, so AnnotationInfo
            // elements print as nested annotations inside an array initializer.
            return super.toString() + StreamEx.of(value)
                    .joining(",\n","{\n","}");
        }
    }

    public static class BooleanValueAttribute extends AnnotationAttribute
    {
        private boolean value;

        public BooleanValueAttribute(  boolean value ) {
            super(null);
            this.value = value;
        }

        public BooleanValueAttribute( @Nullable String name, boolean value ) {
            super(name);
            this.value = value;
        }

        @Override
        public String toString( ) {
            return super.toString() + value;
        }
    }

    public static class ClassValueAttribute extends AnnotationAttribute
    {
        private String value;

        public ClassValueAttribute( @NotNull String value) {
            super(null);
            this.value = value;
        }

        public ClassValueAttribute( @Nullable String name, @NotNull String value ) {
            super(name);
            this.value = value;
        }

        @Override
        public String toString( ) {
            // The value is appended without quotes, so it reads as a Java expression such as the
            // enum constant javax.persistence.FetchType.LAZY.
            return super.toString() + value;
        }
    }

    public static class StringValueAttribute extends AnnotationAttribute
    {
        private String value;

        public StringValueAttribute( @NotNull String value ) {
            super(null);
            this.value = value;
        }

        public StringValueAttribute( @Nullable String name, @NotNull String value ) {
            super(name);
            this.value = value;
        }

        @Override
        public String toString( ) {
            // Only this subclass wraps its value in double quotes, which makes it a string
            // literal.
            return super.toString() + "\"" + value + "\"";
        }
    }
}
