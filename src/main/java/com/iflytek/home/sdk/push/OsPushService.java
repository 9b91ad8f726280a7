/*
 * Keeps push socket subscriptions open for an Android app and passes their events on to listeners.
 * Each subscription is a SocketKeeper with a type and an id: ALIAS is for a device's media state
 * and ACCOUNT is for a user's device state. The subscribe methods create a keeper, add it to
 * socketKeepers, attach socketListener and connect. socketListener routes open, message, close and
 * failure events by type to the protected on* methods, which call every registered
 * SubscribeCallback. Unsubscribing disconnects keepers on background threads, only the listener
 * removes them from the set, and onDestroy drops all callbacks before disconnecting every keeper.
 */
package com.iflytek.home.sdk.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.home.sdk.IFlyHome;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.SocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public class OsPushService extends Service {
    private static final String TAG = "OsPushService";
    public static final Companion Companion = new Companion();
    /**
     * Shared by every SocketKeeper that the subscribe methods create.
     */
    private final OkHttpClient client;
    /**
     * Registered listeners. The LinkedHashSet notifies them in insertion order and ignores a
     * second add of the same callback, so each callback hears an event once.
     */
    private final Set<SubscribeCallback> callbacks = new LinkedHashSet();
    // Dispatches socket events by keeper type: "ALIAS" = device media state, "ACCOUNT" = user device state
    private final SocketKeeper.SocketListener socketListener = new SocketKeeper.SocketListener() {
        @Override
        public void onOpen(SocketKeeper keeper, Response response) {
            Intrinsics.checkNotNullParameter(keeper, "keeper");
            Intrinsics.checkNotNullParameter(response, "response");
            super.onOpen(keeper, response);
            String type = keeper.getType();
            int hashCode = type.hashCode();
            // The hash comparison only narrows the choice; the equals call that follows decides
            // the branch. A type other than ALIAS or ACCOUNT falls through with no action, and a
            // successful open reports the keeper's id as subscribed.
            if (hashCode != -459336179) {
                if (hashCode == 62365232) {
                    if (type.equals("ALIAS")) {
                        OsPushService.this.onDeviceMediaStateSubscribed(keeper.getDeviceId());
                    }
                }
            } else if (type.equals("ACCOUNT")) {
                OsPushService.this.onUserDeviceStateSubscribed(keeper.getDeviceId());
            }
        }

        @Override
        public void onFailure(SocketKeeper keeper, Throwable t, Response response) {
            Intrinsics.checkNotNullParameter(keeper, "keeper");
            Intrinsics.checkNotNullParameter(t, "t");
            super.onFailure(keeper, t, response);
            String type;
            OsPushService.SubscribeType subscribeType;
            // A keeper still in socketKeepers counts as a live subscription that dropped: it is
            // removed and reported as unsubscribed, so a later onClosed for it finds nothing to
            // do. A keeper no longer in the set is reported through onConnectFailed instead.
            if (OsPushService.this.socketKeepers.contains(keeper)) {
                OsPushService.this.socketKeepers.remove(keeper);
                type = keeper.getType();
                int hashCode = type.hashCode();
                if (hashCode != -459336179) {
                    if (hashCode == 62365232) {
                        if (type.equals("ALIAS")) {
                            OsPushService.this.onDeviceMediaStateUnsubscribed(keeper.getDeviceId());
                        }
                    }
                } else if (type.equals("ACCOUNT")) {
                    OsPushService.this.onUserDeviceStateUnsubscribed(keeper.getDeviceId());
                }
            } else {
                type = keeper.getType();
                int hashCode2 = type.hashCode();
                if (hashCode2 != -459336179) {
                    // Unknown types return here without notifying anyone; only ALIAS and ACCOUNT
                    // reach the failure report.
                    if (hashCode2 != 62365232 || !type.equals("ALIAS")) {
                        return;
                    }
                } else if (!type.equals("ACCOUNT")) {
                    return;
                }
                OsPushService osPushService = OsPushService.this;
                // ALIAS maps to DeviceMediaState, and anything else maps to UserDeviceState, which
                // here can only be ACCOUNT. The keeper's id becomes the data argument.
                if (Intrinsics.areEqual(keeper.getType(), "ALIAS")) {
                    subscribeType = OsPushService.SubscribeType.DeviceMediaState;
                } else {
                    subscribeType = OsPushService.SubscribeType.UserDeviceState;
                }
                osPushService.onConnectFailed(subscribeType, keeper.getDeviceId(), t);
            }
        }

        @Override
        public void onMessage(SocketKeeper keeper, String text) {
            Intrinsics.checkNotNullParameter(keeper, "keeper");
            Intrinsics.checkNotNullParameter(text, "text");
            super.onMessage(keeper, text);
            String type = keeper.getType();
            int hashCode = type.hashCode();
            // Incoming text goes to onMediaStateMessage for ALIAS keepers and to
            // onDeviceStateMessage for ACCOUNT keepers. The keeper's id is the first argument, and
            // the text is forwarded without parsing.
            if (hashCode != -459336179) {
                if (hashCode == 62365232) {
                    if (type.equals("ALIAS")) {
                        OsPushService.this.onMediaStateMessage(keeper.getDeviceId(), text);
                    }
                }
            } else if (type.equals("ACCOUNT")) {
                OsPushService.this.onDeviceStateMessage(keeper.getDeviceId(), text);
            }
        }

        @Override
        public void onClosed(SocketKeeper keeper, int code, String reason) {
            Intrinsics.checkNotNullParameter(keeper, "keeper");
            Intrinsics.checkNotNullParameter(reason, "reason");
            super.onClosed(keeper, code, reason);
            // Only the first close or failure for a keeper is reported as an unsubscribe, because
            // the keeper is removed from the set at that point; a repeated event for the same
            // keeper is ignored.
            if (OsPushService.this.socketKeepers.contains(keeper)) {
                OsPushService.this.socketKeepers.remove(keeper);
                String type = keeper.getType();
                int hashCode = type.hashCode();
                if (hashCode != -459336179) {
                    if (hashCode == 62365232) {
                        if (type.equals("ALIAS")) {
                            OsPushService.this.onDeviceMediaStateUnsubscribed(keeper.getDeviceId());
                        }
                    }
                } else if (type.equals("ACCOUNT")) {
                    OsPushService.this.onUserDeviceStateUnsubscribed(keeper.getDeviceId());
                }
            }
        }
    };
    /**
     * Live keepers in insertion order. The subscribe methods add entries before calling connect,
     * and only the listener's onFailure and onClosed remove them. The set can therefore still hold
     * a keeper whose disconnect was requested but has not yet been reported.
     */
    private final Set<SocketKeeper> socketKeepers = new LinkedHashSet();

    /**
     * The default methods do nothing beyond rejecting null arguments, so a subclass overrides only
     * the events it needs. For user device state events, the id passed is the user id the
     * subscription was made with.
     */
    public static class SubscribeCallback {
        public void onConnectFailed(SubscribeType type, String data, Throwable t) {
            Intrinsics.checkNotNullParameter(type, "type");
            Intrinsics.checkNotNullParameter(data, "data");
            Intrinsics.checkNotNullParameter(t, "t");
        }

        public void onDeviceMediaStateSubscribed(String deviceId) {
            Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        }

        public void onDeviceMediaStateUnsubscribed(String deviceId) {
            Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        }

        public void onDeviceStateMessage(String userId, String message) {
            Intrinsics.checkNotNullParameter(userId, "userId");
            Intrinsics.checkNotNullParameter(message, "message");
        }

        public void onUserDeviceStateUnsubscribed(String userId) {
            Intrinsics.checkNotNullParameter(userId, "userId");
        }

        public void onUserDeviceStateSubscribed(String userId) {
            Intrinsics.checkNotNullParameter(userId, "userId");
        }

        public void onMediaStateMessage(String deviceId, String message) {
            Intrinsics.checkNotNullParameter(deviceId, "deviceId");
            Intrinsics.checkNotNullParameter(message, "message");
        }
    }

    /**
     * Holds no state; its private constructor allows only the single Companion instance declared
     * above.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Used only when reporting connect failures, to tell listeners which kind of subscription
     * failed.
     */
    public enum SubscribeType {
        UserDeviceState,
        DeviceMediaState
    }

    /**
     * Adding a callback that is already present has no effect. A callback receives only events
     * raised after it is added.
     */
    public final void addSubscribeCallback(SubscribeCallback callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.callbacks.add(callback);
    }

    /**
     * Returning null gives binding clients no interface to this service.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void onConnectFailed(SubscribeType type, String data, Throwable t) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(t, "t");
        // Each callback runs in its own try block, so an exception from one is printed and the
        // rest are still notified. Every dispatch method below follows the same pattern.
        for (SubscribeCallback callback : this.callbacks) {
            try {
                callback.onConnectFailed(type, data, t);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Callbacks are cleared before the keepers are disconnected, so any unsubscribe or failure
        // events raised during teardown reach no listener.
        this.callbacks.clear();
        // iterate over a copy, disconnecting may remove keepers from the set
        for (SocketKeeper keeper : (List<SocketKeeper>) CollectionsKt.toList(this.socketKeepers)) {
            keeper.disconnect();
        }
    }

    protected void onDeviceMediaStateSubscribed(String deviceId) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        for (SubscribeCallback callback : this.callbacks) {
            try {
                callback.onDeviceMediaStateSubscribed(deviceId);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    protected void onDeviceMediaStateUnsubscribed(String deviceId) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        for (SubscribeCallback callback : this.callbacks) {
            try {
                callback.onDeviceMediaStateUnsubscribed(deviceId);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    protected void onDeviceStateMessage(String userId, String message) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(message, "message");
        for (SubscribeCallback callback : this.callbacks) {
            try {
                callback.onDeviceStateMessage(userId, message);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    protected void onUserDeviceStateSubscribed(String userId) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        for (SubscribeCallback callback : this.callbacks) {
            try {
                callback.onUserDeviceStateSubscribed(userId);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    protected void onUserDeviceStateUnsubscribed(String userId) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        for (SubscribeCallback callback : this.callbacks) {
            try {
                callback.onUserDeviceStateUnsubscribed(userId);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    protected void onMediaStateMessage(String deviceId, String message) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(message, "message");
        for (SubscribeCallback callback : this.callbacks) {
            try {
                callback.onMediaStateMessage(deviceId, message);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public final void removeSubscribeCallback(SubscribeCallback callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.callbacks.remove(callback);
    }

    /**
     * Returns 0 when IFlyHome is not ready, -3 when it has no token, -2 when a keeper already
     * holds the id, and 1 after a new connection has been started. A result of 1 means only that
     * connect was called, not that the socket is open; onDeviceMediaStateSubscribed reports the
     * open later.
     */
    public final int subscribeDeviceMediaState(String deviceId) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        if (!IFlyHome.INSTANCE.isReady()) {
            return 0;
        }
        String type = "ALIAS";
        if (TextUtils.isEmpty(IFlyHome.INSTANCE.getToken())) {
            return -3;
        }
        boolean notSubscribed = true;
        // The duplicate check compares ids only, not types. An id already subscribed as a user
        // therefore blocks a media state subscription for the same id and yields -2.
        for (SocketKeeper keeper : this.socketKeepers) {
            if (Intrinsics.areEqual(keeper.getDeviceId(), deviceId)) {
                notSubscribed = false;
                break;
            }
        }
        if (notSubscribed) {
            OkHttpClient f = this.client;
            Intrinsics.checkNotNullExpressionValue(f, "client");
            SocketKeeper keeper = new SocketKeeper(f, type, deviceId);
            keeper.setSocketListener(this.socketListener);
            // The keeper joins the set before connect, so the listener treats it as live from its
            // first event. A second subscribe call for the same id also returns -2 while the
            // connection is still pending.
            this.socketKeepers.add(keeper);
            keeper.connect();
            return 1;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("device media state had been subscribe: ");
        stringBuilder.append(deviceId);
        stringBuilder.append(". 指定的设备已经在订阅中");
        // Logged at debug level, while the user state variant logs at error level at the same
        // point.
        Log.d("OsPushService", stringBuilder.toString());
        return -2;
    }

    public final List<String> getSubscribedMediaStateDevices() {
        // Keeps only ALIAS keepers and returns their ids as a new list in insertion order. For
        // keepers ALIAS d1, ACCOUNT u1 and ALIAS d2, the result is [d1, d2]. Callers get a copy,
        // so changing it leaves the subscriptions untouched.
        Iterable iterable = this.socketKeepers;
        Collection arrayList = new ArrayList();
        for (Object next : iterable) {
            if (Intrinsics.areEqual(((SocketKeeper) next).getType(), "ALIAS")) {
                arrayList.add(next);
            }
        }
        Iterable<SocketKeeper> iterable2 = (List) arrayList;
        Collection arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable2, 10));
        for (SocketKeeper keeper : iterable2) {
            arrayList2.add(keeper.getDeviceId());
        }
        return CollectionsKt.toList((List) arrayList2);
    }

    public final List<String> getSubscribedDeviceStateUsers() {
        // Same as the media state list but for ACCOUNT keepers, so the example above returns [u1].
        Iterable iterable = this.socketKeepers;
        Collection arrayList = new ArrayList();
        for (Object next : iterable) {
            if (Intrinsics.areEqual(((SocketKeeper) next).getType(), "ACCOUNT")) {
                arrayList.add(next);
            }
        }
        Iterable<SocketKeeper> iterable2 = (List) arrayList;
        Collection arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable2, 10));
        for (SocketKeeper keeper : iterable2) {
            arrayList2.add(keeper.getDeviceId());
        }
        return CollectionsKt.toList((List) arrayList2);
    }

    /**
     * Same result codes and flow as subscribeDeviceMediaState, but creates an ACCOUNT keeper keyed
     * by the user id. Its open is reported through onUserDeviceStateSubscribed.
     */
    public final int subscribeUserDeviceState(String userId) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        if (!IFlyHome.INSTANCE.isReady()) {
            return 0;
        }
        String type = "ACCOUNT";
        if (TextUtils.isEmpty(IFlyHome.INSTANCE.getToken())) {
            return -3;
        }
        boolean notSubscribed = true;
        for (SocketKeeper keeper : this.socketKeepers) {
            if (Intrinsics.areEqual(keeper.getDeviceId(), userId)) {
                notSubscribed = false;
                break;
            }
        }
        if (notSubscribed) {
            OkHttpClient f = this.client;
            Intrinsics.checkNotNullExpressionValue(f, "client");
            SocketKeeper keeper = new SocketKeeper(f, type, userId);
            keeper.setSocketListener(this.socketListener);
            this.socketKeepers.add(keeper);
            keeper.connect();
            return 1;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("user device state had been subscribed: ");
        stringBuilder.append(userId);
        stringBuilder.append(". 指定的用户已经在订阅中");
        Log.e("OsPushService", stringBuilder.toString());
        return -2;
    }

    public final int unsubscribeDeviceMediaState(String deviceId) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        if (!IFlyHome.INSTANCE.isReady()) {
            return 0;
        }
        if (TextUtils.isEmpty(IFlyHome.INSTANCE.getToken())) {
            return -3;
        }
        // Returns -2 when no ALIAS keeper holds this id, which includes an id subscribed only as a
        // user.
        if (!getSubscribedMediaStateDevices().contains(deviceId)) {
            return -2;
        }
        Iterable iterable = this.socketKeepers;
        Collection arrayList = new ArrayList();
        for (Object next : iterable) {
            SocketKeeper socketKeeper = (SocketKeeper) next;
            if (Intrinsics.areEqual(socketKeeper.getType(), "ALIAS")
                    && Intrinsics.areEqual(socketKeeper.getDeviceId(), deviceId)) {
                arrayList.add(next);
            }
        }
        Iterable<SocketKeeper> iterable2 = (List) arrayList;
        Collection arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable2, 10));
        // Each matching keeper is disconnected on its own new thread, so this method returns 1
        // without waiting. The keeper leaves socketKeepers, and onDeviceMediaStateUnsubscribed
        // fires, only when the listener later gets its close or failure.
        for (final SocketKeeper socketKeeper2 : iterable2) {
            new Thread(new Runnable() {
                public final void run() {
                    socketKeeper2.disconnect();
                }
            }).start();
            arrayList2.add(Unit.INSTANCE);
        }
        return 1;
    }

    public final int unsubscribeUserDeviceState(final String userId) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        if (!IFlyHome.INSTANCE.isReady()) {
            return 0;
        }
        if (TextUtils.isEmpty(IFlyHome.INSTANCE.getToken())) {
            return -3;
        }
        // Mirrors unsubscribeDeviceMediaState for ACCOUNT keepers. It returns -2 when the id is
        // not subscribed as a user; otherwise it disconnects the matching keepers on background
        // threads and returns 1 at once.
        if (!getSubscribedDeviceStateUsers().contains(userId)) {
            return -2;
        }
        Iterable iterable = this.socketKeepers;
        Collection arrayList = new ArrayList();
        for (Object next : iterable) {
            SocketKeeper socketKeeper = (SocketKeeper) next;
            if (Intrinsics.areEqual(socketKeeper.getType(), "ACCOUNT")
                    && Intrinsics.areEqual(socketKeeper.getDeviceId(), userId)) {
                arrayList.add(next);
            }
        }
        Iterable<SocketKeeper> iterable2 = (List) arrayList;
        Collection arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable2, 10));
        for (final SocketKeeper socketKeeper2 : iterable2) {
            new Thread(new Runnable() {
                public final void run() {
                    socketKeeper2.disconnect();
                }
            }).start();
            arrayList2.add(Unit.INSTANCE);
        }
        return 1;
    }

    public OsPushService() {
        // Sets the platform default socket factory explicitly and leaves every other builder
        // setting at its default. The client is built once per service instance.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.socketFactory(SocketFactory.getDefault());
        this.client = builder.build();
    }
}
