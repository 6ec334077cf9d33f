/*
 * Binds Telegram's internal classes, fields and methods by reflection through one class loader and
 * hands them to the rest of the module. The constructor is reached through create and resolves
 * every required symbol by name or shape, so any failure aborts the whole bind. The media
 * controller pair and the MessagesController members are found later, by discover (a call-stack
 * walk) or discoverByScan (a dex entry scan). Both of these are synchronized, and cancelScan can
 * stop them. observeRequest is fed outgoing requests and records lastPeer and per-dialog
 * InputPeers, which peerFor returns, falling back to getInputPeer once the scan has found it.
 */
package io.github.talviza.tgfastviewer.module;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every Telegram-private symbol MediaAround touches, resolved in one place.
 *
 * <p>The required classes, fields and methods are bound once in {@link #create};
 * a single required resolution failure makes it return null. Optional request
 * types may be absent, and the media controller and MessagesController members
 * are found later by shape in {@link #discover} and {@link #discoverByScan}.
 */
final class Tg {

    /**
     * Volatile, so a Tg published from one thread is seen by readers on other threads.
     */
    static volatile Tg INSTANCE;

    /**
     * The index into this array is the media number filterFor takes, so order matters: media 0
     * yields a TL_inputMessagesFilterPhotoVideo and media 8 a TL_inputMessagesFilterPoll. Every
     * entry is required by the constructor.
     */
    private static final String[] FILTER_NAMES = {
        "TL_inputMessagesFilterPhotoVideo",
        "TL_inputMessagesFilterDocument",
        "TL_inputMessagesFilterRoundVoice",
        "TL_inputMessagesFilterUrl",
        "TL_inputMessagesFilterMusic",
        "TL_inputMessagesFilterGif",
        "TL_inputMessagesFilterPhotos",
        "TL_inputMessagesFilterVideo",
        "TL_inputMessagesFilterPoll"
    };

    /**
     * Loader that every by-name lookup and the dex scan go through.
     */
    final ClassLoader loader;

    final Class<?> photoViewer;
    final Class<?> connectionsManager;
    final Class<?> searchType;
    final Class<?> messagesType;
    final Class<?> messageType;
    /**
     * May be null because it is loaded without requireNamed; isSecret then reports false.
     */
    final Class<?> secretMessageType;
    /**
     * May be null; the counters fields are then null too, and observeRequest ignores counters
     * requests.
     */
    final Class<?> searchCountersType;
    /**
     * May be null; InputPeer field discovery, peer derivation and the MessagesController part of
     * the scan are then all skipped.
     */
    final Class<?> inputPeerType;
    /**
     * Filter classes in FILTER_NAMES order, all resolved or the bind fails.
     */
    final Class<?>[] filters;

    /**
     * The first two-argument overload matched in the constructor; requestDelegate is its second
     * parameter type.
     */
    final Method sendRequest;
    final Class<?> requestDelegate;
    /**
     * Every overload with a TLObject first and requestDelegate second, which includes sendRequest
     * itself since it passes the same test.
     */
    final List<Method> sendRequestFamily = new ArrayList<>();
    final Method connectionsGetInstance;

    /**
     * TL_messages_search fields, all required and made accessible.
     */
    final Field searchPeer;
    final Field searchFilter;
    final Field searchQ;
    final Field searchLimit;
    final Field searchOffsetId;
    final Field searchAddOffset;
    final Field searchTopMsgId;
    final Field searchSavedPeerId;
    final Field searchFlags;

    /**
     * messages_Messages fields, all required.
     */
    final Field resultMessages;
    final Field resultFlags;
    final Field resultOffsetIdOffset;

    final Field messageId;
    final Field messageDialogId;
    /**
     * Wrapper field typed Message, cached by ownerOf; it starts null and is replaced whenever a
     * wrapper of another class is looked up.
     */
    volatile Field messageOwner;

    /**
     * Search-counters request fields; all four are null when searchCountersType is absent.
     */
    final Field countersPeer;
    final Field countersTopMsgId;
    final Field countersSavedPeerId;
    final Field countersFlags;

    /**
     * A search scope captured off a request: its input peer, topic id,
     * saved-messages peer and flags. Stored whole so a follow-up request can
     * reproduce the same scope. Immutable.
     */
    static final class Peer {
        /**
         * Non-null when captured by observeRequest. Peers built by remember carry topMsgId 0, a
         * null savedPeerId and flags 0.
         */
        final Object inputPeer;
        final int topMsgId;
        /** The request's saved_peer_id, or null. */
        final Object savedPeerId;
        /** The request's flags mask. */
        final int flags;

        Peer(Object inputPeer, int topMsgId, Object savedPeerId, int flags) {
            this.inputPeer = inputPeer;
            this.topMsgId = topMsgId;
            this.savedPeerId = savedPeerId;
            this.flags = flags;
        }
    }

    /**
     * Replaced by each search or counters request that carries a non-null peer.
     */
    private volatile Peer lastPeer;
    /**
     * Per dialog: {window start in ms, grants in that window}; entries are never removed.
     */
    private final Map<Long, long[]> windowBudget = new ConcurrentHashMap<>();

    /** Peers captured off requests or derived, keyed by dialog id — see {@link #peerFor}. */
    private final Map<Long, Peer> peerByDialog = new ConcurrentHashMap<>();

    /** InputPeer-carrying field per request class, memoised. */
    private final Map<Class<?>, Field> peerFieldCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * The media controller's load and apply methods, found at run time by shape
     * rather than pinned. Null until discovery finds them.
     */
    volatile Method loadMedia;
    /**
     * Set together with loadMedia and controllerType, always from the same class.
     */
    volatile Method processLoadedMedia;
    volatile Class<?> controllerType;

    /**
     * MessagesController's getInputPeer(long), found by shape during the scan;
     * null until then.
     */
    private volatile Method messagesGetInputPeer;

    /** MessagesController.getInstance(int account). */
    private volatile Method messagesGetInstance;
    /**
     * The class found to have both the getInputPeer and getInstance shapes.
     */
    volatile Class<?> messagesControllerType;

    /** Candidates still to be logged with their method shapes; see {@link #discover}. */
    private int diagnoseLeft = 3;

    /** Set by {@link #cancelScan}; stops discovery. */
    private volatile boolean scanCancelled;

    /** Stops any running or later discovery; peer capture is unaffected. */
    void cancelScan() {
        // Both discovery methods check this on entry, and the scan also checks it before each
        // class name, so a running scan stops at the next entry.
        scanCancelled = true;
    }

    /**
     * Grant a window-fetch slot for the chat: at most {@link #WINDOW_PER_DIALOG}
     * per {@link #WINDOW_BUDGET_MS}, false once spent.
     */
    boolean claimWindow(long dialogId) {
        // The window starts at the first grant and is fixed, not sliding. For a new dialog the
        // slot becomes {now, 1} and the call returns true. A second call within 2500 ms raises the
        // count to 2 and returns true, and a third returns false. Once more than 2500 ms have
        // passed since the window start, the slot resets to {now, 1}.
        long nowMs = System.currentTimeMillis();
        long[] slot = windowBudget.get(dialogId);
        if (slot == null) {
            windowBudget.put(dialogId, new long[]{ nowMs, 1 });
            return true;
        }
        if (nowMs - slot[0] > WINDOW_BUDGET_MS) {
            slot[0] = nowMs;
            slot[1] = 1;
            return true;
        }
        if (slot[1] >= WINDOW_PER_DIALOG) return false;
        slot[1]++;
        return true;
    }

    private static final long WINDOW_BUDGET_MS = 2500L;
    private static final long WINDOW_PER_DIALOG = 2L;

    /** Resolve every required symbol, or null. */
    static Tg create(ClassLoader loader) {
        // Any Throwable, including linkage errors from loading, is logged and turned into null, so
        // callers test for null rather than catch.
        try {
            return new Tg(loader);
        } catch (Throwable t) {
            MediaAroundModule.logError("bind failed", t);
            return null;
        }
    }

    /**
     * Classes are resolved before the field lookups that need them as owners; any throw here
     * aborts construction through create.
     */
    private Tg(ClassLoader loader) throws Exception {
        this.loader = loader;
        this.photoViewer = requireNamed(loader, "org.telegram.ui.PhotoViewer");
        this.connectionsManager = requireNamed(loader, "org.telegram.tgnet.ConnectionsManager");

        this.searchType = requireNamed(loader, "org.telegram.tgnet.TLRPC$TL_messages_search");
        this.messagesType = requireNamed(loader, "org.telegram.tgnet.TLRPC$messages_Messages");
        this.messageType = requireNamed(loader, "org.telegram.tgnet.TLRPC$Message");
        // Loaded with Ref.load directly so that an absent class yields null instead of failing the
        // bind.
        this.secretMessageType = Ref.load(loader, "org.telegram.tgnet.TLRPC$TL_message_secret");
        this.searchCountersType = Ref.load(loader, "org.telegram.tgnet.TLRPC$TL_messages_getSearchCounters");
        this.inputPeerType = Ref.load(loader, "org.telegram.tgnet.TLRPC$InputPeer");

        this.filters = new Class[FILTER_NAMES.length];
        for (int i = 0; i < FILTER_NAMES.length; i++) {
            // Filter names are the nested TLRPC classes; one missing filter fails the whole bind.
            filters[i] = requireNamed(loader, "org.telegram.tgnet.TLRPC$" + FILTER_NAMES[i]);
        }

        // sendRequest(TLObject, RequestDelegate): the first two-arg sendRequest with a
        // TLObject first parameter; the delegate class is whatever it demands.
        Method sendRequest = null;
        Class<?> requestDelegate = null;
        // The delegate is matched by name suffix, and the first match in reflection's reported
        // order wins.
        for (Method m : connectionsManager.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (m.getName().equals("sendRequest") && p.length == 2
                    && p[0].getName().equals("org.telegram.tgnet.TLObject")
                    && p[1].getName().endsWith("RequestDelegate")) {
                sendRequest = m;
                requestDelegate = p[1];
                break;
            }
        }
        // No matching overload counts as a bind failure.
        if (sendRequest == null || requestDelegate == null) {
            throw new NoSuchMethodException("sendRequest");
        }
        sendRequest.setAccessible(true);
        this.sendRequest = sendRequest;
        this.requestDelegate = requestDelegate;

        // Every sendRequest overload taking a TLObject and that delegate type.
        for (Method m : connectionsManager.getDeclaredMethods()) {
            if (!m.getName().equals("sendRequest")) continue;
            Class<?>[] p = m.getParameterTypes();
            if (p.length < 2 || !p[0].getName().equals("org.telegram.tgnet.TLObject")) continue;
            if (p[1] != requestDelegate) continue;
            m.setAccessible(true);
            sendRequestFamily.add(m);
        }

        // ConnectionsManager.getInstance(int) — the singleton every sendRequest
        // overload is an instance method of.
        Method connectionsGetInstance = null;
        // Requiring the return type to be ConnectionsManager itself skips any other
        // getInstance(int) shape.
        for (Method m : connectionsManager.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (m.getName().equals("getInstance") && p.length == 1
                    && p[0] == int.class && m.getReturnType() == connectionsManager) {
                connectionsGetInstance = m;
                break;
            }
        }
        if (connectionsGetInstance == null) {
            throw new NoSuchMethodException("ConnectionsManager.getInstance");
        }
        connectionsGetInstance.setAccessible(true);
        this.connectionsGetInstance = connectionsGetInstance;

        // Each missing field throws NoSuchFieldException and fails the bind.
        this.searchPeer = requireField(searchType, "peer");
        this.searchFilter = requireField(searchType, "filter");
        this.searchQ = requireField(searchType, "q");
        this.searchLimit = requireField(searchType, "limit");
        this.searchOffsetId = requireField(searchType, "offset_id");
        this.searchAddOffset = requireField(searchType, "add_offset");
        this.searchTopMsgId = requireField(searchType, "top_msg_id");
        this.searchSavedPeerId = requireField(searchType, "saved_peer_id");
        this.searchFlags = requireField(searchType, "flags");

        this.resultMessages = requireField(messagesType, "messages");
        this.resultFlags = requireField(messagesType, "flags");
        this.resultOffsetIdOffset = requireField(messagesType, "offset_id_offset");

        this.messageId = requireField(messageType, "id");
        this.messageDialogId = requireField(messageType, "dialog_id");
        // Left null; ownerOf finds the field by its type on first use, not by name.
        this.messageOwner = null;

        // When the counters class exists, each of its four fields is still required.
        if (searchCountersType != null) {
            this.countersPeer = requireField(searchCountersType, "peer");
            this.countersTopMsgId = requireField(searchCountersType, "top_msg_id");
            this.countersSavedPeerId = requireField(searchCountersType, "saved_peer_id");
            this.countersFlags = requireField(searchCountersType, "flags");
        } else {
            this.countersPeer = null;
            this.countersTopMsgId = null;
            this.countersSavedPeerId = null;
            this.countersFlags = null;
        }
    }

    /**
     * Turns Ref.load's null into ClassNotFoundException so construction aborts through create.
     */
    private static Class<?> requireNamed(ClassLoader loader, String name) throws ClassNotFoundException {
        Class<?> c = Ref.load(loader, name);
        if (c == null) throw new ClassNotFoundException(name);
        return c;
    }

    /**
     * Same for fields; the found field is also made accessible before it is returned.
     */
    private static Field requireField(Class<?> owner, String name) throws NoSuchFieldException {
        Field f = Ref.field(owner, name);
        if (f == null) throw new NoSuchFieldException(owner.getName() + "." + name);
        f.setAccessible(true);
        return f;
    }

    /** The peer of the most recent search request, or null. */
    Peer lastPeer() {
        return lastPeer;
    }

    /**
     * Peer for a specific dialog: the last search peer if it belongs to the
     * dialog, else one remembered for it, else one derived via getInputPeer.
     * Null if none.
     */
    Peer peerFor(long dialogId, int currentAccount) {
        // Preference order: lastPeer only if its InputPeer maps to this dialog, keeping its topic,
        // saved peer and flags. For example, a last search in -1234 serves peerFor(-1234, …).
        // Otherwise the remembered peer is used, which has zero scope, and failing that a derived
        // one is stored and read back.
        Peer hot = lastPeer;
        if (hot != null && dialogIdOfInputPeer(hot.inputPeer) == dialogId) return hot;
        Peer captured = peerByDialog.get(dialogId);
        if (captured != null) return captured;
        Object derived = deriveInputPeer(dialogId, currentAccount);
        if (derived != null) {
            remember(dialogId, derived);
            return peerByDialog.get(dialogId);
        }
        return null;
    }

    /**
     * The dialog's InputPeer from MessagesController, or null when its members
     * are not found yet or the answer is not an InputPeer.
     */
    private Object deriveInputPeer(long dialogId, int currentAccount) {
        // A dialog id of 0 means unknown to dialogIdOfInputPeer, so it is skipped. Both members
        // stay null until discoverByScan finds them.
        if (dialogId == 0 || inputPeerType == null) return null;
        Method get = messagesGetInputPeer;
        Method instance = messagesGetInstance;
        if (get == null || instance == null) return null;
        try {
            // getInstance is static, so the receiver is null; the account index selects the
            // instance.
            Object controller = instance.invoke(null, currentAccount);
            if (controller == null) return null;
            Object input = get.invoke(controller, dialogId);
            // Rejects a result that is not an InputPeer, including null.
            return inputPeerType.isInstance(input) ? input : null;
        } catch (Throwable t) {
            MediaAroundModule.logError("getInputPeer failed for " + dialogId, t);
            return null;
        }
    }

    /**
     * A static method taking one int and returning the type itself, such as
     * getInstance(int).
     *
     * @return the factory, or null if the type has none
     */
    private Method staticIntFactoryOf(Class<?> type) {
        // Returns the first match in declared order, made accessible.
        for (Method m : type.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (!Modifier.isStatic(m.getModifiers())) continue;
            if (p.length != 1 || p[0] != int.class) continue;
            if (m.getReturnType() != type) continue;
            m.setAccessible(true);
            return m;
        }
        return null;
    }

    /** A method taking one long and returning an InputPeer, or null. */
    private Method inputPeerMethodOf(Class<?> type) {
        // Needs inputPeerType to be non-null, which the scan checks before calling. Subtypes of
        // InputPeer are accepted as return types, and static and instance methods alike match.
        for (Method m : type.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length != 1 || p[0] != long.class) continue;
            if (!inputPeerType.isAssignableFrom(m.getReturnType())) continue;
            m.setAccessible(true);
            return m;
        }
        return null;
    }

    private void remember(long dialogId, Object inputPeer) {
        // Stores only the InputPeer, with zero topic, no saved peer and zero flags. Re-storing a
        // known dialog replaces its entry without growing the map.
        peerByDialog.put(dialogId, new Peer(inputPeer, 0, null, 0));
        // Bound the cache by clearing it once it grows past 24 entries.
        if (peerByDialog.size() > 24) {
            peerByDialog.clear();
            peerByDialog.put(dialogId, new Peer(inputPeer, 0, null, 0));
        }
    }

    /** The value of the request's InputPeer-typed field, or null if it has none. */
    private Object inputPeerOf(Object request) {
        // containsKey is used rather than get so that a cached null, meaning the class has no
        // InputPeer field, is not searched again.
        Class<?> type = request.getClass();
        Field peer = peerFieldCache.containsKey(type)
                ? peerFieldCache.get(type) : discoverInputPeerField(type);
        return peer == null ? null : Ref.get(peer, request);
    }

    /** The TLRPC.InputPeer-typed field declared on the class itself, null if none; memoised. */
    private Field discoverInputPeerField(Class<?> type) {
        // Only fields declared on the class itself with exactly the InputPeer type match; when
        // inputPeerType is absent, null is cached.
        Field found = null;
        if (inputPeerType != null) {
            for (Field f : type.getDeclaredFields()) {
                if (f.getType() == inputPeerType) { found = f; break; }
            }
        }
        if (found != null) found.setAccessible(true);
        peerFieldCache.put(type, found);
        return found;
    }

    /** Telegram dialog id of an InputPeer (users positive, chats/channels negative), 0 if unknown. */
    long dialogIdOfInputPeer(Object inputPeer) {
        // The kind is told from a substring of the simple class name, and ids are read as long with
        // a default of 0. For example, channel_id 1234 gives -1234 and user_id 42 gives 42. An
        // unmatched kind or a failed read gives 0.
        if (inputPeer == null) return 0;
        String simple = inputPeer.getClass().getSimpleName();
        try {
            if (simple.contains("InputPeerChannel")) {
                long id = Ref.asLong(Ref.get(Ref.anyField(inputPeer.getClass(), "channel_id"), inputPeer), 0);
                return id == 0 ? 0 : -id;
            }
            if (simple.contains("InputPeerChat")) {
                long id = Ref.asLong(Ref.get(Ref.anyField(inputPeer.getClass(), "chat_id"), inputPeer), 0);
                return id == 0 ? 0 : -id;
            }
            if (simple.contains("InputPeerUser")) {
                return Ref.asLong(Ref.get(Ref.anyField(inputPeer.getClass(), "user_id"), inputPeer), 0);
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * A fresh, unfilled TL_messages_search created by Ref.newInstance.
     */
    Object newSearch() {
        return Ref.newInstance(searchType);
    }

    /**
     * Media 3 yields a new TL_inputMessagesFilterUrl, while -1 or 9 yield null.
     */
    Object filterFor(int media) {
        return (media < 0 || media >= filters.length)
                ? null : Ref.newInstance(filters[media]);
    }

    boolean isSecret(Object message) {
        return secretMessageType != null && secretMessageType.isInstance(message);
    }

    /**
     * The TLRPC.Message a wrapper holds, or null. Found by shape — a field typed
     * TLRPC.Message, declared anywhere up the wrapper's class chain — not by name.
     */
    Object ownerOf(Object wrapper) {
        // The cached field is reused only when it is declared on the wrapper's exact class;
        // otherwise the chain is searched again and the cache is replaced. No field means null.
        if (wrapper == null) return null;
        Field owner = messageOwner;
        if (owner == null || owner.getDeclaringClass() != wrapper.getClass()) {
            owner = findOwnerField(wrapper.getClass());
            if (owner == null) return null;
            messageOwner = owner;
        }
        return Ref.get(owner, wrapper);
    }

    private Field findOwnerField(Class<?> type) {
        // Walks from the wrapper's class up to, but not including, Object; the first field typed
        // exactly Message wins.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == messageType) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    int idOf(Object message) {
        // An absent owner leaves Ref.getInt with its fallback of 0.
        return Ref.getInt(messageId, ownerOf(message), 0);
    }

    long dialogIdOf(Object message) {
        Object owner = ownerOf(message);
        if (owner == null) return 0;
        // dialog_id is read boxed, so any Number becomes a long; a null or non-number gives 0.
        Object id = Ref.get(messageDialogId, owner);
        return id instanceof Number ? ((Number) id).longValue() : 0;
    }

    /**
     * Records the scope of search and search-counter requests as {@link #lastPeer},
     * and remembers the InputPeer of any request carrying one.
     */
    void observeRequest(Object request) {
        // Everything is wrapped in a try that swallows failures, so observing never disturbs the
        // request being sent.
        if (request == null) return;
        try {
            Class<?> type = request.getClass();
            // Matches by exact class identity, so subclasses of the search request are not treated
            // as searches.
            if (type == searchType) {
                Object peer = Ref.get(searchPeer, request);
                if (peer != null) {
                    lastPeer = new Peer(peer, Ref.getInt(searchTopMsgId, request, 0),
                            Ref.get(searchSavedPeerId, request), Ref.getInt(searchFlags, request, 0));
                }
            } else if (searchCountersType != null && type == searchCountersType && countersPeer != null) {
                Object peer = Ref.get(countersPeer, request);
                if (peer != null) {
                    lastPeer = new Peer(peer, Ref.getInt(countersTopMsgId, request, 0),
                            Ref.get(countersSavedPeerId, request), Ref.getInt(countersFlags, request, 0));
                }
            }
            // Snapshot the dialog's InputPeer off any request carrying one.
            Object inputPeer = inputPeerOf(request);
            if (inputPeer != null) {
                long dialogId = dialogIdOfInputPeer(inputPeer);
                // A dialog id of 0 means an unrecognised peer kind, which is not stored.
                if (dialogId != 0) remember(dialogId, inputPeer);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks the current call stack for a class carrying both media controller
     * methods, and hooks it once found.
     */
    synchronized void discover() {
        // Synchronized with discoverByScan, so only one discovery runs at a time, and later calls
        // return once loadMedia is set.
        if (loadMedia != null || scanCancelled) return;
        // The stack is that of the current caller, so a controller frame appears only when this is
        // called from inside the controller's call chain.
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            String name = frame.getClassName();
            // Frames from the platform, the Xposed API, this module and tgnet are skipped.
            if (name.startsWith("java.") || name.startsWith("android.")
                    || name.startsWith("io.github.libxposed")
                    || name.startsWith("io.github.talviza.tgfastviewer")
                    || name.startsWith("org.telegram.tgnet")) continue;
            Class<?> frameClass = Ref.load(loader, name);
            if (frameClass == null) continue;

            Method loadMedia = findLoadMedia(frameClass);
            Method processLoadedMedia = findProcessLoadedMedia(frameClass);
            // Log the method shapes of the first few candidates lacking loadMedia.
            if (diagnoseLeft > 0 && loadMedia == null) {
                diagnoseLeft--;
                MediaAroundModule.logInfo("cand " + name + " shapes=" + shapes(frameClass));
            }
            // Both methods must come from the same class.
            if (loadMedia == null || processLoadedMedia == null) continue;

            // The fields are set before the hook is installed, so the hook can read them.
            this.controllerType = frameClass;
            this.loadMedia = loadMedia;
            this.processLoadedMedia = processLoadedMedia;
            MediaAroundModule.installLoadMediaHook(this);
            return;
        }
    }

    /** Methods with 9 to 14 parameters, as count:name, for diagnostics. */
    private String shapes(Class<?> type) {
        // Produces count:name pairs joined by commas, or an empty string if no method has 9 to 14
        // parameters.
        StringBuilder builder = new StringBuilder();
        for (Method m : type.getDeclaredMethods()) {
            int n = m.getParameterCount();
            if (n < 9 || n > 14) continue;
            if (builder.length() > 0) builder.append(',');
            builder.append(n).append(':').append(m.getName());
        }
        return builder.toString();
    }

    /**
     * Scans every org.telegram.messenger class in the loader's dex files, by shape
     * not name, for the media controller pair and for MessagesController's
     * getInputPeer / getInstance.
     */
    synchronized void discoverByScan() {
        if (loadMedia != null || scanCancelled) return;
        final long start = System.currentTimeMillis();
        try {
            // Walks the Android dex loader's internal pathList, then its dexElements array, then
            // each element's dexFile, whose entries() enumerates class names. A missing link is
            // logged and ends the scan quietly.
            Field pathField = anyField(loader.getClass(), "pathList");
            if (pathField == null) {
                MediaAroundModule.logInfo("scan: no pathList on " + loader.getClass().getName());
                return;
            }
            Object pathList = pathField.get(loader);
            if (pathList == null) {
                MediaAroundModule.logInfo("scan: pathList null");
                return;
            }
            Field elementsField = anyField(pathList.getClass(), "dexElements");
            if (elementsField == null) {
                MediaAroundModule.logInfo("scan: no dexElements");
                return;
            }
            Object[] elements = (Object[]) elementsField.get(pathList);
            if (elements == null) return;

            int checked = 0;
            for (Object element : elements) {
                if (element == null) continue;
                Field dexField = anyField(element.getClass(), "dexFile");
                if (dexField == null) continue;
                Object dex = dexField.get(element);
                if (dex == null) continue;
                Method entries = dex.getClass().getMethod("entries");
                Enumeration<?> names = (Enumeration<?>) entries.invoke(dex);
                if (names == null) continue;
                while (names.hasMoreElements()) {
                    if (scanCancelled) return;
                    String className = (String) names.nextElement();
                    // Only org.telegram.messenger class names are loaded; all others are skipped
                    // before loading.
                    if (!className.startsWith("org.telegram.messenger.")) continue;
                    Class<?> candidate = Ref.load(loader, className);
                    if (candidate == null) continue;
                    checked++;
                    // Pick up the messages controller by its getInputPeer / getInstance shape.
                    if (inputPeerType != null && messagesGetInputPeer == null) {
                        Method get = inputPeerMethodOf(candidate);
                        if (get != null) {
                            Method instance = staticIntFactoryOf(candidate);
                            if (instance != null) {
                                messagesGetInputPeer = get;
                                messagesGetInstance = instance;
                                messagesControllerType = candidate;
                                MediaAroundModule.logInfo("messages controller: " + className);
                            }
                        }
                    }
                    // The break leaves only this element's enumeration; each later element breaks
                    // at its first messenger class.
                    if (loadMedia != null && messagesGetInputPeer != null) break;
                    // Once the media pair is known, the scan goes on only to find the messages
                    // controller.
                    if (loadMedia != null) continue;
                    Method load = findLoadMedia(candidate);
                    if (load == null) continue;
                    Method process = findProcessLoadedMedia(candidate);
                    if (process == null) continue;
                    controllerType = candidate;
                    loadMedia = load;
                    processLoadedMedia = process;
                    // The hook is installed mid-scan, and the loop keeps going for the messages
                    // controller.
                    MediaAroundModule.installLoadMediaHook(this);
                    MediaAroundModule.logInfo("scan found " + className
                            + " checked=" + checked
                            + " in " + (System.currentTimeMillis() - start) + "ms");
                }
            }
            MediaAroundModule.logInfo("scan done checked=" + checked
                    + " media=" + (loadMedia != null)
                    + " peer=" + (messagesGetInputPeer != null)
                    + " in " + (System.currentTimeMillis() - start) + "ms");
        } catch (Throwable t) {
            // Reflection failures are logged and the scan is not retried here.
            MediaAroundModule.logError("scan failed", t);
        }
    }

    /** Declared field by name on the class or any ancestor, or null. */
    private Field anyField(Class<?> owner, String name) {
        // Checks each class from owner upward, stopping before Object.
        for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass()) {
            Field f = Ref.field(c, name);
            if (f != null) return f;
        }
        return null;
    }

    /** The load call: (long, int, int, int, int, long, int, int, int, object, String). */
    private Method findLoadMedia(Class<?> type) {
        // Returns the first declared match. Slot 9 may be any reference type except String, and
        // slot 10 must be String.
        for (Method m : type.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length == 11 && p[0] == long.class
                    && p[1] == int.class && p[2] == int.class && p[3] == int.class
                    && p[4] == int.class && p[5] == long.class && p[6] == int.class
                    && p[7] == int.class && p[8] == int.class
                    && !p[9].isPrimitive() && p[9] != String.class && p[10] == String.class) {
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    /**
     * The apply call: 11 or 12 parameters — (messages_Messages, long, int, int, int,
     * int, long, int, int), then only booleans, then a final int.
     */
    private Method findProcessLoadedMedia(Class<?> type) {
        for (Method m : type.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            // A 12-parameter match is (messages_Messages, long, int, int, int, int, long, int,
            // int, boolean, boolean, int). The 11-parameter form has a single boolean at index 9.
            if ((p.length == 11 || p.length == 12)
                    && p[0] == messagesType && p[1] == long.class
                    && p[2] == int.class && p[3] == int.class && p[4] == int.class
                    && p[5] == int.class && p[6] == long.class && p[7] == int.class
                    && p[8] == int.class && p[p.length - 1] == int.class) {
                boolean trailingBooleans = true;
                // Checks indexes 9 through length minus 2, which are the slots between the fixed
                // prefix and the final int.
                for (int i = 9; i < p.length - 1; i++) {
                    if (p[i] != boolean.class) {
                        trailingBooleans = false;
                        break;
                    }
                }
                // A non-boolean in the middle rejects this method, and the search moves on to the
                // next one.
                if (!trailingBooleans) continue;
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }
}
