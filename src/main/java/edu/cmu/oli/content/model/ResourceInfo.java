package edu.cmu.oli.content.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A resource of a package: its id, type and file, titles, meta data and additional files.
 */
public final class ResourceInfo {

  // resource id
  private final String id;

  // resource type
  private final ResourceType type;

  // the resource's own file
  private final File file;

  // additional files of the resource
  private final List<File> resourceFiles = new ArrayList<File>();

  // ids of the learning objectives the resource references
  private final Set<String> objectiveRefs = new LinkedHashSet<String>();

  // resource title
  private String title;

  // short resource title
  private String shortTitle;

  // resource meta data
  private Metadata metadata;

  /**
   * Creates a resource.
   *
   * @param id resource id
   * @param type resource type
   * @param file the resource's own file
   */
  public ResourceInfo(final String id, final ResourceType type, final File file) {
    this.id = id;
    this.type = type;
    this.file = file;
  }

  /**
   * @return resource id
   */
  public String getId() {
    return id;
  }

  /**
   * @return resource type id
   */
  public String getResourceTypeId() {
    return type.getId();
  }

  /**
   * @return the resource's own file
   */
  public File getFile() {
    return file;
  }

  /**
   * @return href of the resource's own file
   */
  public String getHref() {
    return file.getHref();
  }

  /**
   * @return resource title
   */
  public String getTitle() {
    return title;
  }

  /**
   * @param title resource title
   */
  public void setTitle(final String title) {
    this.title = title;
  }

  /**
   * @return short resource title
   */
  public String getShortTitle() {
    return shortTitle;
  }

  /**
   * @param shortTitle short resource title
   */
  public void setShortTitle(final String shortTitle) {
    this.shortTitle = shortTitle;
  }

  /**
   * @return resource meta data, or null when there is none
   */
  public Metadata getMetadata() {
    return metadata;
  }

  /**
   * @param metadata resource meta data
   */
  public void setMetadata(final Metadata metadata) {
    this.metadata = metadata;
  }

  /**
   * @param cFile additional file of the resource
   */
  public void addResourceFile(final File cFile) {
    resourceFiles.add(cFile);
  }

  /**
   * @return additional files of the resource, in the order added
   */
  public Iterator<File> resourceFiles() {
    return resourceFiles.iterator();
  }

  /**
   * @param objectiveId id of a learning objective the resource references
   */
  public void addObjectiveRef(final String objectiveId) {
    objectiveRefs.add(objectiveId);
  }

  /**
   * @return ids of the learning objectives the resource references, in the order added
   */
  public Iterator<String> objectiveRefs() {
    return objectiveRefs.iterator();
  }
}
