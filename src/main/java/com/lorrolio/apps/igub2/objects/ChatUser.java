package com.lorrolio.apps.igub2.objects;

/**
 * A chat participant. avatar is an image URL and may be empty.
 */
public class ChatUser {

    private String id;
    private String name;
    private String avatar;

    public ChatUser(String id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
