/*
 * Two hooks catch the viewer's first-page media request and, when a pending anchor is found,
 * suppress it by returning null and start a Pending load instead. Pending sends its search through
 * a proxy request delegate that reposts each reply to the main thread. There the settled flag lets
 * exactly one of the reply or the 6-second timer act, by either replaying the window into
 * processLoadedMedia or replaying the copied original call. A delayed probe for the newest message
 * then sets Viewer.hideCounter, which the onDraw hooks installed by lookupCounter read to skip
 * drawing the counter.
 */
package io.github.talviza.tgfastviewer.module;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the media viewer's first-page load with a window centered on the opened
 * message. Either entry (the load-media entry or processLoadedMedia) takes the pending
 * anchor, sends a messages search around it and hands the result to the original
 * {@code processLoadedMedia}; on an error or timeout the original load runs instead.
 * The counter view stays hidden until a probe shows the window reaches the newest message.
 */
final class Around {

    /** Count of the first page the media loader requests. */
    static final int FIRST_PAGE = 20;
    /** Count of the around window fetch. */
    static final int WINDOW = 40;

    /**
     * Wait before an unanswered window request gives way to the original load; the timer and the
     * response both check settled, so only one of them acts.
     */
    private static final long WINDOW_TIMEOUT_MS = 6000L;
    /**
     * Delay after the window is delivered before the newest-message probe is sent.
     */
    private static final long PROBE_DELAY_MS = 300L;
    private static final int FLAG_SAVED_PEER_ID = 1 << 2;
    // Request callbacks are handled on the main thread.
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Classes whose onDraw is already hooked, checked before hooking so repeated lookupCounter
     * calls do not hook the same class twice.
     */
    private static final List<Class<?>> hookedCounters = new ArrayList<>();
    /** The viewer's count view last found by lookupCounter; the only view whose draw is skipped. */
    private static volatile Object counterView;

    private Around() {}

    /** Hook on the media load entry; replaces a first-page load with an around-anchor window. */
    static Object onLoadMedia(XposedInterface.Chain chain) throws Throwable {
        Tg tg = Tg.INSTANCE;
        if (tg == null || tg.processLoadedMedia == null) return chain.proceed();

        List<Object> args = chain.getArgs();
        // Only the 11-argument form of the entry is recognised; any other arity runs the original
        // unchanged.
        if (args.size() != 11) return chain.proceed();

        int type = Ref.asInt(args.get(1), -1);
        int maxId = Ref.asInt(args.get(2), -1);
        int minId = Ref.asInt(args.get(3), -1);

        long did = Ref.asLong(args.get(0), 0);
        int guid = Ref.asInt(args.get(7), -1);
        Object controller = chain.getThisObject();
        Tg.Peer peer = tg.peerFor(did, Viewer.account());

        // The value at index 1 must equal the first-page count of 20, and both ids must be zero
        // with no tag, so later pages and paged loads keep their original behaviour.
        if (type != FIRST_PAGE) return chain.proceed();
        if (maxId != 0 || minId != 0 || args.get(9) != null) {
            MediaAroundModule.logInfo("bail first-page: max=" + maxId + " min=" + minId + " tag=" + (args.get(9) != null));
            return chain.proceed();
        }
        // A non-empty query means a filtered search, which the window does not reproduce, so it is
        // left to the original code.
        Object query = args.get(10);
        if (query != null && !query.toString().isEmpty()) {
            MediaAroundModule.logInfo("bail first-page: query");
            return chain.proceed();
        }
        if (did == 0 || controller == null || guid == 0 || peer == null) {
            MediaAroundModule.logInfo("bail first-page: dialog=" + did + " controller=" + (controller != null)
                + " guid=" + guid + " peer=" + (peer != null));
            return chain.proceed();
        }

        // The viewer and a non-negative account are needed because the window is sent on that
        // account's connection.
        Object viewer = Viewer.instance();
        int account = Viewer.account();
        if (viewer == null || account < 0) {
            MediaAroundModule.logInfo("bail first-page: viewer=" + (viewer != null) + " account=" + account);
            return chain.proceed();
        }

        // Anchor registered when the viewer opened for this dialog.
        Object anchor = Viewer.takePendingAnchor(did);
        // The anchor is taken before the owner, secret and budget checks, so a bail after this
        // point still leaves the original load to run without it.
        if (anchor == null) {
            MediaAroundModule.logInfo("skip: no fresh anchor dialog=" + did);
            return chain.proceed();
        }
        // Secret chats and anchors without an owner keep the original load.
        Object owner = tg.ownerOf(anchor);
        if (owner == null || tg.isSecret(owner)) {
            MediaAroundModule.logInfo("bail first-page: owner=" + (owner != null)
                + " secret=" + (owner != null && tg.isSecret(owner)));
            return chain.proceed();
        }
        // A non-positive id cannot serve as the search offset, so it is rejected.
        int anchorId = tg.idOf(anchor);
        if (anchorId <= 0) {
            MediaAroundModule.logInfo("bail first-page: anchorId=" + anchorId);
            return chain.proceed();
        }
        // Per-dialog budget for around windows.
        if (!tg.claimWindow(did)) {
            MediaAroundModule.logInfo("skip: window budget dialog=" + did + " type=" + Ref.asInt(args.get(4), -1));
            return chain.proceed();
        }

        MediaAroundModule.logInfo("around dialog=" + did + " anchor=" + anchorId
            + " type=" + Ref.asInt(args.get(4), -1) + " guid=" + guid);
        // The counter stays hidden until the window or the fallback settles it.
        Viewer.hideCounter(true);
        // Index 4 is used as the type, index 5 as the topic and index 8 as the request index; the
        // full argument list is kept for a fallback replay.
        Pending pending = new Pending(
            controller, args, tg.loadMedia, account,
            did, Ref.asInt(args.get(4), -1), Ref.asLong(args.get(5), 0), guid,
            Ref.asInt(args.get(8), 0), anchorId, peer
        );
        // If the search cannot be built or queued, the counter is shown again and the original
        // load runs right away.
        if (!pending.start()) { Viewer.hideCounter(false); return chain.proceed(); }
        // Returning null skips the original method; the window or the fallback completes the load
        // later on the main thread.
        return null; // deferred: processLoadedMedia is applied when the window arrives
    }

