package com.milatro.messaging;

/**
 * What a change event carries: a stored Conversation, Message or ChatRequest.
 */
public interface MilatroObject {
}
