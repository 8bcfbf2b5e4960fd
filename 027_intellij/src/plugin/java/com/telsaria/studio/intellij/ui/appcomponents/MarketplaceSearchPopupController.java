/*
 * Drives the popup for the marketplace component search field. getValues supplies completions for
 * the "tag:", "category:" and "sortBy:" attributes, and builds and caches the tag list on first
 * use. showPopupForQuery runs a short background search through loadSuggestPlugins. It then opens
 * a suggestion popup, or refills one that is already open, or hides it. Choosing an entry closes
 * the popup and passes the descriptor to the name link listener.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.google.common.collect.Lists;
import com.telsaria.studio.intellij.appcomponents.AddonsDialogController;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.components.labels.LinkListener;
import com.intellij.util.Consumer;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MarketplaceSearchPopupController extends SearchPopupController {

    /**
     * Cached tag completions, built lazily by getValues. An empty list counts as not built, so a
     * marketplace that had no tags is asked again on the next request.
     */
    private List<String> myAllTagSorted;
    private final AddonsDialogController componentsManager;
    private final AppComponentsUiManager componentsUiManager;
    private LinkListener<AppComponentDescriptor> myNameListener;

    public MarketplaceSearchPopupController(AbstractAppComponentsSearchTextField textField,
                                            AddonsDialogController componentsManager,
                                            AppComponentsUiManager componentsUiManager,
                                            LinkListener<AppComponentDescriptor> myNameListener) {
        super(textField);

        this.componentsManager = componentsManager;
        this.componentsUiManager = componentsUiManager;
        this.myNameListener = myNameListener;
    }

    @Nullable
    @Override
    protected List<String> getValues(@NotNull String attribute) {
        // Any attribute not handled below returns null.
        switch (attribute) {
            case "tag:":
                if (myAllTagSorted == null || myAllTagSorted.isEmpty()) {
                    List<? extends AppComponentDescriptor> components =
                            componentsManager.getAvailableMarketplaceComponents(null);
                    if (components == null) {
                        myAllTagSorted = Collections.emptyList();
                    } else {
                        // Components whose tag collection is null or empty are skipped. distinct()
                        // compares case-sensitively while the sort ignores case, so "UI" and "ui"
                        // both stay and end up next to each other.
                        myAllTagSorted = components.stream()
                                .map(AppComponentDescriptor::getTags)
                                .filter(CollectionUtils::isNotEmpty)
                                .flatMap(Collection::stream)
                                .distinct()
                                .sorted(String::compareToIgnoreCase)
                                .collect(Collectors.toList());
                    }
                }
                return myAllTagSorted;
            case "category:":
                return Arrays.asList("Add-on", "Application", "Translation", "commercial", "featured", "free");
            case "sortBy:":
                return Arrays.asList("name", "updated", "featured");
        }
        return null;
    }

    @Override
    protected void showPopupForQuery() {
        String _query = mySearchTextField.getText().trim();
        String query = _query;
        // The popup is shown only while the caret is at or past the end of the trimmed text.
        // Editing in the middle of the query hides it.
        if (mySearchTextField.getTextEditor().getCaretPosition() < query.length()) {
            hidePopup();
            return;
        }
        // Queries shorter than two characters always come back empty, so the popup is hidden for
        // them.
        List<AppComponentDescriptor> suggestions = loadSuggestPlugins(query);
        if (suggestions.isEmpty()) {
            hidePopup();
            return;
        }

        boolean popupExisted = myPopup != null;
        // An open, valid popup of the query type is reused: its model is replaced and it is
        // updated in place instead of being rebuilt.
        boolean fromNextChunk = popupExisted
                && myPopup.type == SearchPopup.Type.SearchQuery
                && myPopup.isValid();

        if (fromNextChunk) {
            myPopup.model.replaceAll(suggestions);
        } else {
            //noinspection unchecked
            createPopup(SearchPopup.Type.SearchQuery, new CollectionListModel(suggestions), 0);
        }

        // Stores the trimmed query on the popup, whether it is new or reused.
        myPopup.data = _query;

        if (fromNextChunk) {
            myPopup.update();
            return;
        }

        // The popup is built only on the non-reuse path. Passing popupExisted tells createAndShow
        // whether another popup was open before.
        myPopup.createAndShow((Consumer<AppComponentDescriptor>) descriptor -> {
            hidePopup();
            myNameListener.linkSelected(null, descriptor);
        }, new AppComponentDescriptorRenderer(), popupExisted);
    }

    @NotNull
    private List<AppComponentDescriptor> loadSuggestPlugins(@NotNull String query) {
        // A LinkedHashSet keeps the search result order and drops a component that matches twice.
        // It is locked because the background task may still be adding to it after the wait below
        // gives up.
        final LinkedHashSet<AppComponentDescriptor> descriptors = new LinkedHashSet<>();
        Future<?> future = null;
        try {
            // Resolves search ids against the components for the selected platform version. Ids
            // with no entry in that map are silently dropped.
            future = AppExecutorUtil.getAppExecutorService().submit(() -> {
                Map<String, ? extends AppComponentDescriptor> availableMarketplaceComponents = componentsManager.getAvailableMarketplaceComponentsMap(componentsUiManager.mySelectedPlatformVersion);
                if (query.length() > 1) {
                    List<String> ids = componentsManager.searchDescriptors(query);
                    for (String id : ids) {
                        AppComponentDescriptor component = availableMarketplaceComponents.get(id);
                        if (component != null) {
                            synchronized (descriptors) {
                                descriptors.add(component);
                            }
                        }
                    }
                }

            });
            // Blocks the caller for at most 300 ms.
            future.get(300, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // a slow or failed search yields whatever was found so far
            if (future != null) {
                future.cancel(true);
            }
        }
        // Copies under the lock, so the returned list is a snapshot that a still-running task
        // cannot change.
        synchronized (descriptors) {
            return new ArrayList<>(descriptors);
        }
    }

    @NotNull
    @Override
    protected List<String> getAttributes() {
        // Same three keys that getValues handles.
        return Lists.newArrayList("tag:", "sortBy:", "category:");
    }
}
