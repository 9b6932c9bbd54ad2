/*
 * Serves a deployed module's files and runs its servlet-context lifecycle. The constructor points
 * the servlet context at the deployment root, installs a jar scanner and copies web.xml's context
 * parameters into init parameters. createClassLoader gets the module's loader from the container's
 * class loader manager. start scans TLDs under that loader and initializes the context listeners
 * they declare, and stop destroys them in reverse order, then drops the loader and the archive
 * lists. service maps a request URI to a static file under the document root or a jar's
 * META-INF/resources, and answers 404 when nothing matches.
 */
package jeus.servlet.engine;

import static jeus.servlet.logger.message.JeusMessage_WebContainer1.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.jasper.JasperException;
import org.apache.jasper.servlet.JspCServletContext;
import org.apache.tomcat.JarScanner;
import org.apache.tomcat.util.descriptor.web.WebXml;
import org.apache.tomcat.util.descriptor.web.WebXmlParser;
import org.apache.tomcat.util.scan.StandardJarScanner;

import jeus.deploy.archivist.AbstractArchive;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.engine.descriptor.ContextDescriptor;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.http.HttpResponse;
import jeus.servlet.jsp.tld.JeusTldScanner;
import jeus.servlet.loader.ContextLoader;
import jeus.servlet.property.ContextProperties;
import jeus.util.logging.JeusLogger;

/** A deployed web module as servlet context (its files, web.xml init parameters) and as the web engine's context serving its files. */
public class Context extends JspCServletContext implements WebContext {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    private final WebModuleDeployer webModuleDeployer;
    private final ContextDescriptor contextDescriptor;
    private final ContextProperties contextProperties;
    private final PermissionCollection permissions;
    private final File documentRoot;
    /**
     * service reads this list through findStaticResource without the context's lock, while stop
     * clears it. Copy-on-write lets such a read iterate a snapshot.
     */
    private final List<AbstractArchive> metainfResourcesArchiveList = new CopyOnWriteArrayList<>();
    private final List<AbstractArchive> webModuleStandardArchiveList = new ArrayList<>();
    private final List<AbstractArchive> standardArchiveList = new ArrayList<>();
    private final List<ServletContextListener> listeners = new ArrayList<>();
    /**
     * This is null until createClassLoader and again after stop. start and stop test it to tell
     * whether a loader exists.
     */
    private ContextLoader loader;

    public Context(WebModuleDeployer deployer, ContextDescriptor descriptor, PermissionCollection permissions)
            throws JasperException, IOException, IllegalAccessException {
        // Resources resolve against the deployment root directory. The writer given here discards
        // output, since the log methods below send messages to the server logger instead.
        super(new PrintWriter(Writer.nullWriter()), deployer.getDeploymentRootArchive().getFile().toURI().toURL(), null, false, true);
        webModuleDeployer = deployer;
        contextDescriptor = descriptor;
        contextProperties = new ContextProperties(descriptor.getContextProperties());
        this.permissions = permissions;
        documentRoot = deployer.getDeploymentRootArchive().getFile();
        StandardJarScanner jarScanner = new StandardJarScanner();
        jarScanner.setScanClassPath(false); // the server's own jars hold no tag libraries
        // The scanner is published under the JarScanner class name, the attribute Tomcat's
        // scanning looks up.
        setAttribute(JarScanner.class.getName(), jarScanner);
        WebXml webXml = new WebXml();
        // Parses WEB-INF/web.xml as a main descriptor, not a fragment. Only its context parameters
        // are kept.
        new WebXmlParser(false, false, true).parseWebXml(getResource("/WEB-INF/web.xml"), webXml, false);
        webXml.getContextParams().forEach(this::setInitParameter);
    }

    public WebModuleDeployer getWebModuleDeployer() {
        return webModuleDeployer;
    }

    public ContextDescriptor getContextDescriptor() {
        return contextDescriptor;
    }

    public ContextProperties getContextProperties() {
        return contextProperties;
    }

    /** The META-INF/resources of the module's jars, whose files are served too. */
    public List<AbstractArchive> getMetainfResourcesArchiveList() {
        return metainfResourcesArchiveList;
    }

    /** The class path made of the module's own WEB-INF content. */
    public List<AbstractArchive> getWebModuleStandardArchiveList() {
        return webModuleStandardArchiveList;
    }

    /** The module's class path with its libraries. */
    public List<AbstractArchive> getStandardArchiveList() {
        return standardArchiveList;
    }

    public List<String> getAddedClassPath() {
        return contextDescriptor.getAddedClassPath();
    }

    public boolean isWebInfFirst() {
        return contextDescriptor.isWebInfFirst();
    }

    public String getContextName() {
        return webModuleDeployer.getApplicationID();
    }

    @Override
    public String getContextPath() {
        return contextDescriptor.getContextPath();
    }

    @Override
    public ClassLoader getClassLoader() {
        return loader;
    }

    @Override
    public String getMimeType(String file) {
        // The JDK guesses the type from the file name's extension. It returns null for unknown
        // names, and service then sets no Content-Type.
        return URLConnection.guessContentTypeFromName(file);
    }

    @Override
    public void log(String message) {
        // Each message is tagged with the application ID so the server log tells contexts apart.
        logger.log(_2456_LEVEL, _2456, getContextName(), message);
    }

    @Override
    public void log(String message, Throwable throwable) {
        logger.log(_2456_LEVEL, _2456, getContextName(), message, throwable);
    }

    @Override
    @Deprecated
    public void log(Exception exception, String message) {
        log(message, exception);
    }