    /**
     * Hook on processLoadedMedia: takes over a first-page result when a fresh anchor
     * is pending for the dialog.
     */
    static Object onProcessLoadedMedia(XposedInterface.Chain chain) throws Throwable {
        Tg tg = Tg.INSTANCE;
        if (tg == null) return chain.proceed();

        List<Object> args = chain.getArgs();
        // At least 10 arguments are required; the last one supplies the request index.
        if (args.size() < 10) return chain.proceed();

        int count = Ref.asInt(args.get(2), -1);
        int maxId = Ref.asInt(args.get(3), -1);
        int minId = Ref.asInt(args.get(4), -1);

        long did = Ref.asLong(args.get(1), 0);
        int guid = Ref.asInt(args.get(8), -1);
        // Only an unpaged first-page result is taken over: count 20 with both ids zero.
        if (count != FIRST_PAGE || maxId != 0 || minId != 0) return chain.proceed();

        Object controller = chain.getThisObject();
        Tg.Peer peer = tg.peerFor(did, Viewer.account());
        // Unlike the load entry, this path checks neither the viewer instance nor the window
        // budget.
        if (controller == null || peer == null) return chain.proceed();

        Object anchor = Viewer.takePendingAnchor(did);
        if (anchor == null) return chain.proceed();

        Object owner = tg.ownerOf(anchor);
        if (owner == null || tg.isSecret(owner)) return chain.proceed();

        int anchorId = tg.idOf(anchor);
        if (anchorId <= 0) return chain.proceed();

        MediaAroundModule.logInfo("take over anchor=" + anchorId + " guid=" + guid);
        Viewer.hideCounter(true);
        // Here the entry is processLoadedMedia itself, so a fallback replays the original call
        // with the result that was already loaded.
        Pending pending = new Pending(
                controller, args, tg.processLoadedMedia,
                Viewer.account(), did,
                Ref.asInt(args.get(5), -1), Ref.asLong(args.get(6), 0), guid,
                Ref.asInt(args.get(args.size() - 1), 0), anchorId, peer
        );
        if (!pending.start()) { Viewer.hideCounter(false); return chain.proceed(); }

        return null;
    }

