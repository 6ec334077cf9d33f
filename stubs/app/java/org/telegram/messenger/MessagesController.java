/*
 * Stand-in for the Telegram app: the per-account controller that knows each dialog's peer and
 * asks the server for a dialog's media count.
 */
package org.telegram.messenger;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessagesController {

    private static final Map<Integer, MessagesController> INSTANCES = new ConcurrentHashMap<>();

    private final int currentAccount;

    private MessagesController(int account) {
        this.currentAccount = account;
    }

    public static MessagesController getInstance(int account) {
        return INSTANCES.computeIfAbsent(account, MessagesController::new);
    }

    public TLRPC.InputPeer getInputPeer(long dialogId) {
        return ConnectionsManager.peerOf(dialogId);
    }

    /** Asks for the number of the dialog's media of the type and posts it as mediaCountDidLoad. */
    public void getMediaCount(long dialogId, long topicId, int type, int classGuid) {
        TLRPC.TL_messages_getSearchCounters request = new TLRPC.TL_messages_getSearchCounters();
        request.peer = getInputPeer(dialogId);
        request.filter = MediaDataController.filterOf(type);
        ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> {
            if (response instanceof TLRPC.TL_messages_searchCounter counter) {
                NotificationCenter.getInstance(currentAccount).postNotificationName(
                        NotificationCenter.mediaCountDidLoad, dialogId, topicId, counter.count, classGuid);
            }
        });
    }
}
