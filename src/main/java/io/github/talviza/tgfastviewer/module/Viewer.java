/*
 * Tracks the latest viewer object and account passed in notifications, and on a notification whose
 * arguments hold a Long first and an Integer third, looks through the viewer's ArrayList fields
 * for a lone message of that dialog and stores it as a pending anchor with a timestamp.
 * takePendingAnchor then returns that anchor once, for the same dialog, within four seconds.
 * findCountView finds a View field whose class declares three given method shapes. All state is
 * static and volatile, and the reflected field arrays are cached from the first class seen.
 */
package io.github.talviza.tgfastviewer.module;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

final class Viewer {

    /**
     * Replaced by every non-null viewer passed to onNotification.
     */
    private static volatile Object instance;
    /**
     * Stays -1 until a notification arrives with a non-negative account; negative values keep the
     * previous one.
     */
    private static volatile int account = -1;

    /**
     * These three are written together only when an anchor is found, and the anchor is cleared by
     * takePendingAnchor.
     */
    private static volatile Object pendingAnchor;
    private static volatile long pendingDialogId;
    private static volatile long pendingTime;

    /**
     * Reset to false on each count-loaded notification, so a hide request lasts only until the
     * next such event.
     */
    private static volatile boolean hideCounter;

    // Reflection caches, filled from the first viewer class seen.
    private static volatile Field[] listFields;
    private static volatile Field[] allFields;

    private Viewer() {
    }

    static void onNotification(Object viewer, int acct, Object[] args) {
        if (viewer == null || args == null) {
            return;
        }
        instance = viewer;
        if (acct >= 0) {
            account = acct;
        }
        Around.lookupCounter(viewer);
        // For example, args {5L, x, 3} qualify, while {5L, x} or {"5", x, 3} do not.
        if (isCountLoaded(args)) {
            hideCounter = false;
            Object did = args[0];
            long dialogId = did instanceof Long ? (Long) did : 0L;
            Object anchor = findAnchor(viewer, dialogId);
            // When no anchor is found, an earlier pending anchor is left as it was.
            if (anchor != null) {
                pendingAnchor = anchor;
                pendingDialogId = dialogId;
                pendingTime = System.currentTimeMillis();
            }
        }
    }

    private static boolean isCountLoaded(Object[] args) {
        return args.length >= 3 && args[0] instanceof Long && args[2] instanceof Integer;
    }

    // Hands out the stored anchor once, if it belongs to the dialog and is at most 4 seconds old.
    static Object takePendingAnchor(long dialogId) {
        Object anchor = pendingAnchor;
        if (anchor == null || pendingDialogId != dialogId) {
            return null;
        }
        // A stale anchor is also dropped, so a later call cannot return it even for the same
        // dialog.
        if (System.currentTimeMillis() - pendingTime > 4000L) {
            pendingAnchor = null;
            return null;
        }
        pendingAnchor = null;
        return anchor;
    }

    static Object instance() {
        return instance;
    }

    static int account() {
        return account;
    }

    static boolean hideCounter() {
        return hideCounter;
    }

    static void hideCounter(boolean enabled) {
        hideCounter = enabled;
    }

    // Returns the single message held by a one-element message list, but only when
    // no message list holds more than one entry and the message belongs to the dialog.
    static Object findAnchor(Object viewer, long dialogId) {
        Tg t = Tg.INSTANCE;
        if (t == null || viewer == null) {
            return null;
        }
        // Once cached, the array comes from the first class seen, whatever class this viewer has.
        Field[] lists = listFields(viewer.getClass());
        Object only = null;
        boolean unique = true;
        for (Field f : lists) {
            Object v = Ref.get(f, viewer);
            if (!(v instanceof ArrayList)) {
                continue;
            }
            ArrayList<?> list = (ArrayList<?>) v;
            int size = list.size();
            if (size == 0) {
                continue;
            }
            Object first = list.get(0);
            // Lists whose first element has no owner are skipped and do not count against
            // uniqueness.
            if (first == null || t.ownerOf(first) == null) {
                continue;
            }
            // Example: list sizes 1, 0, 3 give unique false and a null result; sizes 1 and 1 keep
            // the first list's element.
            if (size > 1) {
                unique = false;
            } else if (only == null) {
                only = first;
            }
        }
        if (!unique || only == null) {
            return null;
        }
        // Only the single candidate is checked, so a one-element list from another dialog gives
        // null rather than a search for a match.
        if (t.dialogIdOf(only) != dialogId) {
            return null;
        }
        return only;
    }

    static Object findCountView(Object viewer) {
        if (viewer == null) {
            return null;
        }
        // Returns the first matching field in getDeclaredFields order, which Java does not fix.
        for (Field f : allFields(viewer.getClass())) {
            Object v = Ref.get(f, viewer);
            if (v instanceof View && hasCounterSignatures(v.getClass())) {
                return v;
            }
        }
        return null;
    }

    // Recognises the counter view by its void (int, int), (int, int, boolean) and (boolean, boolean) methods.
    private static boolean hasCounterSignatures(Class<?> cls) {
        boolean hasTwo = false;
        boolean hasThree = false;
        boolean hasFlags = false;
        // Only methods declared on this class are checked, so inherited ones do not count.
        for (Method m : cls.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            boolean isVoid = m.getReturnType() == Void.TYPE;
            if (isVoid && p.length == 2 && p[0] == Integer.TYPE && p[1] == Integer.TYPE) {
                hasTwo = true;
            } else if (isVoid && p.length == 3 && p[0] == Integer.TYPE && p[1] == Integer.TYPE && p[2] == Boolean.TYPE) {
                hasThree = true;
            } else if (isVoid && p.length == 2 && p[0] == Boolean.TYPE && p[1] == Boolean.TYPE) {
                hasFlags = true;
            }
        }
        return hasTwo && hasThree && hasFlags;
    }

    private static Field[] listFields(Class<?> c) {
        Field[] f = listFields;
        // After the first fill the argument c is ignored; two threads filling at once both build
        // arrays and the last write stays.
        if (f != null) {
            return f;
        }
        List<Field> out = new ArrayList<>();
        for (Field d : c.getDeclaredFields()) {
            if (d.getType() == ArrayList.class) {
                d.setAccessible(true);
                out.add(d);
            }
        }
        f = out.toArray(new Field[0]);
        listFields = f;
        return f;
    }

    private static Field[] allFields(Class<?> c) {
        Field[] f = allFields;
        // Same caching as listFields, but every declared field of the first class is kept and made
        // accessible.
        if (f != null) {
            return f;
        }
        List<Field> out = new ArrayList<>();
        for (Field d : c.getDeclaredFields()) {
            d.setAccessible(true);
            out.add(d);
        }
        f = out.toArray(new Field[0]);
        allFields = f;
        return f;
    }

    static void logListsAfter(Object viewer, Object[] args) {
    }
}
