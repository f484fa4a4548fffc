/*
 * Runs the enhancer in each way it is offered and checks the output. Bytes are enhanced through
 * the API, classes are transformed on load by a java agent in a child JVM, and a folder and jars
 * are rewritten by an Ant task in a child JVM. Index definitions are read from annotations and
 * from XML. Entity classes come from EnhancingLoader, so tests get enhanced copies that differ
 * from the Person class the test links against. The remaining tests cover the exception demos, an
 * entity without id, and setters that return the entity.
 */
package com.bralevo.jpa.enhancer;

import static org.junit.Assert.*;

import com.bralevo.jpa.core.PersistenceCapable;
import com.bralevo.jpa.core.exceptions.IndexOnIdAttributeException;
import com.bralevo.jpa.core.exceptions.IndexedAttributeNotFoundException;
import com.bralevo.jpa.core.metadata.ClassMetaData;
import com.bralevo.jpa.core.metadata.IndexMetaData;
import com.bralevo.jpa.core.metadata.MetaData;
import com.bralevo.jpa.core.metadata.MetaDataUtils;
import com.bralevo.jpa.enhancer.asm.EntityReflector;
import com.bralevo.jpa.enhancer.entities.Person;
import com.bralevo.jpa.enhancer.xml.IndexesXmlParser;
import com.bralevo.jpa.enhancer.xml.XmlValidationException;
import com.bralevo.jpa.util.IOUtils;
import com.bralevo.jpa.util.SerializationUtil;

import java.io.*;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.jar.*;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.launch.AntMain;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;

/**
 * One test per job of the enhancer: the API, the java agent, the Ant task, index definitions,
 * the demos and an entity without id.
 */
public class EnhancerJobsTest {

    /**
     * PERSON is the binary class name. PKG is the same package in slash form with a trailing
     * slash, so PKG + "Person.class" names the entry in both folders and jars.
     */
    static final String PERSON = Person.class.getName();
    static final String PKG = "com/bralevo/jpa/enhancer/entities/";

    /**
     * Each test gets a fresh temporary folder, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Enhances the unenhanced class file from the class path and returns the new bytes; the
     * enhancer expects the slash-separated internal name.
     */
    static byte[] enhance(String className) throws IOException {
        ClassLoader cl = EnhancerJobsTest.class.getClassLoader();
        // Both resource loaders use the test class loader, so the enhancer resolves the entity and
        // its referenced types from the class path.
        return new JpaClassEnhancer(new RuntimeResourceLoader(cl)).enhance(new RuntimeResourceLoader(cl),
                className.replace('.', '/'), EnhancingLoader.bytes(className));
    }

    @Test
    public void apiEnhancesEntity() throws Exception {
        byte[] enhanced = enhance(PERSON);
        // isEnhanced returns true for the enhancer's output and false for the class file as
        // compiled, so the enhancement happens only in this call.
        assertTrue(JpaClassEnhancer.isEnhanced(new ClassReader(enhanced)));
        assertFalse(JpaClassEnhancer.isEnhanced(new ClassReader(EnhancingLoader.bytes(PERSON))));

        // loaded, it is PersistenceCapable and carries its metadata
        Class<?> c = new EnhancingLoader().loadClass(PERSON);
        // Reflection is needed because this class comes from another loader, so casting it to the
        // imported Person would throw ClassCastException.
        PersistenceCapable pc = (PersistenceCapable) c.getConstructor(String.class).newInstance("Ann");
        pc._vjpaSetId(42L);
        assertEquals(42L, pc._vjpaGetId());
        // The attribute values are children, friend and name, as the assertion below shows, so
        // index 2 reads name.
        assertEquals("Ann", pc._vjpaGetAttribute(2));
        ClassMetaData cmd = new MetaData().resolve(c);
        assertEquals("id", cmd.getIdAttribute().getName());
        assertEquals("version", cmd.getVersionAttribute().getName());
        assertEquals("[children, friend, name]", names(cmd));
    }