    /** Hooks onDraw of the viewer's counter view classes so the counter can be hidden. */
    static void lookupCounter(Object viewer) {
        Tg tg = Tg.INSTANCE;
        var module = MediaAroundModule.module();
        if (tg == null || module == null) return;
        // Candidates are the viewer class's nested View subclasses plus the runtime class of the
        // viewer's count view, when one is found.
        List<Class<?>> cls = new ArrayList<>();
        for (Class<?> c : tg.photoViewer.getDeclaredClasses()) {
            if (View.class.isAssignableFrom(c)) cls.add(c);
        }
        Object cv = Viewer.findCountView(viewer);
        counterView = cv;
        if (cv != null) cls.add(cv.getClass());
        for (Class<?> c : cls) {
            if (hookedCounters.contains(c)) continue;
            // A class without onDraw(Canvas) anywhere below Object is skipped.
            Method onDraw = findOnDraw(c);
            if (onDraw == null) continue;
            try {
                onDraw.setAccessible(true);
                // The hook id includes the class name; a class that fails to hook is not recorded
                // and is tried again on the next call.
                module.hook(onDraw).setId("counter:" + c.getName())
                    .intercept(Around::onCounterDraw);
                hookedCounters.add(c);
                MediaAroundModule.logInfo("counter hooked: " + c.getName());
            } catch (Throwable t) {
                MediaAroundModule.logError("counter hook failed", t);
            }
        }
    }

