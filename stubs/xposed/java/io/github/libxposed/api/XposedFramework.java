/*
 * Stand-in for the Xposed framework itself: the hook table, the dispatch that hooked host methods
 * hand their calls to, ORIGIN invokers, module loading from META-INF/xposed/java_init.list and hot
 * reload into a fresh class loader.
 */
package io.github.libxposed.api;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hooks here act only on host methods whose bodies hand their calls to dispatch, whereas the real
 * framework hooks compiled methods directly and needs no call from host code.
 */
public final class XposedFramework {

    /** A host method's own body, run when the chain reaches its end or by an ORIGIN invoker. */
    public interface Body {
        Object run(Object[] args) throws Throwable;
    }

    private static final Map<Method, List<Hook>> HOOKS = new ConcurrentHashMap<>();
    /** The method an ORIGIN invoker is calling on this thread, consumed by its dispatch. */
    private static final ThreadLocal<Method> ORIGIN = new ThreadLocal<>();

    private static volatile ClassLoader moduleLoader;
    private static volatile String entryClass;
    private static volatile XposedModule current;

    private XposedFramework() {
    }

    private static final class Hook implements XposedInterface.HookHandle {
        final Method method;
        final String id;
        final XposedInterface.Hooker hooker;

        Hook(Method method, String id, XposedInterface.Hooker hooker) {
            this.method = method;
            this.id = id;
            this.hooker = hooker;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void unhook() {
            List<Hook> list = HOOKS.get(method);
            if (list != null) list.remove(this);
        }
    }

    private static final class Call implements XposedInterface.Chain {
        final Hook[] hooks;
        final int next;
        final Object thisObject;
        final Object[] args;
        final Body body;

        Call(Hook[] hooks, int next, Object thisObject, Object[] args, Body body) {
            this.hooks = hooks;
            this.next = next;
            this.thisObject = thisObject;
            this.args = args;
            this.body = body;
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Object proceed() throws Throwable {
            if (next == hooks.length) return body.run(args);
            return hooks[next].hooker.intercept(new Call(hooks, next + 1, thisObject, args, body));
        }
    }

    static XposedInterface.HookHandle install(Method method, String id, XposedInterface.Hooker hooker) {
        Hook hook = new Hook(method, id, hooker);
        HOOKS.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(hook);
        return hook;
    }

    static XposedInterface.Invoker invoker(Method method) {
        return new XposedInterface.Invoker() {
            private Type type;

            @Override
            public XposedInterface.Invoker setType(Type type) {
                this.type = type;
                return this;
            }

            @Override
            public Object invoke(Object thisObject, Object... args) throws Throwable {
                if (type == Type.ORIGIN) ORIGIN.set(method);
                try {
                    method.setAccessible(true);
                    return method.invoke(thisObject, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } finally {
                    ORIGIN.remove();
                }
            }
        };
    }

    /** Runs a host method's call through its hookers, or its body alone for an ORIGIN invoker. */
    public static Object dispatch(Method method, Object thisObject, Object[] args, Body body) {
        try {
            if (ORIGIN.get() == method) {
                ORIGIN.remove();
                return body.run(args);
            }
            List<Hook> list = HOOKS.get(method);
            Hook[] hooks = list == null ? new Hook[0] : list.toArray(new Hook[0]);
            return new Call(hooks, 0, thisObject, args, body).proceed();
        } catch (Throwable t) {
            throw XposedFramework.<RuntimeException>sneaky(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }

    /** A declared method of a host class, for its dispatch. */
    public static Method method(Class<?> owner, String name, Class<?>... params) {
        try {
            return owner.getDeclaredMethod(name, params);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Number of hookers now on the method. */
    public static int hookCount(Method method) {
        List<Hook> list = HOOKS.get(method);
        return list == null ? 0 : list.size();
    }

    /** Drops every hook and the loaded module, as a fresh app process would start. */
    public static void reset() {
        HOOKS.clear();
        current = null;
    }

    public static XposedModule module() {
        return current;
    }

    /** Creates the module named by the first line of META-INF/xposed/java_init.list. */
    public static XposedModule load(ClassLoader loader) throws Exception {
        try (InputStream in = loader.getResourceAsStream("META-INF/xposed/java_init.list")) {
            if (in == null) throw new IllegalStateException("no META-INF/xposed/java_init.list");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null && line.isBlank()) {
                // skip blank lines
            }
            if (line == null) throw new IllegalStateException("java_init.list is empty");
            moduleLoader = loader;
            entryClass = line.trim();
        }
        current = newGeneration();
        return current;
    }

    /** Tells the loaded module that a package has loaded. */
    public static void packageLoaded(String packageName, ClassLoader appLoader, boolean first) {
        current.onPackageLoaded(new XposedModuleInterface.PackageLoadedParam() {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public ClassLoader getDefaultClassLoader() {
                return appLoader;
            }

            @Override
            public boolean isFirstPackage() {
                return first;
            }
        });
    }

    /** Replaces the running module with a fresh generation, as when it is updated in place. */
    public static XposedModule hotReload() throws Exception {
        XposedModule old = current;
        Object[] saved = new Object[1];
        if (!old.onHotReloading(state -> saved[0] = state)) return old;
        XposedModule fresh = newGeneration();
        List<XposedInterface.HookHandle> oldHandles = new ArrayList<>(old.handles);
        current = fresh;
        fresh.onHotReloaded(new XposedModuleInterface.HotReloadedParam() {
            @Override
            public List<XposedInterface.HookHandle> getOldHookHandles() {
                return oldHandles;
            }

            @Override
            public Object getSavedInstanceState() {
                return saved[0];
            }
        });
        return fresh;
    }

    /** The entry class's package is defined anew in each generation, so it gets its own statics. */
    private static XposedModule newGeneration() throws Exception {
        String prefix = entryClass.substring(0, entryClass.lastIndexOf('.') + 1);
        ClassLoader generation = new ClassLoader(moduleLoader) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith(prefix)) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        if (in == null) throw new ClassNotFoundException(name);
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        return (XposedModule) generation.loadClass(entryClass).getDeclaredConstructor().newInstance();
    }
}
