package com.lorrolio.apps.igub2.objects;

/**
 * A payment of the user. price is a decimal text, created_at text in dd/MM/yyyy HH:mm:ss.
 */
public class Payment {

    public String id;
    public String title;
    public String price;
    public String created_at;
}
