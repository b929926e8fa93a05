/*
 * Has a single method, so a method reference such as a queue's add can serve as the listener.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

/**
 * Hears each change of the locally stored conversations, messages and chat requests.
 */
public interface ChangeEventListenter {
    void onChangeEvent(MilatroChange change);
}
