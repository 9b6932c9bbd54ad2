/*
 * Holds the running server's configuration in one process-wide instance. load reads and validates
 * domain.xml and checks that the named server is in it, and only then publishes the new root. If
 * loading fails, getInstance keeps the previous root, or null before the first load.
 * replaceDomainType can later swap the domain descriptor, and both fields are volatile so other
 * threads see the latest value without locking.
 */
package jeus.descriptor;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.SessionClusterType;
import jeus.xml.binding.jeusDD.WebContainerType;

/** The configuration of the running server: its domain's domain.xml, validated against the schema. */
public class JEUSConfigurationRoot {
    /**
     * Null until the first successful load.
     */
    private static volatile JEUSConfigurationRoot instance;

    private final File configFile;
    private final String serverName;
    private volatile JEUSDomainDescriptor domainDescriptor;

    private JEUSConfigurationRoot(File configFile, String serverName, JEUSDomainDescriptor domainDescriptor) {
        this.configFile = configFile;
        this.serverName = serverName;
        this.domainDescriptor = domainDescriptor;
    }

    /** Loads domains/<domain>/config/domain.xml under jeus.home and makes it the current configuration. */
    public static JEUSConfigurationRoot load(String domainName, String serverName) throws Exception {
        // With jeus.home unset the path starts from the working directory, for example
        // ./domains/d1/config/domain.xml for domain d1.
        File configFile = new File(System.getProperty("jeus.home", "."),
                "domains" + File.separator + domainName + File.separator + "config" + File.separator + "domain.xml");
        JEUSConfigurationRoot root = new JEUSConfigurationRoot(configFile, serverName,
                new JEUSDomainDescriptor(readDomainType(configFile)));
        // A server name that is missing from the domain fails the load before the instance is
        // replaced.
        if (root.getServerType() == null) {
            throw new IllegalArgumentException("no server " + serverName + " in " + configFile);
        }
        instance = root;
        return root;
    }

    static DomainType readDomainType(File file) throws JAXBException, org.xml.sax.SAXException {
        Unmarshaller unmarshaller = JAXBContext.newInstance(DomainType.class).createUnmarshaller();
        // Schema validation makes the unmarshal fail on a document that does not match domain.xsd,
        // instead of returning a partly filled tree.
        unmarshaller.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(JEUSConfigurationRoot.class.getResource("/schema/domain.xsd")));
        JAXBElement<DomainType> element = unmarshaller.unmarshal(new StreamSource(file), DomainType.class);
        DomainType domainType = element.getValue();
        // the session settings are read without null checks: an absent element stands for its defaults
        if (!domainType.isSetSessionCluster()) {
            domainType.setSessionCluster(new SessionClusterType());
        }
        // Each server gets a web engine element, so later reads of its settings need no null
        // check.
        for (ServerType serverType : domainType.getServers().getServer()) {
            if (!serverType.isSetWebEngine()) {
                serverType.setWebEngine(new WebContainerType());
            }
        }
        return domainType;
    }

    public static JEUSConfigurationRoot getInstance() {
        return instance;
    }

    public File getConfigFile() {
        return configFile;
    }

    /** Makes an activated domain the running configuration. */
    public void replaceDomainType(DomainType domainType) {
        // Readers that already hold the old descriptor keep it; only later calls see the new one.
        domainDescriptor = new JEUSDomainDescriptor(domainType);
    }

    public JEUSDomainDescriptor getDomainDescriptor() {
        return domainDescriptor;
    }

    public JEUSDomainDescriptor getRuntimeDomainDescriptor() {
        return domainDescriptor;
    }

    public ServerDescriptor getServerDescriptor() {
        // A new wrapper is made on each call around the server's current entry.
        return new ServerDescriptor(getServerType());
    }

    /** The configuration of this server. */
    public ServerType getServerType() {
        return domainDescriptor.getServerType(serverName);
    }
}
