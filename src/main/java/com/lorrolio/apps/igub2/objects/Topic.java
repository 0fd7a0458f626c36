package com.lorrolio.apps.igub2.objects;

import java.io.Serializable;

/**
 * A topic of a module. exam and simulation are "1" when set, "0" otherwise.
 */
public class Topic implements Serializable {

    public String id;
    public String title;
    public String exam;
    public String simulation;

    public Topic() {
    }
}
