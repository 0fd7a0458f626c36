/*
 * Serializable record describing one module. Part of its data sits in public fields and the rest
 * in private fields behind getter and setter pairs. Flags such as beta, offer and enabled are
 * ints, and User treats only the value 1 as true when it filters modules and builds Menu entries.
 * Objects come either from the empty constructor, with fields then set one by one, or from the
 * full constructor.
 */
package com.lorrolio.apps.igub2.objects;

import java.io.Serializable;

public class Module implements Serializable {

    public int id;
    public int beta;
    public String identifier;
    public String title;
    public String content;
    public String description;
    public int offer;
    public String price;
    public int type;
    /**
     * User.getEnabledModules and algunComprat test enabled == 1, so any other value, 2 included,
     * counts as off.
     */
    public int enabled;
    public int required_bonus;
    public int delivered_hours;
    public int offer_months;

    private String icon;
    private String image;
    /**
     * A value above zero is what User.algunComprat requires, together with enabled == 1, before it
     * reports a module.
     */
    private long expired_at;
    private String offer_title;
    private long offer_start_at;
    private long offer_expire_at;

    public int getOffer_months() {
        return offer_months;
    }

    public void setOffer_months(int offer_months) {
        this.offer_months = offer_months;
    }

    public long getExpired_at() {
        return expired_at;
    }

    public void setExpired_at(long expired_at) {
        this.expired_at = expired_at;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getOffer_title() {
        return offer_title;
    }

    public void setOffer_title(String offer_title) {
        this.offer_title = offer_title;
    }

    public long getOffer_start_at() {
        return offer_start_at;
    }

    public void setOffer_start_at(long offer_start_at) {
        this.offer_start_at = offer_start_at;
    }

    public long getOffer_expire_at() {
        return offer_expire_at;
    }

    public void setOffer_expire_at(long offer_expire_at) {
        this.offer_expire_at = offer_expire_at;
    }

    public Module() {
    }

    /**
     * content is not a parameter, so it stays null until assigned directly; User.createMenu_iGuB2
     * copies it into each Menu as it is.
     */
    public Module(int id, int beta, int offer, int type, int enabled, int offer_months, String identifier, String title, String description, String price, int required_bonus, int delivered_hours,
                  String icon, String image, long expired_at, String offer_title, long offer_start_at, long offer_expire_at) {
        this.id = id;
        this.beta = beta;
        this.offer = offer;
        this.type = type;
        this.enabled = enabled;
        this.offer_months = offer_months;
        this.identifier = identifier;
        this.title = title;
        this.description = description;
        this.price = price;
        this.required_bonus = required_bonus;
        this.delivered_hours = delivered_hours;

        this.icon = icon;
        this.image = image;
        this.expired_at = expired_at;
        this.offer_title = offer_title;
        this.offer_start_at = offer_start_at;
        this.offer_expire_at = offer_expire_at;
    }

    @Override
    public String toString() {
        // Prints offer, price, type and enabled inside quotes even for int values, for example
        // offer='1'. It leaves out content, icon, image, the bonus, hour and month counts, and the
        // offer title and timing fields.
        return "Module{" +
                "id=" + id +
                ", beta=" + beta +
                ", identifier='" + identifier + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", offer='" + offer + '\'' +
                ", price='" + price + '\'' +
                ", type='" + type + '\'' +
                ", enabled='" + enabled + '\'' +
                ", expired_at=" + expired_at +
                '}';
    }
}
