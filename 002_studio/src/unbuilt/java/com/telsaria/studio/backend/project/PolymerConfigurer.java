/*
 * Updates two files under the project's FileModule module directory for a given project name. One
 * is the base path in polymer.json; the other is the api-url attribute of the namespace's shell
 * element in index.html. Each method reads the file, parses it, changes it and writes it back
 * through context.fileManager. It logs a warning and returns without writing when the file is
 * missing, will not parse or lacks the target.
 */
package com.telsaria.studio.backend.project;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.model.FileModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

class PolymerConfigurer {
    /**
     * Supplies the project, the log and the fileManager that every method here uses.
     */
    final ProjectUpdater context;

    PolymerConfigurer(ProjectUpdater context) {
        this.context = context;
    }

    public void updateBasePath(String projectName) {
        Path polymerJsonPath = resolveModulePath("polymer.json");

        if (!Files.exists(polymerJsonPath)) {
            context.log.warn("polymer.json not found");
            return;
        }
        String polymerJsonStr = FileUtils2.readText(polymerJsonPath);

        JsonElement jsonTree;
        // Malformed JSON is logged and skipped rather than passed on to the caller.
        try {
            jsonTree = new JsonParser().parse(polymerJsonStr);
        } catch (JsonSyntaxException e) {
            context.log.warn("Unable to parse polymer.json");
            return;
        }

        // A valid document whose top level is not an object, such as an array, is rejected the
        // same way.
        if (!jsonTree.isJsonObject()) {
            context.log.warn("Unable to parse polymer.json");
            return;
        }

        // For example, projectName "shop" gives "/shop-front/".
        String basePath = "/" + projectName + "-front" + "/";

        JsonObject jsonObject = jsonTree.getAsJsonObject();

        jsonObject.addProperty("basePath", basePath);
        // Each entry of builds gets the same base path as the top level. getAsJsonArray throws if
        // builds is not an array, and getAsJsonObject throws if an entry is not an object.
        if (jsonObject.get("builds") != null) {
            JsonArray builds = jsonObject.get("builds").getAsJsonArray();
            for (JsonElement build : builds) {
                JsonObject buildObject = build.getAsJsonObject();
                buildObject.addProperty("basePath", basePath);
            }
        }

        // Pretty printing rewrites the layout of the whole file, not just the changed keys.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String result = gson.toJson(jsonObject);

        context.fileManager.write(polymerJsonPath, result);
    }

    public void updateIndexHtml(String projectName) {
        Path indexHtmlPath = resolveModulePath("index.html");
        if (!Files.exists(indexHtmlPath)) {
            context.log.warn("Polymer index.html not found");
            return;
        }

        String indexHtmlStr = FileUtils2.readText(indexHtmlPath);
        Document doc = Jsoup.parse(indexHtmlStr);
        // For example, "shop" gives "/shop/rest/".
        String apiUrl = "/" + projectName + "/rest/";

        // This is a CSS tag selector: namespace "app" matches every app-shell element.
        Elements elements = doc.select(context.project.getNamespace() + "-shell");

        if (elements.size() < 1) {
            context.log.warn("Polymer -shell element not found");
            return;
        }

        // Sets the attribute on every matched element, not only the first.
        elements.attr("api-url", apiUrl);

        // Writes back the full document as jsoup serializes it, so the original formatting may
        // change.
        context.fileManager.write(indexHtmlPath, doc.toString());
    }

    private Path resolveModulePath(String file) {
        FileModule module = context.project.getModule(FileModule.class);

        return Paths.get(context.project.getPath(), "modules", module.getName(), file);
    }
}
