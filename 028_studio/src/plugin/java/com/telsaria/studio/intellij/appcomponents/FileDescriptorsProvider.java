/*
 * Supplies marketplace descriptors from two JSON resources bundled next to this class on the
 * classpath, filling in the two parse hooks of MarketplaceDescriptorsProvider. The base class
 * calls these hooks, caches the view, filters components by platform version and substitutes empty
 * results. This subclass only reads the files and maps them to descriptor objects.
 */
package com.telsaria.studio.intellij.appcomponents;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceViewDescriptor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class FileDescriptorsProvider extends MarketplaceDescriptorsProvider {

    private static final Logger log = Logger.getInstance(FileDescriptorsProvider.class);

    @Nullable
    @Override
    protected MarketplaceViewDescriptor parseViewDescriptorFile() {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // A relative resource name resolves against this class's package, so the file must sit
            // in the same package directory.
            InputStream inputStream = FileDescriptorsProvider.class.getResourceAsStream("marketplace_view.json");
            return objectMapper.readValue(inputStream, MarketplaceViewDescriptor.class);
        } catch (IOException e) {
            log.warn("Could not parse view file", e);
            // Returning null lets requestView fall back to MarketplaceViewDescriptor.EMPTY and try
            // parsing again on its next call.
            return null;
        }
    }

    @Nullable
    @Override
    protected List<MarketplaceAppComponentDescriptor> parseAppComponentDescriptorsFile() {
        try {
            InputStream inputStream = FileDescriptorsProvider.class.getResourceAsStream("available_app_components.json");
            Pair<ObjectMapper, JsonNode> objectMapperJsonNodePair = parseJson(inputStream);
            JsonNode rootNode = objectMapperJsonNodePair.second;
            // path gives a missing node rather than null when the key is absent, and iterating
            // that yields nothing, so a file without appComponents produces an empty list.
            JsonNode appComponentsNode = rootNode.path("appComponents");
            return parseListNode(appComponentsNode, MarketplaceAppComponentDescriptor.class, objectMapperJsonNodePair.first);
        } catch (IOException e) {
            log.warn("Can not parse app components descriptor data", e);
            // An empty list rather than null, so callers see the same result as for a file that
            // lists no components.
            return Collections.emptyList();
        }
    }
}
