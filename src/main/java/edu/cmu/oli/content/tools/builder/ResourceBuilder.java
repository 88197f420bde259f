package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.common.xml.XMLDocumentParser;
import edu.cmu.oli.content.model.ResourceType;

import org.apache.tools.ant.BuildException;

/**
 * Interface for resource type processors used internally by the OLI
 * package builder.  The package builder interacts with these classes
 * by executing them in the following order:
 * <ol>
 *   <li><code>init(...)</code></li>
 *   <li><code>discoverResources(...)</code></li>
 *   <li><code>postProcessResources(...)</code></li>
 * </ol>
 *
 */
public interface ResourceBuilder {

  /**
   * Instructs the builder to perform any necessary processing tasks
   * prior to discovering resources.
   *
   * @param rsrcType resource type to which this builder is associated
   * @param fileMapper file mapper associated with the current package build
   * operation
   * @param xmlParser XML document parser
   * @param isDevTarget true indicates the development profile is
   * being built
   * @param isVerbose whether or not to generate verbose logging messages
   * @throws BuildException if an error occurs
   */
  public void init(
                  final ResourceType rsrcType,
                  final FileMapper fileMapper,
                  final XMLDocumentParser xmlParser,
                  final boolean isDevTarget,
                  final boolean isVerbose)
                  throws BuildException;

  /**
   * Instructs the builder to discover, and thereby create if any exists, resources
   * requiring processing given a resource file root to search.
   *
   * @param rfRoot resource file root to search
   * @param resources resources container to add resources to
   * @throws BuildException if an error occurs or critical resource error found
   */
  public void discoverResources(
                               final FilePath rfRoot,
                               final Resources resources)
                               throws BuildException;

  /**
   * Instructs the builder to perform any necessary post-processing tasks
   * after all resources have been discovered; this executes before any
   * build output has been written.
   *
   * @param resources resources container
   * @throws BuildException if an error occurs
   */
  public void postProcessResources(final Resources resources)
                                  throws BuildException;
}
