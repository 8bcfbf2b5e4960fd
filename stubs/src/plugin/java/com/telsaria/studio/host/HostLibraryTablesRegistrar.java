// Part of the host stand-in (PluginHost): the IDE's application service of library tables. A project's
// table holds the project libraries that the IDE keeps in the folder's .idea/libraries/*.xml, each with
// the roots of its CLASSES and SOURCES.
package com.telsaria.studio.host;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class HostLibraryTablesRegistrar extends LibraryTablesRegistrar {
    @NotNull
    @Override
    public LibraryTable getLibraryTable(@NotNull Project project) {
        List<Library> libraries = new ArrayList<>();
        File[] files = new File(project.getBasePath(), ".idea/libraries").listFiles((dir, name) -> name.endsWith(".xml"));
        for (File file : files == null ? new File[0] : files) {
            try {
                NodeList found = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                        .getElementsByTagName("library");
                for (int i = 0; i < found.getLength(); i++) {
                    libraries.add(new HostLibrary((Element) found.item(i), project.getBasePath()));
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        return () -> libraries.toArray(new Library[0]);
    }

    private static class HostLibrary implements Library {
        private final Element library;
        private final String projectDir;

        HostLibrary(Element library, String projectDir) {
            this.library = library;
            this.projectDir = projectDir;
        }

        @Override
        public String getName() {
            return library.getAttribute("name");
        }

        @NotNull
        @Override
        public String[] getUrls(@NotNull OrderRootType rootType) {
            List<String> urls = new ArrayList<>();
            NodeList kinds = library.getElementsByTagName(rootType.name());
            for (int i = 0; i < kinds.getLength(); i++) {
                NodeList roots = ((Element) kinds.item(i)).getElementsByTagName("root");
                for (int j = 0; j < roots.getLength(); j++) {
                    // Only $PROJECT_DIR$ is expanded; the IDE also expands macros such as
                    // $USER_HOME$, so a root using one finds no file and getFiles drops it.
                    urls.add(((Element) roots.item(j)).getAttribute("url").replace("$PROJECT_DIR$", projectDir));
                }
            }
            return urls.toArray(new String[0]);
        }

        @NotNull
        @Override
        public VirtualFile[] getFiles(@NotNull OrderRootType rootType) {
            List<VirtualFile> files = new ArrayList<>();
            for (String url : getUrls(rootType)) {
                files.add(VirtualFileManager.getInstance().findFileByUrl(url));
            }
            files.removeIf(Objects::isNull);
            return files.toArray(new VirtualFile[0]);
        }
    }
}
