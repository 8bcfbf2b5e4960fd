/*
 * Gathers in one place the fixed strings the plugin matches against user projects: platform class
 * names, application property keys, XML tag and attribute names, artifact groups and entity system
 * attribute and column names. A few static helpers sit beside them. formatXsd and
 * getNamespacePattern build and recognise schema locations. Three project checks test, in turn,
 * whether the Entity class resolves, whether build.gradle declares the platform, and whether its
 * artifact group is one of the platform's own. The checks share no state except the cached result
 * that isCubaProject stores on each Project.
 */
package com.telsaria.studio.backend.util;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;
import org.jetbrains.plugins.groovy.lang.psi.impl.statements.expressions.literals.GrLiteralImpl;

/**
 * Every member is static, so callers use the class name and an instance would hold nothing.
 */
public class CubaConstants {
    /**
     * Used only by isGradleCubaProject, to record at debug level why a build script did not
     * qualify.
     */
    private static final Logger log = Logger.getInstance(CubaConstants.class);

    public static final String VIEWS_CONFIG_XML = "cuba.ViewsConfig.xml";
    public static final String WINDOW_CONFIG_XML = "cuba.WindowConfig.xml";
    public static final String COMPONENTS_CONFIG = "cuba.web.componentsConfig";
    public static final String DEFAULT_COMPONENT_CONFIG_FILE_NAME = "cuba-ui-component.xml";
    public static final String CUBA_VIEWS_CONFIG = "cuba.viewsConfig";
    public static final String CUBA_MENU_CONFIG = "cuba.menuConfig";
    public static final String CUBA_WINDOW_CONFIG = "cuba.windowConfig";
    public static final String CUBA_PERSISTENCE_CONFIG = "cuba.persistenceConfig";
    /**
     * Evaluates to "cuba.persistenceConfig_" at class initialisation; the other _PREFIX constants
     * below are built the same way, as their base key plus one underscore.
     */
    public static final String CUBA_PERSISTENCE_CONFIG_PREFIX = CUBA_PERSISTENCE_CONFIG + "_";
    public static final String CUBA_DATASOURCE = "cuba.dataSource";
    public static final String CUBA_DATASOURCE_PROVIDER = "cuba.dataSourceProvider";
    public static final String CUBA_DATASOURCE_PROVIDER_PREFIX = CUBA_DATASOURCE_PROVIDER + "_";
    public static final String CUBA_REST_QUERIES_CONFIG = "cuba.rest.queriesConfig";
    public static final String CUBA_REST_SERVICES_CONFIG = "cuba.rest.servicesConfig";
    public static final String CUBA_DBMS_TYPE = "cuba.dbmsType";
    public static final String CUBA_DBMS_TYPE_PREFIX = CUBA_DBMS_TYPE + "_";
    public static final String CUBA_DBMS_VERSION = "cuba.dbmsVersion";
    public static final String CUBA_DBMS_VERSION_PREFIX = CUBA_DBMS_VERSION + "_";
    public static final String CUBA_STORE_IMPL = "cuba.storeImpl";
    public static final String CUBA_STORE_IMPL_PREFIX = CUBA_STORE_IMPL + "_";
    public static final String CUBA_DATA_SOURCE_JNDI_NAME = "cuba.dataSourceJndiName";
    public static final String CUBA_DATA_SOURCE_JNDI_NAME_PREFIX = CUBA_DATA_SOURCE_JNDI_NAME + "_";
    public static final String CUBA_AUTOMATIC_DATABASE_UPDATE = "cuba.automaticDatabaseUpdate";
    public static final String CUBA_METADATA_CONFIG = "cuba.metadataConfig";
    public static final String CUBA_SPRING_CONTEXT_CONFIG = "cuba.springContextConfig";
    /**
     * Holds the same string as DISPATCHER_SPRING_CONTEXT_CONFIG further down, so code comparing
     * against either constant matches the same property; changing one alone would make them
     * diverge.
     */
    public static final String CUBA_DISPATCHER_SERVLET_CONFIG = "cuba.dispatcherSpringContextConfig";
    public static final String CUBA_PERMISSION_CONFIG = "cuba.permissionConfig";
    public static final String CUBA_MESSAGE_PACK_CONFIG = "cuba.mainMessagePack";
    public static final String CUBA_FTS_CONFIG = "cuba.ftsConfig";
    public static final String CUBA_REST_CLIENT_ID = "cuba.rest.client.id";
    public static final String CUBA_REST_CLIENT_SECRET = "cuba.rest.client.secret";
    public static final String CUBA_REST_RESPONSE_VIEW = "cuba.rest.responseView";
    public static final String CUBA_DISABLE_UPPERCASE_ENVIRONMENT_PROPERTIES = "cuba.disableUppercaseEnvironmentProperties";

