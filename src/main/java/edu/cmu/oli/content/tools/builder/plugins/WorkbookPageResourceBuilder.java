package edu.cmu.oli.content.tools.builder.plugins;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.content.model.Purpose;
import edu.cmu.oli.content.model.Relationship;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.tools.builder.BasicResourceBuilder;
import edu.cmu.oli.content.tools.builder.FileMapper;
import edu.cmu.oli.content.tools.builder.ResourceEdge;
import edu.cmu.oli.content.tools.builder.Resources;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * <p>
 * Resource builder implementation for Workbook Page resources.
 * </p>
 *
 */
@SuppressWarnings("unchecked")
public final class WorkbookPageResourceBuilder extends BasicResourceBuilder
{

  /* INSTANCE FIELDS ==============================================================================*/
  /**
   * Set of all identifiable element instances identified during document validation.
   */
  private Set<IdentifiableElement> identElmnts;

  /**
   * Map of all cross references found in the documents parsed by this builder, which associates
   * the identifiable element with the source resource in which the cross reference was declared.
   * The source resource will be used to provide contextual information in the reported error.
   */
  private Map<IdentifiableElement, ResourceInfo> xrefToRsrc;

  /* init() ***********************************************************************************/
  @Override
  public void init()
    throws BuildException
  {
    // This state is shared by all pages built by this instance and is checked only in
    // postProcessResources. So init() must run before any discoverResource call, and running it
    // again discards everything indexed so far.
    identElmnts = new HashSet<IdentifiableElement>();
    xrefToRsrc  = new HashMap<IdentifiableElement, ResourceInfo>();
  }

  /* discoverResource() ***********************************************************************/
  @Override
  public void discoverResource(FilePath filePath, Resources rsrcs)
    throws BuildException
  {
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
    File         file     = fmap.getLocalFile(href);
    edu.cmu.oli.content.model.File mfest = fmap.getManifestFile(href);

    log.info("Creating workbook page resource: " + filePath);
    //
    // Perform initial validation
    if (file.length() == 0)
    {
      StringBuilder msg = new StringBuilder();
      msg.append("File contains zero bytes, empty file: ")
         .append("href=").append(href);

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
      throw new BuildException("Error while parsing workbook page XML.", jde);
    }
    //tag::workbookpage-metadata[]
    // Validate root element
    Element wkbkPageEl = doc.getRootElement();
    if (!"workbook_page".equals(wkbkPageEl.getName()))
    {
      StringBuilder msg = new StringBuilder();
      msg.append("Invalid workbook page. Root element must ")
         .append("be named 'workbook_page': href=").append(href);

      log.error(msg);
      throw new BuildException(msg.toString());
    }

    // Validate resource id
    String name = filePath.getName();
    String id   = wkbkPageEl.getAttributeValue("id");
    // For example, id "intro" needs file "intro.xml". If this does not throw, the id attribute is
    // still used as the resource id.
    if (!name.equals(id + ".xml"))
    {
      StringBuilder msg = new StringBuilder();
      msg.append("Resource ID does not match filename: ")
         .append("id=").append(id).append(", ")
         .append("filename=").append(name);

      log.error(msg);
      if (failOnError())
      {
        throw new BuildException(msg.toString());
      }
    }

    // Ensure body is not empty
    Element bodyEl = wkbkPageEl.getChild("body");
    // A body with only text and no child elements counts as empty here.
    if (bodyEl.getChildren().isEmpty())
    {
      StringBuilder msg = new StringBuilder();
      msg.append("Body is empty, document contains no content: ")
         .append("resource=").append(id).append(", ")
         .append("href=").append(href);

      log.error(msg);
      if (failOnError())
      {
        throw new BuildException(msg.toString());
      }
    }

    //end::workbookpage-metadata[]

    // Create WorkbookPageResource
    ResourceInfo wbpgRsrc = new ResourceInfo(id, rsrcType, mfest);
    //
    //tag::workbookpage-metadata[]
    // Validate title contains only text
    Element headEl  = wkbkPageEl.getChild("head");
    Element titleEl = headEl.getChild("title");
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
    wbpgRsrc.setTitle(titleEl.getTextNormalize());

    // Validate short-title contains only text
    Element shortEl = headEl.getChild("short_title");
    // short_title is optional. Only the required title is checked unconditionally.
    if (shortEl != null)
    {
      if (!shortEl.getChildren().isEmpty())
      {
        StringBuilder msg = new StringBuilder();
        msg.append("Short title may contain only text, XML was ")
           .append("found within title:")
           .append("resource=").append(id).append(", ")
           .append("href=").append(href);

        log.error(msg);
        if (failOnError())
        {
          throw new BuildException(msg.toString());
        }
      }
      wbpgRsrc.setShortTitle(shortEl.getTextNormalize());
    }
    //end::workbookpage-metadata[]

    //
    // Validate and index embedded activities
    validateActivity(filePath, wbpgRsrc, doc, true);

    // Index objectives
    indexObjectives(wbpgRsrc, doc);

    // Validate dynamic path references
    validateWbDynamicPaths(filePath, wbpgRsrc, doc);

    // Validate Flash tutor in file body
    validateFlashTutor(filePath, wbpgRsrc, doc);

    // Validate document sections
    validateSectionBodies(wbpgRsrc, doc);

    //
    // Discover identifiable elements
    indexIdentifiableElements(wbpgRsrc, doc);

    //
    // Create relationship edges
    createLinkEdges(wbpgRsrc, doc, rsrcs);
    // Cross-references are only recorded here. Their targets may be on pages not yet discovered,
    // so existence is checked in postProcessResources.
    createXRefEdges(wbpgRsrc, doc, rsrcs);
    // This must run after indexIdentifiableElements and before validateCommands. Inlined idrefs
    // are added to identElmnts here, and command targets are looked up there.
    createInlineEdges(filePath, wbpgRsrc, doc, rsrcs);

    //
    // Validate command targets
    validateCommands(filePath, wbpgRsrc, doc);

    // The resource is added only after every check on this page has passed or been logged.
    rsrcs.validateAndAddResource(wbpgRsrc);
    //end::workbookpage-metadata[]

  } /* discoverResource() ***********************************************************************/

