package com.lorrolio.apps.igub2.objects;

import java.io.Serializable;

/**
 * One ranking row. All values are text: me and stealth are "1"/"0", points and number_of_tests
 * integers, average_score a decimal, position the rank as shown.
 */
public class Classification implements Serializable {

    public String me;
    public String avatar;
    public String stealth;
    public String alias;
    public String points;
    public String position;
    public String number_of_tests;
    public String average_score;
}
