/*
 * Builds a resource from a QTI-style document whose root is questestinterop and which holds an
 * assessment element. The assessment's ident must match the file name, and its title attribute
 * becomes the resource title. Every section, and every item directly inside a section, needs an
 * identifier unique across the document, including the resource id itself; one shared set tracks
 * them. Each selection_ordering in a section becomes a UTILIZES dependency on the object bank it
 * names. That dependency is added to Resources as soon as it is found, while the assessment itself
 * is validated and added only at the end.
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
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public final class AssessmentResourceBuilder extends BasicResourceBuilder {

    /**
     * No per-builder setup is needed.
     */
    @Override
    public void init() throws BuildException {
    }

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

        log.info("Creating assessment resource: "+filePath);

        // Check for empty file
        if(srcFile.length() == 0) {
            final StringBuilder msg = new StringBuilder();
            msg.append("File contains zero bytes, empty file: ");
            msg.append("href=").append(rsrcHref);
            log.error(msg);
            throw new BuildException(msg.toString());
        }

        // Load the document
        final Document doc;
        try {
            // This is the only builder in this package that passes false as the second argument to
            // parseDocument.
            doc = this.getXMLDocumentParser().parseDocument(srcFile, false);
        }
        catch(IOException e) {
            final StringBuilder msg = new StringBuilder();
            msg.append("I/O error while loading resource file: ");
            msg.append("file=").append(srcFile);
            log.error(msg, e);
            throw new BuildException(msg.toString(), e);
        }
        catch(JDOMException e) {
            // The parse error is wrapped without being logged, unlike the I/O case.
            throw new BuildException("Error while parsing assessment XML.", e);
        }

        // Validate the root element. Root element must be named 'questestinterop'
        final Element root = doc.getRootElement();
        if(!("questestinterop".equals(root.getName()))) {
            final StringBuilder msg = new StringBuilder();
            msg.append("Invalid assessment document. Root element ");
            msg.append("must be named 'questestinterop': ");
            msg.append("href=").append(rsrcHref);
            log.error(msg);
            throw new BuildException(msg.toString());
        }

        // Validate the assessment element
        final Element assessment = root.getChild("assessment");
        // getChild returns only the first child named assessment, so any later assessment elements
        // are not examined.
        if(assessment == null) {
            final StringBuilder msg = new StringBuilder();
            msg.append("Invalid assessment. Root element must have ");
            msg.append("a child element named 'assessment': ");
            msg.append("href=").append(rsrcHref);
            log.error(msg);
            throw new BuildException(msg.toString());
        }

        // Check for matching resource identifiers
        final String filename = filePath.getName();
        final String id = assessment.getAttributeValue("ident");
        // Example: file "quiz1.xml" requires ident "quiz1". A mismatch stops the build only when
        // failOnError is set.
        if(!(filename.equals(id + ".xml"))) {
            final StringBuilder msg = new StringBuilder();
            msg.append("Resource ID does not match filename: ");
            msg.append("id=").append(id).append(", ");
            msg.append("filename=").append(filename);
            log.error(msg);
            if(this.failOnError())
                throw new BuildException(msg.toString());
        }

        // ---------- RESOURCE FILE VALIDATED BELOW THIS POINT ----------
        final Set<String> ids = new HashSet<String>();
        // Because the set starts with the resource id, a section or item that reuses the
        // assessment's own ident is reported as a duplicate.
        ids.add(id);

        // Create and add the new resource
        final ResourceInfo rsrcInfo = new ResourceInfo(id, rsrcType, mfstFile);
        // The title comes from an attribute, so there is no markup check as in builders that read
        // a title element. A missing attribute leaves the title null.
        final String title = assessment.getAttributeValue("title");
        rsrcInfo.setTitle(title);

        // Get list of sections in assessment
        final Collection sections = assessment.getChildren("section");
        // At least one section is required, and this failure always throws. An empty individual
        // section is checked further down and throws only under failOnError.
        if(sections.isEmpty()) {
            final StringBuilder msg = new StringBuilder();
            msg.append("Assessment is empty, document contains no ");
            msg.append("sections: resources=").append(id).append(", ");
            msg.append("href=").append(rsrcHref);
            log.error(msg);
            throw new BuildException(msg.toString());
        }

        // Search for references to QTI items
        for(Iterator i = sections.iterator(); i.hasNext(); ) {
            final Element section = (Element)i.next();

            // Validate the section identifier
            final String sectionId = this.validateIdentifier(section, "ident", rsrcInfo);
            if(ids.contains(sectionId)) {
                final StringBuilder msg = new StringBuilder();
                msg.append("Duplicate identifier in assessment: ");
                msg.append("id=").append(sectionId).append(", ");
                msg.append("resources=").append(id).append(", ");
                msg.append("href=").append(rsrcHref);
                log.error(msg);
                // With failOnError off, processing continues and the duplicate section is still
                // scanned for items. Adding its id to the set again changes nothing.
                if(this.failOnError())
                    throw new BuildException(msg.toString());
            }
            ids.add(sectionId);

            // Get the item elements from the document
            final Collection nodes;
            try {
                // The expression selects only direct children named item or selection_ordering, so
                // items nested deeper are neither checked for duplicates nor counted.
                nodes = this.getXPathInstance("./item | ./selection_ordering").selectNodes(section);
            }
            catch(JDOMException e) {
                log.fatal("Unexpected error while searching document.", e);
                // This is wrapped in an unchecked RuntimeException, not a BuildException, so
                // callers that catch BuildException will not catch it.
                throw new RuntimeException(e);
            }

            // Make sure this section contains at least one assessment item
            if(nodes.isEmpty()) {
                final StringBuilder msg = new StringBuilder();
                msg.append("Sections must contain at least one item or ");
                msg.append("selection: section=").append(sectionId).append(", ");
                msg.append("resources=").append(id).append(", ");
                msg.append("href=").append(rsrcHref);
                log.error(msg);
                if(this.failOnError())
                    throw new BuildException(msg.toString());
            }

            // Iterate over the item elements and build a collection of resource dependencies
            for(final Iterator j = nodes.iterator(); j.hasNext(); ) {
                final Element elem = (Element)j.next();
                // Example: section s1 holding item i1, item i2 and one selection_ordering gives
                // ids {quiz1, s1, i1, i2} and one dependency. selection_ordering elements add
                // nothing to the id set.
                if("item".equals(elem.getName())) {
                    final String itemId = this.validateIdentifier(elem, "ident", rsrcInfo);
                    if(ids.contains(itemId)) {
                        final StringBuilder msg = new StringBuilder();
                        msg.append("Duplicate identifier in assessment: ");
                        msg.append("id=").append(itemId).append(", ");
                        msg.append("resources=").append(id).append(", ");
                        msg.append("href=").append(rsrcHref);
                        log.error(msg);
                        if(this.failOnError())
                            throw new BuildException(msg.toString());
                    }
                    ids.add(itemId);
                }
                else {
                    // Get the referenced object bank of the selection
                    final String bankId = elem.getChild("selection").getChild("sourcebank_ref").getTextNormalize();

                    // The edge runs from this assessment's id to the bank id and is typed as an
                    // object bank. It is recorded at once, so it is already in Resources if a
                    // later check in this method throws.
                    final ResourceDependency rsrcDep = new ResourceDependency(id, DependencyType.UTILIZES, bankId);
                    rsrcDep.setDestinationType("x-ims-objectbank");
                    rsrcs.addResourceDependency(rsrcDep);
                }
            }
        }

        // Validate and add the resource to the collection of resources
        rsrcs.validateAndAddResource(rsrcInfo);
    }

}
