// Stand-in for IntelliJ's com.intellij.psi.codeStyle.CodeStyleSettings (IDE platform, not in
// kotlin-compiler): a project's code style as its callers read it: the line separator (the
// system's), per-language custom settings objects and common settings, made on first request; clone copies them.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CodeStyleSettings implements Cloneable {
    private Map<Class<?>, Object> customSettings = new LinkedHashMap<>();
    private Map<Language, CommonCodeStyleSettings> commonSettings = new LinkedHashMap<>();

    @NotNull
    public String getLineSeparator() {
        return System.lineSeparator();
    }

    /** The settings object of the given class, made with a (CodeStyleSettings) or no-argument constructor. */
    @NotNull
    public synchronized <T> T getCustomSettings(@NotNull Class<T> aClass) {
        Object settings = customSettings.get(aClass);
        if (settings == null) {
            settings = create(aClass);
            customSettings.put(aClass, settings);
        }
        return aClass.cast(settings);
    }

    private <T> T create(Class<T> aClass) {
        try {
            try {
                Constructor<T> constructor = aClass.getDeclaredConstructor(CodeStyleSettings.class);
                constructor.setAccessible(true);
                return constructor.newInstance(this);
            } catch (NoSuchMethodException e) {
                Constructor<T> constructor = aClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create code style settings " + aClass.getName(), e);
        }
    }

    /** The language's common settings, made on first request. */
    @NotNull
    public synchronized CommonCodeStyleSettings getCommonSettings(@NotNull Language language) {
        return commonSettings.computeIfAbsent(language, CommonCodeStyleSettings::new);
    }

    /** A copy whose custom settings objects are copies too (field by field), so changes stay in it. */
    @Override
    public synchronized CodeStyleSettings clone() {
        CodeStyleSettings copy;
        try {
            copy = (CodeStyleSettings) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        copy.customSettings = new LinkedHashMap<>();
        copy.commonSettings = new LinkedHashMap<>();
        for (Map.Entry<Language, CommonCodeStyleSettings> entry : commonSettings.entrySet()) {
            copyFields(entry.getValue(), copy.getCommonSettings(entry.getKey()), CommonCodeStyleSettings.class);
        }
        for (Map.Entry<Class<?>, Object> entry : customSettings.entrySet()) {
            Object source = entry.getValue();
            Object target = copy.getCustomSettings(entry.getKey());
            copyFields(source, target, entry.getKey());
        }
        return copy;
    }

    private static void copyFields(Object source, Object target, Class<?> type) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(modifiers) || java.lang.reflect.Modifier.isFinal(modifiers)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(target, field.get(source));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new IllegalStateException("Cannot copy code style settings " + type.getName(), e);
                }
            }
        }
    }
}
