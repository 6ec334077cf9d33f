/*
 * Stand-in for the Xposed framework's API (libxposed): the base class of a module. Hooks and
 * invokers are served by XposedFramework; each instance keeps the handles of the hooks it made,
 * which a hot reload hands to the next generation.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    final List<HookHandle> handles = new CopyOnWriteArrayList<>();

    public XposedModule() {
    }

    @Override
    public HookBuilder hook(Method method) {
        return new HookBuilder() {
            private String id;

            @Override
            public HookBuilder setId(String id) {
                this.id = id;
                return this;
            }

            @Override
            public HookHandle intercept(Hooker hooker) {
                HookHandle handle = XposedFramework.install(method, id, hooker);
                handles.add(handle);
                return handle;
            }
        };
    }

    @Override
    public Invoker getInvoker(Method method) {
        return XposedFramework.invoker(method);
    }

    @Override
    public void log(int priority, String tag, String message) {
        log(priority, tag, message, null);
    }

    @Override
    public void log(int priority, String tag, String message, Throwable throwable) {
        System.out.println(priority + " " + tag + ": " + message);
        if (throwable != null) throwable.printStackTrace(System.out);
    }
}