  /* postProcessResources() *******************************************************************/
  @Override
  public void postProcessResources(Resources rsrcs)
    throws BuildException
  {
    // Cross-reference checks happen here, after all pages are discovered, so a reference to any
    // page's element can be resolved regardless of discovery order.
    super.postProcessResources(rsrcs);

    if (rsrcs == null)
    {
      throw new NullPointerException("'rsrcs' cannot be null");
    }
    //
    // Validate links between page resources
    log.info("Validating workbook page cross-references.");

    // Only one source resource is kept per distinct referenced element. When several pages
    // reference the same missing element, the error names only the page recorded last.
    for (IdentifiableElement ie : xrefToRsrc.keySet())
    {
      ResourceInfo rsrc = xrefToRsrc.get(ie);
      if (!(identElmnts.contains(ie)))
      {
        StringBuilder msg = new StringBuilder();
        msg.append("Cross-referenced element does not exist: ")
           .append("page=").append(ie.getResourceId()).append(", ")
           .append("idref=").append(ie.getIdentifier()).append(", ")
           .append("resource=").append(rsrc.getId()).append(", ")
           .append("href=").append(rsrc.getHref());

        log.error(msg);
        if (failOnError())
        {
          throw new BuildException(msg.toString());
        }
      }
    }

    //
    // Validate objectives
    validateObjectives(rsrcs);

  } /* postProcessResources() *******************************************************************/

  /* validateSectionBodies() **********************************************************************/
  /**
   * Validate whether all section body elements in the specified resource are non-empty. If any
   * are empty, an error message is logged and, depending upon the {@link #failOnError()}
   * property, either a build exception is thrown or the validation proceeds.
   * @param rsrc Resource for which empty body elements will be validated
   * @param doc  Document about which all body elements be validated
   * @throws BuildException If any body element is empty and {@link #failOnError()} is true.
   * @throws NullPointerException if any parameter is null
   */
  //tag::workbookpage-sections[]
  private void validateSectionBodies(ResourceInfo rsrc, Document doc)
    throws BuildException
  {
    if (rsrc == null)
    {
      throw new NullPointerException("'rsrc' cannot be null");
    }

    if (doc == null)
    {
      throw new NullPointerException("'doc' cannot be null");
    }

    //
    // Locate all possibly empty body elements
    Collection<Element> bodies;
    try
    {
      // "//" also matches bodies of nested sections. A body counts as empty when it has no child
      // elements, even if it holds text.
      bodies = this.getXPathInstance("//section/body").selectNodes(doc);
    }
    catch(JDOMException jde)
    {
      log.fatal("Unexpected error while searching document.", jde);
      throw new RuntimeException(jde);
    }

    //
    // Validate each body to see if it is empty
    for (Element body : bodies)
    {
      // Section bodies may lack an id, so the section field is left out of the message in that
      // case.
      String id = body.getAttributeValue("id");

      if (body.getChildren().isEmpty())
      {
        StringBuilder msg = new StringBuilder();
        msg.append("Empty section body, section contains no content:");

        if (id != null)
        {
          msg.append("section=").append(id).append(", ");
        }

        msg.append("resource=").append(rsrc.getId()).append(", ")
           .append("href=").append(rsrc.getHref());

        log.error(msg);
        if (failOnError())
        {
          throw new BuildException(msg.toString());
        }
      }
    }

  } /* validateSectionBodies() ******************************************************************/
  //end::workbookpage-sections[]

