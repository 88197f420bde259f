package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.content.model.File;
import edu.cmu.oli.content.model.Metadata;
import edu.cmu.oli.content.model.WebContentFile;
import edu.cmu.oli.preference.model.PreferenceSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The manifest of a content package: its identity and descriptions, files, web content and
 * resources.
 */
public final class PackageManifest {

  // package id
  private final String id;

  // package version
  private final String version;

  // files of the package, in the order added
  private final List<File> files = new ArrayList<File>();

  // web content files of the package, in the order added
  private final List<WebContentFile> webContentFiles = new ArrayList<WebContentFile>();

  // resources, dependencies and edges of the package
  private final Resources resources = new Resources();

  // product identifier
  private String product;

  // package title
  private String title;

  // package description
  private String description;

  // package meta data
  private Metadata metadata;

  // package preferences
  private PreferenceSet preferenceSet;

  // package icon
  private WebContentFile icon;

  /**
   * Creates an empty package manifest.
   *
   * @param id package id
   * @param version package version
   */
  public PackageManifest(final String id, final String version) {
    this.id = id;
    this.version = version;
  }

  /**
   * @return package id
   */
  public String getId() {
    return id;
  }

  /**
   * @return package version
   */
  public String getVersion() {
    return version;
  }

  /**
   * @return product identifier, or null when there is none
   */
  public String getProduct() {
    return product;
  }

  /**
   * @param product product identifier
   */
  public void setProduct(final String product) {
    this.product = product;
  }

  /**
   * @return package title
   */
  public String getTitle() {
    return title;
  }

  /**
   * @param title package title
   */
  public void setTitle(final String title) {
    this.title = title;
  }

  /**
   * @return package description
   */
  public String getDescription() {
    return description;
  }

  /**
   * @param description package description
   */
  public void setDescription(final String description) {
    this.description = description;
  }

  /**
   * @return package meta data, or null when there is none
   */
  public Metadata getMetadata() {
    return metadata;
  }

  /**
   * @param metadata package meta data
   */
  public void setMetadata(final Metadata metadata) {
    this.metadata = metadata;
  }

  /**
   * @return package preferences, or null when there are none
   */
  public PreferenceSet getPreferenceSet() {
    return preferenceSet;
  }

  /**
   * @param preferenceSet package preferences
   */
  public void setPreferenceSet(final PreferenceSet preferenceSet) {
    this.preferenceSet = preferenceSet;
  }

  /**
   * @return package icon, or null when there is none
   */
  public WebContentFile getIcon() {
    return icon;
  }

  /**
   * @param icon package icon
   */
  public void setIcon(final WebContentFile icon) {
    this.icon = icon;
  }

  /**
   * @param cFile file to add to the package
   */
  public void addFile(final File cFile) {
    files.add(cFile);
  }

  /**
   * @return files of the package, in the order added
   */
  public Iterator<File> files() {
    return files.iterator();
  }

  /**
   * @return number of files of the package
   */
  public int getNumFiles() {
    return files.size();
  }

  /**
   * @param wcFile web content file to add to the package
   */
  public void addWebContentFile(final WebContentFile wcFile) {
    webContentFiles.add(wcFile);
  }

  /**
   * @return web content files of the package, in the order added
   */
  public Iterator<WebContentFile> webContentFiles() {
    return webContentFiles.iterator();
  }

  /**
   * @return number of web content files of the package
   */
  public int getNumWebContentFiles() {
    return webContentFiles.size();
  }

  /**
   * @return resources, dependencies and edges of the package
   */
  public Resources getResources() {
    return resources;
  }
}