    /**
     * Fully qualified class names like these are in the form JavaPsiFacade.findClass takes, as
     * isCubaProject does with ENTITY_FQN.
     */
    public static final String SUPPORTED_BY_CLIENT_FQN = "com.telsaria.cuba.core.global.SupportedByClient";
    public static final String ENUM_CLASS_FQN = "com.telsaria.chile.core.datatypes.impl.EnumClass";

    public static final String BACKGROUND_TASK_FQN = "com.telsaria.cuba.gui.executors.BackgroundTask";
    public static final String TASK_LIFE_CYCLE_FQN = "com.telsaria.cuba.gui.executors.TaskLifeCycle";
    public static final String EXPORT_DISPLAY_FQN = "com.telsaria.cuba.gui.export.ExportDisplay";
    public static final String TRANSACTION_FQN = "com.telsaria.cuba.core.Transaction";
    public static final String PERSISTENCE_FQN = "com.telsaria.cuba.core.Persistence";
    public static final String FILE_DESCRIPTOR_FQN = "com.telsaria.cuba.core.entity.FileDescriptor";
    public static final String FILE_UPLOAD_FILED_FQN = "com.telsaria.cuba.gui.components.FileUploadField";

    public static final String UI_DESCRIPTOR_FQN = "com.telsaria.cuba.gui.screen.UiDescriptor";
    public static final String UI_CONTROLLER_FQN = "com.telsaria.cuba.gui.screen.UiController";

    public static final String SUBSCRIPTION_FQN = "com.telsaria.bali.events.Subscription";
    public static final String SUBSCRIPTION_TARGET_FQN = "com.telsaria.cuba.gui.screen.Target";
    public static final String BASE_ACTION_FQN = "com.telsaria.cuba.gui.components.actions.BaseAction";
    public static final String SUBSCRIBE_FQN = "com.telsaria.cuba.gui.screen.Subscribe";
    /**
     * Nested types are written with a dot (Screen.InitEvent), the canonical name form, not the
     * binary form with a dollar sign; the same holds for the Validator, PickerFieldAction,
     * DialogAction, FluentLoader and Icon names below.
     */
    public static final String INIT_EVENT_FQN = "com.telsaria.cuba.gui.screen.Screen.InitEvent";
    public static final String ENTITY_CHANGED_EVENT_FQN = "com.telsaria.cuba.core.app.events.EntityChangedEvent";
    public static final String ENTITY_PERSISTING_EVENT_FQN = "com.telsaria.cuba.core.app.events.EntityPersistingEvent";
    public static final String INSTALL_FQN = "com.telsaria.cuba.gui.screen.Install";
    public static final String INSTALL_SUBJECT_FQN = "com.telsaria.cuba.gui.screen.InstallSubject";
    public static final String EDITED_ENTITY_CONTAINER_FQN = "com.telsaria.cuba.gui.screen.EditedEntityContainer";
    public static final String LOOKUP_COMPONENT_FQN = "com.telsaria.cuba.gui.screen.LookupComponent";
    public static final String WINDOW_FQN = "com.telsaria.cuba.gui.components.Window";
    public static final String ROUTE_FQN = "com.telsaria.cuba.gui.Route";

    public static final String JAVA_CLASS_FQN = "com.telsaria.chile.core.annotations.JavaClass";
    public static final String CONSTRAINT_FQN = "javax.validation.Constraint";

    public static final String COMPOSITE_DESCRIPTOR_FQN = "com.telsaria.cuba.web.gui.components.CompositeDescriptor";
    public static final String COMPONENT_LOADER = "com.telsaria.cuba.gui.xml.layout.ComponentLoader";
    public static final String COMPOSITE_COMPONENT = "com.telsaria.cuba.web.gui.components.CompositeComponent";
    public static final String CAPS_LOCK_INDICATOR = "com.telsaria.cuba.gui.components.CapsLockIndicator";
    public static final String EVENT_HUB_FQN = "com.telsaria.bali.events.EventHub";
    public static final String WEB_ABSTRACT_COMPONENT_FQN = "com.telsaria.cuba.web.gui.components.WebAbstractComponent";
    public static final String UI_CONTROLLER_UTILS_FQN = "com.telsaria.cuba.gui.screen.UiControllerUtils";
    public static final String SCREEN_FQN = "com.telsaria.cuba.gui.screen.Screen";
    public static final String SCREEN_FRAGMENT_FQN = "com.telsaria.cuba.gui.screen.ScreenFragment";
    public static final String FIELD_VALIDATOR_FQN = "com.telsaria.cuba.gui.components.Field.Validator";