  /* validateFlashTutor() *********************************************************************/
  /**
   * Warn of deprecated flash_tutor elements in the specified document and validate each of them.
   * @param filePath FilePath object representing the resource to be validated
   * @param rsrc     Resource containing the flash tutor elements
   * @param doc      Document to be searched for flash tutor elements
   * @throws BuildException if validation of a flash tutor element fails
   */
  private void validateFlashTutor(FilePath filePath, ResourceInfo rsrc, Document doc)
    throws BuildException
  {
    if (filePath == null)
    {
      throw new NullPointerException("'filePath' cannot be null");
    }

    if (rsrc == null)
    {
      throw new NullPointerException("'rsrc' cannot be null");
    }

    if (doc == null)
    {
      throw new NullPointerException("'doc' cannot be null");
    }

    //
    // Search document for Flash Tutor elements
    Collection<Element> flashEls;

    try
    {
      flashEls = this.getXPathInstance("//flash_tutor").selectNodes(doc);
    }
    catch(JDOMException jde)
    {
      log.fatal("Unexpected error while searching document.", jde);
      throw new RuntimeException(jde);
    }

    // This warns once per page, however many flash_tutor elements it holds. Each element is still
    // validated below.
    if (!flashEls.isEmpty())
    {
      StringBuilder msg = new StringBuilder();
      msg.append("<flash_tutor> has been deprecated, upgrade ")
         .append("to current workbook page DTD: ")
         .append("resource=").append(rsrc.getId()).append(", ")
         .append("href=").append(rsrc.getHref());

      log.warn(msg);
    }

    //
    // Validate resources referenced by flash tutor
    for (Element flashEl : flashEls)
    {
      validateFlash(filePath, rsrc, flashEl);
    }

  } /* validateFlashTutor() *********************************************************************/

  /* validateWbDynamicPaths() *****************************************************************/
  /**
   * Validate all workbook page dymanic paths within the specified document.
   * @param filePath FilePath object representing the resource to be validated
   * @param rsrc     Resource to have all of its dynamic paths validated
   * @param doc      Document to be searched for all dynamic paths to be validated
   * @throws BuildException if an unrecoverable error occurs or when {@link #failOnError()} is true
   * and one or more dynamic path references is illegal
   * @throws NullPointerException If any parameter is null
   */
  private void validateWbDynamicPaths(FilePath filePath, ResourceInfo rsrc, Document doc)
    throws BuildException
  {
    if (filePath == null)
    {
      throw new NullPointerException("'filePath' cannot be null");
    }

    if (rsrc == null)
    {
      throw new NullPointerException("'rsrc' cannot be null");
    }

    if (doc == null)
    {
      throw new NullPointerException("'doc' cannot be null");
    }

    //
    // Search document for workbook page dynamic path elements
    Collection<Element> wbpathEls;

    try
    {
      wbpathEls = this.getXPathInstance("//wb:path").selectNodes(doc);
    }
    catch(JDOMException jde)
    {
      log.fatal("Unexpected error while searching document.", jde);
      throw new RuntimeException(jde);
    }

    //
    // Validate each dynamic path reference
    for (Element wbpathEl : wbpathEls)
    {
      String elName = wbpathEl.getName();
      String path   = wbpathEl.getAttributeValue("href");

      validateFileSource(elName, path, null, filePath, rsrc);
    }

  } /* validateWbDynamicPaths() *****************************************************************/

