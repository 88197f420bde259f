/*
 * Writes package files into a source folder, runs the PackageBuilder task on it the way Ant would,
 * and reads the written manifest back from its XML file. A StringWriter captures the log4j output
 * of each build, one "LEVEL message" line per event, and keeps accumulating across builds of the
 * same folder. The static formatters turn a manifest's resources, dependencies and edges into ";
 * "-joined strings for one-line assertions, giving an empty string when there are none.
 */
package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.common.xml.XMLDocumentParser;
import edu.cmu.oli.content.model.ResourceInfo;
import edu.cmu.oli.content.model.ResourceTypeResolver;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.StringJoiner;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.tools.ant.Project;

/**
 * Test helper: a package folder that the PackageBuilder task builds as Ant runs it, with the
 * written manifest read back and the log messages captured.
 */
public final class PackageFolder {

  public final File srcdir;
  public final File destfile;
  /**
   * Never cleared, so it holds the log of every build run on this folder.
   */
  public final StringWriter log = new StringWriter();

  /** A package folder holding only its package.xml. */
  public PackageFolder(final File tmp) throws IOException {
    // The package folder and the manifest are siblings under tmp, and the chained constructor sets
    // both before file writes package.xml into the folder.
    this(new File(tmp, "package"), new File(tmp, "manifest.xml"));
    file("package.xml", "<package id='pkg' version='1_0'><title>Test</title><description/></package>");
  }

  public PackageFolder(final File srcdir, final File destfile) {
    this.srcdir = srcdir;
    this.destfile = destfile;
  }

  public PackageFolder file(final String href, final String content) throws IOException {
    final File file = new File(srcdir, href);
    // Creating parent folders lets tests name nested hrefs such as x-oli-workbook/wb.xml;
    // writeString replaces earlier content at the same href, which tests use to change a file
    // between builds.
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), content);
    return this;
  }

  /** Runs the task (production build, quiet) and reads the written manifest back. */
  public PackageManifest build() throws Exception {
    return build(false, false);
  }

  public PackageManifest build(final boolean dev, final boolean verbose) throws Exception {
    // With the layout "%p %m%n", an error logged by a builder becomes a line such as "ERROR
    // Resource ID does not match filename...", which the tests match on.
    final WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), log);
    Logger.getRootLogger().addAppender(appender);
    try {
      final PackageBuilder task = new PackageBuilder();
      // A task run outside Ant still needs a Project attached before execute.
      task.setProject(new Project());
      task.setSrcdir(srcdir);
      task.setDestfile(destfile);
      task.setDev(dev);
      task.setVerbose(verbose);
      task.execute();
    } finally {
      // Removing the appender even when the task throws keeps later builds from writing each line
      // twice into this log and other tests from writing into it.
      Logger.getRootLogger().removeAppender(appender);
    }
    // Reached only when execute returned; a failed build throws before any manifest is read.
    return PackageManifestReader.documentToManifest(
      new XMLDocumentParser().parseDocument(destfile, false), new ResourceTypeResolver());
  }

  /** "id type title" of each resource. */
  public static String resources(final PackageManifest mnfst) {
    final StringJoiner sj = new StringJoiner("; ");
    for (Iterator<ResourceInfo> iter = mnfst.getResources().resources(); iter.hasNext();) {
      final ResourceInfo rsrc = iter.next();
      sj.add(rsrc.getId() + " " + rsrc.getResourceTypeId() + " " + rsrc.getTitle());
    }
    return sj.toString();
  }

  /** "src TYPE dst" of each dependency. */
  public static String dependencies(final PackageManifest mnfst) {
    final StringJoiner sj = new StringJoiner("; ");
    for (Iterator<ResourceDependency> iter = mnfst.getResources().dependencies(); iter.hasNext();) {
      final ResourceDependency dep = iter.next();
      sj.add(dep.getSource() + " " + dep.getType() + " " + dep.getDestination());
    }
    return sj.toString();
  }

  /** "src RELATIONSHIP dst [PURPOSE]" of each edge. */
  public static String edges(final PackageManifest mnfst) {
    final StringJoiner sj = new StringJoiner("; ");
    for (Iterator<ResourceEdge> iter = mnfst.getResources().edges(); iter.hasNext();) {
      final ResourceEdge edge = iter.next();
      sj.add(edge.getSource() + " " + edge.getRelationship() + " " + edge.getDestination()
             + (edge.getPurpose() == null ? "" : " " + edge.getPurpose()));
    }
    return sj.toString();
  }
}
