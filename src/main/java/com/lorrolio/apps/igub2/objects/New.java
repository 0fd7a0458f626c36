package com.lorrolio.apps.igub2.objects;

/**
 * A news item. created_at is text in dd/MM/yyyy HH:mm:ss.
 */
public class New {

    public String id;
    public String title;
    public String link;
    public String created_at;
}