  /* indexIdentifiableElements() **************************************************************/
  /**
   * Discover and index all identifiable elements within the specified document. Any identifiable
   * elements found to be declared within a specified resource will be added to the overall
   * collection of identifiable elements in all workbook page resources.
   * @param rsrc ResourceInfo object representing the source resource being searched
   * @param doc  Document for which all identifiable elements will be discovered.
   */
  protected void indexIdentifiableElements(ResourceInfo rsrc, Document doc)
  {
    if (rsrc == null)
    {
      throw new NullPointerException("'rsrc' cannot be null");
    }

    if (doc == null)
    {
      throw new NullPointerException("'doc' cannot be null");
    }

    //
    // Search document to locate identifiable elements
    Collection<Element> identEls;

    try
    {
      // This matches every element with an id, the root included. Ids are paired with this page's
      // resource id, so the same id on two pages stays distinct.
      identEls = this.getXPathInstance("/descendant::*[@id]").selectNodes(doc);
    }
    catch(JDOMException jde)
    {
      log.fatal("Unexpected error while searching document.", jde);
      throw new RuntimeException(jde);
    }

    //
    // Index all identifiable elements
    for (Element identEl : identEls)
    {   
      String id = identEl.getAttributeValue("id");
      IdentifiableElement ie = new IdentifiableElement(rsrc.getId(), id);
      identElmnts.add(ie);
    }
  } /* indexIdentifiableElements() **************************************************************/

  //tag::workbookpage-links[]
  /* createLinkEdges() ************************************************************************/
  @Override
  protected void createLinkEdges(ResourceInfo rsrc, Document doc, Resources rsrcs)
    throws BuildException
  {
    if (rsrc == null)
    {
      throw new NullPointerException("'rsrc' cannot be null");
    }

    if (doc == null)
    {
      throw new NullPointerException("'doc' cannot be null");
    }

    if (rsrcs == null)
    {
      throw new NullPointerException("'rsrcs' cannot be null");
    }

    //
    // Search document for all link elements
    Collection<Element> linkEls;

    try
    {
      linkEls = this.getXPathInstance(
        "//activity | //wb:activity | //activity_link | //alternate | //feedback "
      ).selectNodes(doc);
    }
    catch(JDOMException jde)
    {
      log.fatal("Unexpected error while searching document.", jde);
      throw new RuntimeException(jde);
    }

    //
    // Validate and generate an edge for each link element
    boolean warnedOfWbActDep = false;
    for (Element linkEl : linkEls)
    {
      String elName = linkEl.getQualifiedName();
      String rscId  = linkEl.getAttributeValue("idref");

      // Link elements that name their target with id instead of idref still get an edge.
      if (rscId == null)
      {
        rscId = linkEl.getAttributeValue("id");
      }

      // Warn of deprecated wb:activity element
      if (!warnedOfWbActDep && "wb:activity".equals(elName))
      {
        StringBuilder msg = new StringBuilder();
        msg.append("<wb:activity> has been deprecated, upgrade ")
           .append("to current workbook page DTD: ")
           .append("resource=").append(rsrc.getId()).append(", ")
           .append("href=").append(rsrc.getHref());

        log.warn(msg);
        warnedOfWbActDep = true;
      }

      // Validate activity_link element
      if ("activity_link".equals(elName) && isEmptyElement(linkEl))
      {
        StringBuilder msg = new StringBuilder();
        msg.append("No title specified for ").append(elName).append(": ")
           .append("idref=").append(rscId).append(", ")
           .append("resource=").append(rsrc.getId()).append(", ")
           .append("href=").append(rsrc.getHref());

        log.error(msg);
        if (failOnError())
        {
          throw new BuildException(msg.toString());
        }
      }

      //
      // Ensure all images have alternate text
      for (Element imgEl : (List<Element>)linkEl.getChildren("image"))
      {
        String src = imgEl.getAttributeValue("src");
        String alt = imgEl.getAttributeValue("alt");

        if (alt == null || "".equals(alt.trim()))
        {
          StringBuilder msg = new StringBuilder();
          msg.append("Alternate text must be provided for linked images: ")
             .append("image=").append(src).append(", ")
             .append("resource=").append(rsrc.getId()).append(", ")
             .append("href=").append(rsrc.getHref());

          log.error(msg);
          if (failOnError())
          {
            throw new BuildException(msg.toString());
          }
        }
      }

      //
      // Create the edge for this link element
      ResourceEdge edge = new ResourceEdge(rsrc.getId(), Relationship.LINKS, rscId);
      rsrcs.addResourceEdge(edge);

      //
      // Set the destination type if specified
      String destType;
      if ((destType = linkEl.getAttributeValue("type")) != null)
      {
        edge.setDestinationType(destType);
      }

      //
      // Set alternate purpose when necessary
      if ("alternate".equals(elName))
      {
        // These purposes are only defaults. A purpose or objective attribute handled below
        // replaces them.
        edge.setPurpose(Purpose.ALTERNATE);
      }
      else
      if ("feedback".equals(elName))
      {
        edge.setPurpose(Purpose.MYRESPONSE);
      }

      // Locate explicit link purpose or objective link
      String purpose;
      // purpose takes precedence over objective. The value must exactly match a Purpose constant
      // name, because Enum.valueOf is case-sensitive.
      if ((purpose = linkEl.getAttributeValue("purpose")) == null)
      {
        purpose = linkEl.getAttributeValue("objective");
      }

      //
      // Set the purpose if specified
      if (purpose != null)
      {
        try
        {
          edge.setPurpose(Purpose.valueOf(purpose));
        }
        catch(IllegalArgumentException iae)
        {
          StringBuilder msg = new StringBuilder();
          msg.append("Unsupported link purpose specified: ")
             .append("purpose=").append(purpose).append(", ")
             .append(elName).append("=").append(rscId).append(", ")
             .append("resource=").append(rsrc.getId()).append(", ")
             .append("href=").append(rsrc.getHref());

          log.error(msg);
          if (failOnError())
          {
            throw new BuildException(msg.toString());
          }
        }
      }
    }

  } /* createLinkEdges() ************************************************************************/
  //end::workbookpage-links[]

