/*
 * Turns a class name into a Class, first from the classpath and otherwise by compiling the source
 * file that the store keeps for that name. Compiled classes are cached by name together with the
 * file's modification time. A changed time triggers a new compile into a folder named after the
 * class, loaded through a new class loader. loadClass is synchronized, so on the shared instance
 * only one compile runs at a time.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;

/**
 * Loads classes of the classpath and of the dynamic code store; a class of the store is compiled from its source
 * ({@link DynamicCodeDao#getClassFile(String)}) again whenever the source changed.
 */
public class DynamicClassManager {
    private static final DynamicClassManager instance = new DynamicClassManager();

    /**
     * The last class compiled for each name; it is kept in step with modified, and both maps are
     * written together.
     */
    private final Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
    private final Map<String, Long> modified = new HashMap<String, Long>();
    /** the classes of this run, each compiled into its own folder, again on each change */
    private final File root = new File(System.getProperty("java.io.tmpdir"), "dyncode" + ProcessHandle.current().pid());

    public static DynamicClassManager getInstance() {
        return instance;
    }

    public synchronized Class<?> loadClass(String className) throws BGException {
        try {
            // Tried first, so a classpath class shadows a store class with the same name.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // not on the classpath: a class of the store
        }
        File source = DynamicCodeDao.getClassFile(className);
        if (!source.isFile()) {
            throw new BGException("Класс не найден: " + className);
        }
        Class<?> result = classes.get(className);
        // Any change of the file time, earlier or later, recompiles; for example, a cached time of
        // 1000 and a file time of 2000 recompile and store 2000.
        if (result == null || modified.get(className) != source.lastModified()) {
            result = compile(className, source);
            classes.put(className, result);
            modified.put(className, source.lastModified());
        }
        return result;
    }

    public <T> T newInstance(Class<T> type, String className) throws BGException {
        try {
            // Uses the no-argument constructor; a missing constructor, a constructor that fails or
            // a wrong type all end as a BGException with the cause attached.
            return type.cast(loadClass(className).getDeclaredConstructor().newInstance());
        } catch (BGException e) {
            throw e;
        } catch (Exception e) {
            throw new BGException("Ошибка создания объекта класса " + className, e);
        }
    }

    private Class<?> compile(String className, File source) throws BGException {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // This is null on a runtime without the system compiler.
        if (compiler == null) {
            throw new BGException("Нет компилятора Java для " + className);
        }
        try {
            File out = new File(root, className);
            out.mkdirs();
            StringWriter messages = new StringWriter();
            boolean ok = compiler.getTask(messages, null, null,
                Arrays.asList("-classpath", System.getProperty("java.class.path"), "-d", out.getPath(), "-encoding", "UTF-8"),
                null, compiler.getStandardFileManager(null, null, null).getJavaFileObjects(source)).call();
            if (!ok) {
                throw new BGException("Ошибка компиляции " + className + ":\n" + messages);
            }
            // A fresh loader per compile lets the new class replace the old one, and its parent
            // lets the compiled code see the server's classes.
            ClassLoader loader = new URLClassLoader(new URL[]{out.toURI().toURL()}, DynamicClassManager.class.getClassLoader());
            return loader.loadClass(className);
        } catch (BGException e) {
            throw e;
        } catch (Exception e) {
            throw new BGException("Ошибка загрузки класса " + className, e);
        }
    }
}
