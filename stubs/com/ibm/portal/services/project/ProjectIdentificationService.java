// Stand-in for the portal's project service and the naming lookup that serves it: it tells the
// project that the current thread works in.
package com.ibm.portal.services.project;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * The project of the current thread.
 */
public class ProjectIdentificationService {

    public static final String JNDI_NAME = "portal:service/project/ProjectIdentificationService";

    private static final ProjectIdentificationService INSTANCE = new ProjectIdentificationService();
    private static final ThreadLocal PROJECT = new ThreadLocal();

    /**
     * The uuid of the project that the current thread works in; null where there is none.
     */
    public String getProjectUUID() {
        return (String) PROJECT.get();
    }

    /**
     * Sets the project of the current thread; null for none.
     */
    public static void setProjectUUID(String projectUuid) {
        PROJECT.set(projectUuid);
    }

    /**
     * The naming factory (java.naming.factory.initial) whose context serves the service under
     * JNDI_NAME and nothing else.
     */
    public static class ContextFactory implements InitialContextFactory {

        public Context getInitialContext(Hashtable environment) {
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        if (!method.getName().equals("lookup")) {
                            return null;
                        }
                        if (!JNDI_NAME.equals(String.valueOf(args[0]))) {
                            throw new NameNotFoundException(String.valueOf(args[0]));
                        }
                        return INSTANCE;
                    }
                });
        }
    }
}
