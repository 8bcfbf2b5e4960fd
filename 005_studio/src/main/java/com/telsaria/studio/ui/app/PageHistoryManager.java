/*
 * Keeps the ten most recent search items, newest first, and hands them out as a bean container
 * after dropping any that no longer point to something in the project. savePageHistoryItem feeds
 * the queue. initHistoryItems first runs checkItems, which tests each item against the current
 * project through isValidItem, so items for deleted entities, screens or views vanish from the
 * history for good.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.vaadin.data.util.BeanItemContainer;

import java.util.LinkedList;
import java.util.function.Consumer;

/**
 * Хранение последних открываемых компоненнтов
 */
public class PageHistoryManager {
    /**
     * Capacity of the history; an eleventh distinct item pushes out the oldest.
     */
    public static final int QUEUE_LENGTH = 10;

    private PageHistoryQueue pageHistoryItems;
    private Project project;

    public PageHistoryManager(Project project) {
        this.project = project;
        pageHistoryItems = new PageHistoryQueue(QUEUE_LENGTH);
    }

    public void savePageHistoryItem(SearchItem item) {
        pageHistoryItems.add(item);
    }

    /**
     * Invalid items are removed from the queue itself, not only left out of the container, and the
     * container keeps queue order, newest first.
     */
    public BeanItemContainer<SearchItem> initHistoryItems() {
        BeanItemContainer<SearchItem> searchItems = new BeanItemContainer<>(SearchItem.class);
        pageHistoryItems.checkItems();
        pageHistoryItems.forEach(searchItems::addItem);
        return searchItems;
    }

    private boolean isValidItem(SearchItem searchItem) {
        // Each type is checked against the current project: lookups by id must succeed, and some
        // types also depend on the project kind. A break leads to the final return false.
        switch (searchItem.getType()) {
            case ENTITY:
                Entity entity = project.getEntity(searchItem.getId());
                if (entity != null) {
                    return true;
                }
                break;
            case ENTITY_LISTENER:
                EntityListener entityListener = project.getEntityListener(searchItem.getId());
                if (entityListener != null) {
                    return true;
                }
                break;
            case TRANSACTION_LISTENER:
                TransactionListener transactionListener = project.getTransactionListener(searchItem.getId());
                if (transactionListener != null) {
                    return true;
                }
                break;
            case SCREEN:
                Screen screen = project.getScreen(searchItem.getId());
                if (screen != null) {
                    return true;
                }
                break;
            case ENUM:
                com.telsaria.studio.common.model.Enum projectEnum = project.getEnum(searchItem.getId());
                if (projectEnum != null) {
                    return true;
                }
                break;
            case VIEW:
                // VIEW ids hold an entity name and a view name separated by whitespace, e.g.
                // "Order  full" splits into [Order, full]; any other number of parts makes the
                // item invalid.
                if (searchItem.getId() == null) {
                    break;
                }
                String[] splitId = searchItem.getId().split("\\s+");
                if (splitId.length == 2) {
                    Entity entityForView = project.getEntity(splitId[0]);
                    if (entityForView != null) {
                        View view = entityForView.getView(splitId[1]);
                        if (view != null) {
                            return true;
                        }
                    }
                }
                break;
            // Services, like REST queries, the DB manager and deployment settings, count only in a
            // core project.
            case SERVICES:
                if (!project.isCore()) {
                    return false;
                }
                Service service = project.getService(searchItem.getId());
                if (service != null) {
                    return true;
                }
                break;
            case MAIN_MENU:
                // Valid while the project still has a module of the same class as the stored one.
                Module module = searchItem.getModule();
                if (module != null) {
                    if (project.getModuleOrNull(module.getClass()) != null) {
                        return true;
                    }
                }
                break;
            // Project-wide pages with no id to look up are always valid, as are the component
            // descriptor and app properties below.
            case PROJECT_PROPERTIES:
                return true;
            case DB_MANAGER:
                if (project.isCore()) {
                    return true;
                }
                break;
            case DEPLOYMENT_SETTINGS:
                if (project.isCore()) {
                    return true;
                }
                break;
            case APP_COMPONENT_DESCRIPTOR:
                return true;
            case THEME_VARIABLES:
                if (project.isWebClient()) {
                    return true;
                }
                break;
            case APP_PROPERTIES:
                return true;
            case POLYMER_COMPONENT:
                // Looked up by reference in the project's polymer project; a missing component
                // makes the item invalid.
                PolymerComponent component = project.getPolymerProject().getComponentByReference(searchItem.getId());
                if (component != null) {
                    return true;
                }
                break;
            case REST_QUERY:
                if (!project.isCore()) {
                    return false;
                }
                if (searchItem.getId() == null) {
                    break;
                }
                String[] splitQueryId = searchItem.getId().split("\\s+");
                if (splitQueryId.length == 2) {
                    Entity entityForQuery = project.getEntity(splitQueryId[0]);
                    if (entityForQuery != null) {
                        RestQuery restQuery = project.getRestQuery(splitQueryId[1], entityForQuery);
                        if (restQuery != null) {
                            return true;
                        }
                    }
                }
                break;
            case MESSAGES_PACK:
                // Only a null id makes a messages pack item invalid; the id itself is not looked
                // up.
                if (searchItem.getId() == null) {
                    break;
                }
                return true;
            default:
                return false;
        }
        return false;
    }

    /**
     * Inner class, so checkItems can call the outer isValidItem against the same project.
     */
    private class PageHistoryQueue {
        private LinkedList<SearchItem> items = new LinkedList<>();

        private int capacity;

        public PageHistoryQueue(int capacity) {
            this.capacity = capacity;
        }

        public void add(SearchItem item) {
            // Re-adding an item equal to one already held moves it to the front instead of
            // duplicating it; that removal shrinks the list, so no other item is evicted.
            if (items.contains(item)) {
                items.remove(item);
            }
            // At capacity the oldest (last) entry is dropped before the new one goes in front, so
            // the size never exceeds capacity. Example: with 10 items, adding a new one drops the
            // tenth.
            if (items.size() == capacity) {
                items.removeLast();
            }
            items.add(0, item);
        }

        public void forEach(Consumer<? super SearchItem> action) {
            items.forEach(action);
        }

        public void checkItems() {
            items.removeIf(searchItem -> !isValidItem(searchItem));
        }
    }
}
