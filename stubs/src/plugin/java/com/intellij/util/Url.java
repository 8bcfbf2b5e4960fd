// Stand-in for IntelliJ's com.intellij.util.Url (not in kotlin-compiler): a URL as Urls makes it.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public interface Url {
    @NotNull
    String toExternalForm();
}
