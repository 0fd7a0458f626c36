package com.lorrolio.apps.igub2.objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The choices offered by the test options picker. type tells the caller which choice this is
 * (1 play mode, 2 number of questions, 3 time, 4 questions and time) and comes back with the
 * chosen position.
 */
public class TestOptions implements Serializable {

    private int type;
    private String title;
    private String text;
    private boolean only;
    private ArrayList<Option> options = new ArrayList<>();

    public TestOptions(int type, String title, String text, boolean only) {
        this.type = type;
        this.title = title;
        this.text = text;
        this.only = only;
    }

    public void addOption(Option option) {
        options.add(option);
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public boolean isOnly() {
        return only;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    /**
     * One choice. description and icon may be null. flag is set only for the options of the full
     * play mode list.
     */
    public static class Option implements Serializable {

        private String id;
        private String title;
        private String description;
        private String icon;
        private boolean flag;

        public Option(String id, String title, String description, String icon) {
            this(id, title, description, icon, false);
        }

        public Option(String id, String title, String description, String icon, boolean flag) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.icon = icon;
            this.flag = flag;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getIcon() {
            return icon;
        }

        public boolean isFlag() {
            return flag;
        }
    }
}
