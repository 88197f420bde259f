package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.content.model.Metadata;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.WebContentFile;
import edu.cmu.oli.content.model.manifest.MetadataWriter;
import edu.cmu.oli.preference.model.PreferenceSet;
import edu.cmu.oli.preference.model.manifest.PreferenceWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Static-only writer that serializes a PackageManifest to the package DTD format. File ids are not
 * stored in the model; they are generated on each write.
 */
final public class PackageManifestWriter {

  /**
   * Package DOCTYPE public identifier.
   */
  private static final String _PUBLIC_ID =
    "-//Carnegie Mellon University//DTD Content Package 2.1//EN";

  /**
   * Package DOCTYPE system identifier.
   */
  private static final String _SYSTEM_ID =
    "http://oli.web.cmu.edu/dtd/oli_content_package_2_1.dtd";

  /**
   * Static namespace for package meta data elements.
   */
  private static final Namespace _METADATA_NS =
    Namespace.getNamespace("cmd", "http://oli.web.cmu.edu/content/metadata/");

  /**
   * Static namespace for package preference data elements.
   */
  private static final Namespace _PREFERENCES_NS =
    Namespace.getNamespace("pref", "http://oli.web.cmu.edu/preferences/");

  /**
   * Private constructor for PackageManifestWriter instances; this class
   * is not meant to be extended.
   */
  private PackageManifestWriter() {

    // intentionally blank
    ;
  }

  /**
   * Writes the given package manifest to the given file.
   *
   * @param mnfst package manifest to write
   * @param dstFile output file
   * @throws IOException if an unanticipated I/O related problem occurs
   */
  public static void manifestToFile(
                                   final PackageManifest mnfst,
                                   final File dstFile) throws IOException {
    if (mnfst == null) {
      throw new NullPointerException("'mnfst' cannot be null");
    }
    if (dstFile == null) {
      throw new NullPointerException("'dstFile' cannot be null");
    }
    FileOutputStream os = null;
    try {
      os = new FileOutputStream(dstFile);
      manifestToStream(mnfst, os);
    } finally {
      // The stream is closed on every path, including when serialization throws.
      if (os != null) {
        os.close();
      }
    }
  }

  /**
   * Writes the given package manifest to the given output stream.
   *
   * @param mnfst package manifest to write
   * @param os output stream to write to
   * @throws IOException if an unanticipated I/O related problem occurs
   */
  public static void manifestToStream(
                                     final PackageManifest mnfst,
                                     final OutputStream os) throws IOException {
    if (mnfst == null) {
      throw new NullPointerException("'mnfst' cannot be null");
    }
    if (os == null) {
      throw new NullPointerException("'os' cannot be null");
    }
    // Compact format trims and normalizes text whitespace; the tab indent only affects layout.
    final Format format = Format.getCompactFormat();
    format.setIndent("\t");
    final XMLOutputter serializer = new XMLOutputter(format);
    final Document packageDoc = manifestToDocument(mnfst);
    serializer.output(packageDoc, os);
  }

  /**
   * Transforms the given package manifest into its respective document
   * representation.
   *
   * @param mnfst package manifest to transform
   * @return package manifest document
   */
  public static Document manifestToDocument(final PackageManifest mnfst) {
    if (mnfst == null) {
      throw new NullPointerException("'mnfst' cannot be null");
    }
    final Document packageDoc = new Document();
    // The DOCTYPE names the package DTD 2.1 identifiers, so a validating parser checks the output
    // against that DTD.
    final DocType docType =
      new DocType("package",
                  _PUBLIC_ID,
                  _SYSTEM_ID);
    packageDoc.setDocType(docType);
    final Element packageElt = manifestToElement(mnfst);
    packageDoc.setRootElement(packageElt);
    return packageDoc;
  }

