// Stand-in for IntelliJ's com.intellij.openapi.roots.OrderEntry (IDE platform, not in
// kotlin-compiler): an entry of a module's dependencies; the callers only test its kind.
package com.intellij.openapi.roots;

public interface OrderEntry {
}
