/*
 * A fixed pair of change type and affected object, handed to a ChangeEventListenter; the tests
 * wait for a given event by matching both.
 */
package com.milatro.messaging;

/**
 * A change of the local store, handed to the client's ChangeEventListenter.
 */
public class MilatroChange {
    private final Type type;
    private final MilatroObject object;

    public MilatroChange(Type type, MilatroObject object) {
        this.type = type;
        this.object = object;
    }

    public Type getType() {
        return this.type;
    }

    public MilatroObject getObject() {
        return this.object;
    }

    public enum Type {
        UPDATE,
        DELETE,
        INSERT
    }
}