    public static final String CONSUMER_FQN = "java.util.function.Consumer";

    /**
     * NonNls tells the IDE's inspections that this string is a key, not user-facing text, so it is
     * not flagged for localisation.
     */
    @NonNls
    public static final String PROP_CREATE_PROTECTED_FIELDS =
            "InjectObjectChooser.createProtectedFields";
    public static final String ATTRIBUTE_SAFE_DELETE =
            "AttributeDeleteDialog.safeDelete";

    public static final String APP_COMPONENTS = "appComponents";
    public static final String DESKTOP_APP_GET_APP_COMPONENTS = "getDefaultAppComponents";

    /**
     * Five mutable HashSets, empty when declared and filled only by the static block below during
     * class initialisation; nothing after that block adds to them here.
     */
    public static final Set<String> DATASOURCE_TAGS = new HashSet<>();
    public static final Set<String> COLLECTION_DATASOURCE_TAGS = new HashSet<>();
    public static final Set<String> DATA_CONTAINERS_TAGS = new HashSet<>();
    public static final Set<String> COLLECTION_DATA_CONTAINERS_TAGS = new HashSet<>();
    public static final Set<String> VALUE_DATASOURCE_TAGS = new HashSet<>();

    // Collection tags include the value tags; datasource and container tags include their collection tags
    static {
        // Plain datasource tag; the rest of DATASOURCE_TAGS arrives through the addAll at the end
        // of the first group.
        DATASOURCE_TAGS.add("datasource");
        COLLECTION_DATASOURCE_TAGS.add("collectionDatasource");
        COLLECTION_DATASOURCE_TAGS.add("hierarchicalDatasource");
        COLLECTION_DATASOURCE_TAGS.add("groupDatasource");
        VALUE_DATASOURCE_TAGS.add("valueCollectionDatasource");
        VALUE_DATASOURCE_TAGS.add("valueGroupDatasource");
        VALUE_DATASOURCE_TAGS.add("valueHierarchicalDatasource");
        // Must run after the three value tags are added and before the line below, or the value
        // tags would reach COLLECTION_DATASOURCE_TAGS but not DATASOURCE_TAGS.
        COLLECTION_DATASOURCE_TAGS.addAll(VALUE_DATASOURCE_TAGS);
        // After this step the three sets hold 3, 6 and 7 names: VALUE_DATASOURCE_TAGS has the
        // three value tags, COLLECTION_DATASOURCE_TAGS adds three collection tags, and
        // DATASOURCE_TAGS adds "datasource" on top.
        DATASOURCE_TAGS.addAll(COLLECTION_DATASOURCE_TAGS);

        DATA_CONTAINERS_TAGS.add("instance");
        DATA_CONTAINERS_TAGS.add("keyValueInstance");
        COLLECTION_DATA_CONTAINERS_TAGS.add("collection");
        COLLECTION_DATA_CONTAINERS_TAGS.add("keyValueCollection");
        // Afterwards COLLECTION_DATA_CONTAINERS_TAGS holds 2 names and DATA_CONTAINERS_TAGS holds
        // 4, the two instance tags plus both collection tags.
        DATA_CONTAINERS_TAGS.addAll(COLLECTION_DATA_CONTAINERS_TAGS);
    }

    public static final String ACTION_TAG = "action";
    public static final String SUBJECT_ATTRIBUTE_NAME = "subject";
    public static final String TO_ATTRIBUTE_NAME = "to";
    /**
     * Fixed, unversioned location of the GUI schema; getNamespacePattern("cuba-gui") would match
     * it, with no version group captured.
     */
    public static final String CUBA_GUI_XSD = "http://schemas.telsaria.com/cuba/spring/cuba-gui.xsd";

    public static final String ICONS = "com.telsaria.cuba.gui.icons.Icons.Icon";

    public static final String FACET_PROVIDER_NAME = "FacetProvider";
    /**
     * FACET_PROVIDER_NAME is the simple name of this class.
     */
    public static final String FACET_PROVIDER_FQN  = "com.telsaria.cuba.gui.xml.FacetProvider";

    public static final String OPENJPA_EMBEDDED_MAPPING = "org.apache.openjpa.persistence.jdbc.EmbeddedMapping";

    public static final String MESSAGES = "com.telsaria.cuba.core.global.Messages";
    public static final String MESSAGE_PROVIDER = "com.telsaria.cuba.core.global.MessageProvider";
    public static final String MESSAGE_BUNDLE = "com.telsaria.cuba.gui.screen.MessageBundle";

