/*
 * Chat row for text the current user sent; the id and epoch-ms timestamp go to ChatMessage, and
 * the text stays here.
 */
package com.lorrolio.apps.igub2.objects;

/**
 * A message the current user sent.
 */
public class ChatMyMessage extends ChatMessage {

    private String content;

    public ChatMyMessage(String id, long timeStamp, String content) {
        super(id, timeStamp);
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
