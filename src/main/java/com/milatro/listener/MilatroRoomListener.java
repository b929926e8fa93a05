/*
 * Callbacks come in groups: room state, streams appearing and leaving, and publish, unpublish,
 * subscribe and unsubscribe, each with a success method and an error method that carries a
 * MilatroError.
 */
package com.milatro.listener;

import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.exception.MilatroError;

/**
 * Hears what happens in a conference room. The boolean of the publish and subscribe callbacks is
 * true when the stream was published or subscribed before (a repeat after reconnecting).
 */
public interface MilatroRoomListener {
    void onRoomConnected(MilatroRoom room);

    void onRoomDisconnected(MilatroRoom room);

    void onRoomError(MilatroRoom room, MilatroError error);

    void onStreamAdded(MilatroStream stream);

    void onStreamRemoved(MilatroStream stream);

    void onStreamPublished(MilatroStream stream, boolean again);

    /**
     * The error methods of publish and subscribe take the same repeat flag as their success
     * methods, while the unpublish and unsubscribe pairs take none.
     */
    void onStreamPublishError(MilatroStream stream, MilatroError error, boolean again);

    void onStreamUnPublished(MilatroStream stream);

    void onStreamUnPublishError(MilatroStream stream, MilatroError error);

    void onStreamSubscribed(MilatroStream stream, boolean again);

    void onStreamSubscribeError(MilatroStream stream, MilatroError error, boolean again);

    void onStreamUnSubscribed(MilatroStream stream);

    void onStreamUnSubscribeError(MilatroStream stream, MilatroError error);
}
