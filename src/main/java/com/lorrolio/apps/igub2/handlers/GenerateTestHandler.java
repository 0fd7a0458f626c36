package com.lorrolio.apps.igub2.handlers;

/**
 * SAX handler for test_generateTest: the Test in the test element with its questions and their
 * answers, read as test_getTest's reply is (a generated test simply has no stored values, choices
 * or results yet).
 */
public class GenerateTestHandler extends GetTestHandler {
}