 /* createXRefEdges() ************************************************************************/
 /**
  * Create relationship edges between the source resource and all resources cross-referenced
  * by the xref elements within the specified document. Validation of the intra-page
  * references is performed as a post-processing step.
  * @param rsrc  ResourceInfo object representing the source resource
  * @param doc   Document for which all relationship edges will be built
  * @param rsrcs Repository to which all edges will be added
  * @throws BuildException If an unrecoverable error occurs.
  * @see #postProcessResources(Resources) PostProcessResources for link validation
  */
  private void createXRefEdges(ResourceInfo rsrc, Document doc, Resources rsrcs)
    throws BuildException
  {
    if (rsrc == null)
    {
      throw new NullPointerException("'rsrc' cannot be null");
    }

    if (doc == null)
    {
      throw new NullPointerException("'doc' cannot be null");
    }

    if (rsrcs == null)
    {
      throw new NullPointerException("'rsrcs' cannot be null");
    }

    //
    // Search the document for all xrefs
    Collection<Element> xrefEls;

    try
    {
      xrefEls = this.getXPathInstance("//xref").selectNodes(doc);
    }
    catch(JDOMException jde)
    {
      log.fatal("Unexpected error while searching document.", jde);
      throw new RuntimeException(jde);
    }

    //
    // Generate edges for and index all cross-references
    for (Element xrefEl : xrefEls)
    {
      // An xref without a page attribute refers to an element on this same page.
      String pageId = xrefEl.getAttributeValue("page");
      if (pageId == null)
      {
        pageId = rsrc.getId();
      }

      String rscId  = xrefEl.getAttributeValue("idref");

      //
      // Validate empty xref elements
      if (isEmptyElement(xrefEl))
      {
        StringBuilder msg = new StringBuilder();
        msg.append("No title specified for cross reference: ")
           .append("xref=").append(pageId).append(".").append(rscId)
           .append(", resource=").append(rsrc.getId()).append(", ")
           .append("href=").append(rsrc.getHref());

        log.error(msg);
        if (failOnError())
        {
          throw new BuildException(msg.toString());
        }
      }

      //
      // Create the edge for this xref
      ResourceEdge edge = new ResourceEdge(rsrc.getId(), Relationship.LINKS, pageId);
      rsrcs.addResourceEdge(edge);

      // Set the destination type
      edge.setDestinationType(getResourceType().getId());

      //
      // Index the cross-reference
      xrefToRsrc.put(new IdentifiableElement(pageId, rscId), rsrc);
    }

  } /* createXRefEdges() ************************************************************************/

