/*
 * The start: a fresh app process with the module loaded, then a user opening the media viewer on
 * each given message of one chat. Settings (-D): messages, open, peer, query, delay, failSearches,
 * plainLoader, hotReload, secret. Run by the README's start command, not by plain mvn test.
 */
package appstub;

import io.github.libxposed.api.XposedFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.ui.PhotoViewer;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        App.start(Boolean.getBoolean("plainLoader"));
        long dialogId = App.chat(System.getProperty("peer", "user"), 777, Integer.getInteger("messages", 100),
                Boolean.getBoolean("secret"));
        long delay = Long.getLong("delay", 300);
        ConnectionsManager.replyDelay = delay;
        ConnectionsManager.failSearches = Integer.getInteger("failSearches", 0);
        if (Boolean.getBoolean("hotReload")) {
            XposedFramework.hotReload();
            App.awaitDiscovery();
        }
        PhotoViewer viewer = new PhotoViewer(RuntimeEnvironment.getApplication(), 0);
        for (String id : System.getProperty("open", "50,90").split(",")) {
            viewer.openPhoto(new MessageObject(ConnectionsManager.message(dialogId, Integer.parseInt(id.trim()))), 0, 0,
                    System.getProperty("query", ""));
            App.advance(10_000 + 4 * delay);
            String counter = viewer.drawCounter();
            System.out.println("opened " + id.trim() + ": ids=" + viewer.ids() + " position=" + viewer.position()
                    + " counter=" + (counter == null ? "hidden" : "\"" + counter + "\""));
        }
    }
}
