/*
 * Registers a CPL assignment as a resource and links it to the sections it lists. The root must be
 * named assignment, its id must match the file name, and its title attribute becomes the title.
 * For each section child with an id not seen before, two dependencies go to Resources: the
 * assignment contains the section, and the section is a member of the assignment. A repeated
 * section id is logged and, unless failOnError stops the build, skipped, so no second pair is
 * added. The assignment itself is added last.
 */
package edu.cmu.oli.content.tools.builder.plugins;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.content.model.DependencyType;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.tools.builder.BasicResourceBuilder;
import edu.cmu.oli.content.tools.builder.FileMapper;
import edu.cmu.oli.content.tools.builder.ResourceDependency;
import edu.cmu.oli.content.tools.builder.Resources;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * CPL assignment resource builder
 */
public final class CPLAssignmentResourceBuilder extends BasicResourceBuilder {

    /**
     * No setup is needed; each file is handled entirely in discoverResource.
     */
    @Override
    public void init() throws BuildException { }

    @Override
    public void discoverResource(FilePath filePath, Resources rsrcs) throws BuildException {
        if(filePath == null)
            throw new NullPointerException("'filePath' cannot be null");
        if(rsrcs == null)
            throw new NullPointerException("'rsrcs' cannot be null");

        final ResourceType rsrcType = this.getResourceType();
        final FileMapper fileMapper = this.getFileMapper();
        final String rsrcHref = filePath.getHref();
        final File srcFile = fileMapper.getLocalFile(rsrcHref);
        final edu.cmu.oli.content.model.File mfstFile = fileMapper.getManifestFile(rsrcHref);

        log.info("Creating CPL assignment resource: "+filePath);

        // Check for empty file
        if(srcFile.length() == 0) {
            StringBuilder msg = new StringBuilder();
            msg.append("File contains zero bytes, empty file: ");
            msg.append("href=").append(rsrcHref);
            log.error(msg);
            // An empty file always ends processing of this file, whatever failOnError says.
            throw new BuildException(msg.toString());
        }

        // Load the document
        final Document doc;
        try {
            doc = this.getXMLDocumentParser().parseDocument(srcFile, true);
        }
        catch(IOException e) {
            StringBuilder msg = new StringBuilder();
            msg.append("I/O error while loading resource file: ");
            msg.append("file=").append(srcFile);
            log.error(msg, e);
            throw new BuildException(msg.toString(), e);
        }
        catch(JDOMException e) {
            // Parse errors are wrapped without logging, unlike the I/O branch above.
            throw new BuildException("Error while parsing CPL assignment XML.", e);
        }

        // Validate the root element. Root element must be named 'assignment'
        final Element root = doc.getRootElement();
        if(!"assignment".equals(root.getName())) {
            StringBuilder msg = new StringBuilder();
            msg.append("Invalid CPL assignment document. Root element ");
            msg.append("must be named 'assignment': ");
            msg.append("href=").append(rsrcHref);
            log.error(msg);
            throw new BuildException(msg.toString());
        }

        // Check for matching resource identifiers
        final String filename = filePath.getName();
        final String id = root.getAttributeValue("id");
        // Example: "hw2.xml" requires id "hw2", and the comparison is case-sensitive. When
        // failOnError is false the XML id is kept.
        if(!filename.equals(id + ".xml")) {
            // Resource ID does not match the file name
            StringBuilder msg = new StringBuilder();
            msg.append("Resource ID does not match filename: ");
            msg.append("id=").append(id).append(", ");
            msg.append("filename=").append(filename);
            log.error(msg);
            if(this.failOnError())
                throw new BuildException(msg.toString());
        }

        // --------------------------------------------------
        // ---- RESOURCE FILE VALIDATED BELOW THIS POINT ----
        // --------------------------------------------------

        // Create and add the new resource
        final ResourceInfo rsrcInfo = new ResourceInfo(id, rsrcType, mfstFile);
        // A missing title attribute leaves the title null; its content is not checked here.
        rsrcInfo.setTitle(root.getAttributeValue("title"));

        // Iterate over each section and add the id to a set of used identifiers
        final Set usedIds = new HashSet<String>();
        // Only direct section children of the root are visited. An assignment with none still
        // becomes a resource, with no dependencies.
        for(Iterator i = root.getChildren("section").iterator(); i.hasNext(); ) {
            Element elem = (Element)i.next();
            String sectionId = elem.getAttributeValue("id");
            if(usedIds.contains(sectionId)) {
                // Duplicate identifier found
                StringBuilder msg = new StringBuilder();
                msg.append("Invalid CPL assignment, duplicate section: ");
                msg.append("section=").append(sectionId).append(", ");
                msg.append("resource=").append(id).append(", ");
                msg.append("href=").append(rsrcHref);
                log.error(msg);
                // With failOnError false, the duplicate reaches neither the dependencies nor the
                // set, so the first section with that id keeps the only pair of edges.
                if(this.failOnError())
                    throw new BuildException(msg.toString());
            }
            else {
                // Add the section to the list of resource dependencies
                ResourceDependency dep;
                // Example: assignment "hw2" with sections s1, s2, s1 gives hw2 CONTAINS s1, s1
                // MEMBEROF hw2, hw2 CONTAINS s2 and s2 MEMBEROF hw2, plus an error for the second
                // s1.
                dep = new ResourceDependency(id, DependencyType.CONTAINS, sectionId);
                // Each destination type names the kind of target: a section for the CONTAINS edge
                // and an assignment for the MEMBEROF edge below.
                dep.setDestinationType("x-cmu-phil-cpl-section");
                rsrcs.addResourceDependency(dep);

                // Add the assignment as a member of the section
                dep = new ResourceDependency(sectionId, DependencyType.MEMBEROF, id);
                dep.setDestinationType("x-cmu-phil-cpl-assignment");
                rsrcs.addResourceDependency(dep);

                // The id is recorded only on this accepted branch, after both edges are added; a
                // duplicate never reaches this line.
                usedIds.add(sectionId);
            }
        }

        // Validate and add the cpl assignment resource to the collection of resources
        rsrcs.validateAndAddResource(rsrcInfo);
    }

}
