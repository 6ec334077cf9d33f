/*
 * Stand-in for the Telegram app: the per-account media controller. loadMedia asks the server for
 * one page of a dialog's media and processLoadedMedia hands the page to the viewer.
 */
package org.telegram.messenger;

import io.github.libxposed.api.XposedFramework;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaDataController {

    private static final Method LOAD_MEDIA = XposedFramework.method(MediaDataController.class, "loadMedia",
            long.class, int.class, int.class, int.class, int.class, long.class, int.class, int.class, int.class,
            Object.class, String.class);
    private static final Method PROCESS_LOADED_MEDIA = XposedFramework.method(MediaDataController.class,
            "processLoadedMedia", TLRPC.messages_Messages.class, long.class, int.class, int.class, int.class,
            int.class, long.class, int.class, int.class, boolean.class, boolean.class, int.class);
    private static final Map<Integer, MediaDataController> INSTANCES = new ConcurrentHashMap<>();

    private final int currentAccount;

    private MediaDataController(int account) {
        this.currentAccount = account;
    }

    public static MediaDataController getInstance(int account) {
        return INSTANCES.computeIfAbsent(account, MediaDataController::new);
    }

    /** The search filter of a media type; types follow the order of the filter classes. */
    static TLRPC.MessagesFilter filterOf(int type) {
        switch (type) {
            case 0: return new TLRPC.TL_inputMessagesFilterPhotoVideo();
            case 1: return new TLRPC.TL_inputMessagesFilterDocument();
            case 2: return new TLRPC.TL_inputMessagesFilterRoundVoice();
            case 3: return new TLRPC.TL_inputMessagesFilterUrl();
            case 4: return new TLRPC.TL_inputMessagesFilterMusic();
            case 5: return new TLRPC.TL_inputMessagesFilterGif();
            case 6: return new TLRPC.TL_inputMessagesFilterPhotos();
            case 7: return new TLRPC.TL_inputMessagesFilterVideo();
            case 8: return new TLRPC.TL_inputMessagesFilterPoll();
            default: return null;
        }
    }

    /** Asks for count media of the dialog older than max_id (0: from the newest). */
    public void loadMedia(long dialogId, int count, int max_id, int min_id, int type, long topicId, int fromCache,
            int classGuid, int requestIndex, Object tag, String query) {
        XposedFramework.dispatch(LOAD_MEDIA, this, new Object[] {dialogId, count, max_id, min_id, type, topicId,
                fromCache, classGuid, requestIndex, tag, query}, this::load);
    }

    /**
     * Every call goes to the server search, leaving min_id, topicId, fromCache and classGuid
     * unused; the app's own controller can read a page from its local storage instead when
     * fromCache is set.
     */
    private Object load(Object[] a) {
        TLRPC.TL_messages_search request = new TLRPC.TL_messages_search();
        request.peer = MessagesController.getInstance(currentAccount).getInputPeer((Long) a[0]);
        request.filter = filterOf((Integer) a[4]);
        request.q = a[10] == null ? "" : (String) a[10];
        request.limit = (Integer) a[1];
        request.offset_id = (Integer) a[2];
        ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> {
            if (response instanceof TLRPC.messages_Messages result) loaded(result, a);
        });
        return null;
    }

    private void loaded(TLRPC.messages_Messages result, Object[] a) {
        long dialogId = (Long) a[0];
        processLoadedMedia(result, dialogId, (Integer) a[1], (Integer) a[2], (Integer) a[3], (Integer) a[4],
                (Long) a[5], (Integer) a[6], (Integer) a[7], dialogId < 0, result.messages.isEmpty(), (Integer) a[8]);
    }

    public void processLoadedMedia(TLRPC.messages_Messages res, long dialogId, int count, int max_id, int min_id,
            int type, long topicId, int fromCache, int classGuid, boolean isChannel, boolean topReached,
            int requestIndex) {
        XposedFramework.dispatch(PROCESS_LOADED_MEDIA, this, new Object[] {res, dialogId, count, max_id, min_id, type,
                topicId, fromCache, classGuid, isChannel, topReached, requestIndex}, this::process);
    }

    private Object process(Object[] a) {
        ArrayList<MessageObject> objects = new ArrayList<>();
        for (TLRPC.Message message : ((TLRPC.messages_Messages) a[0]).messages) {
            objects.add(new MessageObject(message));
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.mediaDidLoad,
                a[1], a[2], objects, a[8], a[11], a[5]);
        return null;
    }
}
