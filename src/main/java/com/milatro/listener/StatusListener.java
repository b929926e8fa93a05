/*
 * Callback for requests that end with only an outcome, success or a MilatroError.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;

/**
 * Hears whether a request succeeded.
 */
public interface StatusListener {
    void onSuccess();

    void onError(MilatroError error);
}