    public static final String DATA_CONTEXT = "com.telsaria.cuba.gui.model.DataContext";
    /**
     * Holds the same string as ENTITY_FQN below, so either constant finds the same class.
     */
    public static final String ENTITY = "com.telsaria.cuba.core.entity.Entity";
    public static final String USER_SESSION = "com.telsaria.cuba.security.global.UserSession";
    /**
     * Holds the same string as DEFAULT_BASE_GENERIC_ID_ENTITY below.
     */
    public static final String BASE_GENERIC_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseGenericIdEntity";
    public static final String ENTITY_LISTENERS = "com.telsaria.cuba.core.entity.annotation.Listeners";
    public static final String NAME_PATTERN = "com.telsaria.chile.core.annotations.NamePattern";

    public static final String VIEW_REPOSITORY = "com.telsaria.cuba.core.global.ViewRepository";
    public static final String VIEW_REPOSITORY_GET_VIEW = "getView";
    public static final String LOAD_CONTEXT = "com.telsaria.cuba.core.global.LoadContext";
    public static final String LOAD_CONTEXT_SET_VIEW = "setView";

    public static final String ENTITY_MANAGER = "com.telsaria.cuba.core.EntityManager";
    public static final String DATA_SUPPLIER = "com.telsaria.cuba.gui.data.DataSupplier";

    public static final String EVENTS_FQN = "com.telsaria.cuba.core.global.Events";
    public static final String DATA_MANAGER = "com.telsaria.cuba.core.global.DataManager";
    public static final String TYPED_QUERY = "com.telsaria.cuba.core.TypedQuery";

    public static final String FQN_APACHE_COMMONS_LOG = "org.apache.commons.logging.Log";
    public static final String FQN_SLF4J_LOGGER = "org.slf4j.Logger";
    public static final String FQN_SLF4J_LOGGER_FACTORY = "org.slf4j.LoggerFactory";

    public static final String QUERY = "com.telsaria.cuba.core.Query";


    public static final String UPDATABLE = "com.telsaria.cuba.core.entity.Updatable";
    public static final String CREATABLE = "com.telsaria.cuba.core.entity.Creatable";
    public static final String SOFT_DELETE = "com.telsaria.cuba.core.entity.SoftDelete";
    public static final String HAS_UUID = "com.telsaria.cuba.core.entity.HasUuid";
    public static final String VERSIONED = "com.telsaria.cuba.core.entity.Versioned";
    /**
     * Holds the same string as EMBEDDABLE_ENTITY below.
     */
    public static final String DEFAULT_EMBEDDABLE_FQN = "com.telsaria.cuba.core.entity.EmbeddableEntity";

    public static final String ENTITY_STATES = "com.telsaria.cuba.core.global.EntityStates";


    public static final String FLUENT_LOADER_BY_ID = "com.telsaria.cuba.core.global.FluentLoader.ById";
    public static final String FLUENT_LOADER = "com.telsaria.cuba.core.global.FluentLoader";
    public static final String FLUENT_LOADER_BY_QUERY = "com.telsaria.cuba.core.global.FluentLoader.ByQuery";
    public static final String INJECT = "javax.inject.Inject";
    public static final String NAMED = "javax.inject.Named";
    public static final String AUTOWIRED = "org.springframework.beans.factory.annotation.Autowired";
    public static final String EVENT_LISTENER = "org.springframework.context.event.EventListener";
    public static final String TRANSACTIONAL_EVENT_LISTENER = "org.springframework.transaction.event.TransactionalEventListener";

    public static final String WINDOW_PARAM = "com.telsaria.cuba.gui.WindowParam";

    public static final String MAIN_SCREEN_PROPERTY = "cuba.web.mainScreenId";
    public static final String LOGIN_SCREEN_PROPERTY = "cuba.web.loginScreenId";

    public static final String EXTEND_SCREEN_PROPERTY_NAME = "extendScreen";

    public static final String PROPERTY_ANNOTATION = "com.telsaria.cuba.core.config.Property";
    public static final String PREFIX_ANNOTATION = "com.telsaria.cuba.core.config.Prefix";

    public static final String APP_CONTEXT = "com.telsaria.cuba.core.sys.AppContext";
    public static final String APP_CONTEXT_GET_PROPERTY = "getProperty";
    public static final String CUBA_AUTH_PROVIDER = "com.telsaria.cuba.web.auth.CubaAuthProvider";
    public static final String DOMAIN_ALIASES_RESOLVER = "com.telsaria.cuba.web.auth.DomainAliasesResolver";