    @Test
    public void javaAgentEnhancesOnLoad() throws Exception {
        // an agent jar whose manifest names the agent; its classes come from the class path
        File jar = tmp.newFile("agent.jar");
        // The jar holds only a manifest naming the agent class; the child JVM finds the agent's
        // classes through the -cp argument.
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Premain-Class", "com.bralevo.jpa.enhancer.agent.EnhancerAgent");
        new JarOutputStream(new FileOutputStream(jar), mf).close();
        // The child JVM uses this JVM's java.home and class path. Merging stderr into stdout puts
        // any stack trace into the assertion messages.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-javaagent:" + jar, "-cp", System.getProperty("java.class.path"), AgentProbe.class.getName())
                .redirectErrorStream(true).start();
        // The output is read fully before waitFor, so a child that fills the pipe buffer cannot
        // block the test.
        String out = new String(IOUtils.readFullyAndClose(p.getInputStream()), "UTF-8");
        // The exit code is checked first, with the output as the failure message.
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("PersistenceCapable true, id 7, friend Bob"));
    }

    /** Run by the agent test in a JVM with -javaagent. */
    public static class AgentProbe {
        /**
         * Here Person is loaded by the ordinary class loader, so the cast succeeds only if the
         * agent transformed it on load. Otherwise ClassCastException ends main and the JVM exits
         * non-zero, which fails the exit-code assertion.
         */
        public static void main(String[] args) {
            Person p = new Person("Ann");
            p.setFriend(new Person("Bob"));
            ((PersistenceCapable) (Object) p)._vjpaSetId(7);
            System.out.println("PersistenceCapable " + ((Object) p instanceof PersistenceCapable) + ", id "
                    + ((PersistenceCapable) (Object) p)._vjpaGetId() + ", friend " + p.getFriend().getName());
        }
    }

    @Test
    public void antTaskEnhancesFolderAndJar() throws Exception {
        // The in folder holds a package tree with META-INF files. The jars folder holds model.jar
        // and a copy under lib, which checks that subfolders are mirrored under destdir.
        File in = tmp.newFolder("in"), out = tmp.newFolder("out"), jars = tmp.newFolder("jars");
        new File(in, PKG).mkdirs();
        new File(in, "META-INF").mkdirs();
        copy(EnhancingLoader.bytes(PERSON), new File(in, PKG + "Person.class"));
        copy(IOUtils.readFullyAndClose(getClass().getResourceAsStream("/META-INF/persistence.xml")), new File(in, "META-INF/persistence.xml"));
        copy(IOUtils.readFullyAndClose(getClass().getResourceAsStream("/META-INF/jpa-orm.xml")), new File(in, "META-INF/jpa-orm.xml"));
        JarOutputStream jo = new JarOutputStream(new FileOutputStream(new File(jars, "model.jar")));
        jo.putNextEntry(new JarEntry(PKG + "Person.class"));
        jo.write(EnhancingLoader.bytes(PERSON));
        jo.putNextEntry(new JarEntry("META-INF/persistence.xml"));
        jo.write(IOUtils.readFullyAndClose(getClass().getResourceAsStream("/META-INF/persistence.xml")));
        jo.close();
        new File(jars, "lib").mkdirs();
        copy(IOUtils.readFullyAndClose(new FileInputStream(new File(jars, "model.jar"))), new File(jars, "lib/model.jar"));
        // as a user runs it: Ant's own JVM has only Ant's jars, the enhancer and its dependencies
        // are on the taskdef's class path only
        String enhancerPath = where(JpaClassEnhancer.class) + File.pathSeparator + where(ClassReader.class)
                + File.pathSeparator + where(javax.persistence.Entity.class);
        File build = new File(tmp.getRoot(), "build.xml");
        // The task class is loaded only through the taskdef's class path. The enhance task gets
        // the class folder as classpath and two filesets, one for all files of in and one for jars
        // below jars.
        copy(("<project name='t' default='enhance'><path id='enhancer.path' path='" + enhancerPath + "'/>"
                + "<taskdef name='enhance' classname='com.bralevo.jpa.enhancer.ant.EnhancerTask' classpathref='enhancer.path'/>"
                + "<target name='enhance'><enhance destdir='" + out + "' classpath='" + in + "'>"
                + "<classpath refid='enhancer.path'/>"
                + "<fileset dir='" + in + "' includes='**/*'/>"
                + "<fileset dir='" + jars + "' includes='**/*.jar'/>"
                + "</enhance></target></project>").getBytes("UTF-8"), build);
        // Ant starts in its own JVM whose class path has only Ant's core and launcher jars.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                where(Project.class) + File.pathSeparator + where(AntMain.class), "org.apache.tools.ant.Main",
                "-f", build.getPath()).redirectErrorStream(true).start();
        String log = new String(IOUtils.readFullyAndClose(p.getInputStream()), "UTF-8");
        assertEquals(log, 0, p.waitFor());

        // The loose class file and the class inside the rewritten jar must both come out enhanced.
        assertTrue(JpaClassEnhancer.isEnhanced(new ClassReader(new FileInputStream(new File(out, PKG + "Person.class")))));
        JarFile enhancedJar = new JarFile(new File(out, "model.jar"));
        assertTrue(JpaClassEnhancer.isEnhanced(new ClassReader(enhancedJar.getInputStream(enhancedJar.getEntry(PKG + "Person.class")))));
        enhancedJar.close();
        assertTrue(new File(out, "lib/model.jar").isFile());
    }

    @Test
    public void indexDefinitions() throws Exception {
        // The Index annotation on Person gives byName as the first index.
        ClassMetaData cmd = new MetaData().resolve(new EnhancingLoader().loadClass(PERSON));
        assertEquals("byName", cmd.getIndexes().get(0).getName());

        File xml = tmp.newFile("indexes.xml");
        copy(("<indexes xmlns='http://bralevo.com/jpa/xml/indexes'><class name='" + PERSON + "'>"
                + "<index name='byFriend'><attribute name='friend'/></index></class></indexes>").getBytes("UTF-8"), xml);
        // A URLClassLoader over the temporary root lets the parser's resource loader find
        // indexes.xml by name. The parsed indexes are keyed by class name.
        List<IndexMetaData> fromXml = new IndexesXmlParser(new RuntimeResourceLoader(new java.net.URLClassLoader(
                new java.net.URL[] {tmp.getRoot().toURI().toURL()}))).parse("indexes.xml").indexesMap.get(PERSON);
        assertEquals(Arrays.asList("friend"), Arrays.asList(fromXml.get(0).getAttributeNames()));
        // An index on friend, an existing attribute that is not the id, passes without an
        // exception.
        MetaDataUtils.checkIndexes(cmd, fromXml, "indexes.xml");

        try {
            MetaDataUtils.checkIndexes(cmd, Arrays.asList(new IndexMetaData("i", new String[] {"nope"})), "test");
            fail();
        } catch (IndexedAttributeNotFoundException expected) {
        }
        try {
            MetaDataUtils.checkIndexes(cmd, Arrays.asList(new IndexMetaData("i", new String[] {"id"})), "test");
            fail();
        } catch (IndexOnIdAttributeException expected) {
        }
        // A class element with no name and no index fails schema validation.
        copy("<indexes xmlns='http://bralevo.com/jpa/xml/indexes'><class/></indexes>".getBytes("UTF-8"), xml);
        try {
            new IndexesXmlParser(new RuntimeResourceLoader(new java.net.URLClassLoader(
                    new java.net.URL[] {tmp.getRoot().toURI().toURL()}))).parse("indexes.xml");
            fail();
        } catch (XmlValidationException expected) {
        }
    }

    @Test
    public void demosPrintTheirMessage() throws Exception {
        // System.out is redirected and restored in finally, so a failing demo cannot leave the
        // output captured.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            IndexOnIdAttributeException.main(new String[0]);
            IndexedAttributeNotFoundException.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        assertTrue(out, out.contains("Index 'MyIndex' for entity class 'Myclass'"));
        assertTrue(out, out.contains("id attribute"));
        // Together the two demos print exactly two lines.
        assertEquals(out, 2, out.trim().split("\n").length);
    }

    @Test
    public void entityWithoutIdIsRecordedInTheClass() throws Exception {
        // Entities$NoId is the binary name of the nested class.
        String noId = "com.bralevo.jpa.enhancer.entities.Entities$NoId";
        Class<?> c = new EnhancingLoader().loadClass(noId);
        // Without an id the class is left unenhanced. Instead it gets a static method that returns
        // the resolution exception serialized into a string, and deserializing it yields a
        // MissingIdException naming the class.
        assertFalse(PersistenceCapable.class.isAssignableFrom(c));
        Method m = c.getMethod(EntityReflector.GET_SERIALIZED_EXCEPTION);
        Exception e = SerializationUtil.deserializeFromString((String) m.invoke(null));
        assertTrue(e instanceof MissingIdException);
        assertTrue(e.getMessage().contains(noId));
    }

    @Test
    public void settersReturningAValueGiveAValidClass() throws Exception {
        // FluentBean's setters return this, and after enhancement a reflective setTitle call must
        // still return the same instance.
        Class<?> c = new EnhancingLoader().loadClass("com.bralevo.jpa.enhancer.entities.Entities$FluentBean");
        PersistenceCapable pc = (PersistenceCapable) c.newInstance();
        pc._vjpaSetId(5L);
        assertEquals(5L, pc._vjpaGetId());
        assertSame(pc, c.getMethod("setTitle", String.class).invoke(pc, "t"));
    }

    /**
     * Joins the attribute names in order inside brackets, adding the separator only after the
     * first name. For example, "[children, friend, name]"; no attributes give "[]".
     */
    static String names(ClassMetaData cmd) {
        StringBuilder sb = new StringBuilder();
        for (com.bralevo.jpa.core.metadata.AttributeMetaData amd : cmd.getAttributeValues()) {
            sb.append(sb.length() == 0 ? "" : ", ").append(amd.getName());
        }
        return "[" + sb + "]";
    }

    /**
     * Converts the code-source URL to a file path through toURI, so encoded characters such as
     * spaces are decoded. Classes of the bootstrap loader have no code source, so this is used
     * only for class-path classes.
     */
    static String where(Class<?> c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    static void copy(byte[] b, File f) throws IOException {
        IOUtils.writeFullyAndClose(new FileOutputStream(f), b);
    }
}
