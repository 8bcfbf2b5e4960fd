package com.telsaria.studio.backend.pm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.telsaria.studio.backend.polymer.FrontDesignHelper;
import com.telsaria.studio.backend.util.StudioFiles;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

class PolymerModuleUpdater {
    final ProjectWriter projectWriter;

    PolymerModuleUpdater(ProjectWriter projectWriter) {
        this.projectWriter = projectWriter;
    }

    /**
     * Writes "/<moduleName>-front/" as basePath at the root of polymer.json and in every builds
     * entry. For example, "app" gives "/app-front/". A missing file, unparsable JSON or a
     * non-object root only logs a warning and changes nothing.
     */
    public void updateBasePath(String moduleName) {
        Path frontModulePath = FrontDesignHelper.getFrontModulePath(projectWriter.project);
        Path polymerJson = frontModulePath.resolve("polymer.json");
        if (!Files.exists(polymerJson)) {
            ProjectWriter.log.warn("polymer.json not found");
            return;
        }
        String polymerJsonData = StudioFiles.readString(polymerJson);
        JsonElement rootElem;
        try {
            rootElem = new JsonParser().parse(polymerJsonData);
        } catch (JsonSyntaxException e) {
            ProjectWriter.log.warn("Unable to parse polymer.json");
            return;
        }
        if (!rootElem.isJsonObject()) {
            ProjectWriter.log.warn("Unable to parse polymer.json");
            return;
        }

        String basePath = "/" + moduleName + "-front" + "/";

        JsonObject rootObj = rootElem.getAsJsonObject();
        rootObj.addProperty("basePath", basePath);

        // builds is optional. When present, it must be an array of objects, or
        // getAsJsonArray/getAsJsonObject throws.
        if (rootObj.get("builds") != null) {
            JsonArray elems = rootObj.get("builds").getAsJsonArray();
            for (JsonElement elem : elems) {
                elem.getAsJsonObject().addProperty("basePath", basePath);
            }
        }

        // The whole file is rewritten pretty-printed, so its original formatting is not kept.
        Gson GSON = new GsonBuilder().setPrettyPrinting().create();
        StudioFiles.writeString(polymerJson, GSON.toJson(rootObj));
    }

    /**
     * Sets api-url="/<moduleName>/rest/" on every element named "<namespace>-shell" in index.html.
     * The file is not written when no such element exists.
     */
    public void updateRestApiUrl(String moduleName) {
        Path frontModulePath = FrontDesignHelper.getFrontModulePath(projectWriter.project);
        Path indexHtmlPath = frontModulePath.resolve("index.html");
        if (!Files.exists(indexHtmlPath)) {
            ProjectWriter.log.warn("Polymer index.html not found");
            return;
        }
        String indexHtml = StudioFiles.readString(indexHtmlPath);

        Document indexHtmlDocument = Jsoup.parse(indexHtml);
        String restApiUrl = "/" + moduleName + "/rest/";

        Elements shellElement = indexHtmlDocument.select(projectWriter.studioProject.getNamespace() + "-shell");
        if (shellElement.size() < 1) {
            ProjectWriter.log.warn("Polymer -shell element not found");
            return;
        }
        shellElement.attr("api-url", restApiUrl);

        // Jsoup re-serializes the whole document, so the markup formatting can differ from the
        // original file.
        StudioFiles.writeString(indexHtmlPath, indexHtmlDocument.toString());
    }
}
