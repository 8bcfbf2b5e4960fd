// Stand-in for IntelliJ's com.intellij.util.containers.HashMap (IDE platform, not in
// kotlin-compiler): the JDK's HashMap under the platform's name.
package com.intellij.util.containers;

public class HashMap<K, V> extends java.util.HashMap<K, V> {
}
