/*
 * Builds one class loader per web module and later hot swaps or reloads the classes those loaders
 * hold. createContextLoader collects archives in a fixed order: WEB-INF/classes, the lib
 * directory, each accepted lib archive (optionally sorted), manifest and shared libraries,
 * user-added class paths, the Hibernate Validator entries and the EJB-generated classes directory.
 * It then wraps them in a ContextLoader and records that loader in contextLoaders. doJob, the
 * Monitor callback, walks that shared vector and calls reloadContextLoader for reloadable loaders.
 * destroy clears the running flag so later doJob calls return at once, and destroys each recorded
 * loader.
 */
package jeus.servlet.loader;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.InputJarArchive;
import jeus.deploy.archivist.JarArchiveFactory;
import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.io.DescriptorConstants;
import jeus.deploy.util.ClassPathProcessor;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.hotswap.JeusHotSwapAgent;
import jeus.service.library.shared.SharedLibraryManager;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.Monitor;
import jeus.servlet.deployment.StartingException;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.servlet.engine.Context;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.property.ContextProperties;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * Jar validation looks up trigger classes through the parent loader, which is also the default
 * parent of the loaders this manager creates.
 */
public class ClassLoaderManager extends Monitor
{
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.loader");
    private static final JeusLogger hotswapLogger = ServletLoggers.getLogger("jeus.servlet.loader.hotswap");
    
    /**
     * Parent for loaders made through the two-argument overload, and the loader validateJarFile
     * uses to look up trigger classes.
     */
    private ClassLoader parent;
    /**
     * Set true at construction and false only by destroy; doJob does nothing once it is false.
     */
    private boolean running; 
    /**
     * A synchronized Vector; createContextLoader adds to it, destroyContextLoader removes from it,
     * and doJob and destroy enumerate it.
     */
    private Vector<ContextLoader> contextLoaders;

    /**
     * Class names whose class file inside a WEB-INF/lib archive makes validateJarFile reject that
     * archive.
     */
    public final static String[] triggers = { "javax.servlet.Servlet" };
    
    public ClassLoaderManager(ClassLoader loader)
    {
        super("ServletReloadMonitor", false);
        parent = loader;
        contextLoaders = new Vector<ContextLoader>();
        running = true;
    }
    
    /**
     * Uses the manager's own parent loader.
     */
    public ContextLoader createContextLoader(Context context, PermissionCollection webPermissions) throws StartingException {
        return createContextLoader(context, parent, webPermissions);
    }
    
