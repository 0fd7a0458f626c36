package com.lorrolio.apps.igub2.objects;

/**
 * Base of every row in the chat message list. timeStamp is epoch ms.
 */
public abstract class ChatMessage {

    private String id;
    private long timeStamp;

    public ChatMessage(String id, long timeStamp) {
        this.id = id;
        this.timeStamp = timeStamp;
    }

    public long getTimestamp() {
        return timeStamp;
    }
}