    public static final String EMBEDDABLE_ENTITY = "com.telsaria.cuba.core.entity.EmbeddableEntity";

    public static final String METHOD_GET_MESSAGE = "getMessage";
    public static final String METHOD_FORMAT_MESSAGE = "formatMessage";

    public static final String WEB_XML = "web.xml";
    public static final String CONTEXT_XML = "context.xml";
    public static final String LOGBACK_XML = "logback.xml";
    /**
     * A path relative to some root, with a directory part, unlike the bare LOGBACK_XML name above;
     * LOGBACK_XML_PATH keeps its trailing slash so a file name can be appended directly.
     */
    public static final String LOGBACK_XML_JAR = "app_home/logback.xml";
    public static final String LOGBACK_XML_PATH = "etc/";

    public static final String TEMPLATES_PATH = "studio-templates";

    public static final String CONTEXT_PARAM = "context-param";
    public static final String APP_PROPERTIES = "appProperties";
    public static final String APP_PROPERTIES_CONFIG = "appPropertiesConfig";
    public static final String PARAM_NAME = "param-name";
    public static final String PARAM_VALUE = "param-value";

    /**
     * Both prefixes end in their separator, so the remainder after stripping the prefix is the
     * resource path itself.
     */
    public static final String CLASSPATH_RESOURCE = "classpath:";
    public static final String RESOURCE_PREFIX = "resource://";
    private static final String PERSISTENCE_CONFIG_NAME = "persistenceConfigName";

    public static final String DESKTOP_APP = "com.telsaria.cuba.desktop.App";
    public static final String TEMPLATE_JNLP = "template.jnlp";
    public static final String JNLP_APPLICATION_DESC = "application-desc";
    public static final String JNLP_MAIN_CLASS = "main-class";
    public static final String DESKTOP_APP_GET_APP_PROPERTIES_CONFIG = "getDefaultAppPropertiesConfig";

    public static final String CUBA_INTERFACE_CONFIG = "com.telsaria.cuba.core.config.Config";
    public static final String GUI_COMPONENTS_PACKAGE_NAME = "com.telsaria.cuba.gui.components";

    public static final String KEY_VALUE_ENTITY = "com.telsaria.cuba.core.entity.KeyValueEntity";
    public static final String KEY_VALUE_ENTITY_SHORT = "KeyValueEntity";
    /**
     * Evaluates to "sys$KeyValueEntity"; the dollar sign is ordinary text here, not a nested-class
     * separator.
     */
    public static final String KEY_VALUE_ENTITY_NAME = "sys" + "$" + KEY_VALUE_ENTITY_SHORT;

    /**
     * Two placeholders, version then namespace id; the form below has only the namespace id.
     */
    private static final String XSD_FORMAT_STRING = "http://schemas.telsaria.com/cuba/%s/%s.xsd";
    private static final String XSD_FORMAT_PLATFORM_5_6_PLUS_STRING = "http://schemas.telsaria.com/cuba/%s.xsd";

    // Platform 5.6 and later use unversioned schema locations
    public static String formatXsd(String version, String namespaceId) {
        // String.compareTo compares character by character, so "5.6" and "7.2" take the
        // unversioned form while "5.5" does not; version must not be null or compareTo throws
        // NullPointerException.
        if (version.compareTo("5.6") >= 0) {
            return String.format(XSD_FORMAT_PLATFORM_5_6_PLUS_STRING, namespaceId);
        }
        return String.format(XSD_FORMAT_STRING, version, namespaceId);
    }

    /**
     * Builds a pattern that accepts both forms formatXsd can produce, so a document can be
     * recognised whichever platform generation wrote it.
     */
    public static Pattern getNamespacePattern(String namespaceId) {
        // The optional group captures a version of digits, a dot and digits as group 1: for
        // "window", ".../cuba/6.10/window.xsd" yields "6.10" and ".../cuba/window.xsd" leaves
        // group 1 null. namespaceId is inserted unquoted, so any regex metacharacters in it keep
        // their regex meaning.
        return Pattern.compile("http://schemas\\.telsaria\\.com/cuba(?:/(\\d+\\.\\d+))?/" + namespaceId + "\\.xsd");
    }

    public static final String CUBA_MENU_XSD = "http://schemas.telsaria.com/cuba/menu.xsd";

    public static final String AVAILABLE_LOCALES = "cuba.availableLocales";
    public static final String LOCALE_SELECT_VISIBLE = "cuba.localeSelectVisible";

