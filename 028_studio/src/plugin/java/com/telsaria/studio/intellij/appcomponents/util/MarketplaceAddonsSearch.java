/*
 * Filters and sorts a fixed set of marketplace add-on descriptors using a query string that
 * SearchQueryParser.Marketplace splits into category, tags, free-text keywords and a sort key.
 * Each filter that applies narrows myResults, which starts null, meaning "everything", and is then
 * replaced by a smaller set at every step. The result is sorted by a comparator looked up from the
 * sort key, with "featured" as the default. SearchUtils handles keyword matching and Comparators
 * defines the three orderings.
 */
package com.telsaria.studio.intellij.appcomponents.util;

import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceCategoryDescriptor;
import com.telsaria.studio.intellij.ui.appcomponents.SearchQueryParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MarketplaceAddonsSearch {
    /**
     * Keys are lower case because getComparator lowercases the requested name before the lookup.
     */
    private static @NotNull Map<String, Comparator<MarketplaceAppComponentDescriptor>> sortComparators = new HashMap<>();

    static {
        sortComparators.put("name", MarketplaceAddonsSearch.Comparators::compareByName);
        sortComparators.put("updated", MarketplaceAddonsSearch.Comparators::compareByUpdated);
        sortComparators.put("featured", MarketplaceAddonsSearch.Comparators::compareByWeight);
    }

    private final Set<MarketplaceAppComponentDescriptor> mySourceSet;
    /**
     * Null means no filter has run yet. processQuery never resets it, so a second processQuery on
     * the same instance starts from the previous call's results.
     */
    private @Nullable Set<MarketplaceAppComponentDescriptor> myResults = null;
    private final List<MarketplaceCategoryDescriptor> myCategoryDescriptors;

    public MarketplaceAddonsSearch(@NotNull Collection<MarketplaceAppComponentDescriptor> sourceSet,
                                   @NotNull List<MarketplaceCategoryDescriptor> categoryDescriptors) {
        myCategoryDescriptors = categoryDescriptors;
        // The input collection is copied into a set, so a duplicate descriptor (by its equals)
        // appears only once in the results.
        mySourceSet = new HashSet<>(sourceSet);
    }

    private static Optional<Comparator<MarketplaceAppComponentDescriptor>> getComparator(String name) {
        return Optional.ofNullable(sortComparators.get(name.toLowerCase()));
    }

    /**
     * Filters run in this fixed order: category, then tags, then keywords. Each one works on the
     * output of the one before, so together they act as a logical AND.
     */
    public @NotNull List<MarketplaceAppComponentDescriptor> processQuery(@NotNull String query) {
        final SearchQueryParser.Marketplace mq = new SearchQueryParser.Marketplace(query);

        if (StringUtils.isNotEmpty(mq.category)) {
            filterByCategory(mq.category);
        }
        if (!mq.tags.isEmpty()) {
            filterByTags(mq.tags);
        }
        if (StringUtils.isNotEmpty(mq.searchQuery)) {
            filterByKeyWords(mq.searchQuery);
        }
        // An empty or missing sort key falls back to "featured", which orders by weight descending
        // and then by name.
        final String sortBy = StringUtils.defaultIfEmpty(mq.sortBy, "featured");
        return sort(myResults != null ? myResults : mySourceSet, sortBy);
    }

    /**
     * The first filter reads the full source set and each later filter reads the previous result.
     */
    private @NotNull Set<MarketplaceAppComponentDescriptor> getSuperSet() {
        return myResults == null ? new HashSet<>(mySourceSet) : myResults;
    }

    private @NotNull List<MarketplaceAppComponentDescriptor> getResultList() {
        return new ArrayList<>(myResults != null ? myResults : mySourceSet);
    }

    /**
     * A new set is collected on every call and stored in myResults, so filters never change
     * mySourceSet.
     */
    private void filter(@NotNull Predicate<MarketplaceAppComponentDescriptor> predicate) {
        myResults = getSuperSet().stream()
                .filter(predicate)
                .collect(Collectors.toSet());
    }

    /**
     * A category descriptor whose name matches takes precedence. For example, if a descriptor
     * named "Free" exists, its explicit add-on id list is used and the built-in free/commercial
     * rule is skipped. Otherwise "free" and "commercial" test the commercial flag, and any other
     * name is compared case-insensitively with each descriptor's own category.
     */
    private void filterByCategory(@NotNull String category) {
        final Set<String> extraCategoryAddons = getExtraCategoryAddons(category);
        if (extraCategoryAddons != null) {
            filterById(extraCategoryAddons);
        } else {
            if (category.equalsIgnoreCase("free")) {
                filter(descriptor -> !descriptor.isCommercial());
            } else if (category.equalsIgnoreCase("commercial")) {
                filter(MarketplaceAppComponentDescriptor::isCommercial);
            } else {
                filter(descriptor -> category.equalsIgnoreCase(descriptor.getCategory()));
            }
        }
    }

    /**
     * Returns the add-on ids of the first category descriptor whose name matches
     * case-insensitively. Returns null when none matches, and filterByCategory treats that as "use
     * the built-in rules".
     */
    @Nullable
    private Set<String> getExtraCategoryAddons(String category) {
        return myCategoryDescriptors.stream()
                .filter(descriptor -> category.equalsIgnoreCase(descriptor.getName()))
                .findFirst()
                .map(MarketplaceCategoryDescriptor::getAddons)
                .orElse(null);
    }

    private void filterById(@NotNull Set<String> ids) {
        filter(descriptor -> ids.contains(descriptor.getId()));
    }

    private void filterByKeyWords(@NotNull String fraze) {
        final Set<String> keyWords = SearchUtils.toKeyWords(fraze);
        filter(descriptor -> SearchUtils.checkKeyWords(descriptor, keyWords));
    }

    private void filterByTags(@NotNull Collection<String> tags) {
        filter(descriptor -> AppComponentUtils.hasTags(tags, descriptor));
    }

    /**
     * An unknown sort key produces no comparator, and the current results are returned in set
     * iteration order with no sorting.
     */
    private @NotNull List<MarketplaceAppComponentDescriptor> sort(@NotNull Collection<MarketplaceAppComponentDescriptor> sourceSet,
                                                                  @NotNull String sortBy) {
        return getComparator(sortBy)
                .map(comparator -> sort(sourceSet, comparator))
                .orElse(getResultList());
    }

    private static @NotNull List<MarketplaceAppComponentDescriptor> sort(@NotNull Collection<MarketplaceAppComponentDescriptor> sourceSet,
                                                                         @NotNull Comparator<MarketplaceAppComponentDescriptor> comparator) {
        return sourceSet.stream()
                .sorted(comparator)
                .collect(Collectors.toList());
    }

    @SuppressWarnings("WeakerAccess")
    static class SearchUtils {

        /**
         * Splits on runs of whitespace and removes duplicate words. A leading space gives an empty
         * first word, for example " pdf" becomes {"", "pdf"}.
         */
        static @NotNull Set<String> toKeyWords(@NotNull String fraze) {
            return Arrays.stream(fraze.split("\\s+"))
                    .collect(Collectors.toSet());
        }

        /**
         * Every keyword must match, and each one may match in either the name or the description.
         * For "chart pdf", a descriptor named "Charts" with "PDF export" in its description
         * passes, but one that contains only "chart" fails.
         */
        static boolean checkKeyWords(@NotNull MarketplaceAppComponentDescriptor descriptor,
                                     @NotNull Set<String> keyWords) {
            return keyWords.stream()
                    .map(SearchUtils::wordContainPredicate)
                    .allMatch(predicate -> testDescriptor(descriptor, predicate));
        }

        static boolean testDescriptor(@NotNull MarketplaceAppComponentDescriptor descriptor,
                                      @NotNull Predicate<String> predicate) {
            return predicate.test(descriptor.getName())
                    || predicate.test(descriptor.getDescription());
        }

        /**
         * The match is a case-insensitive substring test. A null or empty field never matches,
         * while an empty word matches any non-empty field.
         */
        static @NotNull Predicate<String> wordContainPredicate(@NotNull String word) {
            return s -> StringUtils.isNotEmpty(s) && StringUtils.containsIgnoreCase(s, word);
        }

    }

    @SuppressWarnings("WeakerAccess")
    static class Comparators {

        /**
         * Highest weight first.
         */
        static final Comparator<AppComponentDescriptor> COMPARE_BY_WEIGHT_REVERSED =
                Comparator.comparing(AppComponentDescriptor::getWeight)
                        .reversed();

        /**
         * Most recently updated first, ordered by the millisecond timestamp.
         */
        static final Comparator<AppComponentDescriptor> COMPARE_BY_UPDATED_REVERSED =
                Comparator.comparing(AppComponentDescriptor::getUpdatedTimeMills)
                        .reversed();

        static final Comparator<AppComponentDescriptor> COMPARE_BY_NAME =
                (p1, p2) -> p1.getName().compareToIgnoreCase(p2.getName());

        /**
         * Descriptors with equal weight are ordered alphabetically by name, ignoring case, so
         * "featured" results come out in a stable order.
         */
        static int compareByWeight(@NotNull AppComponentDescriptor p1,
                                   @NotNull AppComponentDescriptor p2) {
            return COMPARE_BY_WEIGHT_REVERSED
                    .thenComparing(COMPARE_BY_NAME)
                    .compare(p1, p2);
        }

        /**
         * Descriptors with equal timestamps are also ordered by name, ignoring case.
         */
        static int compareByUpdated(@NotNull AppComponentDescriptor p1,
                                    @NotNull AppComponentDescriptor p2) {
            return COMPARE_BY_UPDATED_REVERSED
                    .thenComparing(COMPARE_BY_NAME)
                    .compare(p1, p2);
        }

        static int compareByName(@NotNull AppComponentDescriptor p1,
                                 @NotNull AppComponentDescriptor p2) {
            return COMPARE_BY_NAME.compare(p1, p2);
        }

    }

}
