/*
 * Runs the Vaadin application with studio-specific request handling: a custom service adds an
 * extra browser-check handler, session-expired notifications are turned off, and each new session
 * gets this servlet as a bootstrap listener. That listener inlines the bundled electron-bridge.js
 * into the head of every bootstrap page. service times each request and logs UIDL requests slower
 * than the threshold at debug level.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.server.BootstrapFragmentResponse;
import com.vaadin.server.BootstrapListener;
import com.vaadin.server.BootstrapPageResponse;
import com.vaadin.server.CustomizedSystemMessages;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.RequestHandler;
import com.vaadin.server.ServiceException;
import com.vaadin.server.SessionInitListener;
import com.vaadin.server.SystemMessagesProvider;
import com.vaadin.server.UnsupportedBrowserHandler;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WebBrowser;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioApplicationServlet extends VaadinServlet implements BootstrapListener {

    private final Logger log = LoggerFactory.getLogger(StudioApplicationServlet.class);

    /**
     * In milliseconds; UIDL requests that take longer than this are logged.
     */
    private static final int LOG_LONG_REQUESTS_THRESHOLD = 5000;

    @Override
    protected VaadinServletService createServletService(DeploymentConfiguration deploymentConfiguration) throws ServiceException {
        // init builds the request handlers, including the list from createRequestHandlers below,
        // so it must run before the service is returned to the servlet.
        StudioServletService studioServletService = new StudioServletService(this, deploymentConfiguration);
        studioServletService.init();
        return studioServletService;
    }

    @Override
    protected void servletInitialized() throws ServletException {
        VaadinServletService service = getService();
        // Without a service there is nothing to configure, so the hooks below are skipped.
        if (service == null) {
            return;
        }
        service.setSystemMessagesProvider((SystemMessagesProvider & Serializable) systemMessagesInfo -> {
            CustomizedSystemMessages messages = new CustomizedSystemMessages();
            // Turns off only the expired-session notification; the other messages keep their
            // defaults.
            messages.setSessionExpiredNotificationEnabled(false);
            return messages;
        });

        service.addSessionInitListener((SessionInitListener & Serializable) event -> {
            // Registered per session because bootstrap listeners belong to a VaadinSession; this
            // servlet then edits each bootstrap page of that session.
            event.getSession().addBootstrapListener(StudioApplicationServlet.this);
        });
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The time covers the whole super.service call; nothing is logged if that call throws.
        long startTs = System.currentTimeMillis();

        super.service(request, response);

        // Only UIDL requests are checked against the threshold; other requests are never logged
        // here.
        if (hasPathPrefix(request, "UIDL/")) {
            long t = System.currentTimeMillis() - startTs;
            if (t > LOG_LONG_REQUESTS_THRESHOLD) {
                log.debug("[perf] Too long request processing [{} ms]: url={}", t, request.getRequestURI());
            }
        }
    }

    /**
     * True when the request path info starts with the prefix, which gets a leading slash if it
     * lacks one: "UIDL/" becomes "/UIDL/" and matches "/UIDL/". A null path info, which the
     * servlet API returns when no extra path follows the mapping, gives false.
     */
    private boolean hasPathPrefix(HttpServletRequest request, String prefix) {
        String pathInfo = request.getPathInfo();
        if (pathInfo == null)
            return false;

        if (!prefix.startsWith("/")) {
            prefix = '/' + prefix;
        }

        return pathInfo.startsWith(prefix);
    }


    /**
     * Fragment responses are left as they are; only full bootstrap pages get the bridge script.
     */
    @Override
    public void modifyBootstrapFragment(BootstrapFragmentResponse response) {

    }

    @Override
    public void modifyBootstrapPage(BootstrapPageResponse response) {
        // Takes the first head element of the generated page; the script is appended at the end of
        // it.
        Element head = response.getDocument().getElementsByTag("head").get(0);

        Element script = response.getDocument().createElement("script");
        script.attr("type", "text/javascript");

        // The bridge source is read from the classpath root and inlined as the script text, so the
        // page needs no separate request to load it.
        URL jsBridge = StudioApplicationServlet.class.getResource("/electron-bridge.js");
        try {
            script.text(IOUtils.toString(jsBridge, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("Unable to load JS bridge", e);
        }
        head.appendChild(script);
    }

    private class StudioServletService extends VaadinServletService {

        public StudioServletService(VaadinServlet servlet, DeploymentConfiguration deploymentConfiguration) throws ServiceException {
            super(servlet, deploymentConfiguration);
        }

        @Override
        protected List<RequestHandler> createRequestHandlers() throws ServiceException {
            List<RequestHandler> requestHandlers = super.createRequestHandlers();

            // Extends the handler list Vaadin creates by default instead of replacing it.
            requestHandlers.add(new BrowserTooOldHandler(StudioApplicationServlet.this));

            return requestHandlers;
        }
    }

    private class StudioUnsupportedBrowserHandle extends UnsupportedBrowserHandler {

        /**
         * Returns true when it has written the browser-too-old page itself, which ends handling;
         * false leaves the request to the other handlers.
         */
        @Override
        public boolean synchronizedHandleRequest(VaadinSession session, VaadinRequest request, VaadinResponse response) throws IOException {
            final WebBrowser browser = session.getBrowser();
            // A browser counts as too old only if it also cannot use Chrome Frame.
            if (isTooOldToFunctionProperly(browser) && !browser.isChromeFrameCapable()) {
                // the vaadinforceload cookie lets the page load anyway
                String cookie = request.getHeader("Cookie");
                if (cookie == null || !cookie.contains("vaadinforceload=1")) {
                    writeBrowserTooOldPage(request, response);

                    // request handled here
                    return true;
                }
            }

            // request not handled here
            return false;
        }

        /**
         * Adds two limits to Vaadin's own check: Internet Explorer below 10 and Firefox below 18
         * are treated as too old, so IE 9 or Firefox 17 fails while IE 10 passes this test.
         */
        private boolean isTooOldToFunctionProperly(WebBrowser webBrowser) {
            return webBrowser.isTooOldToFunctionProperly() ||
                    (webBrowser.isIE() && webBrowser.getBrowserMajorVersion() < 10) ||
                    (webBrowser.isFirefox() && webBrowser.getBrowserMajorVersion() < 18);
        }
    }
}
