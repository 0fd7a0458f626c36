package com.lorrolio.apps.igub2.objects;

/**
 * Chat notice: the logout of the user called name.
 */
public class ChatLogoutMessage extends ChatMessage {

    private String name;

    public ChatLogoutMessage(String id, long timeStamp, String name) {
        super(id, timeStamp);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
