/*
 * Builds, for one configuration file kind, a set of ordered file pairs covering every application
 * context. For each context, a list of files is read from the kind's web.xml app property (when
 * the kind names one) and from the kind's resolved app property. Each listed file is expanded with
 * its transitive XML includes into an ordered chain, and every chain is turned into all its
 * (earlier, later) pairs. One LoadContext per gatherChainContext call caches the expansion of each
 * normalized path across all contexts. The pair set and the search helper are wrapped into a
 * FileChainContext.
 */
package com.telsaria.studio.backend.metadata.context;

import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("ALL")
public class FileChainServiceImpl extends FileChainService {

    private final SearchHelper searchHelper;
    private final ApplicationContextService appContextService;

    public FileChainServiceImpl(Project project) {
        searchHelper = SearchHelper.getInstance(project);

        appContextService = ApplicationContextService.getInstance(project);
    }

    @Override
    public FileChainContext gatherChainContext(ConfigurationFileKind fileKind) {
        List<List<String>> chains = new ArrayList<>();

        // Created once per call, not per context, so a file shared by several contexts is searched
        // and expanded only once.
        LoadContext loadContext = new LoadContext(fileKind);

        for (ApplicationContext context : appContextService.getAllContexts()) {
            // A null property name means the kind has no web.xml source, so only the app property
            // path below is tried. Both sources may add a chain for the same context.
            String fileChainFromWebXml = fileKind.getConfigPropertyInWebXml();
            if (fileChainFromWebXml != null) {
                String value = appContextService.getAppPropertyValue(context, fileChainFromWebXml);
                if (value != null) {
                    chains.add(loadChain(value, loadContext));
                }
            }

            String fileChainFromAppProperties = appContextService.resolveAppProperty(context, fileKind.getAppPropertyName());
            if (fileChainFromAppProperties != null) {
                chains.add(loadChain(fileChainFromAppProperties, loadContext));
            }
        }

        // Chains are merged only as pairs, so the order of chains and any duplicates between them
        // are lost.
        Set<Pair<String, String>> trunk = convertChainsToSet(chains);

        return new FileChainContext(trunk, searchHelper);
    }

    /**
     * Each file's includes go in before the file itself, and the LinkedHashSet keeps the first
     * position of a repeated path. For example, files a and b where a includes c give the chain
     * [c, a, b]. Files that are not found or not acceptable are left out.
     */
    private List<String> loadChain(String value, LoadContext context) {
        String[] files = NamingUtil.splitListOfFiles(value);

        LinkedHashSet<String> resultMap = new LinkedHashSet<>();

        for (String file : files) {
            FileWithIncludes fileWithIncludes = processConfigurationFile(file, context);
            if (fileWithIncludes != null) {
                resultMap.addAll(fileWithIncludes.includes);
                resultMap.add(fileWithIncludes.path);
            }
        }

        return new ArrayList<>(resultMap);
    }

    @Nullable
    private FileWithIncludes processConfigurationFile(String file, LoadContext context) {
        // The normalized path is both the cache key and the path stored in the result, so
        // spellings of one path that normalize alike share an entry.
        String normalizedPath = NamingUtil.normalizePath(file);

        FileWithIncludes fileWithIncludes = context.map.get(normalizedPath);
        if (fileWithIncludes != null) {
            return fileWithIncludes;
        }

        XmlFile xmlFile = searchHelper.findFile(normalizedPath, XmlFile.class, true);
        // Missing or unacceptable files are never cached, so they are searched again every time
        // they are listed or included.
        if (xmlFile == null) {
            return null;
        }
        if (!context.kind.isAcceptable(xmlFile)) {
            return null;
        }

        fileWithIncludes = new FileWithIncludes();
        fileWithIncludes.path = normalizedPath;

        // registered before processing includes so that cyclic includes terminate
        context.map.put(normalizedPath, fileWithIncludes);

        for (String included : context.kind.getIncludedFileNames(xmlFile)) {
            FileWithIncludes includedFileWithIncludes = processConfigurationFile(included, context);
            if (includedFileWithIncludes != null) {
                // Includes are transitive: the included file's own includes are copied too, before
                // it, as they load before it.
                fileWithIncludes.includes.addAll(includedFileWithIncludes.includes);
                fileWithIncludes.includes.add(includedFileWithIncludes.path);
            }
        }

        return fileWithIncludes;
    }

    /**
     * Each chain of n entries gives n(n-1)/2 pairs (chain[i], chain[j]) with i < j. For example,
     * [c, a, b] gives (c,a), (c,b) and (a,b). Chains of zero or one entry give no pairs.
     */
    private Set<Pair<String, String>> convertChainsToSet(List<List<String>> chains) {
        Set<Pair<String, String>> result = new HashSet<>(100);

        for (List<String> chain : chains) {
            for (int i = 0; i < chain.size() - 1; i++) {
                for (int j = i + 1; j < chain.size(); j++) {
                    String smaller = chain.get(i);
                    String larger = chain.get(j);

                    result.add(new Pair<>(smaller, larger));
                }
            }
        }

        return result;
    }

    /**
     * Per-call state: the kind that decides which files are accepted and how their includes are
     * read, plus the cache of expanded files keyed by normalized path.
     */
    private static class LoadContext {
        private final ConfigurationFileKind kind;
        private final Map<String, FileWithIncludes> map = new HashMap<>();

        private LoadContext(ConfigurationFileKind kind) {
            this.kind = kind;
        }
    }

    /**
     * The include set is ordered so that loadChain can copy it in load order.
     */
    private static class FileWithIncludes {
        private String path;
        private final Set<String> includes = new LinkedHashSet<>();
    }
}
