package com.lorrolio.apps.igub2.objects;

/**
 * A reference list entry read with Gson from the JSON keys T (term) and D (its text).
 */
public class ExtraWeight {

    public String T;
    public String D;
}
