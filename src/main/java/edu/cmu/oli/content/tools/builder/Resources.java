package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.content.model.ResourceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;

/**
 * The resources of a package by id, in the order added, with the dependencies and edges between
 * them and named attributes that the resource builders share.
 */
public final class Resources {

  // static logger for this class
  private static final Logger log = Logger.getLogger(Resources.class);

  // resources by id, in the order added
  private final Map<String, ResourceInfo> resources = new LinkedHashMap<String, ResourceInfo>();

  // resource dependencies, in the order added
  private final List<ResourceDependency> dependencies = new ArrayList<ResourceDependency>();

  // resource edges, in the order added
  private final List<ResourceEdge> edges = new ArrayList<ResourceEdge>();

  // attributes shared by the resource builders
  private final Map<String, Object> attributes = new HashMap<String, Object>();

  /**
   * Adds the given resource under its id.
   *
   * @param rsrc resource to add
   */
  public void addResource(final ResourceInfo rsrc) {
    resources.put(rsrc.getId(), rsrc);
  }

  /**
   * Adds the given resource after checking that its id is given and not already taken.
   *
   * @param rsrc resource to add
   * @throws BuildException if the id is missing, empty or already taken
   */
  public void validateAndAddResource(final ResourceInfo rsrc) throws BuildException {
    final String id = rsrc.getId();
    if (id == null || "".equals(id.trim()) || resources.containsKey(id)) {
      final StringBuilder msg = new StringBuilder();
      msg.append(id == null || "".equals(id.trim()) ? "Resource ID missing: " : "Duplicate resource ID: ");
      msg.append("id=").append(id).append(", ");
      msg.append("href=").append(rsrc.getHref());
      log.error(msg);
      throw new BuildException(msg.toString());
    }
    addResource(rsrc);
  }

  /**
   * @param id resource id
   * @return the resource, or null when there is none with that id
   */
  public ResourceInfo getResource(final String id) {
    return resources.get(id);
  }

  /**
   * @return resources, in the order added
   */
  public Iterator<ResourceInfo> resources() {
    return resources.values().iterator();
  }

  /**
   * @param dependency resource dependency to add
   */
  public void addResourceDependency(final ResourceDependency dependency) {
    dependencies.add(dependency);
  }

  /**
   * @return resource dependencies, in the order added
   */
  public Iterator<ResourceDependency> dependencies() {
    return dependencies.iterator();
  }

  /**
   * @return whether there are resource dependencies
   */
  public boolean hasDependencies() {
    return !dependencies.isEmpty();
  }

  /**
   * @param edge resource edge to add
   */
  public void addResourceEdge(final ResourceEdge edge) {
    edges.add(edge);
  }

  /**
   * @return resource edges, in the order added
   */
  public Iterator<ResourceEdge> edges() {
    return edges.iterator();
  }

  /**
   * @return whether there are resource edges
   */
  public boolean hasEdges() {
    return !edges.isEmpty();
  }

  /**
   * @param name attribute name
   * @return the attribute's value, or null when it is not set
   */
  public Object getAttribute(final String name) {
    return attributes.get(name);
  }

  /**
   * @param name attribute name
   * @param value attribute value
   */
  public void setAttribute(final String name, final Object value) {
    attributes.put(name, value);
  }
}
