package com.bralevo.jpa.enhancer.ant;

import com.bralevo.jpa.enhancer.JpaClassEnhancer;
import com.bralevo.jpa.enhancer.ResourceLoader;
import com.bralevo.jpa.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.resources.FileResource;

/**
 * <p>
 * The entry point for anyone looking to perform JPA enhancement at build time.  Enables basic,
 * command line enhancement via the following syntax:
 * </p>
 * <pre>
 * &lt;taskdef name="bralevoEnhancer" classname="com.bralevo.jpa.enhancer.ant.EnhancerTask" classpathref="vjpa.library"/>
 * ...
 * &lt;bralevoEnhancer destdir="${build.root.dir}/enhanced">
 *     &lt;classpath refid="vjpa.library"/>
 *     &lt;fileset dir="${build.root.dir}" includes="lib/bralevoJPARuntime.jar"/>
 *     &lt;fileset dir="${build.root.dir}" includes="classes/**"/>
 * &lt;/bralevoEnhancer>
 * </pre>
 * <p/>
 * Where the 'destdir' attribute is the directory where enhanced classes will be written and the
 * classpath must contain bralevoJPARuntime.jar and all JARs and class folders from the project
 * being built.
 * <p/>
 * <p>Ant has a confusing notion of file and, more generally, paths.  As a result even
 * though the task takes in the complete set of paths needed for class enhancement, it
 * will only enhance the classes in the folders or jars specified in the fileset.  The
 * classpath on the other hand is required to enhance the files.</p>
 * <p/>
 * <p>As a result, projects must explicitly declare on what path's the enhancer
 * should operation, and what path's should simply serve as a complete classpath for enhancement.
 * You can do this in the most naive and completist way possible by specifying the same thing as
 * both a file set and part of the classpath, or you can be anal minded and just specify the
 * path of the relevant classes in the fileset part.</p>
 * <p/>
 * <p>The following attributes must be set on enhancer tasks:</p>
 * <table>
 * <tr>
 * <th>Attribute</th>
 * <th>Description</th>
 * <th>Required</th>
 * </tr>
 * <tr>
 * <td>destdir</td>
 * <td>The destination directory where the enhancer should output enhanced files, replicating
 * the package structure of the source JAR or classes directory. Other files in the fileset
 * are copied there unchanged.</td>
 * <td>Yes</td>
 * </tr>
 * </table>
 * <p>The following <b>optional</b> elements may be set on enhancer tasks:</p>
 * <table>
 * <tr>
 * <th>Element</th>
 * <th>Description</th>
 * <th>Required</th>
 * </tr>
 * <tr>
 * <td>classpath</td>
 * <td>The classpath for the folders or jars specified in the file set.</td>
 * <td>No</td>
 * </tr>
 * </table>
 *
 */
public class EnhancerTask extends Task {

    /**
     * Each fileset names the folders or jars whose contents are enhanced or copied into destdir.
     */
    private List<FileSet> fileSets = new ArrayList<FileSet>();

    /**
     * When true, resources not found on the task classpath fall back to the parent class loader.
     */
    private boolean inheritsClasspath = true;

    private File destdir;

    private Path classpath;

    private URLClassLoader classLoader;

    public EnhancerTask() {
    }

    public void setInheritsClasspath(boolean inheritsclasspath) {
        this.inheritsClasspath = inheritsclasspath;
    }

    public void addFileSet(FileSet fs) {
        fileSets.add(fs);

    }

    /**
     * A relative destdir is resolved against the project base directory, not the working
     * directory; an absolute one is kept.
     */
    public void setDestdir(String destdir) {
        this.destdir = getProject().resolveFile(destdir);
    }

    public void setClasspath(Path classpath) {
        this.classpath = classpath;
    }

    public Path createClasspath() {
        if (classpath == null) {
            classpath = new Path(getProject());
        }
        return classpath.createPath();
    }

    /**
     * Serves entries from the jar being enhanced first, so classes in the same jar resolve from
     * that jar rather than from the classpath.
     */
    private final class JarResourceLoader implements ResourceLoader {

        private final JarFile jar;

        private final Map<String, JarEntry> map;

        private JarResourceLoader(JarFile jar, Map<String, JarEntry> map) {
            this.jar = jar;
            this.map = map;
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            JarEntry entry = map.get(name);
            if (entry == null) {
                // Names absent from the jar fall back to the task classpath.
                return classpath().getResourceAsStream(name);
            }
            try {
                return jar.getInputStream(entry);
            } catch (IOException e) {
                throw new BuildException();
            }
        }
    }