    /**
     * Same value as CUBA_DISPATCHER_SERVLET_CONFIG above, which SPRING_CONFIGS_PROPERTIES lists.
     */
    public static final String DISPATCHER_SPRING_CONTEXT_CONFIG = "cuba.dispatcherSpringContextConfig";
    public static final String REST_SPRING_CONTEXT_CONFIG = "cuba.restSpringContextConfig";

    public static final String NEW_REST_API_FQN = "com.telsaria.cuba.restapi";
    public static final String SPRING_CONTEXT_FQN = "http://www.springframework.org/schema/context";

    /**
     * Same value as CUBA_METADATA_CONFIG above.
     */
    public static final String METADATA_CONFIG = "cuba.metadataConfig";

    /**
     * The class isCubaProject looks up to decide whether a project counts as CUBA.
     */
    public static final String ENTITY_FQN = "com.telsaria.cuba.core.entity.Entity";
    public static final String COMPONENT_FQN = "com.telsaria.cuba.gui.components.Component";
    public static final String DATASOURCE_FQN = "com.telsaria.cuba.gui.data.Datasource";

    /**
     * The first entry of both CUBA_BASE_PROJECT_ARTIFACTS and PLATFORM_ARTIFACT_GROUPS below.
     */
    public static final String CUBA_ARTIFACT_GROUP = "com.telsaria.cuba";
    public static final String CUBA_ARTIFACT_NAME = "cuba-global";
    public static final String BPM_ARTIFACT_GROUP = "com.telsaria.bpm";
    public static final String CC_PAYMENTS_ARTIFACT_GROUP = "com.telsaria.ccpayments";
    public static final String REPORTS_ARTIFACT_GROUP = "com.telsaria.reports";
    public static final String CHARTS_ARTIFACT_GROUP = "com.telsaria.charts";
    public static final String WORKFLOW_ARTIFACT_GROUP = "com.telsaria.workflow";
    public static final String FTS_ARTIFACT_GROUP = "com.telsaria.fts";

    public static final String CUBA_WEB_WIDGET_SET = "cuba.web.widgetSet";

    public static final String ACTION_TYPE_FQN = "com.telsaria.cuba.gui.components.ActionType";

    public static final String REST_API_ARTIFACT_GROUP = "com.telsaria.addon.restapi";
    public static final String REST_API_ARTIFACT_NAME = "restapi-global";
    public static final String REST_API_DEFAULT_VERSION = "7.1.0";

    public static final String MAPS_ARTIFACT_GROUP = "com.telsaria.addon.maps";

    public static final String ID_ATTR = "id";
    public static final String UUID_ATTR = "uuid";
    public static final String VERSION_ATTR = "version";
    public static final String CREATE_TS_ATTR = "createTs";
    public static final String CREATED_BY_ATTR = "createdBy";
    public static final String UPDATE_TS_ATTR = "updateTs";
    public static final String UPDATED_BY_ATTR = "updatedBy";
    public static final String DELETE_TS_ATTR = "deleteTs";
    public static final String DELETED_BY_ATTR = "deletedBy";
    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException; the order matches the column constants that follow.
     */
    public static final List<String> SYSTEM_ATTR_NAMES = Arrays.asList(
            ID_ATTR, UUID_ATTR, VERSION_ATTR, CREATE_TS_ATTR,
            CREATED_BY_ATTR, UPDATE_TS_ATTR, UPDATED_BY_ATTR,
            DELETE_TS_ATTR, DELETED_BY_ATTR
    );

    /**
     * Upper-case, underscore-separated counterparts of the attribute names above, in the same
     * order, e.g. createTs to CREATE_TS.
     */
    public static final String ID_COLUMN = "ID";
    public static final String UUID_COLUMN = "UUID";
    public static final String VERSION_COLUMN = "VERSION";
    public static final String CREATE_TS_COLUMN = "CREATE_TS";
    public static final String CREATED_BY_COLUMN = "CREATED_BY";
    public static final String UPDATE_TS_COLUMN = "UPDATE_TS";
    public static final String UPDATED_BY_COLUMN = "UPDATED_BY";
    public static final String DELETE_TS_COLUMN = "DELETE_TS";
    public static final String DELETED_BY_COLUMN = "DELETED_BY";

    public static final String DEFAULT_SUPERCLASS_FQN = "com.telsaria.cuba.core.entity.StandardEntity";

