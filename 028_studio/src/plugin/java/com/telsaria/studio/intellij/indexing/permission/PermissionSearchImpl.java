/*
 * Resolves a permission or category id to its XML elements. findPermissions opens a read action,
 * and doFindPermissions asks PermissionIndex for the files that hold the id as a key. Each file is
 * rechecked through PSI, and the specific section of each accepted file is walked, with matching
 * items passed to the caller's processor. A processor that returns false stops the walk at once,
 * across tags and across files.
 */
package com.telsaria.studio.intellij.indexing.permission;

import com.telsaria.studio.intellij.metadata.permissions.CubaPermissions;
import com.telsaria.studio.intellij.metadata.permissions.PermissionItem;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.IndexNotReadyException;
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

import org.apache.commons.lang.StringUtils;

public class PermissionSearchImpl extends PermissionSearch {

    static final Logger LOGGER = Logger.getInstance(PermissionSearchImpl.class);

    private final FileBasedIndex fileBasedIndex;
    private final Project project;

    public PermissionSearchImpl(FileBasedIndex fileBasedIndex, Project project) {
        this.fileBasedIndex = fileBasedIndex;
        this.project = project;
    }

    @Override
    public void findPermissions(final String id, final Processor<PermissionItem> processor) {
        // Null or empty ids return without touching the index.
        if (StringUtils.isEmpty(id)) {
            return;
        }
        // PSI and index reads need read access. If the indexes are not ready, the exception is
        // logged and the processor receives nothing.
        ApplicationManager.getApplication().runReadAction(new Runnable() {
            @Override
            public void run() {
                try {
                    doFindPermissions(id, processor);
                } catch (IndexNotReadyException e) {
                    LOGGER.warn("IndexNotReady on PermissionSearchImpl.findPermissions", e);
                }
            }
        });
    }

    final void doFindPermissions(final String id, final Processor<PermissionItem> processor) {
        final GlobalSearchScope scope = GlobalSearchScope.allScope(project);
        final PsiManager psiManager = PsiManager.getInstance(project);

        // Each file yields every category and permission it holds, so this wrapper forwards only
        // items whose id equals the one requested. It returns true for the others so the walk
        // continues, and items without an id attribute never match.
        Processor<PermissionItem> idProcessor = new Processor<PermissionItem>() {
            @Override
            public boolean process(PermissionItem item) {
                if (id.equals(item.id)) {
                    return processor.process(item);
                }
                return true;
            }
        };
        // The index is built from raw text, so a hit only means the id appears somewhere in the
        // file. The checks below confirm the file is a valid XML permissions file before walking
        // it.
        Collection<VirtualFile> files = fileBasedIndex.getContainingFiles(PermissionIndex.NAME, id, scope);
        for (VirtualFile file : files) {
            if (!file.isValid()) {
                continue;
            }
            PsiFile psiFile = psiManager.findFile(file);
            if (!(psiFile instanceof XmlFile)) {
                continue;
            }
            XmlFile xmlFile = (XmlFile) psiFile;
            if (!CubaPermissions.isPermissionsFile(xmlFile)) {
                continue;
            }
            boolean res = processPermissionsFile(xmlFile, idProcessor);
            if (!res) {
                return;
            }
        }
    }

    /**
     * A missing root or a missing specific subtag leaves nothing to visit and returns true, so the
     * remaining files are still searched. Only the first specific subtag is read.
     */
    private boolean processPermissionsFile(XmlFile file, Processor<PermissionItem> processor) {
        XmlTag rootTag = file.getRootTag();
        if (rootTag == null) {
            return true;
        }
        XmlTag specificTag = rootTag.findFirstSubTag("specific");
        if (specificTag == null) {
            return true;
        }
        return visitTagChildren(specificTag, processor);
    }

    private boolean visitTagChildren(XmlTag parentTag, Processor<PermissionItem> processor) {
        // Walks child tags depth-first. Each category or permission is offered to the processor,
        // and only categories are descended into, so tags nested under a permission are skipped.
        // Example: specific > category a > permission b yields a, then b.
        for (XmlTag tag : parentTag.getSubTags()) {
            String tagName = tag.getName();
            String id = tag.getAttributeValue("id");
            PermissionItem.Type type = null;
            if ("category".equals(tagName)) {
                type = PermissionItem.Type.CATEGORY;
            } else if ("permission".equals(tagName)) {
                type = PermissionItem.Type.PERMISSION;
            }
            if (type != null) {
                boolean res = processor.process(new PermissionItem(type, id, tag));
                if (!res) {
                    return false;
                }
            }
            // A false result from the nested walk is passed up through every level.
            if (type == PermissionItem.Type.CATEGORY) {
                boolean res = visitTagChildren(tag, processor);
                if (!res) {
                    return false;
                }
            }
        }
        return true;
    }
}
