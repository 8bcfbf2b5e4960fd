// Stand-in for IntelliJ's com.intellij.util.xml.Converter (XML DOM framework, not in
// kotlin-compiler): written from its subclasses, which turn a DOM value to and from its text.
package com.intellij.util.xml;

import org.jetbrains.annotations.Nullable;

public abstract class Converter<T> {
    @Nullable
    public abstract T fromString(@Nullable String s, ConvertContext context);

    @Nullable
    public abstract String toString(@Nullable T t, ConvertContext context);
}
