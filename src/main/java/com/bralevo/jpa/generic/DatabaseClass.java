package com.bralevo.jpa.generic;

import com.bralevo.jpa.core.DatabaseClassImpl;
import com.bralevo.jpa.core.metadata.ClassMetaData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

public abstract class DatabaseClass implements Type {

  /**
   * Per-factory registries keyed by metadata and by name; all access goes through the synchronized
   * static methods.
   */
  protected static Map<EntityManagerFactory, Map<ClassMetaData, DatabaseClassImpl>> allClasses =
      new HashMap<EntityManagerFactory, Map<ClassMetaData, DatabaseClassImpl>>();
  protected static Map<EntityManagerFactory, Map<String, DatabaseClassImpl>> allClassesByName =
      new HashMap<EntityManagerFactory, Map<String, DatabaseClassImpl>>();

  /**
   * Get all classes within the scope of a specific persistence unit.
   * 
   * @param scope
   *          the {@link EntityManagerFactory} which defines the scope.
   * @return array of {@link DatabaseClass}
   */
  public static synchronized DatabaseClass[] getAllClasses(EntityManagerFactory scope) {
    if (scope == null)
      throw new IllegalArgumentException("'scope' must not be null");
    // A scope with no registered classes yields an empty array, not null.
    Map<String, DatabaseClassImpl> scopedMap = allClassesByName.get(scope);
    if (scopedMap == null)
      return new DatabaseClass[] {};

    return scopedMap.values().toArray(new DatabaseClass[scopedMap.size()]);
  }

  /**
   * @param name
   *          simple or fully qualified name of the persistent class
   * @param scope
   *          the {@link EntityManagerFactory} which defines the scope.
   * @return the first occurrence of a {@link DatabaseClass} with the given
   *         simple or fully qualified name or null if the name wasn't
   *         registered.
   */
  public static synchronized DatabaseClass forName(String name, EntityManagerFactory scope) {
    if (scope == null)
      throw new IllegalArgumentException("'scope' must not be null");
    Map<String, DatabaseClassImpl> scopedMap = allClassesByName.get(scope);
    if (scopedMap == null)
      return null;

    // The name map may hold simple or qualified names, so either form is looked up directly.
    return scopedMap.get(name);
  }

  /**
   * Find all classes whose name starts with <var>packageName</var>.
   * 
   * @param packageName
   *          the package to search
   * @param scope
   *          the {@link EntityManagerFactory} which defines the scope.
   * @return array of {@link DatabaseClass}
   */
  public static synchronized DatabaseClass[] forPackage(String packageName, EntityManagerFactory scope) {
    if (scope == null)
      throw new IllegalArgumentException("'scope' must not be null");
    if (packageName == null || packageName.trim().length() == 0)
      throw new IllegalArgumentException(
          "'packageName' must not be null or empty");
    ArrayList<DatabaseClass> result = new ArrayList<DatabaseClass>();

    // The trailing dot keeps "com.foo" from matching classes in "com.foobar".
    if (!packageName.endsWith("."))
      packageName += ".";
    // Auxiliary info carries a "JPA:" prefix before the class name, so the prefix is added to
    // match, e.g. "com.foo" becomes "JPA:com.foo.".
    packageName = "JPA:" + packageName;

    // Searches the metadata-keyed map; the cast relies on it holding only DatabaseClassImpl
    // values.
    Map<ClassMetaData, DatabaseClassImpl> classes = allClasses.get(scope);
    if (classes == null)
      return new DatabaseClass[] {};

    for (DatabaseClass clazz : classes.values())
      if (((DatabaseClassImpl) clazz).getMetaData().getUserSchemaClass().getAuxiliaryInfo().startsWith(
          packageName))
        result.add(clazz);

    return result.toArray(new DatabaseClass[result.size()]);
  }

  /**
   * Retrieve all classes in the running scope that have declared a field <var>fieldName</var>.
   * 
   * @param fieldName
   *          the field name to look for
   * @param scope
   *          the {@link EntityManagerFactory} which defines the scope.
   * @return array of {@link DatabaseClass}
   */
  public static synchronized DatabaseClass[] forDeclaredField(String fieldName, EntityManagerFactory scope) {
    if (scope == null)
      throw new IllegalArgumentException("'scope' must not be null");
    if (fieldName == null || fieldName.trim().length() == 0)
      throw new IllegalArgumentException("'fieldName' must not be null or empty");
    ArrayList<DatabaseClass> result = new ArrayList<DatabaseClass>();

    Map<ClassMetaData, DatabaseClassImpl> classes = allClasses.get(scope);
    if (classes == null)
      return new DatabaseClass[] {};

    // Only declared fields are checked, not inherited ones; break adds each class at most once.
    for (DatabaseClass clazz : classes.values())
      for (DatabaseField fld : clazz.getDeclaredFields())
        if (fld.getName().equals(fieldName)) {
          result.add(clazz);
          break;
        }

    return result.toArray(new DatabaseClass[result.size()]);
  }

  public abstract String getName();

  public abstract String getFullyQualifiedName();

  public abstract DatabaseClass getSuperclass();

  public abstract DatabaseClass[] getSubclasses();

  public abstract DatabaseClass[] getUsedBy();

  public abstract DatabaseField[] getDeclaredFields();

  public abstract DatabaseObject newInstance();

  public abstract boolean isAssignableFrom(DatabaseClass otherClass);

  public abstract boolean isInterface();

  public abstract boolean isArray();

  public abstract DatabaseField getDeclaredField(String name);
}
