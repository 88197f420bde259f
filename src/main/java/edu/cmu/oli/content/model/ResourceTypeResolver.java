package edu.cmu.oli.content.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The supported resource types by id, loaded from the type list resource-types.properties
 * (type id = resource builder class).
 */
public final class ResourceTypeResolver {

  // supported resource types by id, in id order
  private final Map<String, ResourceType> types = new TreeMap<String, ResourceType>();

  /**
   * Loads the supported resource types.
   *
   * @throws IOException if the type list cannot be read
   */
  public ResourceTypeResolver() throws IOException {
    final Properties props = new Properties();
    try (InputStream in = ResourceTypeResolver.class.getResourceAsStream("/resource-types.properties")) {
      props.load(in);
    }
    for (final String id : props.stringPropertyNames()) {
      types.put(id, new ResourceType(id, props.getProperty(id).trim()));
    }
  }

  /**
   * @param id resource type id
   * @return whether the resource type is supported
   */
  public boolean hasResourceType(final String id) {
    return types.containsKey(id);
  }

  /**
   * @param id resource type id
   * @return the resource type, or null when it is not supported
   */
  public ResourceType getResourceType(final String id) {
    return types.get(id);
  }

  /**
   * @return every supported resource type, in id order
   */
  public Iterator<ResourceType> resourceTypes() {
    return types.values().iterator();
  }
}