  /**
   * Transforms the given manifest into its respective element
   * representation.
   *
   * @param mnfst package manifest
   * @return package manifest element
   */
  private static Element manifestToElement(final PackageManifest mnfst) {
    assert mnfst != null;

    // authoring the <package> element
    final Element packageElt = new Element("package");

    // authoring the <package> ID attribute
    packageElt.setAttribute("id", mnfst.getId());

    // authoring the <package> version attribute
    packageElt.setAttribute("version", mnfst.getVersion());

    // authoring the <package> product attribute
    if (mnfst.getProduct() != null) {
      // Product is written only when set. The reader reads a missing attribute back as null.
      packageElt.setAttribute("product", mnfst.getProduct());
    }

    // authoring the <package> title
    final Element titleElt = new Element("title");
    // Title and description elements are always written, even when unset. The reader turns an
    // empty title back into null.
    titleElt.setText(mnfst.getTitle());
    packageElt.addContent(titleElt);

    // authoring the <package> description
    final Element descElt = new Element("description");
    descElt.setText(mnfst.getDescription());
    packageElt.addContent(descElt);

    // authoring the package meta data
    final Metadata md = mnfst.getMetadata();
    if (md != null) {
      packageElt.addContent(MetadataWriter.metadataToElement(md, _METADATA_NS));
    }

    // authoring, possibly non-existent, icon
    final Map fileIdMap = new HashMap(mnfst.getNumFiles());
    final WebContentFile icon = mnfst.getIcon();
    if (icon != null) {
      final Element iconElt = new Element("icon");
      iconElt.addContent(toFileRefElement(icon.getFile(), fileIdMap));
      packageElt.addContent(iconElt);
    }

    // authoring the package preference set
    final PreferenceSet prefs = mnfst.getPreferenceSet();
    if (prefs != null) {
      packageElt.addContent(PreferenceWriter.preferenceSetToElement(prefs, _PREFERENCES_NS));
    }

    // authoring the package resources, resource dependencies and resource edges
    packageElt.addContent(resourcesToElement(mnfst.getResources(), fileIdMap));

    // authoring, possibly empty, web content elements
    if (mnfst.getNumWebContentFiles() > 0) {
      final Element webCntElt = new Element("web_content");
      packageElt.addContent(webCntElt);
      for (Iterator iter = mnfst.webContentFiles(); iter.hasNext();) {
        final WebContentFile wcFile = (WebContentFile)iter.next();
        webCntElt.addContent(toFileRefElement(wcFile.getFile(), fileIdMap));
      }
    }

    // authoring package files
    final Element filesElt = new Element("files");
    // The files section comes last, after every reference has drawn its id, so each file element
    // reuses the id its references already got. Files never referenced get fresh ids here.
    packageElt.addContent(filesElt);
    for (Iterator iter = mnfst.files(); iter.hasNext();) {
      final edu.cmu.oli.content.model.File cFile = (edu.cmu.oli.content.model.File)iter.next();
      filesElt.addContent(fileToElement(cFile, fileIdMap));
    }
    return packageElt;
  }

  /**
   * Transforms the given resources and resource dependencies into their
   * respective element representations.
   *
   * @param resources resources to transform
   * @param fileIDMap file -&gt; id map
   * @return resources and resource dependencies element
   */
  private static Element resourcesToElement(
                                           final Resources resources,
                                           final Map fileIDMap) {
    assert resources != null;
    assert fileIDMap != null;
    final Element resourcesElt = new Element("resources");

    // authoring resource elements
    for (Iterator iter = resources.resources(); iter.hasNext();) {
      final ResourceInfo rsrcInfo = (ResourceInfo)iter.next();
      resourcesElt.addContent(resourceToElement(rsrcInfo, fileIDMap));
    }

    // authoring resource dependency elements
    if (resources.hasDependencies()) {
      final Element dependenciesElt = new Element("dependencies");
      for (Iterator iter = resources.dependencies(); iter.hasNext();) {
        final ResourceDependency dependency = (ResourceDependency)iter.next();
        dependenciesElt.addContent(dependencyToElement(dependency));
      }
      resourcesElt.addContent(dependenciesElt);
    }

    // authoring resource edge elements
    if (resources.hasEdges()) {
      final Element edgesElt = new Element("edges");
      for (Iterator iter = resources.edges(); iter.hasNext();) {
        final ResourceEdge edge = (ResourceEdge)iter.next();
        edgesElt.addContent(edgeToElement(edge));
      }
      resourcesElt.addContent(edgesElt);
    }
    return resourcesElt;
  }

  /**
   * Transforms the given resource into its respective element
   * representation.
   *
   * @param rsrcInfo resource to transform
   * @param fileIDMap file -&gt; id map
   * @return resource element
   */
  private static Element resourceToElement(
                                          final ResourceInfo rsrcInfo,
                                          final Map fileIDMap) {
    assert rsrcInfo != null;
    assert fileIDMap != null;
    final Element retval = new Element("resource");

    // authoring the resource ID attribute
    retval.setAttribute("id", rsrcInfo.getId());

    // authoring the resource type ID attribute
    retval.setAttribute("type", rsrcInfo.getResourceTypeId());

    // link resource file
    final String fileIDRef = toFileRefId(rsrcInfo.getFile(), fileIDMap);
    // The resource's main file is referenced by attribute, while additional files below use
    // fileref children.
    retval.setAttribute("file_idref", fileIDRef);

    // authoring the resource title element
    final Element titleElt = new Element("title");
    titleElt.setText(rsrcInfo.getTitle());
    retval.addContent(titleElt);

    // authoring the resource short title element, if possible
    if (rsrcInfo.getShortTitle() != null) {
      final Element shortTitleElt = new Element("short_title");
      shortTitleElt.setText(rsrcInfo.getShortTitle());
      retval.addContent(shortTitleElt);
    }

    // authoring the resource meta data
    final Metadata rsrcMD = rsrcInfo.getMetadata();
    if (rsrcMD != null) {
      retval.addContent(MetadataWriter.metadataToElement(rsrcMD, _METADATA_NS));
    }

    // authoring additional file references
    for (Iterator iter = rsrcInfo.resourceFiles(); iter.hasNext();) {
      final edu.cmu.oli.content.model.File cfile = (edu.cmu.oli.content.model.File)iter.next();
      retval.addContent(toFileRefElement(cfile, fileIDMap));
    }
    return retval;
  }

