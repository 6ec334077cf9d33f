/*
 * Stand-in for the Telegram app: its connection to the server, with the server played by an
 * in-memory chat store. Searches and search counters are answered from the store; every reply
 * reaches its delegate later, on the main looper.
 */
package org.telegram.tgnet;

import android.os.Handler;
import android.os.Looper;

import io.github.libxposed.api.XposedFramework;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionsManager {

    public interface RequestDelegate {
        void run(TLObject response, TLRPC.TL_error error);
    }

    private static final Method SEND_REQUEST =
            XposedFramework.method(ConnectionsManager.class, "sendRequest", TLObject.class, RequestDelegate.class);
    private static final Map<Integer, ConnectionsManager> INSTANCES = new ConcurrentHashMap<>();
    /** Each chat's messages, newest first. */
    private static final Map<Long, List<TLRPC.Message>> CHATS = new ConcurrentHashMap<>();
    private static final Map<Long, TLRPC.InputPeer> PEERS = new ConcurrentHashMap<>();

    /** Every request the server received, in order. */
    public static final List<TLObject> requests = new CopyOnWriteArrayList<>();
    /** The delegate each request was sent with, in the same order. */
    public static final List<RequestDelegate> delegates = new CopyOnWriteArrayList<>();
    /** Delay of every reply, in ms of the main looper's clock. */
    public static volatile long replyDelay;
    /** How many of the next searches fail with an error, as a passing network fault would. */
    public static volatile int failSearches;

    private int lastToken;

    public static ConnectionsManager getInstance(int account) {
        return INSTANCES.computeIfAbsent(account, a -> new ConnectionsManager());
    }

    /** Empties the store and the request log and clears both settings. */
    public static void reset() {
        CHATS.clear();
        PEERS.clear();
        requests.clear();
        delegates.clear();
        replyDelay = 0;
        failSearches = 0;
    }

    /** Adds a chat to the store; messages are given newest first. */
    public static void addChat(TLRPC.InputPeer peer, List<TLRPC.Message> messages) {
        PEERS.put(peer.dialogId(), peer);
        CHATS.put(peer.dialogId(), new ArrayList<>(messages));
    }

    /** The stored message of a dialog, or null. */
    public static TLRPC.Message message(long dialogId, int id) {
        for (TLRPC.Message message : CHATS.getOrDefault(dialogId, List.of())) {
            if (message.id == id) return message;
        }
        return null;
    }

    public static TLRPC.InputPeer peerOf(long dialogId) {
        return PEERS.get(dialogId);
    }

    public int sendRequest(TLObject request, RequestDelegate delegate) {
        return (Integer) XposedFramework.dispatch(SEND_REQUEST, this, new Object[] {request, delegate}, this::send);
    }

    private Object send(Object[] args) {
        TLObject request = (TLObject) args[0];
        RequestDelegate delegate = (RequestDelegate) args[1];
        requests.add(request);
        delegates.add(delegate);
        TLObject reply = answer(request);
        TLObject response = reply instanceof TLRPC.TL_error ? null : reply;
        TLRPC.TL_error error = reply instanceof TLRPC.TL_error e ? e : null;
        new Handler(Looper.getMainLooper()).postDelayed(() -> delegate.run(response, error), replyDelay);
        synchronized (this) {
            return ++lastToken;
        }
    }

    private static TLObject answer(TLObject request) {
        if (request instanceof TLRPC.TL_messages_search search) {
            if (failSearches > 0) {
                failSearches--;
                return new TLRPC.TL_error(500, "NETWORK_FAULT");
            }
            List<TLRPC.Message> found = find(search.peer, search.filter, search.q);
            if (found == null) return new TLRPC.TL_error(400, "PEER_ID_INVALID");
            // Newest first: start at the first message older than offset_id (0: the newest),
            // move by add_offset, take limit.
            int first = 0;
            if (search.offset_id != 0) {
                while (first < found.size() && found.get(first).id >= search.offset_id) first++;
            }
            int start = first + search.add_offset;
            int from = Math.max(start, 0);
            int to = Math.min(start + search.limit, found.size());
            TLRPC.messages_Messages result = new TLRPC.messages_Messages();
            if (from < to) result.messages.addAll(found.subList(from, to));
            result.offset_id_offset = from;
            return result;
        }
        if (request instanceof TLRPC.TL_messages_getSearchCounters counters) {
            List<TLRPC.Message> found = find(counters.peer, counters.filter, null);
            if (found == null) return new TLRPC.TL_error(400, "PEER_ID_INVALID");
            TLRPC.TL_messages_searchCounter result = new TLRPC.TL_messages_searchCounter();
            result.count = found.size();
            return result;
        }
        return new TLRPC.TL_error(400, "METHOD_UNKNOWN");
    }

    /** The peer's messages that pass the filter and hold the query, or null for an unknown peer. */
    private static List<TLRPC.Message> find(TLRPC.InputPeer peer, TLRPC.MessagesFilter filter, String query) {
        List<TLRPC.Message> chat = peer == null ? null : CHATS.get(peer.dialogId());
        if (chat == null) return null;
        List<TLRPC.Message> found = new ArrayList<>();
        for (TLRPC.Message message : chat) {
            if (filter != null && !filter.accepts(message)) continue;
            if (query != null && !query.isEmpty() && !message.message.contains(query)) continue;
            found.add(message);
        }
        return found;
    }
}