    /**
     * Archives are appended in the order they should appear in the loader's array. If any step
     * throws, every archive gathered so far is closed and the error is wrapped in a
     * StartingException, and no loader is recorded.
     */
    public ContextLoader createContextLoader(Context context, ClassLoader parent, PermissionCollection webPermissions) throws StartingException {
        
        WebModuleDeployer webModuleDeployer = context.getWebModuleDeployer(); 
        
        List<AbstractArchive> archiveList = new ArrayList<AbstractArchive>();
        
        AbstractArchive webinfLibArchive = null;
        FileArchive webRootArchive = webModuleDeployer.getDeploymentRootArchive();
        
        try {
            // The classes directory goes in first, ahead of any lib archive.
            if(webRootArchive.contains("WEB-INF/classes")) {
                archiveList.add(webRootArchive.getEmbeddedArchive("WEB-INF/classes"));
            }
    
            if(webRootArchive.contains(DescriptorConstants.WEB_INF_LIB_DIR)) {
                webinfLibArchive = webRootArchive.getEmbeddedArchive(DescriptorConstants.WEB_INF_LIB_DIR);
                archiveList.add(webinfLibArchive);

                Enumeration<String> libEntry = ((FileArchive)webinfLibArchive).entries(1);
                // Accepted values are name_asc, name_dsc, time_asc and time_dsc; null keeps the
                // enumeration order, and any other value leaves the order unchanged.
                String sorting = (String) context.getContextProperties().SORT_JAR_FILES_IN_WEBINF_LIB.value;

                if (sorting != null) {
                    List<String> temp = Collections.list(libEntry);

                    if (sorting.equals("name_asc") || sorting.equals("name_dsc")) {
                        if (sorting.equals("name_asc"))
                            Collections.sort(temp, new LibEntryAscCompareWithName());
                        else
                            Collections.sort(temp, new LibEntryDescCompareWithName());
                    } else if (sorting.equals("time_asc") || sorting.equals("time_dsc")) {
                        // Modification times need real files, so each entry is resolved against
                        // the lib directory and turned back into a bare name after sorting.
                        // Example: a.jar modified at 200 and b.jar at 100 become b.jar, a.jar for
                        // time_asc.
                        File archiveDirectory = new File(webinfLibArchive.getArchiveUri());
                        List<File> files = new ArrayList<File>();

                        for (String entry : temp) {
                            files.add(new File(archiveDirectory, entry));
                        }

                        if (sorting.equals("time_asc"))
                            Collections.sort(files, new LibEntryAscCompareWithLMT());
                        else if (sorting.equals("time_dsc"))
                            Collections.sort(files, new LibEntryDescCompareWithLMT());

                        temp.clear();

                        for (File entry : files) {
                            temp.add(entry.getName());
                        }
                    }

                    libEntry = Collections.enumeration(temp);
                }

                while(libEntry.hasMoreElements()) {
                    String entry = libEntry.nextElement();
                    // Only .jar, .war and .zip entries are opened; every other entry is skipped
                    // without notice.
                    boolean isLib = entry.endsWith(".jar") ||
                            entry.endsWith(".war") ||
                            entry.endsWith(".zip");

                    if(isLib) {
                        InputJarArchive webinfLib = (InputJarArchive)webinfLibArchive.getEmbeddedArchive(entry);

                        // A rejected archive is closed here and never added, so it is not closed
                        // again if a later step fails.
                        if(validateJarFile(webinfLib.getJarFile(), context.getContextProperties())) {
                            archiveList.add(webinfLib);
                            // archiveList is passed so that ClassPathProcessor can add archives
                            // this library refers to right after it.
                            ClassPathProcessor.processClassPath(webinfLib, archiveList, webPermissions, webRootArchive);
                            ClassPathProcessor.processExtensionList(webinfLib, archiveList, webPermissions);

                            // Static resources under META-INF/resources are copied into the
                            // generated directory and recorded in the context's list.
                            if(webinfLib.contains(DescriptorConstants.META_INF_RESOURCES)) {
                                webModuleDeployer.extractMetainfResourcesToGeneratedDirectory(webinfLib, context.getMetainfResourcesArchiveList());
                            }
                        } else {
                            try {
                                webinfLib.close();
                            } catch(IOException io) {
                                //suppress
                            }
                            continue;
                        }
                    }
                }
            }

            // addAll copies only what the list holds now: classes, the lib directory, accepted
            // libraries and what they referenced.
            context.getWebModuleStandardArchiveList().addAll(archiveList);

            String manifestClassPaths = webModuleDeployer.getManifestClassPaths();

            // Manifest extensions of the web root are processed only when manifest class paths
            // exist, and bundled EAR libraries only when the module belongs to an EAR.
            if(manifestClassPaths != null) {
                if(webModuleDeployer.isBelongToEAR()) {
                    webModuleDeployer.processBundledLibraries(archiveList, webPermissions);
                }

                ClassPathProcessor.processExtensionList(webRootArchive, archiveList, webPermissions);
            }

            webModuleDeployer.processSharedLibraries(archiveList, webPermissions);

            // This snapshot also holds the manifest and shared-library archives, but not the user
            // class paths, validator entries or EJB directory added below.
            context.getStandardArchiveList().addAll(archiveList);
    
            // A path that does not exist is logged and skipped; one that exists opens as a
            // directory or a jar archive.
            for(String classPath : context.getAddedClassPath()) {
                File userLibFile = new File(classPath);
    
                if(userLibFile.exists()) {
                    archiveList.add(this.getAbstractArchiveForLibrary(userLibFile));
                } else {
                    if(logger.isLoggable(JeusMessage_WebContainer1._2407_LEVEL)) {
                        logger.log(JeusMessage_WebContainer1._2407_LEVEL, JeusMessage_WebContainer1._2407, userLibFile);
                    }
                }
            }

            //added for hibernate validator.
            SharedLibraryManager.getInstance().addHibernateValidatorToClassPathList(archiveList, webPermissions);
            
            // The EJB-generated classes directory always comes last.
            archiveList.add(webModuleDeployer.getEJBGeneratedClassesDirArchive());
    
            // With null permissions no archive is given any.
            if(webPermissions != null) {
                for(AbstractArchive abstractArchive : archiveList) {
                    abstractArchive.addPermissions(webPermissions);
                }
            }
        } catch(Exception e) {
            // The lib directory archive is closed on its own as well as in the loop, so it is
            // released even if the failure came right after it was opened.
            if(webinfLibArchive != null) {
                try {
                    webinfLibArchive.close();
                } catch(IOException io) {
                    //suppress
                }
            }

            for(AbstractArchive abstractArchive : archiveList) {
                try {
                    abstractArchive.close();
                } catch(IOException io) {
                    //suppress
                }
            }
            
            // The original exception is kept as the cause.
            throw new StartingException(JeusMessageBundles.getMessage(JeusMessage_WebContainer1._2451), e);
        }

        ContextProperties contextProperties = context.getContextProperties();

        // The loader uses the parent argument, not the field. The fourth flag is true when the
        // servlet 2.3 loader model property is set or the context puts WEB-INF first; the fifth is
        // true only for SHARED class loading.
        ContextLoader webModuleClassLoader = new ContextLoader(
                context,
                webModuleDeployer.getUniqueModuleName(),
                archiveList.toArray(new AbstractArchive[archiveList.size()]),
                parent,
                (Boolean) contextProperties.SERVLET23_CLASSLOADER_MODEL.value || context.isWebInfFirst(),
                webModuleDeployer.getClassLoading().equals(ClassLoading.SHARED),
                webModuleDeployer.getDeploymentContext().getGracefulRedeploymentStatus()
        );

        // Registering the loader lets doJob reload it and destroy release it.
        contextLoaders.add(webModuleClassLoader);
        return webModuleClassLoader;
    }

