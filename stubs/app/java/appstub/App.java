/*
 * Stand-in for the Telegram app: its process start and its data. start does the framework's part
 * of a fresh process (loads the module from java_init.list, tells it the app's package has loaded,
 * waits for discovery); chat fills the server's store.
 */
package appstub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.api.XposedModule;

import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class App {

    public static final String PACKAGE = "org.telegram.messenger";

    private App() {
    }

    /** A fresh process with the module loaded; a plain loader has no pathList to scan. */
    public static XposedModule start(boolean plainLoader) throws Exception {
        XposedFramework.reset();
        ConnectionsManager.reset();
        NotificationCenter.reset();
        XposedModule module = XposedFramework.load(App.class.getClassLoader());
        XposedFramework.packageLoaded(PACKAGE, loader(plainLoader), true);
        awaitDiscovery();
        return module;
    }

    public static ClassLoader loader(boolean plain) {
        ClassLoader parent = App.class.getClassLoader();
        return plain ? new ClassLoader(parent) { } : new AppClassLoader(parent);
    }

    /** Waits for the module's discovery threads to end. */
    public static void awaitDiscovery() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().endsWith("-discover")) thread.join(10_000);
        }
    }

    /** Adds a chat of count photos with ids 1 to count and gives its dialog id. */
    public static long chat(String kind, long id, int count, boolean secret) {
        TLRPC.InputPeer peer;
        if (kind.equals("chat")) {
            TLRPC.InputPeerChat chat = new TLRPC.InputPeerChat();
            chat.chat_id = id;
            peer = chat;
        } else if (kind.equals("channel")) {
            TLRPC.InputPeerChannel channel = new TLRPC.InputPeerChannel();
            channel.channel_id = id;
            peer = channel;
        } else {
            TLRPC.InputPeerUser user = new TLRPC.InputPeerUser();
            user.user_id = id;
            peer = user;
        }
        List<TLRPC.Message> messages = new ArrayList<>();
        for (int i = count; i >= 1; i--) {
            TLRPC.Message message = secret ? new TLRPC.TL_message_secret() : new TLRPC.Message();
            message.id = i;
            message.dialog_id = peer.dialogId();
            message.message = "photo " + i;
            messages.add(message);
        }
        ConnectionsManager.addChat(peer, messages);
        return peer.dialogId();
    }

    /** Advances the main looper's clock, running what falls due. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
