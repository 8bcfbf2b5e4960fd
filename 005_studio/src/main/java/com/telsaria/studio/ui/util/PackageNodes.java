/*
 * Builds a package tree by splitting each file's reference on '/', making one node per part and
 * attaching the file to the node of its last part. With ignoreLastPathPart that final part is
 * dropped, and files left with a single part are kept apart as root files. compact then merges
 * chains of file-less single-child packages, and rootParent is set on each root. Further addNodes
 * calls add to the same roots and root files.
 */
package com.telsaria.studio.ui.util;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.telsaria.studio.common.model.SourceFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public class PackageNodes<F extends SourceFile> {

    private List<PackageNode<F>> roots = new ArrayList<>();
    private List<F> rootFiles = new ArrayList<>();

    public PackageNodes(Collection<F> sourceFiles, boolean ignoreLastPathPart, boolean compact) {
        addNodes(sourceFiles, ignoreLastPathPart, compact, null);
    }

    public PackageNodes(Collection<F> sourceFiles, boolean ignoreLastPathPart, boolean compact, Object rootParent) {
        addNodes(sourceFiles, ignoreLastPathPart, compact, rootParent);
    }

    public void addNodes(Collection<F> sourceFiles, boolean ignoreLastPathPart, boolean compact,
                        @Nullable Object rootParent) {
        for (F file : sourceFiles) {
            String path = file.getReference();
            // Empty parts and surrounding blanks are removed, so "/com//telsaria/" gives [com,
            // telsaria].
            List<String> parts = Lists.newArrayList(Splitter.on('/').omitEmptyStrings().trimResults().split(path));
            if (ignoreLastPathPart) {
                if (parts.size() <= 1) {
                    rootFiles.add(file);
                    continue;
                }
                parts = parts.subList(0, parts.size() - 1);
            }
            // For "com/telsaria/A.java" with ignoreLastPathPart, parts are [com, telsaria], and
            // the file lands in the telsaria node under com.
            addNode(roots, parts, null, file);
        }

        if (compact) {
            List<PackageNode<F>> nodes = new ArrayList<>();
            for (PackageNode<F> root : roots) {
                nodes.add(compactNode(root));
            }
            roots = nodes;
        }

        if (rootParent != null) {
            for (PackageNode node : roots) {
                node.setRootParent(rootParent);
            }
        }
    }

    /**
     * Walks down one level per path part, reusing a same-named node or creating it, then recurses
     * into its children. parts must hold at least one name.
     */
    private void addNode(List<PackageNode<F>> nodes, List<String> parts, @Nullable PackageNode<F> parent, F file) {
        String first = parts.get(0);
        PackageNode<F> node = null;
        for (PackageNode<F> n : nodes) {
            if (n.getName().equals(first)) {
                node = n;
                break;
            }
        }

        if (node == null) {
            node = new PackageNode<>(first, parent);
            // At a nested level the list passed in is the parent's child list, so both branches
            // add the new node to the list being searched.
            if (parent != null) {
                parent.getNodes().add(node);
            } else {
                nodes.add(node);
            }
        }

        if (parts.size() > 1) {
            addNode(node.getNodes(), parts.subList(1, parts.size()), node, file);
        } else {
            node.getFiles().add(file);
        }
    }

    private PackageNode<F> compactNode(PackageNode<F> srcNode) {
        if (srcNode.getNodes().isEmpty())
            return srcNode;

        // A package with no files and exactly one subpackage is merged with it under a dotted
        // name. For example, com → telsaria → studio becomes "com.telsaria.studio". The recursion
        // collapses the whole chain.
        if (srcNode.getFiles().isEmpty() && srcNode.getNodes().size() == 1) {
            PackageNode<F> child = srcNode.getNodes().get(0);
            // The merged node takes the outer package's parent, and the grandchildren are
            // re-pointed to it.
            PackageNode<F> node = new PackageNode<>(srcNode.getName() + "." + child.getName(), srcNode.getParent());
            for (PackageNode<F> n : child.getNodes()) {
                n.setParent(node);
            }
            node.getNodes().addAll(child.getNodes());
            node.getFiles().addAll(child.getFiles());

            return compactNode(node);

        } else {
            // Children are compacted from a copy and put back in their original order, since each
            // may be replaced by a merged node.
            List<PackageNode<F>> children = new ArrayList<>(srcNode.getNodes());
            srcNode.getNodes().clear();
            for (PackageNode<F> child : children) {
                PackageNode<F> node = compactNode(child);
                srcNode.getNodes().add(node);
            }
            return srcNode;
        }
    }

    public List<PackageNode<F>> getRoots() {
        return roots;
    }

    public List<F> getRootFiles() {
        return rootFiles;
    }
}
