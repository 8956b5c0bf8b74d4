// Stands in for the platform's rpc to an instance: calls the method in this JVM, static or on a new instance.
package kd.bos.service.invoke.endpoint;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class EndPointInvokeServiceHelper {

    public static Object invoke(String ip, int port, String className, String methodName, Object[] args) throws Exception {
        Class<?> type = Class.forName(className);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }
}
