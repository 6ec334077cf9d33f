/*
 * Installs hooks into one target package and reinstalls them after a hot reload, binding the
 * target's classes through Tg and keeping a handle for each hook. The initial load and the hot
 * reload both go through install, which stores the class loader, publishes a Tg as Tg.INSTANCE,
 * hooks the viewer callback and each request-sending method, then starts a background discovery
 * scan. Hook callbacks reach shared state through Tg.INSTANCE and the static self. onHotReloading
 * must run before onHotReloaded: it clears INSTANCE so the old generation's hooks go inert until
 * the new install publishes a fresh Tg.
 */
package io.github.talviza.tgfastviewer.module;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs the viewer and network hooks into the target app and handles hot reload:
 *
 *   - {@link XposedModuleInterface.HotReloadingParam#setSavedInstanceState} keeps
 *     only the target's ClassLoader; discovery is stopped and the current Tg dropped.
 *   - {@link XposedModuleInterface.HotReloadedParam#getSavedInstanceState} hands
 *     the loader back. The old hooks are unhooked, all hooks are installed again
 *     and scanning starts again.
 *
 * The same install path serves the initial package load and the hot reload.
 */
public final class MediaAroundModule extends XposedModule {

    /**
     * Used as the log tag and as the prefix of the discovery thread's name.
     */
    static final String TAG = "TgFastViewer";
    private static final String SCOPE = "org.telegram.messenger";

    /** Module instance, used by the static helpers to log and hook. */
    private static volatile MediaAroundModule self;

    /**
     * Each construction overwrites self, so the static helpers act through the most recently
     * created instance.
     */
    public MediaAroundModule() {
        self = this;
    }

    static MediaAroundModule module() {
        return self;
    }

    /**
     * Messages logged before any instance exists are dropped without error.
     */
    static void logInfo(String message) {
        MediaAroundModule s = self;
        if (s != null) s.log(Log.INFO, TAG, message);
    }

    static void logError(String message, Throwable e) {
        MediaAroundModule s = self;
        if (s != null) s.log(Log.ERROR, TAG, message, e);
    }

    /** Hooks media loading and delivery once Tg has resolved them. */
    static void installLoadMediaHook(Tg tg) {
        MediaAroundModule s = self;
        // Without a resolved loadMedia nothing is hooked; the delivery hook is tried separately
        // below, so if it fails the loadMedia hook stays installed.
        if (s == null || tg == null || tg.loadMedia == null) return;
        s.remember(s.hook(tg.loadMedia).setId("loadMedia").intercept(Around::onLoadMedia));
        logInfo("media loading hooked: " + tg.controllerType.getName());

        try {
            s.remember(s.hook(tg.processLoadedMedia).setId("deliver").intercept(Around::onProcessLoadedMedia));
            logInfo("delivery hooked: " + tg.processLoadedMedia.getParameterCount() + " params");
        } catch (Throwable t) {
            logError("processLoadedMedia hook failed", t);
        }
    }

    /**
     * Static so it outlives an instance; onHotReloaded falls back to it when the saved state is
     * not a ClassLoader.
     */
    private static volatile ClassLoader targetLoader;
    /**
     * Filled only through remember; cleared on hot reload, because the old handles arrive through
     * the reload parameter instead.
     */
    private final List<XposedInterface.HookHandle> handles = new ArrayList<>();
    private volatile Thread discovery;
    /**
     * While true, onPackageLoaded ignores loads, from the start of onHotReloading until
     * onHotReloaded resets it.
     */
    private volatile boolean retiring;

    @Override
    public void onPackageLoaded(XposedModuleInterface.PackageLoadedParam param) {
        if (retiring) return;
        if (!SCOPE.equals(param.getPackageName())) return;
        install(param.getDefaultClassLoader(), param.isFirstPackage() ? "first load" : "load");
    }

    @Override
    public boolean onHotReloading(XposedModuleInterface.HotReloadingParam param) {
        // Steps run in order: block new installs, stop the scan thread and cancel the Tg's scan,
        // then clear INSTANCE so the network hooks stop calling into the old Tg.
        retiring = true;
        stopDiscovery();
        Tg current = Tg.INSTANCE;
        if (current != null) current.cancelScan();
        Tg.INSTANCE = null;

        // Only the loader is handed to the next generation.
        param.setSavedInstanceState(targetLoader);
        log(Log.INFO, TAG, "hot reload: old generation retiring, hooks=" + handles.size());
        return true;
    }

    @Override
    public void onHotReloaded(XposedModuleInterface.HotReloadedParam param) {
        // Release the previous generation's hooks.
        List<XposedInterface.HookHandle> oldHandles = param.getOldHookHandles();
        for (XposedInterface.HookHandle handle : oldHandles) {
            try {
                handle.unhook();
            } catch (Throwable t) {
                logError("unhook failed: " + safeId(handle), t);
            }
        }
        // The previous handles were just unhooked from the reload parameter's list, so this list
        // starts empty for the new install.
        handles.clear();
        retiring = false;

        Object saved = param.getSavedInstanceState();
        // If the saved state is null or another type, the static targetLoader is used; if both are
        // null, nothing is installed.
        ClassLoader loader = saved instanceof ClassLoader ? (ClassLoader) saved : targetLoader;
        log(Log.INFO, TAG, "hot reloaded: dropped " + oldHandles.size()
                + " hooks, loader=" + (loader != null));
        if (loader != null) install(loader, "hot reload");
    }

    private void install(ClassLoader loader, String reason) {
        if (loader == null) {
            log(Log.ERROR, TAG, "install: no class loader");
            return;
        }
        // Stored before binding, so a later hot reload can retry with this loader even if
        // Tg.create fails here.
        targetLoader = loader;
        Tg tg = Tg.create(loader);
        if (tg == null) {
            log(Log.ERROR, TAG, "install: " + reason + " cannot bind target classes");
            return;
        }
        Tg.INSTANCE = tg;

        // If hookViewer throws, hookNetwork is skipped, but discovery still starts below.
        try {
            hookViewer(tg);
            hookNetwork(tg);
            log(Log.INFO, TAG, "hooks ready (" + reason + ")");
        } catch (Throwable t) {
            log(Log.ERROR, TAG, "hook install failed (" + reason + ")", t);
        }

        startDiscovery(tg);
    }

    /** Runs the discovery scan on a daemon thread. */
    private void startDiscovery(Tg tg) {
        // The scan runs off the calling thread; any failure is logged, not rethrown, and the
        // daemon flag keeps the thread from holding the process open.
        Thread thread = new Thread(() -> {
            try {
                tg.discoverByScan();
            } catch (Throwable t) {
                logError("scan thread failed", t);
            }
        }, TAG + "-discover");
        thread.setDaemon(true);
        // Recorded so stopDiscovery can interrupt this thread on hot reload.
        discovery = thread;
        thread.start();
    }

    private void stopDiscovery() {
        Thread thread = discovery;
        discovery = null;
        if (thread != null) thread.interrupt();
    }

    private void remember(XposedInterface.HookHandle handle) {
        if (handle != null) handles.add(handle);
    }

    /**
     * Keeps a failing getId from hiding the unhook error that is being logged.
     */
    private static String safeId(XposedInterface.HookHandle handle) {
        try {
            return handle.getId();
        } catch (Throwable t) {
            return "?";
        }
    }

    private void hookViewer(Tg tg) throws NoSuchMethodException {
        Method callback = null;
        // Takes the first declared method with this name and three parameters; finding none aborts
        // the install with an exception.
        for (Method m : tg.photoViewer.getDeclaredMethods()) {
            if (m.getName().equals("didReceivedNotification") && m.getParameterCount() == 3) {
                callback = m;
                break;
            }
        }
        if (callback == null) throw new NoSuchMethodException("didReceivedNotification");
        callback.setAccessible(true);

        remember(hook(callback).setId("viewer").intercept(chain -> {
            Object viewer = chain.getThisObject();
            // Argument 1 is read as an int id, or -1 if not a number; Viewer runs only when
            // argument 2 is an Object[], and the original method proceeds in every case.
            int id = Ref.asInt(chain.getArg(1), -1);
            Object args = chain.getArg(2);
            Object[] order = args instanceof Object[] ? (Object[]) args : null;
            if (viewer != null && order != null) {
                Viewer.onNotification(viewer, id, order);
            }
            return chain.proceed();
        }));
    }

    private void hookNetwork(Tg tg) {
        int index = 0;
        for (Method method : tg.sendRequestFamily) {
            // Hook ids are numbered by position, for example network0 and network1 for two
            // methods.
            remember(hook(method).setId("network" + index).intercept(chain -> {
                Object request = chain.getArg(0);
                // Reads INSTANCE at call time instead of the captured tg, so after onHotReloading
                // clears it these hooks only pass calls through.
                Tg current = Tg.INSTANCE;
                if (current != null && request != null) {
                    current.observeRequest(request);
                    Class<?> type = request.getClass();
                    // Exact class comparison: a subclass of either request type does not trigger
                    // discover.
                    if (type == current.searchType
                            || (current.searchCountersType != null && type == current.searchCountersType)) {
                        current.discover();
                    }
                }
                return chain.proceed();
            }));
            index++;
        }
        logInfo("network hooks: " + index);
    }
}
