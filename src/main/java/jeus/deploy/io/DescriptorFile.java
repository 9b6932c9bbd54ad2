/*
 * Pairs an archive entry path with a JAXB-bound class and parses that entry into an instance of
 * the class. Parsing goes through a SAX filter that rewrites each element's namespace to the one
 * declared on the class's package. Descriptors written against older or newer schema versions
 * therefore unmarshal with the same binding.
 */
package jeus.deploy.io;

import java.io.ByteArrayInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

import jeus.deploy.archivist.AbstractArchive;

/** A deployment descriptor at a fixed entry of an archive, read into its jeus.xml.binding.j2ee type. */
public class DescriptorFile {
    private final String entry;
    private final Class<?> type;

    protected DescriptorFile(String entry, Class<?> type) {
        this.entry = entry;
        this.type = type;
    }

    public boolean existsDescriptorFile(AbstractArchive archive) {
        return archive.contains(entry);
    }

    /** Elements of any namespace (Java EE version) are read as those of the binding's namespace. */
    public Object getDeploymentDescriptor(AbstractArchive archive) throws Exception {
        // The type's package must carry an XmlSchema annotation; without one, getAnnotation
        // returns null and this line throws.
        String namespace = type.getPackage().getAnnotation(XmlSchema.class).namespace();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLFilterImpl filter = new XMLFilterImpl(factory.newSAXParser().getXMLReader()) {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                // Only element names are rewritten; attributes keep their own namespaces.
                super.startElement(namespace, localName, qName, atts);
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                super.endElement(namespace, localName, qName);
            }
        };
        // readEntry gives null for a missing entry, so callers must check existsDescriptorFile
        // first.
        InputSource input = new InputSource(new ByteArrayInputStream(archive.readEntry(entry)));
        return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new SAXSource(filter, input));
    }
}