    /**
     * Serves resources from the base directory of the fileset entry being enhanced; the root is
     * reset for each class file before enhancing.
     */
    private final class BuildTimeEnhancerResourceLoader implements ResourceLoader {

        private File root;

        public void setRoot(File root) {
            this.root = root;
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            File file = new File(root, name);
            if (!file.exists()) {
                // Files outside the current root are looked up on the task classpath instead.
                return classpath().getResourceAsStream(name);
            }
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new BuildException(e);
            }
        }
    }

    /**
     * The enhancer looks prototypes and injection handlers up through the context class loader;
     * while the task runs that is the loader of the task's own classes, which under Ant is the
     * taskdef's class path rather than Ant's.
     */
    public void execute() throws org.apache.tools.ant.BuildException {
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        try {
            enhanceFileSets();
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    /**
     * Jars are rewritten whole, class files are enhanced, and every other file is copied
     * unchanged, keeping its path relative to the fileset base.
     */
    private void enhanceFileSets() {
        BuildTimeEnhancerResourceLoader loader = new BuildTimeEnhancerResourceLoader();
        JpaClassEnhancer enhancer = new JpaClassEnhancer(loader);
        // destdir must be set; an unset destdir fails here with a NullPointerException.
        if (!destdir.exists()) {
            if (!destdir.mkdirs()) {
                throw new BuildException("Unable to create directory: " + destdir.getAbsolutePath());
            }

        }
        for (FileSet fileSet : fileSets) {
            Iterator i = fileSet.iterator();
            while (i.hasNext()) {
                Object resource = i.next();

                // Only file-backed resources have a base directory from which a relative path can
                // be formed.
                if (!(resource instanceof FileResource)) {
                    continue;
                }
                FileResource fr = (FileResource) resource;
                String relativePath = relativePath(fr.getBaseDir(), fr.getFile());


                // The jar check ignores case, but the class check is case sensitive.
                if (fr.getName().toLowerCase().endsWith(".jar")) {
                    enhanceJar(fr, relativePath);
                } else if (fr.getName().endsWith(".class")) {
                    enhanceClass(loader, enhancer, fr, relativePath);
                } else {
                    try {
                        File targetFile = new File(destdir, relativePath);
                        if (!targetFile.getParentFile().exists()) {
                            if (!targetFile.getParentFile().mkdirs()) {
                                throw new BuildException("Unable to create parent directories to file: " + targetFile.getAbsolutePath());
                            }

                        }
                        OutputStream out = new FileOutputStream(targetFile);
                        FileInputStream in = new FileInputStream(fr.getFile());
                        IOUtils.copyFully(in, out);
                        out.flush();
                        out.close();
                        in.close();
                    } catch (IOException e) {
                        throw new BuildException(e);
                    }

                }
            }
        }
    }

    /**
     * The relative path doubles as the internal class name, so the fileset base must be the
     * package root; for example, com\acme\Foo.class becomes com/acme/Foo.
     */
    private void enhanceClass(BuildTimeEnhancerResourceLoader loader, JpaClassEnhancer enhancer, FileResource fr, String relativePath) {
        // Points the shared loader at this file's fileset so sibling classes resolve from the same
        // tree.
        loader.setRoot(fr.getBaseDir());
        String internalClassName = toInternalClassName(removeFileExtension(relativePath));

        byte[] bytecode;
        try {
            bytecode = enhance(loader, enhancer, internalClassName, new FileInputStream(fr.getFile()));
        } catch (FileNotFoundException e1) {
            throw new BuildException(e1);
        }
        File targetFile = new File(destdir, relativePath);
        if (!targetFile.getParentFile().exists()) {
            if (!targetFile.getParentFile().mkdirs()) {
                throw new BuildException("Unable to create parent directories to file: " + targetFile.getAbsolutePath());
            }

        }
        try {
            FileOutputStream out = new FileOutputStream(targetFile);
            IOUtils.writeFullyAndClose(out, bytecode);

        } catch (FileNotFoundException e) {
            throw new BuildException(e);
        } catch (IOException e) {
            throw new BuildException(e);
        }
    }

    /**
     * Builds a copy of the jar under destdir with every class enhanced and all other entries
     * copied.
     */
    protected void enhanceJar(FileResource fr, String relativePath) {
        try {
            JarFile jar = new JarFile(fr.getFile());
            // Collect all resources.  We will need them to construct our own resource loader.
            Map<String, JarEntry> map = new HashMap<String, JarEntry>();
            Enumeration<JarEntry> e = jar.entries();
            while (e.hasMoreElements()) {
                JarEntry entry = e.nextElement();
                map.put(entry.getName(), entry);
            }
            ResourceLoader jarLoader = new JarResourceLoader(jar, map);
            JpaClassEnhancer jarEnhancer = new JpaClassEnhancer(jarLoader);

            // The parent directories of the output jar are created here, so a jar nested in a
            // subfolder is written under the matching folder in destdir.
            File targetFile = new File(destdir, relativePath);
            if (!targetFile.getParentFile().exists()) {
                if (!targetFile.getParentFile().mkdirs()) {
                    throw new BuildException("Unable to create parent directories to file: " + targetFile.getAbsolutePath());
                }
            }
            FileOutputStream jarFileOut = new FileOutputStream(targetFile);
            // a jar without a manifest gets a destination jar without one
            JarOutputStream destOut = jar.getManifest() != null
                    ? new JarOutputStream(jarFileOut, jar.getManifest())
                    : new JarOutputStream(jarFileOut);

            // enhance the jar's classes and copy all entries
            for (final JarEntry entry : map.values()) {
                final String name = entry.getName();
                // The manifest is skipped because the JarOutputStream constructor already wrote
                // it; writing it again would duplicate the entry.
                if ("META-INF/MANIFEST.MF".equals(name.toUpperCase())) {
                    continue;
                }
                InputStream resource = jar.getInputStream(entry);
                if (name.toLowerCase().endsWith(".class")) {
                    // read and enhance
                    String className = name.substring(0, name.length() - ".class".length());
                    // The entry name without .class is already an internal name, for example
                    // com/acme/Foo.class becomes com/acme/Foo.
                    byte[] bytecode = enhance(jarLoader, jarEnhancer, className, resource);
                    resource = new ByteArrayInputStream(bytecode);
                }

                // copy resource to output jar
                JarEntry destEntry = new JarEntry(name);
                // Keeps the original timestamp on each copied entry.
                destEntry.setTime(entry.getTime());
                destOut.putNextEntry(destEntry);
                IOUtils.copyFully(resource, destOut);
            }
            destOut.flush();
            destOut.close();
            jar.close();
        } catch (IOException e) {
            throw new BuildException(e);
        }
    }

    /**
     * Reads and closes the stream, then returns the original bytes when the enhancer returns null,
     * which means the class needed no change.
     */
    private byte[] enhance(ResourceLoader loader, JpaClassEnhancer enhancer, String className, InputStream resource) {
        byte[] bytecode;
        byte[] enhanced;
        try {
            bytecode = IOUtils.readFullyAndClose(resource);
            enhanced = enhancer.enhance(loader, className, bytecode);
        } catch (Exception e) {
            throw new BuildException(e);
        }
        bytecode = enhanced != null ? enhanced : bytecode;
        return bytecode;
    }

    private String toInternalClassName(String classFilePath) {
        return classFilePath.replace('\\', '/');
    }

    /**
     * Expects a dot in the path; a path without one throws StringIndexOutOfBoundsException.
     */
    String removeFileExtension(String path) {
        return path.substring(0, path.lastIndexOf('.'));
    }

    /**
     * Built lazily once and cached; later changes to the classpath are not picked up.
     */
    protected URLClassLoader classpath() {
        if (classLoader != null) {
            return classLoader;
        }
        List<URL> urls = new ArrayList<URL>();
        if (classpath != null) {
            for (String cp : classpath.list()) {
                for (String part : Path.translatePath(getProject(), cp)) {
                    try {
                        urls.add(new File(part).toURI().toURL());
                    } catch (MalformedURLException e) {
                        throw new BuildException(e);
                    }
                }
            }
        }
        // getResource is overridden to search the task classpath before the parent, reversing the
        // usual parent-first order.
        return classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()])) {
            @Override
            public java.net.URL getResource(String name) {
                URL url = findResource(name);
                if (url == null && inheritsClasspath) {
                    return super.getResource(name);
                }
                return url;
            }
        };
    }

    /**
     * Assumes child lies under base; the extra 1 skips the separator, so base /a and child
     * /a/b/C.class give b/C.class, and equal paths give the empty string.
     */
    public static String relativePath(File base, File child) {
        String baseAbsolutePath = base.getAbsolutePath();
        String absolutePath = child.getAbsolutePath();
        if (baseAbsolutePath.length() == absolutePath.length()) {
            return "";
        }
        return absolutePath.substring(baseAbsolutePath.length() + 1);
    }
}
