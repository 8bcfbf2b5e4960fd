/*
 * Finds menu items declared in menu XML files, either by matching an id or across every indexed
 * menu file in a scope. Both public entry points run their search in a read action and feed
 * results to a Processor; a false return from the processor stops the walk at once. findById reads
 * config files located through SearchHelper, while processMenuItems draws files from MenuIndex,
 * and both share processMenuFile and its recursive tag walk.
 */
package com.telsaria.studio.intellij.indexing.menu;

import com.telsaria.studio.backend.model.menu.CubaMenus;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.metadata.menu.MenuItem;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MenuSearchImpl extends MenuSearch {
    private final Project project;

    public MenuSearchImpl(Project project) {
        this.project = project;
    }

    @Override
    public void findById(String id, Processor<MenuItem> processor) {
        // A null or empty id returns without searching or calling the processor.
        if (StringUtils.isNotEmpty(id)) {
            ReadAction.run(() -> doFindMenuItems(id, processor));
        }
    }

    @Override
    public void processMenuItems(GlobalSearchScope scope, Processor<MenuItem> processor) {
        ReadAction.run(() -> doProcessMenuItems(scope, processor));
    }

    private void doFindMenuItems(String searchId, Processor<MenuItem> processor) {
        // Wraps the caller's processor so only items whose id or screen attribute equals searchId
        // reach it; non-matching items return true to keep walking.
        Processor<MenuItem> itemProcessor = item -> {
            if (searchId.equals(item.id) || searchId.equals(item.tag.getAttributeValue("screen"))) {
                return processor.process(item);
            }
            return true;
        };

        Collection<XmlFile> menuFiles = SearchHelper.getInstance(project).findXmlConfigFiles(
                CubaModule.WEB.getMain(project), "cuba.menuConfig", true);

        for (XmlFile menuFile : menuFiles) {
            // Invalid files and XML that CubaMenus does not recognise as a menu are skipped
            // without stopping the loop.
            if (!menuFile.isValid() || !CubaMenus.isMenuFile(menuFile))
                continue;

            if (!processMenuFile(menuFile, itemProcessor)) {
                break;
            }
        }
    }

    private void doProcessMenuItems(GlobalSearchScope scope, Processor<MenuItem> processor) {
        PsiManager psiManager = PsiManager.getInstance(project);
        Set<String> compiledNames = new HashSet<>();
        final Processor<VirtualFile> localTasksProcessor = new Processor<VirtualFile>() {
            @Override
            public boolean process(final VirtualFile virtualFile) {
                if (!virtualFile.isValid()) return true;
                // A file can be returned under several index keys; the URL set makes each file
                // processed once per call.
                if (!compiledNames.add(virtualFile.getUrl())) return true;
                final PsiFile valueFile = psiManager.findFile(virtualFile);
                if (!(valueFile instanceof XmlFile)) return true;
                XmlFile xmlFile = (XmlFile) valueFile;
                if (!CubaMenus.isMenuFile(xmlFile)) return true;

                return processMenuFile(xmlFile, processor);
            }
        };

        FileBasedIndex index = FileBasedIndex.getInstance();
        Collection<String> classNames = index.getAllKeys(MenuIndex.NAME, project);
        for (final String className : classNames) {
            for (final VirtualFile vFile : index.getContainingFiles(MenuIndex.NAME, className, scope)) {
                // A false result from the caller's processor stops both loops.
                if (!localTasksProcessor.process(vFile)) {
                    return;
                }
            }
        }
    }

    final boolean processMenuFile(XmlFile xmlFile, Processor<MenuItem> processor) {
        XmlTag rootTag = xmlFile.getRootTag();
        // A file without a root tag yields nothing but counts as success.
        if (rootTag == null) return true;

        return visitTagChildren(xmlFile, rootTag, processor);
    }

    private boolean visitTagChildren(XmlFile xmlFile, XmlTag rootTag, Processor<MenuItem> processor) {
        // Walks children in document order, reporting a tag before its nested items; for example,
        // menu a containing item b and an item with id "-" yields MENU a, ITEM b, SEPARATOR.
        for (XmlTag tag : rootTag.getSubTags()) {
            String tagName = tag.getName();
            String id = tag.getAttributeValue("id");

            MenuItem.Type type = null;
            if ("menu".equals(tagName)) {
                type = MenuItem.Type.MENU;
            } else if ("item".equals(tagName)) {
                if ("-".equals(id)) {
                    type = MenuItem.Type.SEPARATOR;
                } else {
                    type = MenuItem.Type.ITEM;
                }
            }

            if (type != null) {
                if (!processor.process(new MenuItem(type, id, xmlFile, tag))) {
                    return false;
                }
            }

            // Only menu tags are descended into, so children of item tags or of unrecognised tags
            // are never visited.
            if (type == MenuItem.Type.MENU) {
                if (!visitTagChildren(xmlFile, tag, processor)) {
                    return false;
                }
            }
        }

        return true;
    }

}
