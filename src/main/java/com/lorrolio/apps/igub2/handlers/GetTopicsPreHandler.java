package com.lorrolio.apps.igub2.handlers;

/**
 * SAX handler for topic_getTopicsPre: the reply has the same shape as topic_getTopics's.
 */
public class GetTopicsPreHandler extends GetTopicsHandler {
}
