/*
 * Chat message that pairs the sending ChatUser with its ChatTextMessage; the id and timestamp go
 * to the ChatMessage constructor.
 */
package com.lorrolio.apps.igub2.objects;

public class ChatUserMessage extends ChatMessage {
    private ChatUser user;
    private ChatTextMessage message;

    public ChatUserMessage(String id, long timeStamp, ChatUser user, ChatTextMessage message) {
        super(id, timeStamp);
        this.user = user;
        this.message = message;
    }

    public ChatUser getUser() {
        return user;
    }

    public ChatTextMessage getMessage() {
        return message;
    }
}