    private static Method findOnDraw(Class<?> c) {
        // Walks from the class up through its superclasses and returns the first onDraw(Canvas)
        // declared, so a class that inherits onDraw yields its ancestor's method.
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (m.getName().equals("onDraw") && p.length == 1 && p[0] == Canvas.class) {
                    return m;
                }
            }
        }
        return null;
    }

    static Object onCounterDraw(XposedInterface.Chain chain) throws Throwable {
        // Returning null without proceeding skips the count view's draw while the counter is
        // hidden; other views that reach the same hooked onDraw draw as usual.
        if (Viewer.hideCounter() && chain.getThisObject() == counterView) return null;
        return chain.proceed();
    }

    /** Receives a request's response or error. */
    private interface ResponseHandler { void onResult(Object response, Object error); }

    /** One in-flight around load. Mutable state is confined to the main thread. */
    private static final class Pending {
        private final Object controller;
        private final List<Object> args;
        private final Method entryMethod;
        private final int account;
        private final long dialogId;
        private final int type;
        private final long topicId;
        private final int classGuid;
        private final int requestIndex;
        private final int anchorId;
        private final Tg.Peer peer;

        /**
         * The search response delivered as the window; set only on the main thread after settled
         * is taken.
         */
        private Object window;
        private int windowTopId;
        /**
         * Set by whichever of the response or the timeout runs first; the later one sees it and
         * does nothing.
         */
        private volatile boolean settled;

        Pending(Object controller, List<Object> args, Method entryMethod, int account,
                long dialogId, int type, long topicId, int classGuid, int requestIndex,
                int anchorId, Tg.Peer peer) {
            this.controller = controller;
            // The arguments are copied into a new list so that fallback replays the call with the
            // values it had when intercepted.
            this.args = new ArrayList<>(args);
            this.entryMethod = entryMethod;
            this.account = account;
            this.dialogId = dialogId;
            this.type = type;
            this.topicId = topicId;
            this.classGuid = classGuid;
            this.requestIndex = requestIndex;
            this.anchorId = anchorId;
            this.peer = peer;
        }

        /** Start the around request. False if the send could not be queued. */
        boolean start() {
            Tg tg = Tg.INSTANCE;
            if (tg == null) { MediaAroundModule.logInfo("start: no tg"); return false; }
            // The window starts at the anchor id, with a limit of 40 and an add offset of
            // -FIRST_PAGE - 1, which is -21.
            Object req = buildSearch(tg, anchorId, WINDOW, -FIRST_PAGE - 1);
            if (req == null) {
                MediaAroundModule.logInfo("start: buildSearch null newSearch=" + (tg.searchType != null)
                    + " peer=" + (peer != null) + " input=" + (peer != null && peer.inputPeer != null)
                    + " type=" + type);
                return false;
            }
            // Only after the send is queued is the timeout posted, so a failed start leaves no
            // timer behind.
            boolean queued = send(tg, req, (resp, error) -> onWindow(tg, resp, error));
            if (!queued) { MediaAroundModule.logInfo("start: send not queued"); return false; }

            MAIN.postDelayed(() -> {
                if (settled) return;
                settled = true;
                MediaAroundModule.logInfo("window timeout, falling back");
                fallback(tg);
            }, WINDOW_TIMEOUT_MS);
            return true;
        }

        private void onWindow(Tg tg, Object resp, Object error) {
            if (settled) { MediaAroundModule.logInfo("window arrived after fallback, ignored"); return; }
            settled = true;
            // An error or a response of the wrong type falls back; settled is already true, so the
            // timer will not fall back a second time.
            if (error != null || !tg.messagesType.isInstance(resp)) { fallback(tg); return; }

            Object msgs = Ref.get(tg.resultMessages, resp);
            if (!(msgs instanceof ArrayList<?> list) || list.isEmpty()) { fallback(tg); return; }
            // The first element is read as the newest message in the window.
            Object top = list.get(0);
            if (!tg.messageType.isInstance(top)) { fallback(tg); return; }
            MediaAroundModule.logInfo("window size=" + list.size() + " top=" + Ref.getInt(tg.messageId, top, 0) + " guid=" + classGuid);

            window = resp;
            // The newest id in the window; the probe below compares the chat's newest against it.
            windowTopId = Ref.getInt(tg.messageId, top, 0);
            // A non-positive top id falls back before delivery; this also keeps the probe from
            // matching a failed read of 0.
            if (windowTopId <= 0) { fallback(tg); return; }
            deliver(tg);

            // The probe is posted only after deliver, which returns early when it falls back.
            MAIN.postDelayed(() -> probeNewest(tg), PROBE_DELAY_MS);
        }

        /**
         * Fetches the single newest message; the counter stays hidden unless it is
         * the window's top message.
         */
        private void probeNewest(Tg tg) {
            // An offset of 0 with a limit of 1 and no add offset asks for the single newest
            // message under the same peer and filter.
            Object probe = buildSearch(tg, 0, 1, 0);
            if (probe == null) return;
            // Any error, empty or mistyped reply leaves match false, so the counter stays hidden;
            // for example a window top of 512 against a newest of 530 also keeps it hidden, while
            // 512 against 512 shows it.
            boolean queued = send(tg, probe, (resp, err) -> {
                int topId = 0;
                boolean match = false;
                if (err == null && tg.messagesType.isInstance(resp)) {
                    Object msgs = Ref.get(tg.resultMessages, resp);
                    if (msgs instanceof ArrayList<?> l && !l.isEmpty()) {
                        Object newest = l.get(0);
                        if (tg.messageType.isInstance(newest)) {
                            topId = Ref.getInt(tg.messageId, newest, 0);
                            match = topId == windowTopId;
                        }
                    }
                }
                MediaAroundModule.logInfo("probe newest=" + topId + " windowTop=" + windowTopId + " exact=" + match);
                Viewer.hideCounter(!match);
            });
            // If the probe is not built or not queued, nothing changes the counter's hidden state.
            if (!queued) MediaAroundModule.logInfo("probe not queued");
        }

        /**
         * Hands the window to the original processLoadedMedia through an ORIGIN
         * invoker, past every hook. Falls back to the original load on failure.
         */
        private void deliver(Tg tg) {
            // With no window stored, nothing can be handed over, so the original load runs
            // instead.
            if (window == null) { fallback(tg); return; }
            try {
                Object[] req = buildDeliverArgs(tg);

                var module = MediaAroundModule.module();
                if (module == null) { fallback(tg); return; }
                // The ORIGIN invoker calls processLoadedMedia past the hooks, so
                // onProcessLoadedMedia does not intercept the delivered window.
                var inv = module.getInvoker(tg.processLoadedMedia);
                inv.setType(XposedInterface.Invoker.Type.ORIGIN);
                inv.invoke(controller, req);
                MediaAroundModule.logInfo("delivered via processLoadedMedia params=" + req.length);
            } catch (Throwable t) {
                MediaAroundModule.logError("processLoadedMedia failed", t);
                fallback(tg);
            }
        }

        private Object[] buildDeliverArgs(Tg tg) {
            // processLoadedMedia arguments in its 12- or 11-parameter form.
            if (tg.processLoadedMedia.getParameterCount() == 12) {
                // Count 40, the first id 0 and the second id set to the window's top id; the
                // 12-parameter form adds a second false before the request index.
                return new Object[] {
                    window, dialogId, WINDOW,
                    0, windowTopId, type,
                    topicId, 0, classGuid,
                    false, false, requestIndex
                };
            }
            return new Object[] {
                window, dialogId, WINDOW,
                0, windowTopId, type,
                topicId, 0, classGuid, false, requestIndex
            };
        }

        private void fallback(Tg tg) {
            MediaAroundModule.logInfo("fallback to original load");
            // The counter is shown again before the original load is replayed.
            Viewer.hideCounter(false);
            var module = MediaAroundModule.module();
            if (module == null) return;
            try {
                // The original entry is invoked through ORIGIN with the copied arguments, so this
                // module's hooks do not intercept the replay.
                var inv = module.getInvoker(entryMethod);
                inv.setType(XposedInterface.Invoker.Type.ORIGIN);
                inv.invoke(controller, args.toArray());
            } catch (Throwable t) {
                MediaAroundModule.logError("fallback failed", t);
            }
        }

        private Object buildSearch(Tg tg, int offsetId, int limit, int addOffset) {
            Object req = tg.newSearch();
            // A null search object, a missing peer or a peer without an input peer makes the build
            // fail, and start then reports false.
            if (req == null || peer == null || peer.inputPeer == null) return null;
            Ref.set(tg.searchPeer, req, peer.inputPeer);
            Object f = tg.filterFor(type);
            if (f != null) Ref.set(tg.searchFilter, req, f);
            Ref.set(tg.searchQ, req, "");
            Ref.setInt(tg.searchLimit, req, limit);
            // The search text is always empty, and the filter is set only when one exists for the
            // type.
            Ref.setInt(tg.searchOffsetId, req, offsetId);
            Ref.setInt(tg.searchAddOffset, req, addOffset);
            int flags = 0;
            // Flag 2 accompanies a topic message id and flag 4 a saved peer id; the flags field is
            // written last, after both checks.
            if (peer.topMsgId != 0) { Ref.setInt(tg.searchTopMsgId, req, peer.topMsgId); flags |= 2; }
            if (peer.savedPeerId != null) { Ref.set(tg.searchSavedPeerId, req, peer.savedPeerId); flags |= FLAG_SAVED_PEER_ID; }
            Ref.setInt(tg.searchFlags, req, flags);
            return req;
        }

        private boolean send(Tg tg, Object req, ResponseHandler handler) {
            // Looks up the connection object for this Pending's account through a static getter;
            // null aborts the send.
            Object cm = Ref.call(tg.connectionsGetInstance, null, account);
            if (cm == null) { MediaAroundModule.logInfo("send: ConnectionsManager null account=" + account); return false; }
            // Implements the app's request delegate; the response is passed on on the main thread.
            InvocationHandler handlerProxy = (proxy, method, methodArgs) -> {
                String name = method.getName();
                // The delegate's run method receives the response first and the error second; both
                // are forwarded to the handler on the main looper.
                if ("run".equals(name)) {
                    Object resp = methodArgs != null && methodArgs.length > 0 ? methodArgs[0] : null;
                    Object error = methodArgs != null && methodArgs.length > 1 ? methodArgs[1] : null;
                    MediaAroundModule.logInfo("response arrived error=" + (error != null)
                        + " resp=" + (resp != null ? resp.getClass().getSimpleName() : "null"));
                    MAIN.post(() -> handler.onResult(resp, error));
                    return null;
                }
                // toString, hashCode and equals are answered directly so that the proxy behaves as
                // an ordinary object wherever it is compared or stored.
                if ("toString".equals(name)) return "TgFastViewer";
                if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                if ("equals".equals(name)) return proxy == (methodArgs != null && methodArgs.length > 0 ? methodArgs[0] : null);
                // Any other method called on the delegate returns null.
                return null;
            };
            // The proxy is created in the app's class loader so that it implements the app's own
            // request delegate interface.
            Object delegate = Proxy.newProxyInstance(tg.loader, new Class[] {
                tg.requestDelegate
            }, handlerProxy);
            // Sent through an ORIGIN invoker so hooks on sendRequest are bypassed;
            // a zero request token counts as not queued.
            var module = MediaAroundModule.module();
            if (module == null) { MediaAroundModule.logInfo("send: module null"); return false; }
            Object result = null;
            try {
                var inv = module.getInvoker(tg.sendRequest);
                inv.setType(XposedInterface.Invoker.Type.ORIGIN);
                result = inv.invoke(cm, new Object[] { req, delegate });
            } catch (Throwable t) { MediaAroundModule.logError("around request failed", t); return false;
            }
            // A non-numeric result is read as token 0, which, like a real 0, makes send report
            // that the request was not queued.
            int token = result instanceof Number n ? n.intValue() : 0;
            MediaAroundModule.logInfo("request sent token=" + token);
            return token != 0;
        }
    }
}
