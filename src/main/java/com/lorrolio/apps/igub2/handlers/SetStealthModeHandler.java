package com.lorrolio.apps.igub2.handlers;

/**
 * SAX handler for user_setStealthMode: the reply has the same shape as user_setAlias's.
 */
public class SetStealthModeHandler extends SetAliasHandler {
}
