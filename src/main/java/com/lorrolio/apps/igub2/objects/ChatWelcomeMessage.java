package com.lorrolio.apps.igub2.objects;

/**
 * Chat notice: the welcome of the user called name.
 */
public class ChatWelcomeMessage extends ChatMessage {

    private String name;

    public ChatWelcomeMessage(String id, long timeStamp, String name) {
        super(id, timeStamp);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
