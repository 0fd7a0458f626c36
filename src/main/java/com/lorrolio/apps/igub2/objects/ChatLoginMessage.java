package com.lorrolio.apps.igub2.objects;

/**
 * Chat notice: the login of the user called name.
 */
public class ChatLoginMessage extends ChatMessage {

    private String name;

    public ChatLoginMessage(String id, long timeStamp, String name) {
        super(id, timeStamp);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
