package com.lorrolio.apps.igub2.handlers;

/**
 * SAX handler for user_setAvatar: the reply has the same shape as user_setAlias's.
 */
public class SetAvatarHandler extends SetAliasHandler {
}
