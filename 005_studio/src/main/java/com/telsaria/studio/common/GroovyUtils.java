/*
 * Reads properties from and calls methods on Groovy objects by name, and decides what happens when
 * the name is missing. Each public entry point passes one of two modes to a private helper: an
 * optional mode that falls back to a default value or action, or a required mode that throws a
 * RuntimeException. The Str variants pass the result through ObjectUtils.toString, so a null
 * result comes back as an empty string. Only the Groovy "missing" exceptions are caught, so errors
 * raised inside a found method or property getter still reach the caller.
 */
package com.telsaria.studio.common;

import groovy.lang.GroovyObject;
import groovy.lang.MissingPropertyException;

import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.runtime.metaclass.MissingMethodExceptionNoStack;

public class GroovyUtils {

    /**
     * Any overload that matches counts: the check succeeds when some meta method has this name and
     * accepts the given argument classes.
     */
    public static boolean hasMethod(GroovyObject object, String methodName, Class... arguments) {
        return object.getMetaClass().getMethods()
            .stream()
            .anyMatch(metaMethod -> metaMethod.getName().equals(methodName)
                && metaMethod.isValidMethod(arguments));
    }

    public static String getStrProperty(GroovyObject object, String propertyName, Object defaultValue) {
        return ObjectUtils.toString(getProperty(object, propertyName, false, null, defaultValue));
    }

    public static String getStrRequiredProperty(GroovyObject object, String propertyName, @Nullable String missingMsg) {
        return ObjectUtils.toString(getProperty(object, propertyName, true, missingMsg, null));
    }

    public static String invokeStrMethod(GroovyObject object, String methodName, Object[] args, Callable defaultAction) {
        return ObjectUtils.toString(invokeMethod(object, methodName, args, false, null, defaultAction));
    }

    public static String invokeStrRequiredMethod(GroovyObject object, String methodName, Object[] args, @Nullable String missingMsg) {
        return ObjectUtils.toString(invokeMethod(object, methodName, args, true, missingMsg, null));
    }

    public static Object getProperty(GroovyObject object, String propertyName, Object defaultValue) {
        return getProperty(object, propertyName, false, null, defaultValue);
    }

    public static Object getRequiredProperty(GroovyObject object, String propertyName, @Nullable String missingMsg) {
        return getProperty(object, propertyName, true, missingMsg, null);
    }

    public static Object invokeMethod(GroovyObject object, String methodName, Object[] args, Callable defaultAction) {
        return invokeMethod(object, methodName, args, false, null, defaultAction);
    }

    public static Object invokeRequiredMethod(GroovyObject object, String methodName, Object[] args, @Nullable String missingMsg) {
        return invokeMethod(object, methodName, args, true, missingMsg, null);
    }

    /**
     * Only a missing method leads to the fallback. An exception thrown by a method that does exist
     * propagates unchanged.
     */
    private static Object invokeMethod(GroovyObject object, String methodName, Object[] args, boolean required, @Nullable String missingMsg, Callable defaultAction) {
        try {
            return object.invokeMethod(methodName, args); // throw missing method exception if can't find method
        } catch (MissingMethodExceptionNoStack e) {
            // With a blank message, a required "build" becomes "Required method 'build' not
            // found". The Groovy exception is kept as the cause.
            if (required) {
                String errorMsg = missingMsg;
                if (StringUtils.isBlank(errorMsg)) {
                    errorMsg = String.format("Required method '%s' not found", methodName);
                }
                throw new RuntimeException(errorMsg, e);
            }

            try {
                // The default action runs only when the method is missing. Checked exceptions from
                // it are wrapped so callers need no throws clause.
                return defaultAction == null ? null : defaultAction.call();
            } catch (Exception e1) {
                throw new RuntimeException(e1);
            }
        }
    }

    /**
     * The default is returned only when the property is missing. A property that exists with a
     * null value returns null, not defaultValue.
     */
    private static Object getProperty(GroovyObject object, String propertyName, boolean required, @Nullable String missingMsg, Object defaultValue) {
        try {
            return object.getProperty(propertyName); // throw missing property exception if can't find it
        } catch (MissingPropertyException  e) {
            if (required) {
                String errorMsg = missingMsg;
                if (StringUtils.isBlank(errorMsg)) {
                    errorMsg = String.format("Required property '%s' not found", propertyName);
                }
                throw new RuntimeException(errorMsg, e);
            }
        }

        return defaultValue;
    }
}
