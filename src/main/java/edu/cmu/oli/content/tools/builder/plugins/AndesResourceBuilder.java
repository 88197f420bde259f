/*
 * Turns one Andes XML descriptor into a registered resource. discoverResource reads the local file
 * that the FileMapper maps to the href. It rejects an empty or unparsable file, or a root other
 * than andes_assignment, and compares the root id with the file name. It then takes the title text
 * and requires a path element naming a directory under the mapper's root, in which a file named
 * after the id with a .prb extension is resolved. The ResourceInfo goes to Resources only after
 * every check, and no other object is added, so a thrown BuildException leaves nothing registered
 * for this file.
 */
package edu.cmu.oli.content.tools.builder.plugins;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.tools.builder.BasicResourceBuilder;
import edu.cmu.oli.content.tools.builder.FileMapper;
import edu.cmu.oli.content.tools.builder.Resources;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public final class AndesResourceBuilder extends BasicResourceBuilder {

    /**
     * No setup is needed; all work for a file happens in discoverResource.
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
        // The href is resolved twice: once to a local File that is read here, and once to the
        // manifest entry stored in the ResourceInfo.
        final File srcFile = fileMapper.getLocalFile(rsrcHref);
        final edu.cmu.oli.content.model.File mfstFile = fileMapper.getManifestFile(rsrcHref);

        log.info("Creating andes resource: "+filePath);

        // Check for empty file
        if(srcFile.length() == 0) {
            StringBuilder msg = new StringBuilder();
            msg.append("File contains zero bytes, empty file: ");
            msg.append("href=").append(rsrcHref);
            log.error(msg);
            // An empty file is always fatal, whatever failOnError says, unlike the id and title
            // checks below.
            throw new BuildException(msg.toString());
        }

        // Load the document
        final Document doc;
        try {
            // This builder passes true as the second argument, as the autolab and CPL builders do;
            // the assessment builder passes false.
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
            // Parse errors are rethrown without logging, while the I/O branch above logs first.
            throw new BuildException("Error while parsing andes XML.", e);
        }

        // Validate the root element. Root element must be named 'andes_assignment'
        final Element root = doc.getRootElement();
        if(!"andes_assignment".equals(root.getName())) {
            StringBuilder msg = new StringBuilder();
            msg.append("Invalid andes exercise. Root element must ");
            msg.append("be named 'andes_assignment': ");
            msg.append("href=").append(rsrcHref);
            log.error(msg);
            throw new BuildException(msg.toString());
        }

        // Check for matching resource identifiers.
        final String filename = filePath.getName();
        final String id = root.getAttributeValue("id");
        // The file name must be exactly the id plus ".xml": id "ohm1" matches "ohm1.xml" but not
        // "OHM1.xml", because equals is case-sensitive.
        if(!filename.equals(id + ".xml")) {
            StringBuilder msg = new StringBuilder();
            msg.append("Resource ID does not match filename: ");
            msg.append("id=").append(id).append(", ");
            msg.append("filename=").append(filename);
            log.error(msg);
            // When failOnError is false the mismatch is only logged, and the build goes on using
            // the id from the XML rather than the file name.
            if(this.failOnError())
                throw new BuildException(msg.toString());
        }

        // ---------- RESOURCE FILE VALIDATED BELOW THIS POINT ----------

        // Create and add the new resource
        final ResourceInfo rsrcInfo = new ResourceInfo(id, rsrcType, mfstFile);
        final Element titleElem = root.getChild("title");
        // Any child element inside title counts as markup; plain text does not. If failOnError is
        // false, the title is still set below from the normalized direct text, which leaves out
        // the text of nested elements.
        if(!titleElem.getChildren().isEmpty()) {
            StringBuilder msg = new StringBuilder();
            msg.append("Document title may contain only text, XML was ");
            msg.append("found within title:").append("resource=");
            msg.append(id).append(", ").append("href=").append(rsrcHref);
            log.error(msg);
            if(this.failOnError())
                throw new BuildException(msg.toString());
        }
        rsrcInfo.setTitle(titleElem.getTextNormalize());

        // Check for a problem file that is referenced by this generic description
        final Element pathElem = root.getChild("path");
        final FilePath srcRoot = fileMapper.getRootPath();
        // getTextNormalize trims and collapses whitespace, so a path made only of spaces becomes
        // "" and fails the check below.
        final String relativePath = pathElem.getTextNormalize();
        if(relativePath == null || "".equals(relativePath)) {
            // Path to the problem file is not specified
            StringBuilder msg = new StringBuilder();
            msg.append("Problem path not specified: ");
            msg.append("resource=").append(id).append(", ");
            msg.append("href=").append(rsrcHref);
            log.error(msg);
            throw new BuildException(msg.toString());
        }
        else {
            // Path to the problem file is defined
            final FilePath problemPath = srcRoot.resolve(relativePath);
            // The path is resolved against the mapper's root, not the descriptor's own folder, and
            // must name a directory. A null result and a non-directory are reported the same way.
            if(problemPath == null || !problemPath.isDirectory()) {
                // Invalid problem path
                StringBuilder msg = new StringBuilder();
                msg.append("Invalid problem path specified: ");
                msg.append("path=").append(relativePath).append(", ");
                msg.append("resource=").append(id).append(", ");
                msg.append("href=").append(rsrcHref);
                log.error(msg);
                throw new BuildException(msg.toString());
            }
            else {
                // Look in the problem directory for a .prb file matching the resource id
                final String probFilename = id + ".prb";
                // For id "ohm1" the file looked up is "ohm1.prb" inside that directory. The only
                // failure treated as a missing file here is resolve returning null.
                final FilePath probPath = problemPath.resolve(probFilename);
                if(probPath == null) {
                    // Required problem file does not exist
                    StringBuilder msg = new StringBuilder();
                    msg.append("Required problem file does not exist: ");
                    msg.append("problem=").append(probFilename).append(", ");
                    msg.append("resource=").append(id).append(", ");
                    msg.append("href=").append(rsrcHref);
                    log.error(msg);
                    throw new BuildException(msg.toString());
                }
            }
        }

        // Validate and add the andes resource to the collection of resources
        rsrcs.validateAndAddResource(rsrcInfo);
    }

}
