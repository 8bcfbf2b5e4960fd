/*
 * Keeps a bounded set of recent search items and turns them into a Vaadin container for display,
 * checking each item against the current project's metadata. Items go into the cache through
 * indexItem; createContainer prunes the cache and copies what is left into a fresh
 * BeanItemContainer. The cache receives this object at construction, and matches decides, per item
 * type, whether the element an item points to still exists in the project.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.vaadin.data.util.BeanItemContainer;

public class SearchResults {

    /**
     * Passed to the cache as its capacity when it is built in the constructor.
     */
    public static final int DEFAULT_PAGE_SIZE = 10;

    private RecentSearchItems resultCache;
    private com.telsaria.studio.common.model.Project metadataRegistry;

    public SearchResults(Project metadataRegistry) {
        this.metadataRegistry = metadataRegistry;

        // The cache gets a reference to this object as well as the size, so it can call back into
        // matches.
        this.resultCache = new RecentSearchItems(this, DEFAULT_PAGE_SIZE);
    }

    public void indexItem(SearchItem item) {
        resultCache.addRecent(item);
    }

    /**
     * A new container is built on every call, so callers never share one between refreshes.
     */
    public BeanItemContainer<SearchItem> createContainer() {
        BeanItemContainer<SearchItem> searchResults = new BeanItemContainer<>(SearchItem.class);
        // Pruning runs before the copy, so the container holds only what the cache keeps after
        // pruning.
        resultCache.pruneInaccessible();
        resultCache.forEachRecent(searchResults::addItem);

        return searchResults;
    }

    /**
     * Returns true when the element an item refers to can still be resolved in the project
     * registry. item.getType() must not be null, because a switch on a null enum throws
     * NullPointerException. Types without a case, and cases whose lookup fails, fall through to
     * the final false.
     */
    final boolean matches(SearchItem item) {
        switch (item.getType()) {
            case ENTITY: {
                if (metadataRegistry.findEntity(item.getId()) != null) {
                    return true;
                }
                break;
            }
            case ENTITY_LISTENER: {
                if (metadataRegistry.findEntityListener(item.getId()) != null) {
                    return true;
                }
                break;
            }
            case TRANSACTION_LISTENER: {
                if (metadataRegistry.findTransactionListener(item.getId()) != null) {
                    return true;
                }
                break;
            }
            case SCREEN: {
                if (metadataRegistry.findScreen(item.getId()) != null) {
                    return true;
                }
                break;
            }
            case ENUM: {
                if (metadataRegistry.findEnum(item.getId()) != null) {
                    return true;
                }
                break;
            }
            case VIEW: {
                String id = item.getId();
                if (id == null) {
                    break;
                }
                // A view id is an entity name and a view name separated by whitespace: "Customer
                // browse" splits into ["Customer", "browse"]. A lone "Customer" gives one segment,
                // and " Customer browse" gives three because of the leading empty segment, so both
                // fail.
                String[] segments = id.split("\\s+");
                if (segments.length == 2) {
                    Entity entity = metadataRegistry.findEntity(segments[0]);
                    if (entity != null && entity.findView(segments[1]) != null) {
                        return true;
                    }
                }
                break;
            }
            case SERVICES: {
                // Services match only in a core project; otherwise the lookup is skipped.
                if (!metadataRegistry.isCore()) {
                    return false;
                }
                if (metadataRegistry.findService(item.getId()) != null) {
                    return true;
                }
                break;
            }
            case MAIN_MENU: {
                // The module's runtime class is the lookup key, so any module of the same class
                // matches.
                Module module = item.getModule();
                if (module != null &&
                        metadataRegistry.findModule(module.getClass()) != null) {
                    return true;
                }
                break;
            }
            case PROJECT_PROPERTIES: {
                return true;
            }
            case DB_MANAGER: {
                if (metadataRegistry.isCore()) {
                    return true;
                }
                break;
            }
            case DEPLOYMENT_SETTINGS: {
                if (metadataRegistry.isCore()) {
                    return true;
                }
                break;
            }
            case APP_COMPONENT_DESCRIPTOR: {
                return true;
            }
            case THEME_VARIABLES: {
                if (metadataRegistry.isWebClient()) {
                    return true;
                }
                break;
            }
            case APP_PROPERTIES: {
                return true;
            }
            case POLYMER_COMPONENT: {
                if (metadataRegistry.getPolymerProject().getComponentByReference(item.getId()) != null) {
                    return true;
                }
                break;
            }
            case REST_QUERY: {
                // REST queries match only in a core project and need a non-null id.
                if (!metadataRegistry.isCore()) {
                    return false;
                }
                String id = item.getId();
                if (id == null) {
                    return false;
                }
                // Uses the same two-segment id as views: the first segment names the entity and
                // the second names the query, which is looked up for that entity.
                String[] segments = id.split("\\s+");
                if (segments.length != 2) {
                    break;
                }
                Entity entity = metadataRegistry.findEntity(segments[0]);
                if (entity != null &&
                        metadataRegistry.findRestQuery(segments[1], entity) != null) {
                    return true;
                }
                break;
            }
            case MESSAGES_PACK: {
                // A messages pack needs no registry lookup; any non-null id matches.
                if (item.getId() != null) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
}
