/*
 * A plain serializable user record. Only userId is set by the constructor, and the rest come
 * through setters. The role stays null until one is set, as for users built only to name someone
 * in an add or remove call.
 */
package com.milatro.messaging;

import java.io.Serializable;

/**
 * A chat user as the conversations list them. The role is the one in the conversation it came with.
 */
public class User implements Serializable {
    public String userId;
    public String name;
    public String avatarUrl;
    public String role;

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
