/*
 * Tests of the module's single rules: when a media load is turned into the around window, what
 * counts as an anchor, how peers map to dialog ids and media types to filters, and how an empty or
 * mistyped window falls back. Loads are called on the controller directly under a class guid of
 * the test's own, and window() judges each by the newest search in the server log. Private module
 * methods are reached through Harness.call on the running generation's Tg and Viewer classes.
 */
package io.github.talviza.tgfastviewer.module;

import static io.github.talviza.tgfastviewer.module.Harness.call;
import static io.github.talviza.tgfastviewer.module.Harness.ids;
import static io.github.talviza.tgfastviewer.module.Harness.searches;
import static io.github.talviza.tgfastviewer.module.Harness.moduleClass;
import static io.github.talviza.tgfastviewer.module.Harness.open;
import static io.github.talviza.tgfastviewer.module.Harness.tg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import appstub.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.PhotoViewer;

import java.util.List;

/** The rules the jobs rest on, related cases grouped. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Used both for the count notification and for the loads, so both carry the same guid.
     */
    private static final int OTHER_GUID = 99;

    /** A count notification the viewer did not ask for: it only leaves a pending anchor. */
    private static void anchor(long dialogId) {
        // Arguments in mediaCountDidLoad order: dialog id, topic id 0, count 100, class guid.
        NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.mediaCountDidLoad,
                dialogId, 0L, 100, OTHER_GUID);
    }

    /** Runs a load and tells whether it went out as the around window. */
    private static boolean window(long dialogId, int count, int maxId, Object tag, String query) {
        // Arguments: dialog, count, max_id, min_id 0, type 0 (photo and video), topic 0, fromCache
        // 1, guid, request index 1, tag, query.
        MediaDataController.getInstance(0).loadMedia(dialogId, count, maxId, 0, 0, 0, 1, OTHER_GUID, 1, tag, query);
        List<String> searches = searches();
        // The window's signature is add_offset -21 with limit 40; an unchanged load keeps
        // add_offset 0. An empty log would throw here.
        return searches.get(searches.size() - 1).endsWith("/-21/40");
    }

    private static boolean window(long dialogId) {
        // The shape of a first-page load: 20 from the newest, no tag, no query.
        return window(dialogId, 20, 0, null, "");
    }

    @Test
    public void loadsThatBailKeepTheOriginal() throws Exception {
        App.start(false);
        long chat = App.chat("user", 5, 100, false);
        long other = App.chat("user", 6, 100, false);
        long secret = App.chat("user", 7, 100, true);
        PhotoViewer viewer = open(chat, 50);
        anchor(chat);

        // Each differs from a first-page load in one way: another dialog than the open viewer's,
        // count 40, max_id 30, a tag, a query. None may become the window.
        assertTrue(!window(other) && !window(chat, 40, 0, null, "") && !window(chat, 20, 30, null, "")
                && !window(chat, 20, 0, new Object(), "") && !window(chat, 20, 0, null, "photo"));
        // One anchor lets one window through and is then used up, so the next load without a fresh
        // anchor stays as it was.
        assertTrue("the anchor outlived the bails", window(chat));
        assertTrue("no anchor", !window(chat));
        anchor(chat);
        assertTrue(window(chat));
        anchor(chat);
        assertTrue("third window within 2.5 s", !window(chat));

        // This chat's messages are TL_message_secret, which is what marks it as secret.
        open(viewer, secret, 50);
        anchor(secret);
        assertTrue("secret chat", !window(secret));

        open(viewer, other, 50);
        anchor(other);
        // Real time passes here, not the looper clock that App.advance moves.
        Thread.sleep(4_100);
        assertTrue("anchor older than 4 s", !window(other));
    }

    @Test
    public void anchorIsALoneMessageOfTheDialog() throws Exception {
        App.start(false);
        long chat = App.chat("user", 5, 100, false);
        long other = App.chat("user", 6, 100, false);
        PhotoViewer viewer = open(chat, 50);
        Class<?> viewerRules = moduleClass("Viewer");

        // findAnchor is static on the Viewer class, so the class is passed as target; right after
        // open the viewer holds only message 50.
        Object lone = call(viewerRules, "findAnchor", viewer, chat);
        assertEquals(50, ((org.telegram.messenger.MessageObject) lone).messageOwner.id);
        assertNull("another dialog", call(viewerRules, "findAnchor", viewer, other));
        App.advance(10_000);
        // After the advance the viewer holds the 40-message window, so no single message is left
        // to anchor on.
        assertNull("more than one message", call(viewerRules, "findAnchor", viewer, chat));
    }

    @Test
    public void peerKindsMapToDialogIds() throws Exception {
        App.start(false);
        TLRPC.InputPeerUser user = new TLRPC.InputPeerUser();
        user.user_id = 42;
        TLRPC.InputPeerChat chat = new TLRPC.InputPeerChat();
        chat.chat_id = 7;
        TLRPC.InputPeerChannel channel = new TLRPC.InputPeerChannel();
        channel.channel_id = 1234;

        // Users keep their id; basic chats and channels are negated; any other TLObject gives 0.
        assertEquals(42L, call(tg(), "dialogIdOfInputPeer", user));
        assertEquals(-7L, call(tg(), "dialogIdOfInputPeer", chat));
        assertEquals(-1234L, call(tg(), "dialogIdOfInputPeer", channel));
        assertEquals(0L, call(tg(), "dialogIdOfInputPeer", new TLObject()));
    }

    @Test
    public void filterOutOfRangeIsNull() throws Exception {
        App.start(false);
        assertNull(call(tg(), "filterFor", -1));
        assertNull(call(tg(), "filterFor", 9));
        assertSame(TLRPC.TL_inputMessagesFilterPoll.class, call(tg(), "filterFor", 8).getClass());
    }

    @Test
    public void emptyOrMistypedWindowFallsBack() throws Exception {
        App.start(false);
        long documents = App.chat("user", 5, 100, false);
        // Every message of this chat is given media "document", so the searches find nothing, as
        // the empty viewer shows.
        for (int id = 1; id <= 100; id++) ConnectionsManager.message(documents, id).media = "document";
        long photos = App.chat("user", 6, 100, false);

        PhotoViewer viewer = open(documents, 50);
        App.advance(10_000);
        assertEquals(List.of(), viewer.ids());
        // After the empty window the viewer's own 20-message first page goes out, not a second
        // window.
        assertEquals("the empty window, then the fallback", List.of("50/-21/40", "0/0/20"), searches());

        ConnectionsManager.replyDelay = 1_000;
        open(viewer, photos, 50);
        App.advance(1_000);
        assertEquals(List.of("50/-21/40", "0/0/20", "50/-21/40"), searches());
        int last = ConnectionsManager.requests.size() - 1;
        // The newest logged request's delegate is handed a search counter, a reply of the wrong
        // type for a search.
        ConnectionsManager.delegates.get(last).run(new TLRPC.TL_messages_searchCounter(), null);
        App.advance(10_000);
        // The mistyped reply leads to the same fallback, the 20 newest.
        assertEquals(ids(100, 81), viewer.ids());
    }
}
