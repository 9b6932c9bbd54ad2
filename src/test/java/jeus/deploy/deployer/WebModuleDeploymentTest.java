/*
 * Boots one server before all tests, from a domain.xml written into a temporary jeus.home, with a
 * base and an HTTP listener on free loopback ports. Tests deploy and undeploy modules through
 * DeploymentAdministrator or a WebModuleDeployer and check them with HTTP GETs. They share the
 * booted server, the tld module's context and the t.events system property, which the compiled
 * listener t.Init appends to. Tests that change the tld context's properties or the domain's
 * production mode set them back before returning.
 */
package jeus.deploy.deployer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.servlet.ServletContextListener;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.deploy.ApplicationAlreadyStartedException;
import jeus.deploy.ApplicationAlreadyStoppedException;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.server.Server;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.engine.Context;
import jeus.servlet.jsp.tld.JeusTldScanner;
import jeus.servlet.loader.ClassLoaderManager;
import jeus.servlet.loader.ContextLoader;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.ApplicationType;
import jeus.xml.binding.jeusDD.ContextPropertyType;

/** Web modules deployed in a server booted on loopback ports, as its boot and shutdown deploy them. */
class WebModuleDeploymentTest {
    /**
     * One folder for the whole class, used as jeus.home.
     */
    @TempDir
    static Path home;
    static Path apps;
    static Server server;
    static int httpPort;

    @BeforeAll
    static void boot() throws Exception {
        int[] ports = new int[2];
        for (int i = 0; i < 2; i++) {
            // Each probe binds port 0 to learn a free port and closes it, so the server can bind
            // that port itself.
            try (ServerSocket probe = new ServerSocket(0)) {
                ports[i] = probe.getLocalPort();
            }
        }
        // ports[0] goes to the base listener and ports[1] to the HTTP listener that get() calls.
        httpPort = ports[1];
        // Application paths such as apps/plain are given relative to this domain folder,
        // domains/test.
        apps = Files.createDirectories(home.resolve("domains/test/apps"));
        write(apps.resolve("plain/index.html"), "plain index");
        write(apps.resolve("tld/index.html"), "tld index");
        // a.tld names t.Init, which compileInit builds. b.tld, under the skip folder, names
        // t.Missing, a class that is never compiled.
        write(apps.resolve("tld/WEB-INF/tlds/a.tld"), tld("t.Init"));
        write(apps.resolve("tld/WEB-INF/skip/b.tld"), tld("t.Missing"));
        // Compiled before boot, so the tld module starts with its listener and records " init1".
        compileInit(1);
        // The tld module is reloadable and excludes the skip folder from the TLD listener scan;
        // with a check period of 3600000 ms, one hour, reloads in this run come from the reload
        // test's calls. needslib depends on lib1, which the domain does not define.
        write(home.resolve("domains/test/config/domain.xml"), "<domain><name>test</name><servers><server><name>s1</name>"
                + "<listeners><base>base</base><listener><name>base</name><listen-address>127.0.0.1</listen-address><listen-port>"
                + ports[0] + "</listen-port></listener><listener><name>http</name><listen-address>127.0.0.1</listen-address><listen-port>"
                + ports[1] + "</listen-port></listener></listeners><web-engine check-class-reload-period=\"3600000\">"
                + "<http-listener name=\"http1\" server-listener-ref=\"http\"/></web-engine></server></servers><applications>"
                + "<application reloadable=\"true\"><id>tld</id><path>apps/tld</path><target-server>s1</target-server>"
                + "<context-property name=\"SCAN_TLD_LISTENER_EXCEPT_DIRECTORY\" value=\"skip\"/></application>"
                + "<application><id>needslib</id><path>apps/plain</path><target-server>s1</target-server>"
                + "<dependent-library library-id=\"lib1\"/></application></applications></domain>");
        // JeusEnvironment reads jeus.home each time a server folder is asked for, so it must be
        // set before boot.
        System.setProperty("jeus.home", home.toString());
        // Starting empty makes the first event read " init1", since the listener prepends a space
        // to each event.
        System.setProperty("t.events", "");
        server = Server.boot("test", "s1", false);
    }

    @AfterAll
    static void shutdown() {
        server.shutdown();
    }

