/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One instance per service class, made with its no-argument constructor. */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(SERVICES.computeIfAbsent(serviceClass, c -> {
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make service " + c.getName(), e);
            }
        }));
    }
}