    public static final String DEFAULT_BASE_STRING_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseStringIdEntity";
    public static final String DEFAULT_BASE_INTEGER_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseIntegerIdEntity";
    public static final String DEFAULT_BASE_LONG_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseLongIdEntity";
    public static final String DEFAULT_BASE_GENERIC_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseGenericIdEntity";
    public static final String DEFAULT_BASE_UUID_ENTITY = "com.telsaria.cuba.core.entity.BaseUuidEntity";
    public static final String DEFAULT_BASE_IDENTITY_ENTITY = "com.telsaria.cuba.core.entity.BaseIdentityIdEntity";
    public static final String DEFAULT_BASE_INT_IDENTITY_ENTITY = "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity";

    public static final String ABSTRACT_NOT_PERSISTENT_ENTITY_FQN =
            "com.telsaria.cuba.core.entity.AbstractNotPersistentEntity";
    public static final String PLATFORM_GROUP = "platform";

    public static final String APP_COMPONENT_XML = "app-component.xml";
    public static final String DEFAULT_DATA_SOURCE_JNDI_NAME = "jdbc/CubaDS";
    /**
     * The "!" is the separator a jar URL places between the archive path and the entry inside it,
     * so this text marks where a path leaves the jar file.
     */
    public static final String JAR_PREFIX = ".jar!";

    public static final String LIST_COMPONENT = "com.telsaria.cuba.gui.components.ListComponent";
    public static final String LIST_ACTION = "com.telsaria.cuba.gui.components.actions.ListAction";

    public static final String HAS_VALUE_SOURCE = "com.telsaria.cuba.gui.components.data.HasValueSource";
    public static final String PICKER_FIELD = "com.telsaria.cuba.gui.components.PickerField";
    public static final String PICKER_FIELD_ACTION = "com.telsaria.cuba.gui.components.PickerField.PickerFieldAction";

    public static final String ACTIONS_AWARE_DIALOG_FACET = "com.telsaria.cuba.gui.components.ActionsAwareDialogFacet";
    public static final String DIALOG_FACET_ACTION = "com.telsaria.cuba.gui.components.ActionsAwareDialogFacet.DialogAction";

    public static final String STUDIO_ACTION = "com.telsaria.cuba.gui.meta.StudioAction";
    public static final String STUDIO_COMPONENT = "com.telsaria.cuba.gui.meta.StudioComponent";
    public static final String STUDIO_ELEMENT = "com.telsaria.cuba.gui.meta.StudioElement";
    public static final String STUDIO_ELEMENTS_GROUP = "com.telsaria.cuba.gui.meta.StudioElementsGroup";
    public static final String STUDIO_FACET = "com.telsaria.cuba.gui.meta.StudioFacet";
    public static final String STUDIO_PROPERTY = "com.telsaria.cuba.gui.meta.StudioProperty";
    public static final String STUDIO_PROPERTIES = "com.telsaria.cuba.gui.meta.StudioProperties";
    public static final String STUDIO_PROPERTIES_GROUP = "com.telsaria.cuba.gui.meta.PropertiesGroup";
    public static final String STUDIO_PROPERTIES_ITEM = "com.telsaria.cuba.gui.meta.StudioPropertiesItem";
    public static final String STUDIO_EMBEDDED = "com.telsaria.cuba.gui.meta.StudioEmbedded";
    public static final String STUDIO_COLLECTION = "com.telsaria.cuba.gui.meta.StudioCollection";
    public static final String PIVOT_TABLE_FQN = "com.telsaria.charts.gui.components.pivot.PivotTable";
    public static final String CHART_FQN = "com.telsaria.charts.gui.components.charts.Chart";

    /**
     * Seven groups, including the workflow group; PLATFORM_ARTIFACT_GROUPS below holds six and
     * leaves workflow out, so the two cannot stand in for each other.
     */
    public static final List<String> CUBA_BASE_PROJECT_ARTIFACTS = Arrays.asList(CUBA_ARTIFACT_GROUP, FTS_ARTIFACT_GROUP,
            BPM_ARTIFACT_GROUP, WORKFLOW_ARTIFACT_GROUP, CC_PAYMENTS_ARTIFACT_GROUP, REPORTS_ARTIFACT_GROUP,
            CHARTS_ARTIFACT_GROUP);

    /**
     * The lazy middle group stops at the first point where an optional -all or -bin and ".zip"
     * follow: "/gradle-5.6.4-bin.zip" gives group 1 "gradle-5.6.4", group 2 "5.6.4" and group 3
     * "-bin", while "/gradle-6.0.zip" gives group 2 "6.0" and leaves group 3 null.
     */
    public static final Pattern GRADLE_WRAPPER_VERSION_PATTERN = Pattern.compile("/(gradle-([\\s\\S]+?))((-all)|(-bin))?\\.zip");

