/*
 * Discovers plugins at startup and indexes what they contribute. init first reads the built-in
 * extension point list from a classpath resource. It then loads plugin descriptors, either from
 * the source tree when the pluginRunFromIde property is "true", or from the jars and dynamic
 * plugin folders in the plugins and legacy plugins folders. Each plugin's extensions are appended
 * to their matching points, and its components stay on the plugin. Later,
 * registerExtensionsInContainer puts one scope's components and extension classes into a
 * container, and getExtensionBeans resolves extension instances through a bean provider.
 */
package com.telsaria.studio.backend.plugin;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.telsaria.studio.backend.plugin.dynamic.DynamicUiComponentLoader;
import com.telsaria.studio.common.BeanProvider;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioXml;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import net.sf.practicalxml.DomUtil;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.Parameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PluginsRepository {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Filled in load order; getPlugins returns this list itself rather than a copy.
     */
    private List<Plugin> plugins = new ArrayList<>();

    /**
     * Must be filled before any plugin loads, because extension tags and dynamic plugin types are
     * matched against these names.
     */
    private List<ExtensionPoint> extensionPoints = new ArrayList<>();

    private DynamicUiComponentLoader dynamicUiComponentLoader;

    /**
     * One Groovy class loader, parented to this class's loader, shared by every dynamic plugin
     * load and exposed through the getter at the end.
     */
    private GroovyClassLoader dynamicPluginsClassLoader;

    public PluginsRepository(DynamicUiComponentLoader dynamicUiComponentLoader) {
        this.dynamicUiComponentLoader = dynamicUiComponentLoader;
        this.dynamicPluginsClassLoader = new GroovyClassLoader(this.getClass().getClassLoader());
    }

    @PostConstruct
    public void init() {
        // Extension points must come first, because loadPlugin drops any extension whose tag names
        // no known point.
        loadExtensionPoints();
        loadPlugins();
    }

    public void loadPlugins() {
        // In IDE mode only the descriptor in the working directory's source resources is read, and
        // no plugin folder is scanned.
        if ("true".equals(System.getProperty("pluginRunFromIde"))) {
            log.debug("Plugin run from IDE");
            Path descriptorPath = getPluginDescriptorPathInPluginProject();
            if (descriptorPath != null && Files.exists(descriptorPath)) {
                Plugin plugin = loadPlugin(descriptorPath, null);
                if (plugin != null) {
                    plugins.add(plugin);
                }
            }
        } else {
            Path pluginsFolderPath = Studio.getPluginsPath();
            if (Files.exists(pluginsFolderPath)) {
                _loadPlugins(pluginsFolderPath);
            }

            // Both folders are scanned. A plugin whose id is already loaded is skipped in
            // loadPlugin.
            Path legacyPluginsPath = Studio.getLegacyPluginsPath();
            if (Files.exists(legacyPluginsPath)) {
                _loadPlugins(legacyPluginsPath);
            }
        }
    }

    /**
     * Makes two passes over the folder. First, each *.jar is opened as a zip file system and its
     * META-INF/plugin.xml is loaded. Then each subdirectory that holds an extension-config.xml is
     * loaded as a dynamic plugin. A failing jar or folder is logged and the loop moves on, so one
     * bad plugin does not stop the rest.
     */
    protected void _loadPlugins(Path pluginsFolderPath) {
        try {
            try (DirectoryStream<Path> stream =
                         Files.newDirectoryStream(pluginsFolderPath, "*.jar")) {

                for (Path pluginJarPath : stream) {
                    // The zip file system is closed when this try ends; the Plugin keeps only the
                    // jar's path.
                    try (FileSystem jarfs = FileSystems.newFileSystem(pluginJarPath, (ClassLoader) null)) {
                        Path descriptorPath = jarfs.getPath("/META-INF/plugin.xml");
                        if (descriptorPath != null && Files.exists(descriptorPath)) {
                            Plugin plugin = loadPlugin(descriptorPath, pluginJarPath);
                            if (plugin != null) {
                                plugins.add(plugin);
                            }
                        } else {
                            log.warn("plugin.xml not found in {}", pluginJarPath.getFileName());
                        }
                    } catch (IOException e) {
                        log.warn("plugin.xml not found in {}", pluginJarPath.getFileName());
                    }
                }
            }
        } catch (IOException e) {
            log.error("Error while loading plugins", e);
        }

        try {
            // This pass lists every entry, not just jars; plain files and folders without the
            // config file are ignored.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(pluginsFolderPath)) {
                for (Path path : stream) {
                    if (Files.isDirectory(path)) {
                        Path pluginInfoPath = path.resolve("extension-config.xml");
                        if (Files.exists(pluginInfoPath)) {
                            try {
                                Plugin plugin = loadDynamicPlugin(pluginInfoPath);
                                if (plugin != null) {
                                    plugins.add(plugin);
                                }
                            } catch (Exception e) {
                                log.error("Error while loading dynamic plugin by path " + path, e);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error while loading dynamic plugins", e);
        }
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    @Nullable
    public Plugin getPlugin(String pluginId) {
        // Linear scan that returns the first plugin with an equal id; pluginId must not be null,
        // since equals is called on it.
        for (Plugin plugin : plugins) {
            if (pluginId.equals(plugin.getId())) {
                return plugin;
            }
        }
        return null;
    }

    private Path getPluginDescriptorPathInPluginProject() {
        // Resolved against the user.dir property, which is the JVM's working directory, so IDE
        // mode expects to be started from the plugin project's root.
        return Paths.get(
                System.getProperty("user.dir"),
                "src", "main", "resources", "META-INF", "plugin.xml");
    }

    /**
     * Parses one plugin.xml into a Plugin. It returns null when the id is already loaded or when
     * any exception reaches the outer catch. An extension is logged and skipped when its tag names
     * no known point, its class is missing or it does not implement the point's interface. A
     * component entry that throws aborts the whole plugin instead.
     */
    protected Plugin loadPlugin(Path pluginXmlDescriptorPath, Path pluginJarPath) {
        try {
            byte[] bytes = Files.readAllBytes(pluginXmlDescriptorPath);
            // Decoded as UTF-8, like extension-points.xml.
            Document document = StudioXml.parse(new String(bytes, "UTF-8"));
            Element pluginEl = document.getDocumentElement();

            Element nameEl = DomUtil.getChild(pluginEl, "name");
            String name = nameEl != null ? nameEl.getTextContent() : "";

            Element idEl = DomUtil.getChild(pluginEl, "id");
            String id = idEl != null ? idEl.getTextContent() : "";
            // This check runs before anything is built, so a skipped duplicate has no side
            // effects. An empty id bypasses it, so any number of plugins without an id can load.
            // For example, if both folders hold a jar with id a, the copy in the plugins folder is
            // kept, because that folder is scanned first.
            if (!id.isEmpty() && getPlugin(id) != null) {
                log.warn("Plugin {} is already loaded, skipping {}", id, pluginXmlDescriptorPath);
                return null;
            }

            Element versionEl = DomUtil.getChild(pluginEl, "version");
            String version = versionEl != null ? versionEl.getTextContent() : "";

            Element vendorEl = DomUtil.getChild(pluginEl, "vendor");
            String vendor = vendorEl != null ? vendorEl.getTextContent() : "";

            // jarPath is null in IDE mode.
            Plugin plugin = new Plugin(id, name, version, vendor, pluginJarPath);

            Element extensionsEl = DomUtil.getChild(pluginEl, "extensions");
            if (extensionsEl != null) {
                // Each child's tag name is taken as the extension point name, and its class
                // attribute as the implementing class.
                for (Element extensionEl : DomUtil.getChildren(extensionsEl)) {
                    String className = extensionEl.getAttribute("class");
                    String tagName = extensionEl.getTagName();

                    ExtensionPoint extensionPoint = getExtensionPoint(tagName);
                    if (extensionPoint == null) {
                        log.warn("No extension point with name {} is declared in studio", tagName);
                        continue;
                    }
                    try {
                        // Resolved through this class's own loader, so the class must already be
                        // visible there; this method does not add the jar to any class loader.
                        Class implClass = Class.forName(className);
                        if (!extensionPoint.getIntf().isAssignableFrom(implClass)) {
                            log.error("Class {} of extension point {} in plugin {} should implement interface {}. " +
                                            "Extension is not loaded",
                                    implClass.getName(), tagName, name, extensionPoint.getIntf().getName());
                            continue;
                        }
                        Extension extension = new Extension(extensionPoint, plugin, implClass);
                        // Added to its point only once the whole descriptor has loaded, below.
                        plugin.getExtensions().add(extension);
                    } catch (ClassNotFoundException e) {
                        log.error("Class {} not found. Extension is not added to repository", className);
                    }
                }
            }

            Element componentsEl = DomUtil.getChild(pluginEl, "components");
            if (componentsEl != null) {
                for (Element componentEl : DomUtil.getChildren(componentsEl)) {
                    String className = componentEl.getAttribute("class");
                    String key = componentEl.getAttribute("key");
                    // A missing or empty key attribute makes the component register under its own
                    // class.
                    if (Strings.isNullOrEmpty(key)) {
                        key = className;
                    }
                    // The scope text must name an ExtensionPointScope constant exactly; any other
                    // text makes valueOf throw, and the whole plugin is dropped.
                    String scope = componentEl.getAttribute("scope");
                    PluginComponent pluginComponent = new PluginComponent(Class.forName(key),
                            Class.forName(className), ExtensionPointScope.valueOf(scope));
                    plugin.getComponents().add(pluginComponent);
                }
            }

            // This step comes last, so a component entry that throws discards the plugin without
            // leaving any of its extensions on a point.
            for (Extension extension : plugin.getExtensions()) {
                extension.getExtensionPoint().getExtensions().add(extension);
            }

            return plugin;
        } catch (Exception e) {
            log.error("Error while loading plugins", e);
            return null;
        }
    }

    @Nullable
    protected Plugin loadDynamicPlugin(Path pluginInfoPath) {
        Document document = StudioXml.parse(pluginInfoPath);
        Element documentElement = document.getDocumentElement();

        Plugin plugin = null;
        switch (documentElement.getTagName()) {
            case "uiComponent": {
                String extensionPointName = "uiComponent";
                ExtensionPoint extensionPoint = getExtensionPoint(extensionPointName);
                if (extensionPoint == null) {
                    log.warn("No extension point with name {} is declared in studio", extensionPointName);
                }
                plugin = dynamicUiComponentLoader.loadPlugin(documentElement, pluginInfoPath, extensionPoint,
                        dynamicPluginsClassLoader);
                break;
            }
            default: {
                log.error("Unknown extension type {} in dynamic plugin {}", documentElement.getTagName(),
                        pluginInfoPath.toString());
                break;
            }
        }

        return plugin;
    }

    /**
     * Builds extensionPoints from the extension-point children of the bundled descriptor's root.
     * An entry whose interface class is missing is logged and skipped, but unknown scope text
     * throws out of this method. The list is never cleared, so calling this again appends
     * duplicates.
     */
    public void loadExtensionPoints() {
        String descriptorContent = getExtensionPointsDescriptorContent();
        Document document = StudioXml.parse(descriptorContent);

        List<Element> elementList = DomUtil.getChildren(document.getDocumentElement(), "extension-point");
        for (Element epEl : elementList) {
            String name = epEl.getAttribute("name");
            String interfaceName = epEl.getAttribute("interface");
            try {
                Class implInterface = Class.forName(interfaceName);
                String scope = epEl.getAttribute("scope");
                ExtensionPoint extensionPoint = new ExtensionPoint(name, implInterface, ExtensionPointScope.valueOf(scope));
                extensionPoints.add(extensionPoint);
            } catch (ClassNotFoundException e) {
                log.error("Class {} not found. Extension point {} is not added to repository", interfaceName, name);
            }
        }
    }

    public List<ExtensionPoint> getExtensionPoints() {
        return extensionPoints;
    }

    @Nullable
    public ExtensionPoint getExtensionPoint(String name) {
        for (ExtensionPoint extensionPoint : extensionPoints) {
            if (name.equals(extensionPoint.getName())) {
                return extensionPoint;
            }
        }
        return null;
    }

    /**
     * Returns a new list in declaration order; the points in it are the same shared objects.
     */
    public List<ExtensionPoint> getExtensionPoints(ExtensionPointScope scope) {
        List<ExtensionPoint> result = new ArrayList<>();
        for (ExtensionPoint extensionPoint : extensionPoints) {
            if (extensionPoint.getScope() == scope) {
                result.add(extensionPoint);
            }
        }
        return result;
    }

    /**
     * Resolves one bean per extension, in the order the extensions were attached. An unknown point
     * gives an empty list and a warning, never null.
     */
    public List getExtensionBeans(BeanProvider beanProvider, String extensionPointName) {
        List<Object> result = new ArrayList<>();
        ExtensionPoint extensionPoint = getExtensionPoint(extensionPointName);
        if (extensionPoint != null) {
            List<Extension> extensions = extensionPoint.getExtensions();
            for (Extension extension : extensions) {
                Object extensionBean = beanProvider.getBean(extension.getImplClass());
                result.add(extensionBean);
            }
        } else {
            log.warn("Attempt to get extensions for non-existing extension point {}", extensionPointName);
        }

        return result;
    }

    /**
     * The bundled descriptor is read from the classpath and decoded as UTF-8. A read error becomes
     * an unchecked exception, which makes init fail.
     */
    protected String getExtensionPointsDescriptorContent() {
        try {
            try (InputStream is = getClass().getResourceAsStream("/com/telsaria/studio/backend/plugin/extension-points.xml")) {
                final byte[] bytes = ByteStreams.toByteArray(is);
                return new String(bytes, "UTF-8");
            }
        } catch (IOException e) {
            throw new RuntimeException("extension-points.xml not found", e);
        }
    }

    /**
     * Registers components before the extension classes of points with this scope. Each
     * registration first removes any entry under the same key, so calling this again on the same
     * container replaces entries rather than duplicating them. It also lets a plugin component
     * take over a key already in the container.
     */
    public void registerExtensionsInContainer(ExtensionPointScope scope, MutablePicoContainer pico) {
        for (Plugin plugin : plugins) {
            for (PluginComponent component : plugin.getComponents()) {
                if (component.getScope() == scope) {
                    pico.removeComponent(component.getKey());
                    pico.addComponent(component.getKey(), component.getImplClass(), new Parameter[]{});
                }
            }
        }

        List<ExtensionPoint> extensionPoints = getExtensionPoints(scope);
        for (ExtensionPoint extensionPoint : extensionPoints) {
            for (Extension extension : extensionPoint.getExtensions()) {
                // Extensions are keyed by their own implementation class.
                pico.removeComponent(extension.getImplClass());
                pico.addComponent(extension.getImplClass());
            }
        }
    }


    /**
     * Returns the same instance that every dynamic plugin load received.
     */
    public GroovyClassLoader getDynamicPluginsClassLoader() {
        return dynamicPluginsClassLoader;
    }
}
