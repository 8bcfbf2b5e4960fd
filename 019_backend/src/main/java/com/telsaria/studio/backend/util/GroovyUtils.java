/*
 * Reads properties and calls methods on Groovy objects by name, turning a missing member into
 * either a fallback or a RuntimeException. The public methods are thin entry points that fix the
 * required flag, the message and the fallback, then pass them to the two private workers,
 * getProperty and invokeMethod. The Str variants also convert the result with Objects.toString.
 * hasMethod answers from the metaclass without calling anything, so a caller can check before
 * invoking.
 */
package com.telsaria.studio.backend.util;

import groovy.lang.GroovyObject;
import groovy.lang.MissingPropertyException;

import java.util.Objects;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.groovy.runtime.metaclass.MissingMethodExceptionNoStack;

public class GroovyUtils {
    /**
     * Objects.toString turns a null result into the text "null", so a missing property with a null
     * default yields "null", not null.
     */
    public static String getStrProperty(@Nonnull GroovyObject object, @Nonnull String name, @Nullable Object defValue) {
        return Objects.toString(getProperty(object, name, false, null, defValue));
    }

    public static String getStrRequiredProperty(@Nonnull GroovyObject object, @Nonnull String name,
                                                @Nullable String message) {
        return Objects.toString(getProperty(object, name, true, message, null));
    }

    public static String invokeStrMethod(@Nonnull GroovyObject object, @Nonnull String name, Object[] args,
                                         @Nullable Callable defSuper) {
        // When the method is missing and defSuper is null the result is null, which
        // Objects.toString renders as "null".
        return Objects.toString(invokeMethod(object, name, args, false, null, defSuper));
    }

    public static String invokeStrRequiredMethod(@Nonnull GroovyObject object, @Nonnull String name,
                                                 Object[] args, @Nullable String message) {
        return Objects.toString(invokeMethod(object, name, args, true, message, null));
    }

    public static Object getProperty(@Nonnull GroovyObject object, @Nonnull String name, @Nullable Object defValue) {
        return getProperty(object, name, false, null, defValue);
    }

    public static Object getRequiredProperty(@Nonnull GroovyObject object, @Nonnull String name,
                                             @Nullable String message) {
        return getProperty(object, name,true, message, null);
    }

    public static Object invokeMethod(@Nonnull GroovyObject object, @Nonnull String name,
                                      Object[] args, @Nullable Callable defSuper) {
        return invokeMethod(object, name, args, false, null, defSuper);
    }

    public static Object invokeRequiredMethod(@Nonnull GroovyObject object, @Nonnull String name,
                                              Object[] args, @Nullable String message) {
        return invokeMethod(object, name, args, true, message, null);
    }

    /**
     * Matches by exact name and asks each MetaMethod whether params fits its parameter list;
     * nothing is invoked, and an overloaded name counts if any one overload fits.
     */
    public static boolean hasMethod(@Nonnull GroovyObject object, @Nonnull String name, Class[] params) {
        return object.getMetaClass().getMethods().stream()
                .anyMatch(m -> m.getName().equals(name) && m.isValidMethod(params));
    }

    private static Object invokeMethod(@Nonnull GroovyObject object, @Nonnull String methodName,
                                       Object[] args, boolean required,
                                       @Nullable String message, @Nullable Callable defSuper) {
        // Only MissingMethodExceptionNoStack is caught, so any other exception type from the call
        // reaches the caller as thrown.
        try {
            return object.invokeMethod(methodName, args);

        } catch (MissingMethodExceptionNoStack mme) {
            if (required) {
                String msg = message;
                // A null, empty or whitespace-only message falls back to a text naming the method,
                // e.g. Required method 'save' not found.
                if (StringUtils.isBlank(msg))
                    msg = "Required method '" + methodName + "' not found";
                throw new RuntimeException(msg, mme);
            } else {
                try {
                    // defSuper runs only after the method proved missing; any exception it throws,
                    // checked or not, is wrapped in a RuntimeException.
                    return defSuper == null ? null : defSuper.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static Object getProperty(@Nonnull GroovyObject object, @Nonnull String name, boolean required,
                                      @Nullable String message, @Nullable Object defValue) {
        try {
            return object.getProperty(name);

        } catch (MissingPropertyException mpe) {
            // Only MissingPropertyException is handled here; without required, the caller's
            // defValue is returned as given, possibly null.
            if (required) {
                String msg = message;
                // Same blank-message fallback as for methods, naming the property instead.
                if (StringUtils.isBlank(msg))
                    msg = "Required property '" + name + "' not found";
                throw new RuntimeException(msg, mpe);
            } else {
                return defValue;
            }
        }
    }
}
