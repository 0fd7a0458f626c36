package com.lorrolio.apps.igub2.objects;

/**
 * Held by the sign-in screen for the in-app update flow; no member is read.
 */
public class Update {
}
