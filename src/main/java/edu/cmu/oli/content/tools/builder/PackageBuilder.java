package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.common.xml.XMLDocumentParser;
import edu.cmu.oli.content.model.ResourceType;
import edu.cmu.oli.content.model.ResourceTypeResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.jdom.Document;
import org.jdom.JDOMException;

/**
 * Ant task that builds a content package: reads <code>package.xml</code> of the package folder,
 * runs the resource builder of every resource type over the files of that type, and writes the
 * package manifest.
 */
public final class PackageBuilder extends Task {

  // static logger for this class
  private static final Logger log = Logger.getLogger(PackageBuilder.class);

  // package folder
  private File srcdir;

  // manifest file to write
  private File destfile;

  // whether the development profile is being built
  private boolean dev;

  // whether the resource builders log verbosely
  private boolean verbose;

  /**
   * @param srcdir package folder
   */
  public void setSrcdir(final File srcdir) {
    this.srcdir = srcdir;
  }

  /**
   * @param destfile manifest file to write
   */
  public void setDestfile(final File destfile) {
    this.destfile = destfile;
  }

  /**
   * @param dev whether the development profile is being built, in which content errors are only
   * logged
   */
  public void setDev(final boolean dev) {
    this.dev = dev;
  }

  /**
   * @param verbose whether the resource builders log their info messages
   */
  public void setVerbose(final boolean verbose) {
    this.verbose = verbose;
  }

  /**
   * Builds the package and writes its manifest.
   *
   * @throws BuildException if the package cannot be read or written, or a content error is found
   */
  @Override
  public void execute() throws BuildException {
    final XMLDocumentParser xmlParser = new XMLDocumentParser();
    final File pkgFile = new File(srcdir, "package.xml");
    final Document pkgDoc;
    try {
      pkgDoc = xmlParser.parseDocument(pkgFile, true);
    } catch (IOException | JDOMException e) {
      final StringBuilder msg = new StringBuilder();
      msg.append("Unable to read package file: ");
      msg.append("file=").append(pkgFile).append(", ");
      msg.append("error=").append(e.getMessage());
      log.error(msg);
      throw new BuildException(msg.toString(), e);
    }
    final PackageManifest mnfst = PackageManifestReader.documentToSimpleManifest(pkgDoc);
    final Resources rsrcs = mnfst.getResources();
    final FileMapper fileMapper = new FileMapper(srcdir, mnfst);

    // init and discover, one resource type after the other
    final List<ResourceBuilder> builders = new ArrayList<ResourceBuilder>();
    try {
      for (Iterator<ResourceType> iter = new ResourceTypeResolver().resourceTypes(); iter.hasNext();) {
        final ResourceType type = iter.next();
        final ResourceBuilder builder = (ResourceBuilder)Class.forName(type.getBuilderClassName())
          .getDeclaredConstructor().newInstance();
        builder.init(type, fileMapper, xmlParser, dev, verbose);
        builder.discoverResources(fileMapper.getRootPath().resolve(type.getId()), rsrcs);
        builders.add(builder);
      }
    } catch (IOException | ReflectiveOperationException e) {
      final StringBuilder msg = new StringBuilder();
      msg.append("Unable to create the resource builders: ");
      msg.append("error=").append(e);
      log.error(msg);
      throw new BuildException(msg.toString(), e);
    }

    // post-process, once every resource is discovered
    for (final ResourceBuilder builder : builders) {
      builder.postProcessResources(rsrcs);
    }

    try {
      PackageManifestWriter.manifestToFile(mnfst, destfile);
    } catch (IOException e) {
      final StringBuilder msg = new StringBuilder();
      msg.append("Unable to write package manifest: ");
      msg.append("file=").append(destfile);
      log.error(msg, e);
      throw new BuildException(msg.toString(), e);
    }
    log("Package manifest written: file=" + destfile);
  }
}
