/*
 * Wraps the given user list without copying it, so getUsers returns the caller's list; toString
 * prints it as ChatRoomData{users=...}.
 */
package com.lorrolio.apps.igub2.objects;

import java.util.ArrayList;

/**
 * The users present in the chat room.
 */
public class ChatRoomData {

    private ArrayList<ChatUser> users;

    public ChatRoomData(ArrayList<ChatUser> users) {
        this.users = users;
    }

    public ArrayList<ChatUser> getUsers() {
        return users;
    }

    @Override
    public String toString() {
        return "ChatRoomData{users=" + users + "}";
    }
}
