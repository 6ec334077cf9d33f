/*
 * Stand-in for the Telegram app: hands notifications to the observers of one account.
 */
package org.telegram.messenger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationCenter {

    /** Args: dialog id, count, loaded MessageObjects, class guid, request index, media type. */
    public static final int mediaDidLoad = 1;
    /** Args: dialog id, topic id, count, class guid. */
    public static final int mediaCountDidLoad = 2;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    private static final Map<Integer, NotificationCenter> INSTANCES = new ConcurrentHashMap<>();

    private final int currentAccount;
    private final List<NotificationCenterDelegate> observers = new CopyOnWriteArrayList<>();

    private NotificationCenter(int account) {
        this.currentAccount = account;
    }

    public static NotificationCenter getInstance(int account) {
        return INSTANCES.computeIfAbsent(account, NotificationCenter::new);
    }

    /** Drops every account's observers. */
    public static void reset() {
        INSTANCES.clear();
    }

    public void addObserver(NotificationCenterDelegate observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    public void postNotificationName(int id, Object... args) {
        for (NotificationCenterDelegate observer : observers) {
            observer.didReceivedNotification(id, currentAccount, args);
        }
    }
}
