/*
 * Stand-in for the Telegram app: the media viewer. Opened on a message it holds that message
 * alone, asks for the dialog's media count and then for the first page, and on the page it asked
 * for holds the loaded messages and positions on the opened one. Its counter view draws "N of M",
 * its caption view the opened message's text.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import io.github.libxposed.api.XposedFramework;

import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewer implements NotificationCenter.NotificationCenterDelegate {

    private static final Method DID_RECEIVED_NOTIFICATION =
            XposedFramework.method(PhotoViewer.class, "didReceivedNotification", int.class, int.class, Object[].class);
    private static int lastClassGuid;

    private final int currentAccount;
    private final ArrayList<MessageObject> imagesArr = new ArrayList<>();
    private final CounterView countView;
    private final CaptionView captionView;
    private MessageObject opened;
    private long dialogId;
    private int mediaType;
    private long topicId;
    private String query;
    private int classGuid;
    private int requestIndex;
    private int totalCount;
    private int currentIndex = -1;

    public PhotoViewer(Context context, int account) {
        this.currentAccount = account;
        this.countView = new CounterView(context);
        this.captionView = new CaptionView(context);
        NotificationCenter.getInstance(account).addObserver(this);
    }

    /** Opens the viewer on a message of a dialog's media of the given type. */
    public void openPhoto(MessageObject message, int type, long topic, String search) {
        imagesArr.clear();
        imagesArr.add(message);
        opened = message;
        dialogId = message.messageOwner.dialog_id;
        mediaType = type;
        topicId = topic;
        query = search;
        classGuid = ++lastClassGuid;
        currentIndex = 0;
        countView.set(0, 1);
        countView.show(true, false);
        captionView.text = message.messageOwner.message;
        drawCounter();
        MessagesController.getInstance(currentAccount).getMediaCount(dialogId, topicId, mediaType, classGuid);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        XposedFramework.dispatch(DID_RECEIVED_NOTIFICATION, this, new Object[] {id, account, args}, this::receive);
    }

    private Object receive(Object[] call) {
        int id = (Integer) call[0];
        Object[] args = (Object[]) call[2];
        if (id == NotificationCenter.mediaCountDidLoad
                && (Long) args[0] == dialogId && (Integer) args[3] == classGuid) {
            totalCount = (Integer) args[2];
            MediaDataController.getInstance(currentAccount).loadMedia(dialogId, 20, 0, 0, mediaType, topicId, 1,
                    classGuid, ++requestIndex, null, query);
        } else if (id == NotificationCenter.mediaDidLoad
                && (Integer) args[3] == classGuid && (Integer) args[4] == requestIndex) {
            imagesArr.clear();
            for (Object message : (List<?>) args[2]) imagesArr.add((MessageObject) message);
            currentIndex = -1;
            for (int i = 0; i < imagesArr.size(); i++) {
                if (imagesArr.get(i).messageOwner.id == opened.messageOwner.id) currentIndex = i;
            }
            countView.set(currentIndex, totalCount, false);
            countView.show(currentIndex >= 0, false);
            drawCounter();
        }
        return null;
    }

    /** Ids of the messages the viewer holds, in order. */
    public List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (MessageObject message : imagesArr) ids.add(message.messageOwner.id);
        return ids;
    }

    /** Position of the opened message among those held, or -1. */
    public int position() {
        return currentIndex;
    }

    /** Draws the counter as a frame would; the text it drew, or null when it drew nothing. */
    public String drawCounter() {
        countView.drawn = null;
        countView.onDraw(new Canvas(Bitmap.createBitmap(160, 32, Bitmap.Config.ARGB_8888)));
        return countView.drawn;
    }

    /** Draws the caption as a frame would; the text it drew, or null when it drew nothing. */
    public String drawCaption() {
        captionView.drawn = null;
        captionView.onDraw(new Canvas(Bitmap.createBitmap(160, 32, Bitmap.Config.ARGB_8888)));
        return captionView.drawn;
    }

    public static class CaptionView extends View {
        private static final Method ON_DRAW = XposedFramework.method(CaptionView.class, "onDraw", Canvas.class);
        private final Paint paint = new Paint();
        private String text;
        private String drawn;

        public CaptionView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            XposedFramework.dispatch(ON_DRAW, this, new Object[] {canvas}, args -> {
                drawn = text;
                ((Canvas) args[0]).drawText(text, 0, 24, paint);
                return null;
            });
        }
    }

    public static class CounterView extends View {
        private static final Method ON_DRAW = XposedFramework.method(CounterView.class, "onDraw", Canvas.class);
        private final Paint paint = new Paint();
        private int current;
        private int total;
        private boolean shown;
        private String drawn;

        public CounterView(Context context) {
            super(context);
        }

        public void set(int index, int count) {
            set(index, count, true);
        }

        public void set(int index, int count, boolean animated) {
            current = index;
            total = count;
            invalidate();
        }

        public void show(boolean show, boolean animated) {
            shown = show;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            XposedFramework.dispatch(ON_DRAW, this, new Object[] {canvas}, args -> {
                if (shown) {
                    drawn = (current + 1) + " of " + total;
                    ((Canvas) args[0]).drawText(drawn, 0, 24, paint);
                }
                return null;
            });
        }
    }
}
