/*
 * Stand-in for the Telegram app: the base of every request and reply object.
 */
package org.telegram.tgnet;

public class TLObject {
}