    static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        // Returns the written path, which compileInit uses as the source file.
        return Files.writeString(file, text);
    }

    static String tld(String listener) {
        return "<taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.1\"><tlib-version>1.0</tlib-version>"
                + "<short-name>t</short-name><listener><listener-class>" + listener + "</listener-class></listener></taglib>";
    }

    /** t.Init, a listener of module tld that appends "init<version>" and "destroy" to the property t.events. */
    static void compileInit(int version) throws IOException {
        // The listener appends " init" plus the version on start and " destroy" on stop, so a
        // reload from version 1 to 2 adds " destroy init2".
        Path source = write(home.resolve("src/t/Init.java"), "package t; public class Init implements javax.servlet.ServletContextListener {"
                + "public void contextInitialized(javax.servlet.ServletContextEvent e) { System.setProperty(\"t.events\", System.getProperty(\"t.events\") + \" init" + version + "\"); }"
                + "public void contextDestroyed(javax.servlet.ServletContextEvent e) { System.setProperty(\"t.events\", System.getProperty(\"t.events\") + \" destroy\"); } }");
        Path classes = Files.createDirectories(apps.resolve("tld/WEB-INF/classes"));
        // The jar or folder holding the servlet API goes on the compile class path.
        String servletApi = ServletContextListener.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", servletApi, "-d", classes.toString(), source.toString()));
        // Dates each version later than the last, version 1 at now + 10 s and version 2 at now +
        // 20 s, even when both compile within the same second.
        classes.resolve("t/Init.class").toFile().setLastModified(System.currentTimeMillis() + version * 10000L);
    }

    static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
        int status = connection.getResponseCode();
        // A 200 answer gives "200 " plus the body, any other only the code, e.g. "404".
        return status + (status == 200 ? " " + new String(connection.getInputStream().readAllBytes()) : "");
    }

    /**
     * A minimal application aimed at server s1, its path relative to the domain folder.
     */
    static ApplicationType application(String id, String path) {
        ApplicationType application = new ApplicationType();
        application.setId(id);
        application.setPath(path);
        application.getTargetServer().add("s1");
        return application;
    }

    static Context context(String path) {
        return (Context) WebContainerManager.getInstance().findContext(path);
    }

    @Test
    void aDeployedModuleDirectoryIsServedAndItsUndeploymentRemovesItsWorkFiles() throws Exception {
        DeploymentAdministrator.getInstance().deploy(application("web", "apps/plain"));
        assertEquals("200 plain index", get("/web/"));
        assertEquals("404", get("/web/missing.html"));
        // Work files sit under domains/test/servers/s1 of the temporary jeus.home.
        Path serverHome = JeusEnvironment.currentServerContext().getServerHome().toPath();
        assertTrue(Files.exists(serverHome.resolve("generated/web/.application-info")));
        DeploymentAdministrator.getInstance().undeploy("web");
        assertEquals("404", get("/web/"));
        // Undeployment removes the generated and deployed folders but leaves the source folder.
        assertFalse(Files.exists(serverHome.resolve("generated/web")) || Files.exists(serverHome.resolve("deployed/web")));
        assertTrue(Files.exists(apps.resolve("plain/index.html")));
    }

    @Test
    void bootStartsTheTargetedModulesWithTheirTldListenersAndSkipsOneWhoseLibraryIsMissing() throws Exception {
        assertEquals("200 tld index", get("/tld/"));
        // startsWith still holds after the reload test has appended " destroy init2".
        assertTrue(System.getProperty("t.events").startsWith(" init1"));
        assertEquals("404", get("/needslib/"));
        // Element 1 is needslib in domain.xml's order; deploying it by hand fails with the
        // missing-library message.
        JeusDeploymentException e = assertThrows(JeusDeploymentException.class,
                () -> DeploymentAdministrator.getInstance().deploy(JEUSConfigurationRoot.getInstance().getDomainDescriptor()
                        .getDomainType().getApplications().getApplication().get(1)));
        assertEquals("Application needslib needs library lib1, which is not deployed.", e.getMessage());
    }

    @Test
    void classPathHasWebInfClassesThenLibJarsInTheSortOrderWithoutServletApiJars() throws Exception {
        Files.createDirectories(apps.resolve("libs/WEB-INF/classes"));
        for (String name : List.of("a", "b", "c", "servlet")) {
            // a, b and c each hold which.txt containing their own name; servlet.jar holds a
            // servlet API class and must not appear in the class path.
            try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(Files.createDirectories(apps.resolve("libs/WEB-INF/lib")).resolve(name + ".jar")))) {
                jar.putNextEntry(new ZipEntry(name.equals("servlet") ? "javax/servlet/Servlet.class" : "which.txt"));
                jar.write(name.getBytes());
            }
        }
        ApplicationType application = application("libs", "apps/libs");
        ContextPropertyType sort = new ContextPropertyType();
        sort.setName("SORT_JAR_FILES_IN_WEBINF_LIB");
        // Sorting by name in descending order puts c.jar before b.jar and a.jar.
        sort.setValue("name_dsc");
        application.getContextProperty().add(sort);
        DeploymentAdministrator.getInstance().deploy(application);
        try {
            List<String> names = context("/libs").getWebModuleStandardArchiveList().stream()
                    .map(archive -> Path.of(archive.getArchiveUri()).getFileName().toString()).toList();
            // WEB-INF/classes and WEB-INF/lib come first, then the sorted jars, with no
            // servlet.jar.
            assertEquals(List.of("classes", "lib", "c.jar", "b.jar", "a.jar"), names);
            // which.txt comes from c.jar, the first jar in the order.
            assertEquals("c", new String(context("/libs").getClassLoader().getResourceAsStream("which.txt").readAllBytes()));
        } finally {
            DeploymentAdministrator.getInstance().undeploy("libs");
        }
    }

    @Test
    void tldsOfExcludedDirectoriesOrOfAllWebInfAreNotRead() throws Exception {
        Context context = context("/tld");
        // Each pass uses a new scanner, so listeners found by one scan do not carry into the next.
        JeusTldScanner scanner = new JeusTldScanner(context, true, false, true);
        scanner.scan();
        // The skip folder is excluded, so only a.tld's listener is found.
        assertEquals(List.of("t.Init"), scanner.getListeners());
        context.getContextProperties().SCAN_TLD_LISTENER_EXCEPT_DIRECTORY.value = "";
        scanner = new JeusTldScanner(context, true, false, true);
        scanner.scan();
        // With no excluded folder both listeners are found; a Set is compared because their order
        // is not fixed.
        assertEquals(Set.of("t.Init", "t.Missing"), Set.copyOf(scanner.getListeners()));
        context.getContextProperties().SCAN_TLD_EXCEPT_WEBINF.value = true;
        scanner = new JeusTldScanner(context, true, false, true);
        scanner.scan();
        // Both TLDs lie under WEB-INF, so excluding WEB-INF leaves none.
        assertEquals(List.of(), scanner.getListeners());
        context.getContextProperties().SCAN_TLD_LISTENER_EXCEPT_DIRECTORY.value = "skip";
        context.getContextProperties().SCAN_TLD_EXCEPT_WEBINF.value = false;
    }

    @Test
    void aChangedClassReloadsTheContextUnlessNothingChangedOrInProductionMode() throws Exception {
        ContextLoader loader = (ContextLoader) context("/tld").getClassLoader();
        String events = System.getProperty("t.events");
        // Nothing has changed since boot, so no reload happens.
        assertFalse(ClassLoaderManager.reloadContextLoader(loader, false));
        compileInit(2);
        // In production mode even a changed class does not reload the module, so t.events stays
        // the same.
        JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType().setProductionMode(true);
        try {
            assertFalse(ClassLoaderManager.reloadContextLoader(loader, false));
        } finally {
            // null unsets production mode instead of setting it to false.
            JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType().setProductionMode(null);
        }
        assertEquals(events, System.getProperty("t.events"));
        assertTrue(ClassLoaderManager.reloadContextLoader(loader, false));
        // The old listener stops before version 2 starts.
        assertEquals(events + " destroy init2", System.getProperty("t.events"));
        // A reload brings a new class loader.
        assertNotSame(loader, context("/tld").getClassLoader());
        assertEquals("200 tld index", get("/tld/"));
    }

    @Test
    void aDeployerStartsOnlyOnceAfterDistributionAndStopsOnlyOnce() throws Exception {
        WebModuleDeployer deployer = new WebModuleDeployer(new J2EEDeployedObject("states"));
        // The deployer is created outside DeploymentAdministrator, so its states are driven by
        // hand.
        deployer.initialize(new ApplicationDeploymentDescription(application("states", "apps/plain"),
                JeusEnvironment.currentDomain().getDomainHome()), new GracefulRedeploymentInformation());
        // start is refused before distribute, while the module is still INSTALLED.
        assertEquals("The operation is not possible in state INSTALLED.", assertThrows(JeusDeploymentException.class, deployer::start).getMessage());
        deployer.distribute();
        deployer.start();
        assertThrows(ApplicationAlreadyStartedException.class, deployer::start);
        assertEquals("200 plain index", get("/states/"));
        deployer.stop();
        assertThrows(ApplicationAlreadyStoppedException.class, deployer::stop);
        // After undistribute the context path no longer serves pages.
        deployer.undistribute();
        assertEquals("404", get("/states/"));
    }
}
