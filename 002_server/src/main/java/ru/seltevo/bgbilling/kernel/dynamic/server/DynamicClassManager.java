package ru.seltevo.bgbilling.kernel.dynamic.server;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Loads the classes that settings name.
 */
public class DynamicClassManager {
    private static final DynamicClassManager instance = new DynamicClassManager();

    public static DynamicClassManager getInstance() {
        return instance;
    }

    public Class<?> loadClass(String className) throws BGException {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new BGException("Класс не найден: " + className);
        }
    }
}