    /**
     * A directory opens as a file archive and anything else as a jar archive; an opening failure
     * goes to the caller's catch block.
     */
    private AbstractArchive getAbstractArchiveForLibrary(File libFile) throws IOException {
        if (libFile.isDirectory()) {
            return FileArchiveFactory.openArchiveStatic(libFile);
        }
        return JarArchiveFactory.openArchiveStatic(libFile);
    }

    /**
     * A loader that was not recorded, or was already removed, is ignored, so calling this twice
     * destroys the loader only once.
     */
    public void destroyContextLoader(ContextLoader loader) {
        if(contextLoaders.remove(loader)) {
            loader.destroy();
        }
    }

    public void destroy() {
        // Cleared before the loop so that doJob stops starting reloads while loaders are being
        // destroyed.
        running = false;
        for (Enumeration loaders = contextLoaders.elements(); loaders.hasMoreElements();) {
            ContextLoader loader = (ContextLoader) loaders.nextElement();
            loader.destroy();
        }
    }

    /**
     * Returns false as soon as the archive holds the class file of any trigger. When
     * ALLOW_LOADING_SERVLET_API_CLASS is true, a trigger counts only if the parent loader, or
     * Class.forName when there is no parent, can load it; when false every trigger is checked.
     */
    private boolean validateJarFile(JarFile jarFile, ContextProperties contextProperties) throws IOException {
        if(triggers == null) {
            return true;
        }
        boolean isCheckParent = ((Boolean)contextProperties.ALLOW_LOADING_SERVLET_API_CLASS.value).booleanValue();
        for (int i = 0; i < triggers.length; i++) {
            if (isCheckParent) {
                Class clazz = null;
                try {
                    if (parent != null) {
                        clazz = parent.loadClass(triggers[i]);
                    } else {
                        clazz = Class.forName(triggers[i]);
                    }
                } catch (Throwable t) {
                    // Any failure to load, including errors, means the trigger is skipped for this
                    // archive.
                    clazz = null;
                }
                if (clazz == null) {
                    continue;
                }
            }
            // Converts the class name to an entry path: javax.servlet.Servlet becomes
            // javax/servlet/Servlet.class.
            String name = triggers[i].replace('.', '/') + ".class";
            if (logger.isLoggable(JeusMessage_WebContainer1._2404_LEVEL)){
                logger.log(JeusMessage_WebContainer1._2404_LEVEL, JeusMessage_WebContainer1._2404, name);
	    }

            JarEntry jarEntry = jarFile.getJarEntry(name);
            if (jarEntry != null) {
                if (logger.isLoggable(JeusMessage_WebContainer1._2405_LEVEL)){
                    logger.log(JeusMessage_WebContainer1._2405_LEVEL, JeusMessage_WebContainer1._2405, jarFile.getName(), name, "4.0");
		}
                return false;
            }
        }
        return true;
    }
    
