// Stand-in for IntelliJ's com.intellij.ide.plugins.cl.PluginClassLoader (not in kotlin-compiler): the
// class loader of a plug-in, which tells the URLs of the plug-in's jars. (The host loads the plug-in
// with its own class path, which is no PluginClassLoader.)
package com.intellij.ide.plugins.cl;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PluginClassLoader extends URLClassLoader {
    public PluginClassLoader(@NotNull URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @NotNull
    public List<URL> getUrls() {
        return Arrays.asList(getURLs());
    }
}
