package io.github.talviza.tgfastviewer.module;

import io.github.libxposed.api.XposedFramework;

import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.PhotoViewer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Drives the app stand-in and reads the running module generation's own state by reflection. */
final class Harness {

    private Harness() {
    }

    static PhotoViewer open(long dialogId, int id) {
        PhotoViewer viewer = new PhotoViewer(RuntimeEnvironment.getApplication(), 0);
        open(viewer, dialogId, id);
        return viewer;
    }

    static void open(PhotoViewer viewer, long dialogId, int id) {
        viewer.openPhoto(new MessageObject(ConnectionsManager.message(dialogId, id)), 0, 0, "");
    }

    /** Ids from newest down to oldest. */
    static List<Integer> ids(int newest, int oldest) {
        List<Integer> ids = new ArrayList<>();
        // Both ends are included, so ids(70, 31) gives the 40 ids 70, 69, down to 31; newest below
        // oldest gives an empty list.
        for (int id = newest; id >= oldest; id--) ids.add(id);
        return ids;
    }

    /** Hookers on every declared method of that name. */
    static int hooks(Class<?> owner, String name) {
        int n = 0;
        for (Method m : owner.getDeclaredMethods()) {
            // Counts are summed over every overload of the name, so one hook on each of two
            // overloads reads as 2.
            if (m.getName().equals(name)) n += XposedFramework.hookCount(m);
        }
        return n;
    }

    /** Each search the server saw, as offset_id/add_offset/limit. */
    static List<String> searches() {
        List<String> searches = new ArrayList<>();
        for (TLObject request : ConnectionsManager.requests) {
            // Kept in send order; counters and other request types are skipped, so ids(…) style
            // assertions compare only searches.
            if (request instanceof TLRPC.TL_messages_search s) searches.add(s.offset_id + "/" + s.add_offset + "/" + s.limit);
        }
        return searches;
    }

    /** The running generation's class of that simple name. */
    static Class<?> moduleClass(String simpleName) throws Exception {
        return XposedFramework.module().getClass().getClassLoader()
                .loadClass("io.github.talviza.tgfastviewer.module." + simpleName);
    }

    static Object tg() throws Exception {
        // INSTANCE is static, so it is read with a null target.
        return get(null, moduleClass("Tg").getDeclaredField("INSTANCE"));
    }

    static Object field(Object target, String name) throws Exception {
        Class<?> c = target.getClass();
        // Walks up from the runtime class so inherited private fields are found; once Object has
        // been searched its NoSuchFieldException is rethrown.
        while (true) {
            try {
                return get(target, c.getDeclaredField(name));
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) throw e;
            }
        }
    }

    private static Object get(Object target, Field f) throws Exception {
        f.setAccessible(true);
        return f.get(target);
    }

    /** Calls the method of that name and arity, on target or, for a class, statically. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Only methods declared on that exact class are searched, not inherited ones, and the
        // first match by name and argument count wins, so two overloads of equal arity cannot be
        // told apart.
        Class<?> c = target instanceof Class<?> k ? k : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // For a Class target the receiver is null, so only static methods can be called
                // that way.
                return m.invoke(target instanceof Class<?> ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
