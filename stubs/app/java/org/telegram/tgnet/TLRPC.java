/*
 * Stand-in for the Telegram app: the request, reply and message types that the module binds,
 * with the fields it reads and writes.
 */
package org.telegram.tgnet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TLRPC {

    /**
     * Here media is a kind string, while the Telegram app's Message carries a MessageMedia object
     * in that field.
     */
    public static class Message extends TLObject {
        public int id;
        public long dialog_id;
        public String message = "";
        /** Media kind: photo, video, document, voice, round, url, music, gif or poll. */
        public String media = "photo";
    }

    public static class TL_message_secret extends Message {
    }

    /**
     * InputPeer in the Telegram app declares no dialogId method; this stub adds one so each peer
     * maps straight to a dialog id.
     */
    public abstract static class InputPeer extends TLObject {
        /** The dialog the peer names: users positive, chats and channels negative. */
        public abstract long dialogId();
    }

    public static class InputPeerUser extends InputPeer {
        public long user_id;

        @Override
        public long dialogId() {
            return user_id;
        }
    }

    public static class InputPeerChat extends InputPeer {
        public long chat_id;

        @Override
        public long dialogId() {
            return -chat_id;
        }
    }

    public static class InputPeerChannel extends InputPeer {
        public long channel_id;

        @Override
        public long dialogId() {
            return -channel_id;
        }
    }

    /** A media filter of searches: the media kinds it lets through. */
    public abstract static class MessagesFilter extends TLObject {
        private final List<String> kinds;

        MessagesFilter(String... kinds) {
            this.kinds = Arrays.asList(kinds);
        }

        /**
         * Matching by media kind happens here in the stub; in the Telegram app a messages filter
         * is only a search parameter sent to the server, with no accepts method and no list of
         * kinds.
         */
        public boolean accepts(Message message) {
            return kinds.contains(message.media);
        }
    }

    public static class TL_inputMessagesFilterPhotoVideo extends MessagesFilter {
        public TL_inputMessagesFilterPhotoVideo() {
            super("photo", "video");
        }
    }

    public static class TL_inputMessagesFilterDocument extends MessagesFilter {
        public TL_inputMessagesFilterDocument() {
            super("document");
        }
    }

    public static class TL_inputMessagesFilterRoundVoice extends MessagesFilter {
        public TL_inputMessagesFilterRoundVoice() {
            super("round", "voice");
        }
    }

    public static class TL_inputMessagesFilterUrl extends MessagesFilter {
        public TL_inputMessagesFilterUrl() {
            super("url");
        }
    }

    public static class TL_inputMessagesFilterMusic extends MessagesFilter {
        public TL_inputMessagesFilterMusic() {
            super("music");
        }
    }

    public static class TL_inputMessagesFilterGif extends MessagesFilter {
        public TL_inputMessagesFilterGif() {
            super("gif");
        }
    }

    public static class TL_inputMessagesFilterPhotos extends MessagesFilter {
        public TL_inputMessagesFilterPhotos() {
            super("photo");
        }
    }

    public static class TL_inputMessagesFilterVideo extends MessagesFilter {
        public TL_inputMessagesFilterVideo() {
            super("video");
        }
    }

    public static class TL_inputMessagesFilterPoll extends MessagesFilter {
        public TL_inputMessagesFilterPoll() {
            super("poll");
        }
    }

    public static class messages_Messages extends TLObject {
        public ArrayList<Message> messages = new ArrayList<>();
        public int flags;
        public int offset_id_offset;
    }

    public static class TL_messages_search extends TLObject {
        public InputPeer peer;
        public MessagesFilter filter;
        public String q = "";
        public int limit;
        public int offset_id;
        public int add_offset;
        public int top_msg_id;
        public InputPeer saved_peer_id;
        public int flags;
    }

    public static class TL_messages_getSearchCounters extends TLObject {
        public InputPeer peer;
        public MessagesFilter filter;
        public int top_msg_id;
        public InputPeer saved_peer_id;
        public int flags;
    }

    public static class TL_messages_searchCounter extends TLObject {
        public int count;
    }

    public static class TL_error extends TLObject {
        public int code;
        public String text;

        public TL_error(int code, String text) {
            this.code = code;
            this.text = text;
        }
    }
}
