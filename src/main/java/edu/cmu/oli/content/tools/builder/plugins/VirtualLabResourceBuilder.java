/*
 * Validates one virtual lab exercise XML file and registers it as a resource. discoverResource
 * maps the href to a local file and a manifest entry, then parses the file. It then checks, in
 * order, the root element, the id against the filename, that the title is plain text, and the
 * template and exercise paths. An empty file, a read or parse error, or a root other than vlab
 * always throws. Every later check logs and throws only when failOnError() is true, so otherwise a
 * ResourceInfo is still built and passed to rsrcs.validateAndAddResource. init keeps no state, so
 * calls for different files are independent.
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

/**
 * <p>
 * Resource builder implementation for Virtual Lab Exercise resources.
 * </p>
 *
 */
@SuppressWarnings("unchecked")
public final class VirtualLabResourceBuilder extends BasicResourceBuilder
{

  /* init() ***********************************************************************************/
  @Override
  public void init()
    throws BuildException
  {
    // No implementation required.
  }

  /* discoverResource() ***********************************************************************/
  @Override
  public void discoverResource(FilePath filePath, Resources rsrcs)
    throws BuildException
  {
    // Null arguments raise NullPointerException rather than BuildException, so they are not
    // subject to failOnError().
    if (filePath == null)
    {
      throw new NullPointerException("'filePath' cannot be null");
    }

    if (rsrcs == null)
    {
      throw new NullPointerException("'rsrcs' cannot be null");
    }

    //
    // Initialize
    ResourceType rsrcType = getResourceType();
    FileMapper   fmap     = getFileMapper();
    String       href     = filePath.getHref();
    // The local file is used for the size check and for parsing, while the manifest entry is
    // handed to the ResourceInfo created below.
    File         file     = fmap.getLocalFile(href);
    edu.cmu.oli.content.model.File mfest = fmap.getManifestFile(href);

    log.info("Creating virtual lab resource: " + filePath);
    //
    // Perform initial validation
    if (file.length() == 0)
    {
      StringBuilder msg = new StringBuilder();
      msg.append("File contains zero bytes, empty file: ")
         .append("href=").append(href);

      // A zero-length file is rejected before parsing is attempted.
      log.error(msg);
      throw new BuildException(msg.toString());
    }

    Document doc;
    try
    {
      doc = getXMLDocumentParser().parseDocument(file, true);
    }
    catch(IOException ioe)
    {
      StringBuilder msg = new StringBuilder();
      msg.append("I/O error while loading resource file: ")
         .append("file=").append(file);

      log.error(msg, ioe);
      throw new BuildException(msg.toString(), ioe);
    }
    catch(JDOMException jde)
    {
      // Unlike the I/O case above, a parse error is wrapped without being logged here.
      throw new BuildException("Error while parsing virtual lab exercise XML.", jde);
    }

    // Validate root element
    Element vlabEl = doc.getRootElement();
    if (!"vlab".equals(vlabEl.getName()))
    {
      StringBuilder msg = new StringBuilder();
      msg.append("Invalid virtual lab exercise. Root element ")
         .append("must be named 'vlab': href=").append(href);

      log.error(msg);
      throw new BuildException(msg.toString());
    }

    // Validate resource id
    String name = filePath.getName();
    String id   = vlabEl.getAttributeValue("id");
    // For example, filename "lab1.xml" passes only with id "lab1". If the id attribute is absent,
    // id is null and the comparison is made against "null.xml".
    if (!name.equals(id + ".xml"))
    {
      StringBuilder msg = new StringBuilder();
      msg.append("Resource ID does not match filename: ")
         .append("id=").append(id).append(", ")
         .append("filename=").append(name);

      log.error(msg);
      // With failOnError() false, processing continues and the resource is created under the id
      // from the attribute, not the filename.
      if (failOnError())
      {
        throw new BuildException(msg.toString());
      }
    }

    // Create VirtualLabResource
    ResourceInfo vlRsrc = new ResourceInfo(id, rsrcType, mfest);

    // Validate title contains only text
    Element titleEl = vlabEl.getChild("title");
    // Any child element inside title is an error; only text is allowed.
    if (!titleEl.getChildren().isEmpty())
    {
      StringBuilder msg = new StringBuilder();
      msg.append("Document title may contain only text, XML was ")
         .append("found within title:")
         .append("resource=").append(id).append(", ")
         .append("href=").append(href);

      log.error(msg);
      if (failOnError())
      {
        throw new BuildException(msg.toString());
      }
    }
    // getTextNormalize trims and collapses inner whitespace, so "  Lab   One " becomes "Lab One".
    vlRsrc.setTitle(titleEl.getTextNormalize());

    // Validate template file
    Element tfileEl   = vlabEl.getChild("template");
    // The project root path is fetched once and used to resolve both the template path and the
    // exercise path.
    FilePath rootPath = getFileMapper().getRootPath();
    String   tfile    = tfileEl.getTextNormalize();
    // Whitespace-only text normalizes to "" and is reported as unspecified. Otherwise the path is
    // resolved against the root, and a null result means it names no known file.
    if (tfile == null || "".equals(tfile))
    {
      StringBuilder msg = new StringBuilder();
      msg.append("Template file path not specified: ")
         .append("resource=").append(id).append(", ")
         .append("href=").append(href);

      log.error(msg);
      if (failOnError())
      {
        throw new BuildException(msg.toString());
      }
    }
    else if (rootPath.resolve(tfile) == null)
    {
      StringBuilder msg = new StringBuilder();
      msg.append("Invalid template file specified: ")
         .append("template=").append(tfile).append(", ")
         .append("resource=").append(id).append(", ")
         .append("href=").append(href);

      log.error(msg);
      if (failOnError())
      {
        throw new BuildException(msg.toString());
      }
    }

    // Validate exercise file
    Element xfileEl = vlabEl.getChild("exercise");
    String  xfile   = xfileEl.getTextNormalize();
    // The exercise path follows the same two-step rule as the template: missing or blank first,
    // then unresolvable against the root.
    if (xfile == null || "".equals(xfile))
    {
      StringBuilder msg = new StringBuilder();
      msg.append("Exercise file not specified: ")
         .append("resource=").append(id).append(", ")
         .append("href=").append(href);

      log.error(msg);
      if (failOnError())
      {
        throw new BuildException(msg.toString());
      }
    }
    else if (rootPath.resolve(xfile) == null)
    {
      StringBuilder msg = new StringBuilder();
      msg.append("Invalid exercise file specified: ")
         .append("exercise=").append(xfile).append(", ")
         .append("resource=").append(id).append(", ")
         .append("href=").append(href);

      log.error(msg);
      if (failOnError())
      {
        throw new BuildException(msg.toString());
      }
    }

    // This line is reached only when no check above has thrown, including every non-fatal check
    // run while failOnError() is false.
    rsrcs.validateAndAddResource(vlRsrc);

  } /* discoverResource() ***********************************************************************/

}

/* VirtualLabResourceBuilder ****************************************************************/
