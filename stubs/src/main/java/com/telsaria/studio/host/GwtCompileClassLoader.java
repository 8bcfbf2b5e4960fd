// Stands in for the Java 8 application class loader in the JVM that the web studio module's build forks to compile the
// studio's widgetset (Vaadin 7.7's GWT 2.7 compiler, named by -Djava.system.class.loader in web/pom.xml). GWT 2.7
// reads its class path from the URLs of a URLClassLoader, and the JRE's packages from the jar that holds
// java/lang/Object.class (Java 8's rt.jar); since Java 9 the application class loader is no URLClassLoader and the
// JRE is in no jar. So this loader gives the class path's URLs (classes still load from its parent), and answers
// java/lang/Object.class with a jar that lists the running JRE's packages.
package com.telsaria.studio.host;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class GwtCompileClassLoader extends URLClassLoader {
    private static final String OBJECT_CLASS = "java/lang/Object.class";

    private URL jreIndex;

    public GwtCompileClassLoader(ClassLoader parent) {
        super(classPath(), parent);
    }

    private static URL[] classPath() {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            try {
                urls.add(new File(entry).toURI().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(entry, e);
            }
        }
        return urls.toArray(new URL[0]);
    }

    @Override
    public URL getResource(String name) {
        return OBJECT_CLASS.equals(name) ? jreIndex() : super.getResource(name);
    }

    private synchronized URL jreIndex() {
        if (jreIndex == null) {
            try {
                Path jar = Files.createTempFile("jre-packages", ".jar");
                jar.toFile().deleteOnExit();
                try (OutputStream out = Files.newOutputStream(jar); JarOutputStream index = new JarOutputStream(out)) {
                    index.putNextEntry(new JarEntry(OBJECT_CLASS));
                    for (Module module : ModuleLayer.boot().modules()) {
                        for (String pkg : module.getPackages()) {
                            if (!pkg.equals("java.lang")) {
                                index.putNextEntry(new JarEntry(pkg.replace('.', '/') + "/package-info.class"));
                            }
                        }
                    }
                }
                jreIndex = new URL("jar:" + jar.toUri() + "!/" + OBJECT_CLASS);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return jreIndex;
    }
}
