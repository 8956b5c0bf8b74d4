// Stands in for the platform's extension registry: META-INF/extension/<type's class name>.properties maps a name to a class.
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class ExtensionFactory<T> {

    private static final Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();

    private final Properties registry = new Properties();
    private final Map<String, T> shared = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        try (InputStream in = type.getClassLoader().getResourceAsStream("META-INF/extension/" + type.getName() + ".properties")) {
            if (in != null) {
                registry.load(in);
            }
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.mqException, e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) factories.computeIfAbsent(type, k -> new ExtensionFactory<>(type));
    }

    public T getExtension(String name) {
        return shared.computeIfAbsent(name, k -> getExtension(name, false));
    }

    @SuppressWarnings("unchecked")
    public T getExtension(String name, boolean singleton) {
        if (singleton) {
            return getExtension(name);
        }
        String className = registry.getProperty(name);
        if (className == null) {
            throw new KDException(BosErrorCode.mqException, "no extension named " + name);
        }
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.mqException, e.getMessage());
        }
    }
}