    protected void doJob(Collection<Context> contextListSnapshot) {
        if (!running){
            return;
	}
	
        // Each reloadable loader is handled in turn without a read lock.
        for (Enumeration contextLoaderElements = contextLoaders.elements(); contextLoaderElements.hasMoreElements();) {
            ContextLoader contextLoader = (ContextLoader) contextLoaderElements.nextElement();
            
            if(contextLoader.isReloadable()) {
                reloadContextLoader(contextLoader, false);
            }
        }
    }
    
    /**
     * Hot swaps the modified classes of the given loader where possible,
     * otherwise reloads the whole context.
     */
    public static boolean reloadContextLoader(ContextLoader contextLoader, boolean hasReadLock) {
        // Returns true only when a full reload ran and execReload reported success, telling the
        // caller to check the context state. Production mode, no modified classes, or a successful
        // hot swap all return false.
        JEUSDomainDescriptor domainDesc = JEUSConfigurationRoot.getInstance().getDomainDescriptor();
        
        if (domainDesc.isProductionMode()){
            return false;
        }
        
        List<ClassEntry> modifiedClasses = contextLoader.getModifiedClasses();
        
        if (modifiedClasses.isEmpty()){
            return false;
        }
        
        /*
         * reload is decided to be needed,
         * if exception occurs
         * or if there is any class that can not be hot swapped
         */
        boolean needFullReload = false;
        
        Context context = contextLoader.getContext();
        
        // Without JVM hot swap enabled on the context, any change means a full reload.
        if (context.getContextDescriptor().isUseJvmHotSwap()) {
            Instrumentation jvmInstrumentation = JeusHotSwapAgent.getJvmInstrumentation();
            
            boolean isRedefinitionSupported;
            boolean isClassRetransformSupported;
            
            // With no instrumentation both capabilities count as absent, which forces a full
            // reload.
            if (jvmInstrumentation == null) {
                isRedefinitionSupported = false;
                isClassRetransformSupported = false;
            } else {
                isRedefinitionSupported = jvmInstrumentation.isRedefineClassesSupported();
                isClassRetransformSupported = jvmInstrumentation.isRetransformClassesSupported();
            }
                        
            if (!isClassRetransformSupported && !isRedefinitionSupported) {
                // NO HOTSWAP - full reload
                needFullReload = true;
                
                if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2418_LEVEL)) {
                    hotswapLogger.log(JeusMessage_WebContainer1._2418_LEVEL, JeusMessage_WebContainer1._2418);
                }
            } else {
                // Retransform is used whenever it is supported, and redefine only when it is not.
                // Each class is loaded through the context's own loader, so the classes swapped
                // belong to this module.
                try {
                    for (ClassEntry entry: modifiedClasses) {
                        // any failure while loading or swapping is handled by the catch block below
                        Class<?> clazz = contextLoader.loadClass(entry.getClassName());
                         
                        boolean isModifiableClass = jvmInstrumentation.isModifiableClass(clazz);
                                                                        
                        if (isModifiableClass) {
                            if (isClassRetransformSupported) {
                                JeusHotSwapAgent.retransformClass(clazz);
                                if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2415_LEVEL)) {
                                    hotswapLogger.log(JeusMessage_WebContainer1._2415_LEVEL, JeusMessage_WebContainer1._2415, clazz.getName(), context.getContextName());
                                }
                            } else {
                                JeusHotSwapAgent.redefineClass(entry.makeClassDefinition(clazz));
                                
                                if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2416_LEVEL)) {
                                    hotswapLogger.log(JeusMessage_WebContainer1._2416_LEVEL, JeusMessage_WebContainer1._2416, clazz.getName(), context.getContextName());
                                }
                            }
                        } else {
                            // Classes already swapped earlier in the loop stay swapped; the full
                            // reload below follows.
                            needFullReload = true;
                            if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2411_LEVEL)){
                                hotswapLogger.log(JeusMessage_WebContainer1._2411_LEVEL, JeusMessage_WebContainer1._2411, entry.getClassName(), context.getContextName());
                            }
                            
                            // if one of the classes is not hot swappable, then all must be reloaded.
                            break;
                        } 
                    }
                    
                    if (!needFullReload) {
                        if (isClassRetransformSupported) {
                            if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2417_LEVEL)) {
                                hotswapLogger.log(JeusMessage_WebContainer1._2417_LEVEL, JeusMessage_WebContainer1._2417, context.getContextName());
                            }
                        } else {
                            if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2412_LEVEL)) {
                                hotswapLogger.log(JeusMessage_WebContainer1._2412_LEVEL, JeusMessage_WebContainer1._2412, context.getContextName());
                            }
                        }
                    }
                } catch (/* NoClassDefFound, LinkageError, NoSuchMethodError etc...*/ Throwable th) {
                    // HOTSWAP FAILED
                    needFullReload = true;
                    
                    if (isClassRetransformSupported) {
                        if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2414_LEVEL)) {
                            hotswapLogger.log(JeusMessage_WebContainer1._2414_LEVEL, JeusMessage_WebContainer1._2414, context.getContextName(), th);
                        } else if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2413_LEVEL)) {
                            hotswapLogger.log(JeusMessage_WebContainer1._2413_LEVEL, JeusMessage_WebContainer1._2413, context.getContextName(), th.toString());
                        }
                    } else { 
                        if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2410_LEVEL)) {
                            hotswapLogger.log(JeusMessage_WebContainer1._2410_LEVEL, JeusMessage_WebContainer1._2410, context.getContextName(), th);
                        } else if (hotswapLogger.isLoggable(JeusMessage_WebContainer1._2409_LEVEL)) {
                            hotswapLogger.log(JeusMessage_WebContainer1._2409_LEVEL, JeusMessage_WebContainer1._2409, context.getContextName(), th.toString());
                        }
                    }
                }
            }
        } else {
            needFullReload = true;
        }
        
        boolean contextStateCheckNeeded = false;
         
        if (needFullReload) {
            // When the reload does not succeed, each entry's modified time is restored through
            // restoreModifiedTime.
            if (context.execReload(hasReadLock)) {
                contextStateCheckNeeded = true;
            } else {
                for (ClassEntry entry : modifiedClasses) {
                    entry.restoreModifiedTime();
                }
            }
        }
        
        return contextStateCheckNeeded;
    }
    
    private class LibEntryAscCompareWithName implements Comparator<String>
    {
        public int compare(String o1, String o2)
        {
            // String.compareTo orders by character code, so upper case comes first: B.jar before
            // a.jar.
            return o1.compareTo(o2);
        }
    }

    private class LibEntryDescCompareWithName implements Comparator<String>
    {
        public int compare(String o1, String o2)
        {
            return o2.compareTo(o1);
        }
    }

    private class LibEntryAscCompareWithLMT implements Comparator<File>
    {
        public int compare(File o1, File o2)
        {
            // File.lastModified gives 0 for a missing file, so such a file sorts first in
            // ascending order; Collections.sort is stable, so ties keep the enumeration order.
            return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
        }
    }

    private class LibEntryDescCompareWithLMT implements Comparator<File>
    {
        public int compare(File o1, File o2)
        {
            // The reverse of the ascending order: newest files first, and missing files, which
            // read as 0, last.
            return Long.valueOf(o2.lastModified()).compareTo(Long.valueOf(o1.lastModified()));
        }
    }
}
