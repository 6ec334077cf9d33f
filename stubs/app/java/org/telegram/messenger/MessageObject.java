/*
 * Stand-in for the Telegram app: the wrapper the viewer holds for each message.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class MessageObject {

    public TLRPC.Message messageOwner;

    public MessageObject(TLRPC.Message message) {
        this.messageOwner = message;
    }
}
