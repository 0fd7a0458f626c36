package com.lorrolio.apps.igub2.objects;

/**
 * The server's grading of a submitted test. points is an integer text.
 */
public class Results {

    public String grade;
    public String blanks;
    public String corrects;
    public String wrongs;
    public String points;
}
