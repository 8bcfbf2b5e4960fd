/*
 * Builds URLs into the online platform manual and downloads manual pages, caching each parsed page
 * per project. The manual version is the first "digits.digits" run in the project's platform
 * version string, or "latest" if there is none. On a cache miss, loadDocumentationPage fetches the
 * page over HTTP using the IDE's proxy configuration, parses it with Jsoup and strips the href
 * from every anchor. A page that loads stays cached until the platform version tracker reports a
 * change, while a failed load is recomputed on the next request.
 */
package com.telsaria.studio.intellij.documentation;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ConcurrentFactoryMap;
import com.intellij.util.net.HttpConfigurable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.NodeVisitor;

/**
 * Extends UserDataHolderBase because loadDocumentationPage stores its cached values on this
 * instance, keyed per page.
 */
public class CubaDocumentationManager extends UserDataHolderBase implements ProjectComponent {

    public static final String PROPERTIES_DOCUMENTATION_PATH = "app_properties_reference.html";
    public static final String GUI_COMPONENT_PATH_FORMAT = "gui_%s.html";

    private static final String BASE_URL = "https://doc.cuba-platform.com/";
    /**
     * Takes major.minor from a longer version, e.g. "7.2.1" matches "7.2".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("[0-9]+\\.[0-9]+");
    private static final String LATEST = "latest";
    /**
     * Milliseconds, applied separately to the connect and the read phase.
     */
    private static final int TIMEOUT = 5000;

    private static final Logger LOGGER = Logger.getInstance(CubaDocumentationManager.class);

    private final Project project;
    private final CachedValuesManager cachedValuesManager;

    /**
     * Gives exactly one Key per page name, created on first use; getCachedValue only finds an
     * earlier result when it is passed the same Key instance again.
     */
    private final Map<String, Key<CachedValue<Document>>> DOCUMENTATION_CACHE_KEYS =
            ConcurrentFactoryMap.createMap(name -> Key.create(name));

    public CubaDocumentationManager(Project project) {
        this.project = project;
        cachedValuesManager = CachedValuesManager.getManager(project);
    }


    public static CubaDocumentationManager getInstance(Project project) {
        return project.getComponent(CubaDocumentationManager.class);
    }

    public String getBaseDocumentationUrl() {
        Matcher matcher = VERSION_PATTERN.matcher(PlatformVersion.getVersion(project));
        // E.g. version "7.2.1" gives ".../manual-7.2/", and a version with no dotted number gives
        // ".../manual-latest/".
        String version = matcher.find() ? matcher.group() : LATEST;
        return BASE_URL + "manual-" + version + "/";
    }

    /**
     * Uses the given version verbatim, without applying VERSION_PATTERN.
     */
    public String getBaseDocumentationUrl(String version) {
        return BASE_URL + "manual-" + version + "/";
    }

    public String getDocumentationUrl(String page){
        // The base ends in "/", so page must be a relative name such as "gui_Button.html".
        return getBaseDocumentationUrl() + page;
    }

    @Nullable
    public Document loadDocumentationPage(String page) {

        Key<CachedValue<Document>> cacheKey = DOCUMENTATION_CACHE_KEYS.get(page);
        return cachedValuesManager.getCachedValue(this, cacheKey, () -> {
            Document document = doLoadDocumentationPage(page);
            if (document == null) {
                // EVER_CHANGED makes a null result stale at once, so an unreachable site is
                // retried on every call, each attempt bounded by TIMEOUT.
                return CachedValueProvider.Result.create(null, ModificationTracker.EVER_CHANGED);
            }
            // Depending on the PlatformVersion tracker drops the page when the version changes,
            // since the manual URL may change with it.
            return CachedValueProvider.Result.create(document, PlatformVersion.getInstance(project));
        }, false);
    }

    @Nullable
    private Document doLoadDocumentationPage(String page) {

        // The base URL is recomputed on each load, so the current platform version picks the
        // manual.
        String url = getBaseDocumentationUrl() + page;
        HttpURLConnection connection = null;
        try {
            connection = HttpConfigurable.getInstance()
                    .openHttpConnection(url);

            // Without these, HttpURLConnection's default of zero means an unresponsive server
            // could block the caller indefinitely.
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status other than 200 yields null, which loadDocumentationPage does not keep.
            if (connection.getResponseCode() != 200) {
                return null;
            }

            try (InputStream inputStream = connection.getInputStream()) {
                // Pages are decoded as UTF-8 regardless of the platform default charset.
                List<String> lines = IOUtils.readLines(inputStream, StandardCharsets.UTF_8);
                // Joining with "\n" normalises line endings before parsing.
                return parseAndCleanLinks(Joiner.on("\n").join(lines));
            }
        } catch (Exception e) {
            // Failures are logged only at debug level and fall through to return null.
            LOGGER.debug(String.format("Error during documentation loading, url: %s", url), e);
        } finally {
            // Runs on every path, including the early null return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Removes href from every a element, so anchors keep their text but lose their target; only
     * head does work, and traverse returns the document it was called on, hence the cast.
     */
    private Document parseAndCleanLinks(String html) {
        Document document = Jsoup.parse(html);
        return (Document) document.traverse(new NodeVisitor() {
            @Override
            public void head(Node node, int depth) {
                if (node instanceof Element) {
                    Element element = (Element) node;
                    if (element.tagName().equals("a")) {
                        node.removeAttr("href");
                    }
                }
            }

            @Override
            public void tail(Node node, int depth) {

            }
        });
    }

}
