package io.github.talviza.tgfastviewer.module;

import static io.github.talviza.tgfastviewer.module.Harness.call;
import static io.github.talviza.tgfastviewer.module.Harness.field;
import static io.github.talviza.tgfastviewer.module.Harness.hooks;
import static io.github.talviza.tgfastviewer.module.Harness.ids;
import static io.github.talviza.tgfastviewer.module.Harness.open;
import static io.github.talviza.tgfastviewer.module.Harness.searches;
import static io.github.talviza.tgfastviewer.module.Harness.tg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import appstub.App;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.api.XposedModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.PhotoViewer;

import java.util.List;

/** One test for each job, through the module as the framework stand-in loads it into the app. */
@RunWith(RobolectricTestRunner.class)
public class MediaAroundModuleTest {

    @Test
    public void loadHooksTheViewerAndNetworkOnlyForTheAppsPackage() throws Exception {
        // The resets App.start would do, done by hand so a foreign package can be announced before
        // the app's own.
        XposedFramework.reset();
        ConnectionsManager.reset();
        NotificationCenter.reset();
        XposedModule module = XposedFramework.load(getClass().getClassLoader());
        assertEquals(MediaAroundModule.class.getName(), module.getClass().getName());

        // A package other than App.PACKAGE must place no hook at all.
        XposedFramework.packageLoaded("org.example.other", App.loader(false), true);
        assertEquals(0, hooks(PhotoViewer.class, "didReceivedNotification") + hooks(ConnectionsManager.class, "sendRequest"));

        XposedFramework.packageLoaded(App.PACKAGE, App.loader(false), true);
        // Discovery runs on threads named with a "-discover" suffix; counting before they end
        // could miss their hooks.
        App.awaitDiscovery();
        // Exactly one hook each, not one per load.
        assertEquals(1, hooks(PhotoViewer.class, "didReceivedNotification"));
        assertEquals(1, hooks(ConnectionsManager.class, "sendRequest"));
    }

    @Test
    public void dexScanFindsTheControllers() throws Exception {
        // The AppClassLoader has a pathList whose dexFile lists the app's classes, so the
        // controllers are found and hooked during start, before any search.
        App.start(false);
        assertEquals(1, hooks(MediaDataController.class, "loadMedia"));
        assertEquals(1, hooks(MediaDataController.class, "processLoadedMedia"));
        // The controller type found is the stub MessagesController class itself.
        assertSame(MessagesController.class, field(tg(), "messagesControllerType"));
    }

    @Test
    public void stackWalkHooksOnTheFirstSearchAndTakesOverItsPage() throws Exception {
        // A plain loader has no pathList, so nothing can be scanned and loadMedia starts unhooked,
        // as the next line checks.
        App.start(true);
        assertEquals(0, hooks(MediaDataController.class, "loadMedia"));
        // A user chat of 100 photos, ids 1 to 100, newest first in the store.
        long dialogId = App.chat("user", 5, 100, false);

        PhotoViewer viewer = open(dialogId, 50);
        App.advance(10_000);

        // The hook appears only once the viewer's first search has gone out.
        assertEquals(1, hooks(MediaDataController.class, "loadMedia"));
        assertEquals(ids(70, 31), viewer.ids());
        // Position 20 is message 50's index: 70 sits at 0, 69 at 1, and so on down to 50 at 20.
        assertEquals(20, viewer.position());
    }

    @Test
    public void peersAreCapturedOffRequestsOrDerived() throws Exception {
        App.start(false);
        long user = App.chat("user", 5_000_000_005L, 10, false);
        long chat = App.chat("chat", 6, 10, false);
        long channel = App.chat("channel", 3_000_000_007L, 10, false);
        TLRPC.TL_messages_getSearchCounters counters = new TLRPC.TL_messages_getSearchCounters();
        counters.peer = ConnectionsManager.peerOf(user);
        counters.top_msg_id = 7;
        ConnectionsManager.getInstance(0).sendRequest(counters, (response, error) -> { });
        assertEquals(7, field(call(tg(), "peerFor", user, 0), "topMsgId"));

        TLRPC.TL_messages_search search = new TLRPC.TL_messages_search();
        search.peer = ConnectionsManager.peerOf(channel);
        search.top_msg_id = 9;
        ConnectionsManager.getInstance(0).sendRequest(search, (response, error) -> { });
        assertEquals(9, field(call(tg(), "peerFor", channel, 0), "topMsgId"));
        Object remembered = call(tg(), "peerFor", user, 0);
        assertSame(counters.peer, field(remembered, "inputPeer"));
        assertEquals(0, field(remembered, "topMsgId"));

        assertSame(ConnectionsManager.peerOf(chat), field(call(tg(), "peerFor", chat, 0), "inputPeer"));
    }

