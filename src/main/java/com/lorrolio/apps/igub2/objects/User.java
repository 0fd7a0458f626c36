/*
 * Keeps the signed-in user as one process-wide instance, loaded from and saved to the Paper store
 * under book "user", key "user". getInstance() reads the stored copy once and falls back to a
 * default user when nothing can be read, while save() and destroy() write or remove that copy. The
 * module list drives the lookups: getEnabledModules and algunComprat filter it, and
 * createMenu_iGuB2 turns it into Menu entries. getModuleImage and getModuleImageById search those
 * menus, so they find nothing until menus are built.
 */
package com.lorrolio.apps.igub2.objects;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import io.paperdb.Paper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class User implements Serializable {

    private static final String TAG = "User";

    public String user_id;
    public String alias;
    public String email;
    public String system;
    public String mobile_uuid;
    public String mobile_model;
    public String push_token;
    public String app_version;
    public String app_build;
    public String key;
    public String message_error;
    public String stealth;
    public String mailing_accept;
    public String all;
    public int count_news = 0;
    public int count_pushs = 0;
    public String id_token;
    public String uuid;

    public Test new_test;

    public List<PlayMode> playModes = null;
    public List<Module> modules = null;
    public ArrayList<Menu> menus = null;

    public Uri avatar;
    public Uri face_mask;

    public String number_of_tests;
    public String points;
    public String average_score;
    public String plus;

    /**
     * Cached instance; it stays null until the first getInstance call and becomes null again after
     * destroy.
     */
    private static User user;

    private int bonos;


    public static User getInstance() {
        if (user == null) {
            // A read failure is printed and treated like an empty store, so a fresh default user
            // replaces the unreadable copy in memory.
            try {
                user = Paper.book("user").read("user", null);
            } catch (Exception ex) {
                user = null;
                ex.printStackTrace();
            }
            if (user == null) {
                user = new User();
                user.stealth = "0";
                user.mailing_accept = "0";
                user.plus = "0";
                user.all = "0";
                user.playModes = new ArrayList<PlayMode>();
                user.bonos = 0;
            }
        }
        // This runs on every call, so callers always get a non-null playModes list, even from a
        // stored user that had none.
        if (user.playModes == null) {
            user.playModes = new ArrayList<PlayMode>();
        }
        return user;
    }

    /**
     * Writes the shared instance, whichever User object the call is made on.
     */
    public void save() {
        Paper.book("user").write("user", user);
    }

    /**
     * After this, the next getInstance finds no stored copy and builds a new default user.
     */
    public void destroy() {
        user = null;
        Paper.book("user").delete("user");
    }

    public int getBonos() {
        return bonos;
    }

    /**
     * Returns the new total; for example, 3 bonos plus 2 gives 5.
     */
    public int addBonos(int b) {
        return bonos += b;
    }

    public void setBonos(int b) {
        bonos = b;
    }

    /**
     * Returns true at the first module with enabled == 1 and an expired_at above zero, logging
     * each module it checks. It returns false when the list is null or no module matches.
     */
    public boolean algunComprat() {
        if (modules != null) {
            for (Module module : modules) {
                Log.e(TAG, module.title + " - " + module.enabled + " - " + module.getExpired_at());
                if (module.enabled == 1 && module.getExpired_at() > 0) {
                    return true;
                }
            }
        } else {
            Log.e(TAG, "NULL MODULES");
        }

        return false;
    }

    public List<Module> getEnabledModules() {
        List<Module> enabled = new ArrayList<>();
        if (modules != null) {
            for (Module module : modules) {
                // Enabled modules whose identifier contains "podcast" are skipped; identifier must
                // be non-null here, since contains is called on it.
                if (module.enabled == 1 && !module.identifier.contains("podcast")) {
                    enabled.add(module);
                }
            }
        }
        return enabled;
    }

    // Builds the menu list from the current module list (the modules must be loaded before)
    public void createMenu_iGuB2(Context context) {
        // Replaces any earlier menus, and a null module list makes the loop throw
        // NullPointerException. The int flags become booleans through == 1.
        menus = new ArrayList<>();

        for (Module module : modules) {
            menus.add(new Menu(module.id, module.identifier, module.getImage(), module.type, module.enabled == 1, module.title, module.getExpired_at(), module.offer == 1, module.beta == 1, module.required_bonus, module.delivered_hours, module.content));
        }

    }

    public void createMenu(Context context) {
        createMenu_iGuB2(context);
    }

    /**
     * Linear search returning the first module with this id, or null when none matches or the list
     * is null.
     */
    public Module getModule(int id) {
        if (modules != null) {
            for (Module module : modules) {
                if (module.id == id) {
                    return module;
                }
            }
        } else {
            Log.e("User Menu", "Null menus");
        }
        return null;
    }

    public String getModuleImage(Module m) {
        // Matches by identifier against menus built by createMenu. It returns null for a null
        // module or for an empty or unbuilt menu list.
        if (menus != null && menus.size() > 0 && m != null) {
            for (Menu menu : menus) {
                Log.e(TAG,"Compare " + menu.identifier+ " vs " + m.identifier);
                if (menu.identifier.equals(m.identifier)) {
                    return menu.image;
                }
            }
        }
        return null;
    }

    public String getModuleImageById(int idModule) {
        // An id of 0 returns null without searching.
        if (this.menus != null && this.menus.size() > 0 && idModule != 0) {
            for (Menu menu : this.menus) {
                if (menu.id_module == idModule) {
                    return menu.image;
                }
            }
        }
        return null;
    }

    public String getIdentifier(int id) {
        if (modules != null) {
            for (Module module : modules) {
                if (module.id == id) {
                    return module.identifier;
                }
            }
        } else {
            Log.e("User Menu", "Null menus");
        }
        return null;
    }

    /**
     * modules must be non-null, since the loop has no null check.
     */
    public void showModules() {
        for (Module module : modules) {
            Log.e("Module", module.toString());
        }
    }

    @Override
    public String toString() {
        return "User{" +
                "user_id='" + user_id + '\'' +
                ", alias='" + alias + '\'' +
                ", email='" + email + '\'' +
                ", system='" + system + '\'' +
                ", mobile_uuid='" + mobile_uuid + '\'' +
                ", mobile_model='" + mobile_model + '\'' +
                ", app_version='" + app_version + '\'' +
                ", app_build='" + app_build + '\'' +
                ", key='" + key + '\'' +
                ", message_error='" + message_error + '\'' +
                ", stealth='" + stealth + '\'' +
                ", mailing_accept='" + mailing_accept + '\'' +
                ", all='" + all + '\'' +
                ", avatar=" + avatar +
                ", face_mask=" + face_mask +
                ", number_of_tests='" + number_of_tests + '\'' +
                ", points='" + points + '\'' +
                ", average_score='" + average_score + '\'' +
                ", plus='" + plus + '\'' +
                ", count_news=" + count_news +
                ", count_pushs=" + count_pushs +
                '}';
    }
}
