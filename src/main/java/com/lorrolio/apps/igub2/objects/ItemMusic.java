/*
 * Serializable holder for one media id, public and unset until assigned.
 */
package com.lorrolio.apps.igub2.objects;

import java.io.Serializable;

public class ItemMusic implements Serializable {

    public String mediaId;
}