  //tag::workbookpage-inlines[]
  /* createInlineEdges() **********************************************************************/
  private void createInlineEdges(FilePath filePath, ResourceInfo rsrc, Document doc, Resources rsrcs)
    throws BuildException
  {
    if (filePath == null)
    {
      throw new NullPointerException("'filePath' cannot be null");
    }

    if (rsrc == null)
    {
      throw new NullPointerException("'rsrc' cannot be null");
    }

    if (doc == null)
    {
      throw new NullPointerException("'doc' cannot be null");
    }

    if (rsrcs == null)
    {
      throw new NullPointerException("'rsrcs' cannot be null");
    }

    //
    // Search document for elements which inline resources
    Collection<Element> inlineEls;
    try
    {
      inlineEls = this.getXPathInstance("//wb:inline").selectNodes(doc);
    }
    catch(JDOMException jde)
    {
      log.fatal("Unexpected error while searching document.", jde);
      throw new RuntimeException(jde);
    }

    //
    // Validate and generate edges for all embedded resources
    if (!inlineEls.isEmpty())
    {
      // Duplicates are detected within one page only. The same resource may be inlined once on
      // each of several pages.
      Set<String> inlined = new HashSet<String>();

      for (Element inlineEl : inlineEls)
      {
        String elName = inlineEl.getName();
        String rscId  = inlineEl.getAttributeValue("idref");
        String path   = inlineEl.getAttributeValue("src");

        if (path != null)
        {
          validateFileSource(elName, path, null, filePath, rsrc);
        }

        validateHeightWidth(inlineEl, false, rscId, rsrc);

        if (inlined.contains(rscId))
        {
          StringBuilder msg = new StringBuilder();
          msg.append("Resource cannot be inlined more than once: ")
             .append("idref=").append(rscId).append(", ")
             .append("resource=").append(rsrc.getId()).append(", ")
             .append("href=").append(rsrc.getHref());

          log.error(msg);
          if (failOnError())
          {
            throw new BuildException(msg.toString());
          }
        }

        // In lenient mode a duplicate still gets a second edge and index entry.
        inlined.add(rscId);

        //
        // Create the edge representing this inline
        ResourceEdge edge = new ResourceEdge(rsrc.getId(), Relationship.INLINES, rscId);
        rsrcs.addResourceEdge(edge);

        //
        // Set the purpose when specified
        String purpose = inlineEl.getAttributeValue("purpose");
        if (purpose != null)
        {
          try
          {
            edge.setPurpose(Purpose.valueOf(purpose));
          }
          catch(IllegalArgumentException iae)
          {
            StringBuilder msg = new StringBuilder();
            msg.append("Unsupported link purpose specified: ")
               .append("purpose=").append(purpose).append(", ")
               .append(elName).append("=").append(rscId).append(", ")
               .append("resource=").append(rsrc.getId()).append(", ")
               .append("href=").append(rsrc.getHref());

            log.error(msg);
            if (failOnError())
            {
              throw new BuildException(msg.toString());
            }
          }
        }

        //
        // Index as identifiable element
        IdentifiableElement ie = new IdentifiableElement(rsrc.getId(), rscId);
        // The inlined idref becomes a target within this page, so commands and xrefs can refer to
        // it.
        identElmnts.add(ie);

      } // per embedded resource
    }

  } /* createInlineEdges() **********************************************************************/
  //end::workbookpage-inlines[]

  /* validateCommands() ***********************************************************************/
  private void validateCommands(FilePath filePath, ResourceInfo rsrc, Document doc)
    throws BuildException
  {
    if (filePath == null)
    {
      throw new NullPointerException("'filePath' cannot be null");
    }

    if (rsrc == null)
    {
      throw new NullPointerException("'rsrc' cannot be null");
    }

    if (doc == null)
    {
      throw new NullPointerException("'doc' cannot be null");
    }

    //
    // Search document for all commands
    Collection<Element> cmdEls;
    try
    {
      // Commands without a type attribute are also skipped, because an XPath comparison against a
      // missing attribute is false.
      cmdEls = this.getXPathInstance("//command[@type != 'broadcast']").selectNodes(doc);
    }
    catch(JDOMException jde)
    {
      log.fatal("Unexpected error while searching document.", jde);
      throw new RuntimeException(jde);
    }

    //
    // Validate each command
    for (Element cmdEl : cmdEls)
    {
      String target = cmdEl.getAttributeValue("target");
      // A command target must be an id or an inlined idref on this same page. Elements on other
      // pages never satisfy it.
      IdentifiableElement ie = new IdentifiableElement(rsrc.getId(), target);
      if (!identElmnts.contains(ie))
      {
        StringBuilder msg = new StringBuilder();
        msg.append("Target of command does not exist: ")
           .append("target=").append(target).append(", ")
           .append("resource=").append(rsrc.getId()).append(", ")
           .append("href=").append(rsrc.getHref());

        log.error(msg);
        if (failOnError())
        {
          throw new BuildException(msg.toString());
        }
      }
    }

  } /* validateCommands() **********************************************************************/

}

/* WorkbookPageResourceBuilder **************************************************************/
