// Stand-in for IntelliJ's com.intellij.lang.LanguageExtensionPoint (not in kotlin-compiler): a language extension as plugin.xml declares it (language, implementation class), created on first use.
package com.intellij.lang;

import com.intellij.util.KeyedLazyInstance;

import org.jetbrains.annotations.NotNull;

public class LanguageExtensionPoint<T> implements KeyedLazyInstance<T> {
    public String language;
    public String implementationClass;
    private T instance;

    @NotNull
    @Override
    public String getKey() {
        return language;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    public synchronized T getInstance() {
        if (instance == null) {
            try {
                instance = (T) Class.forName(implementationClass, true, getClass().getClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + implementationClass, e);
            }
        }
        return instance;
    }
}
