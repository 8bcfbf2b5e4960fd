/*
 * Reads properties and calls methods on Groovy objects by name, either optionally with a fallback
 * or as required with an error. The public methods are thin wrappers over the private getProperty
 * and invokeMethod, which catch only the missing-property or missing-method exception. The Str
 * variants convert the result with ObjectUtils.toString, so a null result becomes an empty string.
 */
package com.telsaria.studio.backend.util;

import groovy.lang.GroovyObject;
import groovy.lang.MissingPropertyException;

import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.runtime.metaclass.MissingMethodExceptionNoStack;

public class GroovyUtils {
    /**
     * True when any metaclass method has the given name and accepts the argument classes, as
     * isValidMethod judges them.
     */
    public static boolean hasMethod(GroovyObject scriptInstance, String methodName, Class[] argumentClasses) {
        return scriptInstance.getMetaClass()
                .getMethods().stream()
                .anyMatch(
                        method -> method.getName().equals(methodName) && method.isValidMethod(argumentClasses)
                )
        ;
    }

    /**
     * A missing property yields defaultValue as a string; with a default of 8080, a missing port
     * gives 8080, and a null default gives an empty string.
     */
    public static String getStrProperty(GroovyObject GroovyObject, String propertyName, Object defaultValue) {
        return ObjectUtils.toString(
                getProperty(GroovyObject, propertyName, false, null, defaultValue)
        );
    }

    /**
     * A missing property throws RuntimeException, so this never falls back to an empty string for
     * absence; only a present null value does.
     */
    public static String getStrRequiredProperty(GroovyObject GroovyObject, String propertyName, @Nullable String errMessage) {
        return ObjectUtils.toString(
                getProperty(GroovyObject, propertyName, true, errMessage, null)
        );
    }

    /**
     * defaultValue is called only when the method is missing; a null Callable gives an empty
     * string.
     */
    public static String invokeStrMethod(GroovyObject GroovyObject, String methodName, Object[] args, Callable defaultValue) {
        return ObjectUtils.toString(
                invokeMethod(GroovyObject, methodName, args, false, null, defaultValue)
        );
    }


    public static String invokeStrRequiredMethod(GroovyObject GroovyObject, String methodName, Object[] args, @Nullable String errMessage) {
        return ObjectUtils.toString(
                invokeMethod(GroovyObject, methodName, args, true, errMessage, null)
        );
    }

    public static Object getProperty(GroovyObject GroovyObject, String propertyName, Object defaultValue) {
         return getProperty(GroovyObject, propertyName, false, null, defaultValue);
    }

    public static Object getRequiredProperty(GroovyObject GroovyObject, String propertyName, @Nullable String errMessage) {
        return getProperty(GroovyObject, propertyName, true, errMessage, null);
    }

    public static Object invokeMethod(GroovyObject GroovyObject, String methodName, Object[] args, Callable defaultValue) {
        return invokeMethod(GroovyObject, methodName, args, false, null, defaultValue);
    }

    public static Object invokeRequiredMethod(GroovyObject GroovyObject, String methodName, Object[] args, @Nullable String errMessage) {
        return invokeMethod(GroovyObject, methodName, args, true, errMessage, null);
    }

    private static Object invokeMethod(GroovyObject GroovyObject, String methodName, Object[] args, boolean isRequired,
                                       @Nullable String errorMessage, Callable defaultValue) {
        Object res;
        try {
            // Only the missing-method exception is handled; exceptions thrown by the invoked
            // method itself propagate unchanged.
            res = GroovyObject.invokeMethod(methodName, args);
        } catch (MissingMethodExceptionNoStack e) {
            if (isRequired) {
                // A blank or null message is replaced by one naming the method, and the original
                // exception is kept as the cause.
                if (StringUtils.isBlank(errorMessage)) {
                    errorMessage = "Required method '" + methodName + "' not found";
                }
                throw new RuntimeException(errorMessage, e);
            }
            try {
                // The fallback is computed only on this path, and any exception it throws is
                // wrapped in RuntimeException.
                return defaultValue == null ? null : defaultValue.call();
            }
            catch (Exception e1) {
                throw new RuntimeException(e1);
            }
        }
        return res;
    }

    private static Object getProperty(GroovyObject GroovyObject, String propertyName, boolean isRequired, @Nullable String errorMessage, Object defaultValue) {
        Object res;
        try {
            // A property that exists but holds null returns null, not the default.
            res = GroovyObject.getProperty(propertyName);
        } catch (MissingPropertyException e) {
            if (isRequired) {
                if (StringUtils.isBlank(errorMessage)) {
                    // As with methods, a blank message gets a default naming the property, and the
                    // caught exception becomes the cause.
                    errorMessage = "Required property '" + propertyName + "' not found";
                }
                throw new RuntimeException(errorMessage, e);
            }
            // The default is returned as given; unlike invokeMethod's Callable, it is never
            // called.
            return defaultValue;
        }
        return res;
    }

}
