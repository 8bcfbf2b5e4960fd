/*
 * Base for sources of marketplace descriptors: subclasses do the raw parsing of a view descriptor
 * and a component list, and this class turns those into non-null results for callers. The
 * registered platform service instance is looked up through getInstance. Component lists are
 * parsed afresh on every request and can be narrowed to a platform version, while the view
 * descriptor is kept once it parses successfully. The static JSON helpers let subclasses read a
 * tree and map each element of a list node, skipping elements that fail to map.
 */
package com.telsaria.studio.intellij.appcomponents;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceViewDescriptor;
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils;
import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MarketplaceDescriptorsProvider {

    public static final Logger LOG = Logger.getInstance(MarketplaceDescriptorsProvider.class);

    public static MarketplaceDescriptorsProvider getInstance() {
        return ServiceManager.getService(MarketplaceDescriptorsProvider.class);
    }

    @NotNull
    public List<MarketplaceAppComponentDescriptor> requestAppComponents() {
        // Passing null skips version filtering, so every parsed descriptor is returned.
        return requestAppComponents(null);
    }

    @NotNull
    public List<MarketplaceAppComponentDescriptor> requestAppComponents(@Nullable PlatformVersion platformVersion) {
        // Parsed again on each call; component lists are not cached.
        List<MarketplaceAppComponentDescriptor> descriptors = parseAppComponentDescriptorsFile();
        if (descriptors == null) {
            return Collections.emptyList();
        }
        if (platformVersion == null) {
            return descriptors;
        }
        // Keeps only descriptors that AppComponentUtils.hasCompatibleVersion accepts for the given
        // version, collected into a new list.
        return descriptors.stream()
                .filter(desc -> AppComponentUtils.hasCompatibleVersion(desc, platformVersion))
                .collect(Collectors.toList());
    }

    /**
     * Holds the view after the first successful parse and stays null while parsing keeps failing.
     */
    private MarketplaceViewDescriptor marketplaceViewDescriptor;

    @NotNull
    public MarketplaceViewDescriptor requestView() {
        // A null parse result is not stored, so a failed parse is attempted again on the next
        // request.
        if (marketplaceViewDescriptor == null) {
            marketplaceViewDescriptor = parseViewDescriptorFile();
        }
        return marketplaceViewDescriptor != null ? marketplaceViewDescriptor : MarketplaceViewDescriptor.EMPTY;
    }

    @Nullable
    protected abstract MarketplaceViewDescriptor parseViewDescriptorFile();

    @Nullable
    protected abstract List<MarketplaceAppComponentDescriptor> parseAppComponentDescriptorsFile();

    @NotNull
    static Pair<ObjectMapper, JsonNode> parseJson(@NotNull InputStream inputStream) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        return Pair.create(objectMapper, objectMapper.readTree(inputStream));
    }

    @NotNull
    static <T> List<T> parseListNode(JsonNode nodes, Class<T> valueType, ObjectMapper objectMapper) {
        // Iterates the node's elements, which for an object node are its field values and for a
        // missing or scalar node are none. Elements that fail to convert are dropped, so three
        // entries with one malformed give a two-item list.
        return StreamSupport.stream(nodes.spliterator(), false)
                .map(appComponent -> parseNode(objectMapper, appComponent, valueType))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    @NotNull
    private static <T> Optional<T> parseNode(ObjectMapper objectMapper, JsonNode node, Class<T> valueType) {
        try {
            return Optional.of(objectMapper.treeToValue(node, valueType));
        } catch (JsonProcessingException e) {
            LOG.warn(String.format("Can not parse JSON node to %s class", valueType.getSimpleName()), e);
            return Optional.empty();
        }
    }

    /**
     * Package-private and not final, so subclasses in this package can override it; the default
     * returns false.
     */
    boolean forceHttps() {
        return false;
    }
}
