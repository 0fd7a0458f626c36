package com.lorrolio.apps.igub2.handlers;

/**
 * SAX handler for user_setMailingMode: the reply has the same shape as user_setAlias's.
 */
public class SetMailingHandler extends SetAliasHandler {
}