  /**
   * Transforms the given resource dependency into its respective
   * element representation.
   *
   * @param dependency resource dependency to transform
   * @return resource dependency element
   */
  private static Element dependencyToElement(
                                            final ResourceDependency dependency) {
    assert dependency != null;
    final Element retval = new Element("dependency");

    // authoring the resource dependency source
    retval.setAttribute("src", dependency.getSource());

    // authoring the resource dependency type
    retval.setAttribute("type", dependency.getType().getId());

    // authoring the resource dependency destination
    retval.setAttribute("dst", dependency.getDestination());
    return retval;
  }

  /**
   * Transforms the given resource edge into its respective element
   * representation.
   *
   * @param edge resource edge to transform
   * @return resource edge element
   */
  private static Element edgeToElement(
                                      final ResourceEdge edge) {
    assert edge != null;
    final Element retval = new Element("edge");

    // authoring the resource edge source
    retval.setAttribute("src", edge.getSource());

    // authoring the resource edge relationship
    retval.setAttribute("relationship", edge.getRelationship().getId());

    // authoring the resource edge destination
    retval.setAttribute("dst", edge.getDestination());

    // authoring the edge purpose
    if (edge.getPurpose() != null) {
      // Purpose is written only when set; the reader leaves it unset when absent.
      retval.setAttribute("purpose", edge.getPurpose().getId());
    }
    return retval;
  }

  /**
   * Transforms the given cFile into its respective file reference
   * element representation using the given file id map.
   *
   * @param cFile file to transform
   * @param fileIDMap file -&gt; id map
   * @return file reference element
   */
  private static Element toFileRefElement(
                                         final edu.cmu.oli.content.model.File cFile,
                                         final Map fileIDMap) {
    assert cFile != null;
    assert fileIDMap != null;
    final Element retval = new Element("fileref");
    final String fileIDRef = toFileRefId(cFile, fileIDMap);
    retval.setAttribute("idref", fileIDRef);
    return retval;
  }

  /**
   * Transforms the given file into its respective refernce identifier
   * using the given file id map.
   *
   * @param cFile file to transform
   * @param fileIDMap file -&gt; id map
   * @return file reference identifier
   */
  private static String toFileRefId(
                                   final edu.cmu.oli.content.model.File cFile,
                                   final Map fileIDMap) {
    assert cFile != null;
    assert fileIDMap != null;
    // Keyed by File, so File's equality decides whether two references share one id.
    if (fileIDMap.containsKey(cFile)) {
      return (String)fileIDMap.get(cFile);
    }
    // Entries are only ever added here, so the map size is a fresh counter. Sizes 0, 1 and 2 give
    // file0, file1 and file2, and no id repeats within one write.
    final String retval = "file" + fileIDMap.size();
    fileIDMap.put(cFile, retval);
    return retval;
  }

  /**
   * Transforms the given file into its respective element representation
   * using the given file id map.
   *
   * @param cFile file to transform
   * @param fileIDMap file -&gt; id map
   * @return file element
   */
  private static Element fileToElement(
                                      final edu.cmu.oli.content.model.File cFile,
                                      final Map fileIDMap) {
    assert cFile != null;
    assert fileIDMap != null;

    // authoring a file element
    final Element fileElt = new Element("file");

    // authoring the file id attribute using the provided file id map
    final String fileIDRef = toFileRefId(cFile, fileIDMap);
    // Takes the id from the same map, so it matches every fileref written earlier for this file.
    fileElt.setAttribute("id", fileIDRef);

    // authoring the file reference
    fileElt.setAttribute("href", cFile.getHref());

    // authoring the file mime type
    fileElt.setAttribute("mime_type", cFile.getMimeType());
    return fileElt;
  }
}
