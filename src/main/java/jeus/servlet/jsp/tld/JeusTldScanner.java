/*
 * Finds TLD files for a web application while skipping chosen WEB-INF subdirectories. scan builds
 * the skip list from a context property plus the fixed /classes/ and /lib/ entries, normalizes
 * every entry to a /WEB-INF/.../ path, and then either runs the platform, jsp-config and jar scans
 * alone or defers to the parent scan. scanResourcePaths reads the list while it walks the resource
 * tree, so the list must be built before that walk runs.
 */
package jeus.servlet.jsp.tld;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import jeus.servlet.engine.Context;
import jeus.servlet.property.ContextProperties;

import org.apache.jasper.servlet.TldScanner;
import org.xml.sax.SAXException;

public class JeusTldScanner extends TldScanner
{
    private final Context context;
    private List<String> exclusivePathList;

    public JeusTldScanner(Context _context, boolean namespaceAware, boolean validation, boolean blockExternal)
    {
        super(_context, namespaceAware, validation, blockExternal);
        context = _context;
    }

    @Override
    public void scan() throws IOException, SAXException
    {
    	ContextProperties contextProperties = context.getContextProperties();
    	
        // The fixed suffix keeps the classes and lib directories excluded whatever the property
        // holds.
        String exclusivePaths = (String) contextProperties.SCAN_TLD_LISTENER_EXCEPT_DIRECTORY.value + // either the path has preceding whitespace or not
                ";/classes/;/lib/"; //both should be excluded
        exclusivePathList = Arrays.asList(exclusivePaths.split(";"));
        
        // normalize. the path list will be used for directories
        for(ListIterator<String> iter = exclusivePathList.listIterator(); iter.hasNext(); ) {
            String path = iter.next();
            if(path.startsWith(" ")){
                path = path.substring(1);
            }
            if(!path.startsWith("/WEB-INF/")) {
                if(path.startsWith("/")) {
                    path = "/WEB-INF" + path;
                }else{
                    path = "/WEB-INF/" + path;
                }
            }
            if(!path.endsWith("/")) {
                path += '/';
            }
            iter.set(path);
        }
        
        // When true, no resource paths under WEB-INF are walked.
        if((Boolean) contextProperties.SCAN_TLD_EXCEPT_WEBINF.value) {
            scanPlatform();
            scanJspConfig();
            scanJars();
        } else {
            super.scan();
        }
    }
    
    protected void scanResourcePaths(String startPath) throws IOException, SAXException
    {
        boolean found = false;
        
        Set<String> dirList = context.getResourcePaths(startPath);
        
        if (dirList != null) {
            for (String path: dirList) {
                // Directories are matched exactly against the normalized list, so an excluded
                // directory's whole subtree is skipped.
                if (path.endsWith("/")) {
                    // exclude path 
                    if(!exclusivePathList.contains(path)){
                        scanResourcePaths(path);
                    }
               } else if (path.startsWith("/WEB-INF/tags/")) {
                    if (path.endsWith("/implicit.tld")) {
                        found = true;
                        parseTld(path);
                    }
                } else {
                    if (path.endsWith(".tld")) {
                        found = true;
                        parseTld(path);
                    }
                }
            }
        }       
    }
}
