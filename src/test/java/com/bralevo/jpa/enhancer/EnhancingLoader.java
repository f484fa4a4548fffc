/*
 * Loads the enhancer's test entity package child-first, passing each class file through the same
 * transformer the java agent uses and defining the result. Every other class is delegated to the
 * parent. Tests use it to get enhanced entity classes inside the test JVM.
 */
package com.bralevo.jpa.enhancer;

import com.bralevo.jpa.util.IOUtils;

import java.io.IOException;

/**
 * Loads the test entities through JpaClassTransformer, as the java agent does.
 */
class EnhancingLoader extends ClassLoader {

    private final JpaClassTransformer transformer = new JpaClassTransformer(new com.bralevo.jpa.enhancer.asm.JpaPersistenceMetaInfo(new RuntimeResourceLoader(this), null));

    EnhancingLoader() {
        // The parent is the loader that loaded the tests, which also supplies the unenhanced
        // bytes.
        super(EnhancingLoader.class.getClassLoader());
    }

    static byte[] bytes(String className) throws IOException {
        return IOUtils.readFullyAndClose(EnhancingLoader.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class"));
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Entity classes are not delegated; otherwise the parent would define its unenhanced copy
        // first.
        if (!name.startsWith("com.bralevo.jpa.enhancer.entities.")) {
            return super.loadClass(name, resolve);
        }
        // This is checked first because defining the same name twice in one loader throws
        // LinkageError.
        Class<?> c = findLoadedClass(name);
        if (c == null) {
            try {
                byte[] b = bytes(name);
                byte[] e = transformer.transform(this, name.replace('.', '/'), null, null, b);
                // A null result means the transformer left the class unchanged, so the original
                // bytes are defined.
                b = e != null ? e : b;
                c = defineClass(name, b, 0, b.length);
            } catch (Exception e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        return c;
    }
}
