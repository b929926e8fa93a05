/*
 * Callback for requests that return a result of type T, or else an error.
 */
package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

/**
 * Hears a request's result, or its error.
 */
public interface CallbackListener<T> {
    void onSuccess(T result);

    void onError(MilatroError error);
}