    /**
     * Fixed-size list of the two Spring context property keys.
     */
    public static final List<String> SPRING_CONFIGS_PROPERTIES = Arrays.asList(
            CUBA_SPRING_CONTEXT_CONFIG,
            CUBA_DISPATCHER_SERVLET_CONFIG
    );

    /**
     * Immutable Guava set read only by isCubaPlatformProject.
     */
    private static final Set<String> PLATFORM_ARTIFACT_GROUPS = ImmutableSet.of(BPM_ARTIFACT_GROUP,
            CC_PAYMENTS_ARTIFACT_GROUP, CHARTS_ARTIFACT_GROUP, CUBA_ARTIFACT_GROUP, FTS_ARTIFACT_GROUP,
            REPORTS_ARTIFACT_GROUP);

    /**
     * Convenience overload for PSI callers: resolves the element's project inside a read action
     * and defers to the Project overload, which opens its own read action; nested read actions are
     * allowed.
     */
    public static boolean isCubaProject(@NotNull PsiElement context) {
        return ReadAction.compute(() -> isCubaProject(context.getProject()));
    }

    // A project counts as CUBA when the Entity class resolves; cached for the project until its
    // roots change (the core's DumbService is no modification tracker)
    public static boolean isCubaProject(@NotNull Project project) {
        // PSI lookups need read access, hence the read action around the cache access. The cached
        // Boolean is stored on the project itself, so every caller with the same project shares
        // one result.
        return ReadAction.compute(() -> CachedValuesManager.getManager(project).getCachedValue(project, () -> {
            // allScope covers project sources and libraries, so an Entity class that comes only
            // from a dependency jar still counts.
            GlobalSearchScope scope = GlobalSearchScope.allScope(project);
            // findClass returns null when nothing resolves, which becomes false here; the Boolean
            // is boxed because the cached value holds objects.
            Boolean hasEntityClass = JavaPsiFacade.getInstance(project).findClass(ENTITY_FQN, scope) != null;
            // The Result pairs the value with the tracker obtained for this project; the cached
            // Boolean is recomputed once that tracker's modification count changes.
            return CachedValueProvider.Result.create(hasEntityClass, CubaModificationTrackers.getProjectUpdateTracker(project));
        }));
    }

    /**
     * Succeeds on either evidence: a resolvable Entity class, or a build.gradle naming the
     * platform. The cached class check runs first, so the script is parsed only when it fails.
     */
    public static boolean isGradleCubaProject(@NotNull Project project) {
        if (isCubaProject(project)) return true;
        // May be null when the project has no build.gradle, which leads to the first debug message
        // and a false result.
        GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();
        if (buildGradle == null) {
            log.debug("build.gradle file not found in project - " + project.getBasePath());
        } else {
            // Both lookups must come back null for rejection; a cubaVersion expression alone or a
            // cuba artifact closure alone is enough to return true.
            if (ProjectParseHelper.getCubaVersionValueExpression(buildGradle) == null
                    && ProjectParseHelper.getCubaNamedConfiguration(buildGradle, "artifact") == null) {
                log.debug("build.gradle file not contains 'buildscript { ext.cubaVersion }' " +
                        "and 'cuba { artifact }' section" + project.getBasePath());
            } else {
                // Reached only when a build.gradle exists and at least one of the two markers was
                // found.
                return true;
            }
        }
        return false;
    }

    /**
     * Answers a narrower question than the checks above: whether the build script declares an
     * artifact whose group belongs to the platform itself. It reads only build.gradle and never
     * consults isCubaProject, so a project that resolves Entity can still return false.
     */
    public static boolean isCubaPlatformProject(Project project) {
        GroovyFileImpl buildGradle = ProjectFiles.getInstance(project).getBuildGradle();
        if (buildGradle == null) {
            return false;
        } else {
            // A missing cuba artifact closure, like a missing build.gradle, ends in false without
            // logging.
            GrClosableBlock artifactClosure = ProjectParseHelper.getCubaNamedConfiguration(buildGradle, "artifact");
            if (artifactClosure == null) {
                return false;
            } else {
                // May be null when the closure has no group argument; the instanceof test below
                // then fails and yields false.
                GrExpression groupParamExpression = ProjectParseHelper.getMethodCallClosureParamValue(artifactClosure, "group");
                // Only a literal counts: a group given as a variable or another expression yields
                // false even if its value would match. A literal 'com.telsaria.reports' gives
                // true; 'com.telsaria.workflow' gives false because that group is not in the set.
                return (groupParamExpression instanceof GrLiteralImpl)
                        && PLATFORM_ARTIFACT_GROUPS.contains(((GrLiteralImpl) groupParamExpression).getValue());
            }
        }
    }
}
