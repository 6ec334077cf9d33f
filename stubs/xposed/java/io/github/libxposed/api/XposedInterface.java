/*
 * Stand-in for the Xposed framework's API (libxposed): the hook, chain, handle and invoker types
 * that the module calls. The framework's work is done by XposedFramework beside it.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.List;

public interface XposedInterface {

    /** Runs around a hooked call; returning without proceeding skips the method's body. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        List<Object> getArgs();

        Object getArg(int index);

        Object getThisObject();

        /** Goes on down the chain with the call's arguments, ending in the method's own body. */
        Object proceed() throws Throwable;
    }

    interface HookHandle {
        String getId();

        void unhook();
    }

    interface HookBuilder {
        HookBuilder setId(String id);

        HookHandle intercept(Hooker hooker);
    }

    interface Invoker {
        enum Type { ORIGIN }

        Invoker setType(Type type);

        Object invoke(Object thisObject, Object... args) throws Throwable;
    }

    HookBuilder hook(Method method);

    Invoker getInvoker(Method method);

    void log(int priority, String tag, String message);

    void log(int priority, String tag, String message, Throwable throwable);
}
