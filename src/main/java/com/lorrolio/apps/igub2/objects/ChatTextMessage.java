/*
 * Holds one chat message's text, set at construction and only read afterwards.
 */
package com.lorrolio.apps.igub2.objects;

public class ChatTextMessage {

    private String content;

    public ChatTextMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
