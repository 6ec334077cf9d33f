/*
 * Stand-in for the Xposed framework's API (libxposed): the callbacks a module receives and their
 * parameters.
 */
package io.github.libxposed.api;

import java.util.List;

public interface XposedModuleInterface {

    interface PackageLoadedParam {
        String getPackageName();

        ClassLoader getDefaultClassLoader();

        boolean isFirstPackage();
    }

    interface HotReloadingParam {
        void setSavedInstanceState(Object state);
    }

    interface HotReloadedParam {
        List<XposedInterface.HookHandle> getOldHookHandles();

        Object getSavedInstanceState();
    }

    default void onPackageLoaded(PackageLoadedParam param) {
    }

    /** True lets the framework load the new generation. */
    default boolean onHotReloading(HotReloadingParam param) {
        return false;
    }

    default void onHotReloaded(HotReloadedParam param) {
    }
}
