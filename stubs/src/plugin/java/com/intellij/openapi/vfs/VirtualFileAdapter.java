// Stand-in for IntelliJ's com.intellij.openapi.vfs.VirtualFileAdapter (not in kotlin-compiler): a virtual file listener whose callbacks do nothing until overridden.
package com.intellij.openapi.vfs;

public abstract class VirtualFileAdapter implements VirtualFileListener {
}
