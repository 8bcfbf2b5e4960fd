/*
 * Static null checks that throw IllegalArgumentException rather than NullPointerException, with no
 * message, a fixed message or a templated one. Each checkNotNullArgument variant delegates to the
 * checkNotNull with the same parameters. The templated form builds its message with format only
 * when the check fails, so callers pay nothing for formatting on the normal path.
 */
package com.telsaria.studio.common;

import javax.annotation.Nullable;

public final class Preconditions {
    private Preconditions() {
    }

    public static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new IllegalArgumentException("Null reference passed as parameter");
        }
    }

    public static void checkNotNull(Object reference, @Nullable String errorMessage) {
        if (reference == null) {
            // A null message turns into the text "null" here rather than failing.
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    public static void checkNotNull(Object reference, @Nullable String errorMessageTemplate, @Nullable Object... errorMessageArgs) {
        if (reference == null) {
            throw new IllegalArgumentException(format(errorMessageTemplate, errorMessageArgs));
        }
    }

    /**
     * Argument checks: same as checkNotNull.
     */
    public static void checkNotNullArgument(Object reference) {
        checkNotNull(reference);
    }

    public static void checkNotNullArgument(Object reference, @Nullable String errorMessage) {
        checkNotNull(reference, errorMessage);
    }

    public static void checkNotNullArgument(Object reference, @Nullable String errorMessageTemplate, @Nullable Object... errorMessageArgs) {
        checkNotNull(reference, errorMessageTemplate, errorMessageArgs);
    }

    /**
     * Fills each "%s" in order with the next argument's string form; for example format("a %s b
     * %s", 1) gives "a 1 b %s", and format("x %s", 1, 2, 3) gives "x 1 [2, 3]". A null template
     * becomes "null", and a null args array returns the template untouched.
     */
    public static String format(String template, @Nullable Object... args) {
        template = String.valueOf(template);
        if (args == null) {
            return template;
        } else {
            // Starting capacity is only a size guess of 16 characters per argument on top of the
            // template.
            StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
            int templateStart = 0;
            int i = 0;

            int placeholderStart;
            // templateStart moves two past each placeholder so the "%s" itself is dropped from the
            // output.
            for(; i < args.length; templateStart = placeholderStart + 2) {
                placeholderStart = template.indexOf("%s", templateStart);
                if (placeholderStart == -1) {
                    break;
                }

                builder.append(template.substring(templateStart, placeholderStart));
                builder.append(args[i++]);
            }

            // Appends the text after the last filled placeholder, including any "%s" left without
            // an argument.
            builder.append(template.substring(templateStart));
            if (i < args.length) {
                builder.append(" [");
                builder.append(args[i++]);

                while(i < args.length) {
                    builder.append(", ");
                    builder.append(args[i++]);
                }

                builder.append(']');
            }

            return builder.toString();
        }
    }


}