    public synchronized void createClassLoader() throws StartingException {
        // The loader gets the permissions the deployer gathered at distribution. The deployer then
        // attaches the module's library dependencies to it.
        loader = WebContainerManager.getInstance().getClassLoaderManager().createContextLoader(this, permissions);
        webModuleDeployer.addLibraryDependencies(loader);
    }

    /** Builds the class loader when there is none, reads the TLDs and initializes the context listeners they declare. */
    public synchronized void start() throws Exception {
        // A loader made during distribution is reused. After stop sets it to null, start builds a
        // fresh one, which is how execReload gets a new loader.
        if (loader == null) {
            createClassLoader();
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // TLD scanning and listener classes resolve through the module's loader. The caller's
        // loader is restored in finally even when a listener throws.
        thread.setContextClassLoader(loader);
        try {
            JeusTldScanner scanner = new JeusTldScanner(this, true, false, true);
            scanner.setClassLoader(loader);
            scanner.scan();
            for (String className : scanner.getListeners()) {
                // Each listener class needs a public no-arg constructor. A class that is not a
                // ServletContextListener is created and dropped. If contextInitialized throws,
                // start ends with that exception, and listeners added earlier stay in the list,
                // already initialized.
                Object listener = loader.loadClass(className).getConstructor().newInstance();
                if (listener instanceof ServletContextListener) {
                    listeners.add((ServletContextListener) listener);
                    ((ServletContextListener) listener).contextInitialized(new ServletContextEvent(this));
                }
            }
        } finally {
            thread.setContextClassLoader(previous);
        }
        logger.log(_2452_LEVEL, _2452, getContextName(), getContextPath().isEmpty() ? "/" : getContextPath());
    }

    /** Destroys the listeners in reverse order, then the class loader; nothing when not started. */
    public synchronized void stop() {
        if (loader == null) {
            return;
        }
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            // Listeners are destroyed in reverse order of initialization, so the last one started
            // is destroyed first.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).contextDestroyed(new ServletContextEvent(this));
            }
        } finally {
            // Cleanup runs even when a contextDestroyed call throws. The exception still
            // propagates afterwards, so the stopped message is not logged.
            thread.setContextClassLoader(previous);
            listeners.clear();
            WebContainerManager.getInstance().getClassLoaderManager().destroyContextLoader(loader);
            loader = null;
            metainfResourcesArchiveList.clear();
            webModuleStandardArchiveList.clear();
            standardArchiveList.clear();
        }
        logger.log(_2453_LEVEL, _2453, getContextName());
    }

    /** Restarts the context with a new class loader; true when it runs again. Requests take no lock here (hasReadLock). */
    public synchronized boolean execReload(boolean hasReadLock) {
        // hasReadLock is not consulted here. Any exception from stop or start is logged and gives
        // false, leaving the context in whatever state the failure reached.
        try {
            stop();
            start();
        } catch (Exception e) {
            logger.log(_2455_LEVEL, _2455, getContextName(), e);
            return false;
        }
        logger.log(_2454_LEVEL, _2454, getContextName());
        return true;
    }

    @Override
    public byte[] service(HttpRequest request, InputStream body, HttpResponse response) throws IOException {
        // Strips the context path, then percent-decodes the rest as UTF-8. '+' is escaped first so
        // URLDecoder keeps it as a plus and does not turn it into a space. For example,
        // '/app/a+b%20c.txt' under context path '/app' becomes '/a+b c.txt'. A malformed escape
        // makes URLDecoder throw IllegalArgumentException.
        String path = URLDecoder.decode(request.getRequestUri().substring(getContextPath().length()).replace("+", "%2B"), StandardCharsets.UTF_8);
        File file = findStaticResource(path);
        if (file == null) {
            response.setStatus(404);
            return response.errorPage(null);
        }
        String type = getMimeType(file.getName());
        if (type != null) {
            response.setHeader("Content-Type", type);
        }
        // The whole file is read into memory and returned as one array.
        return Files.readAllBytes(file.toPath());
    }

    /** A file under the document root or a jar's META-INF/resources (a directory: its index.html), not in WEB-INF or META-INF. */
    private File findStaticResource(String path) throws IOException {
        // The document root is searched first, then each META-INF/resources root in list order.
        // The first root holding a regular file at the path wins.
        List<File> roots = new ArrayList<>(List.of(documentRoot));
        for (AbstractArchive archive : metainfResourcesArchiveList) {
            roots.add(new File(archive.getArchiveUri()));
        }
        for (File root : roots) {
            String rootPath = root.getCanonicalPath();
            File file = new File(root, path);
            // A directory stands for its index.html. If that file is absent, the search goes on to
            // the next root.
            if (file.isDirectory()) {
                file = new File(file, "index.html");
            }
            String filePath = file.getCanonicalPath();
            // Canonical paths resolve '..' and symbolic links. A path that leaves the root, or
            // names the root itself, fails this prefix test, and the next root is tried.
            if (file.isFile() && filePath.startsWith(rootPath + File.separator)) {
                // The test ignores case, so '/web-inf/web.xml' upper-cases to '/WEB-INF/WEB.XML'
                // and is refused. A hit under WEB-INF or META-INF returns null at once, without
                // trying later roots.
                String relative = filePath.substring(rootPath.length()).replace(File.separatorChar, '/').toUpperCase(Locale.ROOT);
                return relative.startsWith("/WEB-INF/") || relative.startsWith("/META-INF/") ? null : file;
            }
        }
        return null;
    }
}
