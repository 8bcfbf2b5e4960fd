/*
 * Wraps exceptions thrown from com.vaadin.ui classes in a RuntimeException that keeps the
 * original's message and holds it as the cause.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.vaadin.ui.UI;

public class WrapVaadinException extends RuntimeException {
    public WrapVaadinException(String message, Throwable cause) {
        super(message, cause);
    }

    // Wraps exceptions from com.vaadin.ui classes, creating the wrapper through the UI
    public static Throwable create(UI ui, Throwable originalException) {
        String exceptionClassName = originalException.getClass().getName();

        // The prefix also matches subpackages of com.vaadin.ui; any other exception is returned
        // unchanged.
        if (!StringUtil.startsWith(exceptionClassName, "com.vaadin.ui.")) {
            return originalException;
        }

        return UiWrapper.compute(ui, () ->
                new WrapVaadinException(originalException.getMessage(), originalException));
    }
}