    @Test
    public void openingAMessageGivesTheWindowAroundIt() throws Exception {
        App.start(false);
        long dialogId = App.chat("user", 5, 100, false);

        PhotoViewer viewer = open(dialogId, 50);
        App.advance(10_000);

        assertEquals(ids(70, 31), viewer.ids());
        assertEquals(20, viewer.position());
        assertEquals("the window and the probe, no first page", List.of("50/-21/40", "0/0/1"), searches());
    }

    @Test
    public void counterShowsOnlyWhenTheWindowHoldsTheNewest() throws Exception {
        App.start(false);
        long dialogId = App.chat("user", 5, 100, false);

        PhotoViewer viewer = open(dialogId, 50);
        App.advance(10_000);
        // The window 70 to 31 lacks the newest id 100, so no counter is drawn.
        assertNull(viewer.drawCounter());
        assertEquals("the viewer's other views still draw", "photo 50", viewer.drawCaption());

        open(viewer, dialogId, 90);
        App.advance(10_000);
        // Around 90: id 89 is at index 11, minus 21 gives -10, clamped to 0, and the end is -10
        // plus 40, so 30 messages, 100 to 71, are returned.
        assertEquals(ids(100, 71), viewer.ids());
        // Message 90 sits at index 10 of the newest-first list, so it reads as 11 of the chat's
        // 100.
        assertEquals("11 of 100", viewer.drawCounter());
    }

    @Test
    public void failedOrSlowWindowFallsBackToTheFirstPage() throws Exception {
        App.start(false);
        long failing = App.chat("user", 5, 100, false);
        long slow = App.chat("user", 6, 100, false);
        List<Integer> firstPage = ids(100, 81);

        // Only the next search fails, which is the window; the fallback page after it succeeds.
        ConnectionsManager.failSearches = 1;
        PhotoViewer viewer = open(failing, 50);
        App.advance(10_000);
        // The fallback is the default first page, the 20 newest.
        assertEquals(firstPage, viewer.ids());

        // Count at 7 s, window sent; timeout at 13 s; window reply at 14 s; first page at 20 s.
        ConnectionsManager.replyDelay = 7_000;
        open(viewer, slow, 50);
        App.advance(14_500);
        // Past the timeout but before the first page arrives, only the opened message is shown.
        assertEquals(List.of(50), viewer.ids());
        App.advance(10_000);
        assertEquals(firstPage, viewer.ids());
    }

    @Test
    public void hotReloadRehooksOnceAndKeepsTheWindow() throws Exception {
        App.start(false);
        long dialogId = App.chat("user", 5, 100, false);
        PhotoViewer viewer = open(dialogId, 50);
        App.advance(10_000);

        // Loads a new module generation into the same process; tg() from here on reads that
        // generation's Tg.
        XposedFramework.hotReload();
        App.awaitDiscovery();
        assertNotNull(field(tg(), "loadMedia"));
        for (String name : new String[] {"loadMedia", "processLoadedMedia"}) {
            // Still one hook each, so the old generation's hooks do not stack with the new ones.
            assertEquals(name, 1, hooks(MediaDataController.class, name));
        }
        assertEquals(1, hooks(PhotoViewer.class, "didReceivedNotification"));
        assertEquals(1, hooks(ConnectionsManager.class, "sendRequest"));

        open(viewer, dialogId, 30);
        App.advance(10_000);
        // Around 30: id 29 is at index 71, minus 21 gives 50, id 50, and 40 from there are 50 to
        // 11.
        assertEquals(ids(50, 11), viewer.ids());
        assertEquals(1, hooks(PhotoViewer.CounterView.class, "onDraw"));
    }
}
