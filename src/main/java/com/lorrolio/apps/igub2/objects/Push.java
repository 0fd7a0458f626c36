package com.lorrolio.apps.igub2.objects;

/**
 * A notification sent to the user. created_at is text in dd/MM/yyyy HH:mm:ss.
 */
public class Push {

    public String id;
    public String title;
    public String body;
    public String created_at;
}
