/*
 * Runs a write action under a progress dialog through ApplicationEx, calling the platform method
 * reflectively so that it binds whichever four-parameter variant the running IDE offers. Both
 * public entry points pass a method name to one private helper. The helper finds the method,
 * adapts the action to the type of the fourth parameter and invokes the method on the application
 * instance, returning its boolean result.
 */
package com.telsaria.studio.intellij.util;

import com.intellij.openapi.application.ex.ApplicationEx;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SApplicationExUtils {

    public static boolean runWriteActionWithCancellableProgressInDispatchThread(@NotNull String title, @Nullable Project project, @Nullable JComponent parentComponent, @NotNull Consumer<? super ProgressIndicator> action) {
        return runWriteActionWithProgressInDispatchThread("runWriteActionWithCancellableProgressInDispatchThread", title, project, parentComponent, action);
    }

    public static boolean runWriteActionWithNonCancellableProgressInDispatchThread(@NotNull String title, @Nullable Project project, @Nullable JComponent parentComponent, @NotNull Consumer<? super ProgressIndicator> action) {
        return runWriteActionWithProgressInDispatchThread("runWriteActionWithNonCancellableProgressInDispatchThread", title, project, parentComponent, action);
    }

    private static boolean runWriteActionWithProgressInDispatchThread(@NotNull String targetMethodName, @NotNull String title, @Nullable Project project, @Nullable JComponent parentComponent, @NotNull Consumer<? super ProgressIndicator> action) {

        // The method is matched by name and parameter count only, and the first match from
        // getMethods wins; if none is found, a RuntimeException is thrown.
        Method method = StreamEx.of(ApplicationEx.class.getMethods())
                .findFirst(m -> m.getName().equals(targetMethodName) && m.getParameterCount() == 4)
                .orElseThrow(() -> new RuntimeException("Unable to find method: " + ApplicationEx.class.getSimpleName() + "." + targetMethodName));

        Class<?> fourthArgClass = method.getParameterTypes()[3];

        Object fourthArg;

        // When the fourth parameter expects the IntelliJ Consumer type, the java.util.function
        // Consumer is wrapped in a lambda that forwards each indicator; otherwise the action is
        // passed as it is.
        if (com.intellij.util.Consumer.class.isAssignableFrom(fourthArgClass)) {
            //noinspection deprecation
            fourthArg = (com.intellij.util.Consumer<ProgressIndicator>) progressIndicator -> action.accept(progressIndicator);
        } else {
            fourthArg = action;
        }

        ApplicationEx application = ApplicationManagerEx.getApplicationEx();

        try {
            return (boolean) method.invoke(application, title, project, parentComponent, fourthArg);
        } catch (Exception e) {
            // Any reflection failure is rethrown unchecked, and so is an exception thrown by the
            // action itself, which reflection wraps in InvocationTargetException.
            throw new RuntimeException(e);
        }
    }
}
