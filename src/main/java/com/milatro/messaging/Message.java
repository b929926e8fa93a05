/*
 * A serializable chat message kept as public fields, which change events also carry as a
 * MilatroObject. Its state field holds the short codes of the nested State enum, not the enum
 * itself.
 */
package com.milatro.messaging;

import java.io.Serializable;

/**
 * One chat message. id and sequence come from the server; localId names a message of this
 * device until the server has answered for it.
 */
public class Message implements Serializable, MilatroObject {
    public String id;
    public String localId;
    public String conversationId;
    public String senderId;
    /**
     * Zero until the server's reply sets it; the first message of a conversation gets sequence 1.
     */
    public long sequence;
    public int type;
    public String content;
    public short state;
    public long createdAt;
    public boolean revoked;
    public boolean deleted;

    /**
     * The delivery state of a message: PENDING until the server has it, then raised as the other
     * participants receive and see it.
     */
    public enum State {
        /**
         * The codes rise in step with delivery, so a message that another participant received but
         * did not see is DELIVERED rather than READ.
         */
        PENDING(0),
        SENT(1),
        DELIVERED(2),
        READ(3);

        public final short value;

        State(int i) {
            this.value = (short) i;
        }

        public short getValue() {
            return this.value;
        }
    }
}
