/*
 * Works out, for one kind of configuration file, which files are loaded before which others. For
 * every application context it reads the file list from up to two properties, splits it into paths
 * and resolves each file's includes recursively. Each chain is an ordered, duplicate-free list of
 * paths where a file's includes come before it. The chains are then turned into ordered pairs
 * (earlier, later) for FileChainContext. One LoadContext is shared by all contexts in a call, so
 * each path is resolved once per call.
 */
package com.telsaria.studio.backend.metadata.context;

import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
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

public class FileChainServiceImpl extends FileChainService {

    private final SearchHelper searchHelper;
    private final ApplicationContextService appContextService;

    public FileChainServiceImpl(SearchHelper searchHelper, ApplicationContextService appContextService) {
        this.searchHelper = searchHelper;
        this.appContextService = appContextService;
    }

    @Override
    public FileChainContext gatherChainContext(ConfigurationFileKind kind) {
        // One chain per property value found, in context order.
        final List<List<String>> chains = new ArrayList<>();
        final LoadContext context = new LoadContext(kind);

        final List<ApplicationContext> contextList = appContextService.getAllContexts();
        for (ApplicationContext appContext : contextList) {
            // Only some kinds name this property; when the kind returns null, this lookup is
            // skipped.
            String configPropertyInWebXml = kind.getConfigPropertyInWebXml();
            if (configPropertyInWebXml != null) {
                String config = appContextService.getAppPropertyValue(appContext, configPropertyInWebXml);
                if (config != null) {
                    chains.add(loadChain(config, context));
                }
            }

            String configAppPropertyValue = appContextService.resolveAppProperty(appContext, kind.getAppPropertyName());
            if (configAppPropertyValue != null) {
                chains.add(loadChain(configAppPropertyValue, context));
            }
        }

        final Set<Pair<String, String>> chainSet = convertChainsToSet(chains);
        return new FileChainContext(chainSet, searchHelper);
    }

    /**
     * A LinkedHashSet keeps the first place of each path and drops repeats. With files "a b",
     * where a includes c and b includes c, the chain is [c, a, b]. Files that are not found or not
     * of the right kind are left out.
     */
    private List<String> loadChain(String configValue, LoadContext context) {
        String[] files = NamingUtil.splitListOfFiles(configValue);
        LinkedHashSet<String> chain = new LinkedHashSet<>();
        for (String file : files) {
            FileWithIncludes regularFile = processConfigurationFile(file, context);
            if (regularFile != null) {
                chain.addAll(regularFile.includes);
                chain.add(regularFile.path);
            }
        }
        return new ArrayList<>(chain);
    }

    @Nullable
    private FileWithIncludes processConfigurationFile(String path, LoadContext context) {
        // The normalized path is the memo key, so each path is resolved once per LoadContext and
        // every later request gets the same object.
        path = NamingUtil.normalizePath(path);
        FileWithIncludes result = context.map.get(path);
        if (result != null) {
            return result;
        }
        // A missing or unaccepted file returns null without a map entry, so it is searched for
        // again if it is named again.
        XmlFile file = searchHelper.findFile(path, XmlFile.class, true);
        if (file == null) {
            return null;
        }
        if (!context.kind.isAcceptable(file)) {
            return null;
        }
        result = new FileWithIncludes();
        result.path = path;
        // registered before recursing so that include cycles terminate
        context.map.put(path, result);
        List<String> includeFileNames = context.kind.getIncludedFileNames(file);
        for (String includeFileName : includeFileNames) {
            FileWithIncludes includedFile = processConfigurationFile(includeFileName, context);
            if (includedFile == null) {
                continue;
            }
            // Includes are flattened: the direct include's own includes go first, as they load
            // before it, then the include itself. If a includes b and b includes c, a's includes
            // become [c, b].
            result.includes.addAll(includedFile.includes);
            result.includes.add(includedFile.path);
        }
        return result;
    }

    /**
     * Every pair (i, j) with i before j in a chain becomes one entry, so [x, y, z] gives (x, y),
     * (x, z) and (y, z). A chain with fewer than two paths adds nothing, and pairs repeated across
     * chains are kept once.
     */
    private Set<Pair<String, String>> convertChainsToSet(List<List<String>> chains) {
        final Set<Pair<String, String>> result = new HashSet<>(100);
        for (List<String> chain : chains) {
            for (int i = 0; i < chain.size() - 1; i++) {
                for (int j = i + 1; j < chain.size(); j++) {
                    String a = chain.get(i);
                    String b = chain.get(j);
                    result.add(new Pair<>(a, b));
                }
            }
        }

        return result;
    }

    /**
     * A resolved file: its normalized path and the flattened paths it includes, in load order.
     */
    private static class FileWithIncludes {
        public String path;
        public List<String> includes = new ArrayList<>();
    }

    private static class LoadContext {
        public final ConfigurationFileKind kind;

        /**
         * Memo of resolved files, keyed by normalized path.
         */
        public Map<String, FileWithIncludes> map = new HashMap<String, FileWithIncludes>();

        public LoadContext(ConfigurationFileKind kind) {
            this.kind = kind;
        }
    }
}
