/*
 * Supplies a marketplace search field's popup with two kinds of suggestions: value lists for the
 * "tag:", "sortBy:" and "category:" attributes, and app component descriptors that match the typed
 * query. getValues builds the tag list lazily from all marketplace components and caches it, while
 * category and sort values are fixed. showPopupForQuery gets matches from loadSuggestPlugins,
 * which runs the search on a pooled thread but waits at most 300 ms. It then either refills the
 * open query popup or creates a new one whose selection hides the popup and passes the descriptor
 * to the name listener.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.google.common.collect.Lists;
import com.telsaria.studio.intellij.appcomponents.AppComponentsManager;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.labels.LinkListener;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JList;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MarketplaceSearchPopupController extends SearchPopupController {
    /**
     * Cached distinct tags, sorted ignoring case. It is null until the first "tag:" request, and
     * an empty list counts as not loaded, so it is rebuilt on each request while no tags exist.
     */
    @Nullable
    private List<String> myAllTagSorted;
    private final AppComponentsManager componentsManager;
    private final AppComponentsUiManager componentsUiManager;
    private LinkListener<AppComponentDescriptor> myNameListener;

    public MarketplaceSearchPopupController(AbstractAppComponentsSearchTextField searchTextField, AppComponentsManager componentsManager, AppComponentsUiManager componentsUiManager, LinkListener<AppComponentDescriptor> nameListener) {
        super(searchTextField);
        this.componentsManager = componentsManager;
        this.componentsUiManager = componentsUiManager;
        this.myNameListener = nameListener;
    }

    @Nullable
    protected List<String> getValues(@NotNull String attribute) {
        // Any attribute other than the three listed returns null.
        switch(attribute) {
            case "tag:":
                if (ContainerUtil.isEmpty(this.myAllTagSorted)) {
                    // The tag list is built from the components returned for a null argument, not
                    // from the selected platform version used by the query search.
                    List<AppComponentDescriptor> allDescriptors = componentsManager.getAvailableMarketplaceComponents(null);
                    if ( allDescriptors == null) {
                        this.myAllTagSorted = Collections.emptyList();
                    } else {
                        // Example: tag lists ["ui","Core"] and ["core"] give "ui","Core","core",
                        // because distinct is case-sensitive. The case-insensitive sort is stable,
                        // so the result is ["Core","core","ui"].
                        this.myAllTagSorted = allDescriptors.stream()
                                .map(AppComponentDescriptor::getTags)
                                .filter(CollectionUtils::isNotEmpty)
                                .flatMap(Collection::stream)
                                .distinct()
                                .sorted(String::compareToIgnoreCase)
                                .collect(Collectors.toList());
                    }
                }
                return this.myAllTagSorted;
            case "category:":
                return ContainerUtil.list(new String[]{"Add-on", "Application", "Translation", "commercial", "featured", "free"});
            case "sortBy:":
                return ContainerUtil.list(new String[]{"name", "updated", "featured"});
            default:
                return null;
        }
    }

    protected void showPopupForQuery() {
        String query = this.mySearchTextField.getText().trim();
        // The popup is only shown while the caret is at or past the end of the trimmed text. For
        // "abc " the caret at 4 is not below 3, so it shows; a caret inside the text hides it.
        if (this.mySearchTextField.getTextEditor().getCaretPosition() < query.length()) {
            this.hidePopup();
        } else {
            List<AppComponentDescriptor> suggestions = this.loadSuggestPlugins(query);
            if (suggestions.isEmpty()) {
                this.hidePopup();
            } else {
                // This is true whenever any popup exists, even one of another type, and is passed
                // on to createAndShow.
                boolean populateData = this.myPopup != null;
                // An open popup is reused only if it is a valid query popup; otherwise a new one
                // is created.
                boolean reuse = this.myPopup != null && this.myPopup.type == SearchPopup.Type.SearchQuery && this.myPopup.isValid();
                if (reuse) {
                    this.myPopup.model.replaceAll(suggestions);
                } else {
                    this.createPopup(SearchPopup.Type.SearchQuery, new CollectionListModel(suggestions), 0);
                }

                // The query is stored on the popup so the renderer reads the current text each
                // time it paints, also after a reuse.
                this.myPopup.data = query;
                if (reuse) {
                    // A reused popup keeps the consumer and renderer it was created with and is
                    // only refreshed.
                    this.myPopup.update();
                } else {
                    Consumer<AppComponentDescriptor> consumer = (descriptor) -> {
                        this.hidePopup();
                        this.myNameListener.linkSelected(null, descriptor);
                    };
                    this.myPopup.createAndShow(consumer, new ColoredListCellRenderer<AppComponentDescriptor>() {
                        protected void customizeCellRenderer(@NotNull JList list, AppComponentDescriptor descriptor, int index, boolean selected, boolean hasFocus) {
                            String currentQuery = MarketplaceSearchPopupController.this.myPopup == null ? null : (String) MarketplaceSearchPopupController.this.myPopup.data;

                            // Words matching the query are shown in bold
                            for (String word : SearchQueryParser.Marketplace.split(descriptor.getName(), currentQuery)) {
                                // A piece is bold only when it equals the whole query, ignoring
                                // case.
                                this.append(word, word.equalsIgnoreCase(currentQuery) ? SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES : SimpleTextAttributes.REGULAR_ATTRIBUTES);
                            }

                            String organization = descriptor.getVendor();
                            if (!StringUtil.isEmptyOrSpaces(organization)) {
                                // Vendors longer than 50 characters are shortened with an
                                // ellipsis.
                                this.append(" by " + StringUtil.shortenPathWithEllipsis(organization, 50), SimpleTextAttributes.GRAY_ATTRIBUTES);
                            }

                        }
                    }, populateData);
                }

            }
        }
    }

    @NotNull
    private List<AppComponentDescriptor> loadSuggestPlugins(@NotNull String query) {
        // The set keeps search order and drops repeated descriptors. The worker thread also writes
        // to it, so every access locks on it.
        Set<AppComponentDescriptor> result = new LinkedHashSet<>();

        Future<?> future = null;
        try {
            future = ApplicationManager.getApplication().executeOnPooledThread(() ->{
                Map<String, AppComponentDescriptor> descriptorMap = componentsManager.getAvailableMarketplaceComponentsMap(componentsUiManager.mySelectedPlatformVersion);

                // Queries of one character find nothing, so the popup is hidden.
                if (query.length()>1){
                    for (String id : componentsManager.searchDescriptors(query)){
                        AppComponentDescriptor descriptor = descriptorMap.get(id);
                        if (descriptor != null){
                            synchronized (result) {
                                result.add(descriptor);
                            }
                        }
                    }

                }
            });
            // Wait only briefly; whatever has been found by then is shown
            future.get(300L, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
            // Timeout, interruption or a search failure ends up here. The task is cancelled with
            // interruption, and any descriptors already added are still returned.
            if (future != null) {
                future.cancel(true);
            }
        }

        // The copy is taken under the lock because the worker may still be adding entries after
        // the wait has ended.
        synchronized (result) {
            return ContainerUtil.newArrayList(result);
        }
    }

    @NotNull
    protected List<String> getAttributes() {
        // The three attributes that getValues answers, in the order they are offered.
        return Lists.newArrayList(new String[]{"tag:", "sortBy:", "category:"});
    }
}
