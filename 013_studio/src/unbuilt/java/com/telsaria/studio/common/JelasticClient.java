package com.telsaria.studio.common;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.common.exceptions.RuntimeWrapperException;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.deploy.Hoster;
import com.jelastic.api.Response;
import com.jelastic.api.billing.Account;
import com.jelastic.api.billing.response.AccountResponse;
import com.jelastic.api.environment.Environment;
import com.jelastic.api.environment.response.EnvironmentInfoResponse;
import com.jelastic.api.environment.response.EnvironmentInfoResponses;
import com.jelastic.api.system.persistence.AccountStatus;
import com.jelastic.api.system.persistence.AppContext;
import com.jelastic.api.system.persistence.SoftwareNode;
import com.jelastic.api.users.Authentication;
import com.jelastic.api.users.response.AuthenticationResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JelasticClient {

    /**
     * This scheme is used by every URI from buildUri and by apiUrl's fallback string.
     */
    private static final String SCHEME = "https";
    private static final String APP_ID = "YOUR_JELASTIC_APP_ID";
    private static final String HOSTERS_URL = "https://platforms-info.jelastic.com/api/GetHosters";
    private static final String CHECK_DOMAIN_PATH = "/JElastic/dev/binder/rest/checkdomain";
    private static final String API_PATH = "/1.0/";
    private static final String TOMCAT_NODE = "tomcat";
    private static final String POSTGRES_NODE = "postgres";
    /**
     * Used as the first argument to VersionComparator.compareVersions; a check throws only when
     * that comparison is positive.
     */
    private static final String MIN_JAVA_VERSION = "1.8.0_45";
    private static final String TOMCAT_VERSION = "8";
    private static final String POSTGRES_VERSION = "9.1";

    Project settings;

    EventHub ideBus;

    /**
     * Runs the deployments given to submitDeploy one at a time; shutdown stops it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("JelasticIntegrationExecutor").build());

    static Logger log = LoggerFactory.getLogger(JelasticClient.class);

    public JelasticClient(Project settings, EventHub ideBus) {
        this.settings = settings;
        this.ideBus = ideBus;
    }

    @PreDestroy
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * Each call creates a new Authentication client aimed at the host's API URL. The response
     * carries either a session or an error.
     */
    final AuthenticationResponse signIn(String login, String password, String apiHost) {
        Authentication authentication = new Authentication(APP_ID);
        authentication.setServerUrl(apiUrl(apiHost));
        log.debug("Authenticate user...");
        AuthenticationResponse response = authentication.signin(login, password);
        log.debug("Signin response: " + response);
        return response;
    }

    /**
     * Callers in this class discard the returned response.
     */
    Response signOut(String session, String apiHost) {
        Authentication authentication = new Authentication(APP_ID);
        authentication.setServerUrl(apiUrl(apiHost));
        log.debug("Sign out user...");
        Response response = authentication.signout(session);
        log.debug("Sign out response: " + response);
        return response;
    }

    /**
     * Returns normally only if sign-in succeeds and the account is ACTIVE. The finally block signs
     * out even when the status check throws.
     */
    public void verifyCredentials(String login, String password, String hosterApiHost) {
        AuthenticationResponse resp = signIn(login, password, hosterApiHost);
        if (resp.isOK()) {
            String session = resp.getSession();
            try {
                checkAccountActive(session, hosterApiHost);
            } finally {
                signOut(session, hosterApiHost);
            }
        } else {
            throw new RuntimeWrapperException(resp.getError());
        }
    }

    private Account accountFor(String session, String api) {
        Account account = new Account(APP_ID, session);
        account.setServerUrl(apiUrl(api));
        return account;
    }

    /**
     * Any status other than ACTIVE, including null, throws with the status in the message.
     */
    final void checkAccountActive(String session, String api) {
        AccountResponse resp = accountFor(session, api).getAccount();
        AccountStatus status = resp.getStatus();
        if (!AccountStatus.ACTIVE.equals(status)) {
            throw new RuntimeWrapperException("Account status: " + status);
        }
    }

    private URI buildUri(String host, String path) throws URISyntaxException {
        return new URIBuilder()
                .setScheme(SCHEME)
                .setHost(host)
                .setPath(path)
                .build();
    }

    final String apiUrl(String host) {
        try {
            return buildUri(host, API_PATH).toString();
        } catch (URISyntaxException ex) {
            return SCHEME + "://" + host + API_PATH;
        }
    }

    /**
     * The session goes to getEnvInfo rather than to the Environment constructor. The response is
     * returned without checking isOK, so callers must test it.
     */
    public EnvironmentInfoResponse getEnvironmentInfo(String envName, String login, String password, String hosterApiHost) {
        String apiUrl = apiUrl(hosterApiHost);
        AuthenticationResponse signin = signIn(login, password, hosterApiHost);
        if (signin.isOK()) {
            String session = signin.getSession();
            Environment envService = new Environment(APP_ID);
            envService.setServerUrl(apiUrl);
            EnvironmentInfoResponse response = envService.getEnvInfo(envName, session);
            signOut(session, hosterApiHost);

            return response;
        }

        throw new RuntimeWrapperException(signin.getError());
    }

    /**
     * Signs out before inspecting the environments result, so a non-OK list is reported after the
     * session is closed.
     */
    public Set<EnvironmentInfoResponse> getEnvironments(String login, String password, String hosterApiHost) {
        String apiUrl = apiUrl(hosterApiHost);
        AuthenticationResponse signin = signIn(login, password, hosterApiHost);
        if (signin.isOK()) {
            String session = signin.getSession();
            Environment envService = new Environment(APP_ID, session);
            envService.setServerUrl(apiUrl);
            EnvironmentInfoResponses environments = envService.getEnvs();
            signOut(session, hosterApiHost);

            if (environments.isOK()) {
                return environments.getResponses();
            }

            throw new RuntimeWrapperException(environments.getError());
        }

        throw new RuntimeWrapperException(signin.getError());
    }

    /**
     * Checks run in order: Java, then tomcat, then postgres only for DbType.POSTGRES. The first
     * failing check throws, and later ones are skipped.
     */
    public void validateStack(String login, String password, String envName, String hosterApiHost, DbType dbType) {
        EnvironmentInfoResponse environment = getEnvironmentInfo(envName, login, password, hosterApiHost);
        if (!environment.isOK()) {
            throw new RuntimeWrapperException("Environment '" + envName + "' not found");
        }

        checkJava(environment);
        checkNodeVersion(environment, TOMCAT_NODE, TOMCAT_VERSION);
        if (DbType.POSTGRES.equals(dbType)) {
            checkNodeVersion(environment, POSTGRES_NODE, POSTGRES_VERSION);
        }
    }

    private void checkJava(EnvironmentInfoResponse environment) {
        String engineType = "java";
        // Any engine type other than 'java' is reported as missing or outdated. A 'java' engine
        // fails only when the minimum ranks above its version.
        if (engineType.equals(environment.getEnv().getEngine().getType())) {
            String javaVersion = environment.getEnv().getEngine().getVersion();
            if (new VersionComparator().compareVersions(MIN_JAVA_VERSION, javaVersion) > 0) {
                throw new RuntimeWrapperException("Environment incompatible: Java version is less then " + MIN_JAVA_VERSION);
            }
        } else {
            throw new RuntimeWrapperException("Environment incompatible: Java not found or outdated");
        }
    }

    private void checkNodeVersion(EnvironmentInfoResponse environment, String node, String version) {
        for (SoftwareNode softwareNode : environment.getNodes()) {
            // The node name is matched as a substring of the node type, and only the first match
            // is checked. Later nodes of the same type are ignored.
            if (softwareNode.getProperties().getNodeType().contains(node)) {
                String nodeVersion = softwareNode.getProperties().getVersion();
                if (new VersionComparator().compareVersions(version, nodeVersion) > 0) {
                    throw new RuntimeWrapperException("'" + node + "' version is less then " + version);
                }

                return;
            }
        }

        // Reached only when no node type contains the name.
        throw new RuntimeWrapperException("Environment incompatible: '" + node + "' not found");
    }

    /**
     * Network errors, and non-2xx statuses that BasicResponseHandler raises as IOExceptions, give
     * an empty list rather than an exception. A JSONException from malformed JSON is not caught
     * and propagates.
     */
    public List<Hoster> getHosters() {
        try {
            URI uri = new URI(HOSTERS_URL);
            HttpGet get = new HttpGet(uri);
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                String res = httpClient.execute(get, responseHandler);

                return parseHosters(res);
            }
        } catch (URISyntaxException | IOException ex) {
            return Collections.emptyList();
        }
    }

    private List<Hoster> parseHosters(String hostersJson) {
        JSONObject json = new JSONObject(hostersJson);
        // The outer and nested result must both be 0 and the hosters array non-empty; any other
        // case returns an empty list. Each entry needs name, app and widgetKey, or getString
        // throws.
        if (json.getInt("result") == 0) {
            JSONObject hostersResponse = json.getJSONObject("response");
            if (hostersResponse.getInt("result") == 0) {
                JSONArray hostersArr = hostersResponse.getJSONArray("hosters");
                if (hostersArr.length() > 0) {
                    List<Hoster> result = new ArrayList<>(hostersArr.length());
                    for (int i = 0; i < hostersArr.length(); i++) {
                        JSONObject hoster = hostersArr.getJSONObject(i);
                        result.add(new Hoster(hoster.getString("name"), hoster.getString("app"), hoster.getString("widgetKey")));
                    }
                    return result;
                }

            }
        }

        return Collections.emptyList();
    }

    public void submitDeploy(String envName, String login, String password, String hosterApiHost) {
        // Returns at once. The Future is not kept, so this method neither waits for nor sees the
        // outcome.
        executor.submit(new EnvironmentCreator(this, hosterApiHost, login, password, envName));
    }

    /**
     * Returns normally when the endpoint's result is 0. Otherwise it throws, as it also does on
     * sign-in, URI or I/O failure.
     */
    public void checkDomainName(String domain, String login, String password, String hosterApiHost) {
        AuthenticationResponse signin = signIn(login, password, hosterApiHost);
        if (signin.isOK()) {
            try {
                String session = signin.getSession();

                URI uri = buildUri(hosterApiHost, CHECK_DOMAIN_PATH);

                // The app id, session and domain go in as query parameters, which URIBuilder
                // encodes.
                URI validationUri = new URIBuilder(uri)
                        .setParameter("appid", APP_ID)
                        .setParameter("session", session)
                        .setParameter("domain", domain)
                        .build();
                HttpGet get = new HttpGet(validationUri);
                String res;
                try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {

                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    res = httpClient.execute(get, responseHandler);
                }

                JSONObject json = new JSONObject(res);
                // A non-zero result is mapped to a friendlier message when the error text matches
                // one of two known forms.
                if (json.getInt("result") != 0) {
                    throw new RuntimeWrapperException(friendlyDomainError(json.getString("error"), domain));
                }
            } catch (URISyntaxException | IOException ex) {
                // Only URI and I/O errors are wrapped here. The RuntimeWrapperException for a
                // non-zero result is not caught, so it passes through unchanged.
                throw new RuntimeWrapperException("Can not validate environment name", ex);
            }
        } else {
            throw new RuntimeWrapperException(signin.getError());
        }
    }

    private String friendlyDomainError(String error, String domain) {
        if ("Invalid domain.".equals(error)) {
            return "Domain name contains invalid characters";
        } else if (("Domain [" + domain + "] ascii: [" + domain + "] not available.").equals(error)) {
            return "Domain name '" + domain + "' is already in use";
        }

        return error;
    }

    public List<String> getContextNames(String envName, String login, String password, String hosterApiHost) {
        EnvironmentInfoResponse environment = getEnvironmentInfo(envName, login, password, hosterApiHost);
        if (!environment.isOK()) {
            throw new RuntimeWrapperException("Environment '" + envName + "' not found");
        }

        // CollectionUtils.isEmpty treats a null context list the same as an empty one.
        if (CollectionUtils.isEmpty(environment.getEnv().getContexts())) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<>(environment.getEnv().getContexts().size());
        for (AppContext cxt : environment.getEnv().getContexts()) {
            result.add(cxt.getContext());
        }

        return result;
    }
}
