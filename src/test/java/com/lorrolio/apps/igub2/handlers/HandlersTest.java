/*
 * Feeds reply bodies to the app's SAX handlers and checks what callers read back: the error flag
 * and message, empty lists, parsed tests with their questions and answers, the answer string a
 * finished test produces, and the module list that GetModulesHandler stores on User. Each body
 * gets the XML declaration prepended and is parsed by a fresh XMLReader with the handler as
 * content handler. User is a singleton persisted with Paper, so setUp initialises Paper and clears
 * User before each test, which keeps one test's modules out of the next.
 */
package com.lorrolio.apps.igub2.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorrolio.apps.igub2.objects.Module;
import com.lorrolio.apps.igub2.objects.Question;
import com.lorrolio.apps.igub2.objects.Test;
import com.lorrolio.apps.igub2.objects.User;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import io.paperdb.Paper;

/**
 * Parses replies the way utils/XML.java does and checks what the calls rely on. Robolectric is
 * here for Paper, which User (filled by GetModulesHandler) reads and writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HandlersTest {

    /**
     * Prepended to every body so it parses as a UTF-8 document.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    @Before
    public void setUp() {
        // Paper needs a context before User can read or write its store.
        Paper.init(RuntimeEnvironment.getApplication());
        // Clears whatever a previous test left in the singleton.
        User.getInstance().destroy();
    }

    private static <H extends DefaultHandler> H parse(H handler, String body) throws Exception {
        // A new reader per parse, so no reader state carries over between bodies.
        XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        xr.setContentHandler(handler);
        xr.parse(new InputSource(new ByteArrayInputStream((HEAD + body).getBytes(StandardCharsets.UTF_8))));
        // The handler is returned, typed as it was passed, so a test can read its results inline.
        return handler;
    }

    @org.junit.Test
    public void statusFlagAndMessage() throws Exception {
        // result (lists, counts) and result_id (user and test calls): "0" is an error.
        GetTopicsHandler topics = parse(new GetTopicsHandler(), "<response><result>0</result><result_text>No module</result_text></response>");
        assertTrue(topics.getError());
        assertEquals("No module", topics.getMessage());
        // A reply without result_text is fine when it is not an error.
        assertFalse(parse(new GetTopicsHandler(), "<response><result>1</result></response>").getError());

        SetAliasHandler alias = parse(new SetAliasHandler(), "<response><result_id>0</result_id><result_text>Refused</result_text></response>");
        assertTrue(alias.getError());
        assertEquals("Refused", alias.getMessage());
        // An updated value of 1 reads as true from getData.
        alias = parse(new SetAliasHandler(), "<response><result_id>1</result_id><updated>1</updated></response>");
        assertFalse(alias.getError());
        assertTrue(alias.getData());

        GetCountNewsHandler count = parse(new GetCountNewsHandler(), "<response><result>1</result><count>3</count></response>");
        assertFalse(count.getError());
        // count is read as an int.
        assertEquals(3, count.getData());
    }

    @org.junit.Test
    public void listWithoutItemsIsEmpty() throws Exception {
        // A reply with no items gives an empty list rather than null, so callers can call size
        // directly.
        assertEquals(0, parse(new GetNewsHandler(), "<response><result>1</result></response>").getData().size());
        assertEquals(0, parse(new GetTestsHandler(), "<response><result_id>1</result_id><tests/></response>").getData().size());
    }

    @org.junit.Test
    public void generateTestReadsQuestionsAndAnswers() throws Exception {
        Test test = parse(new GenerateTestHandler(), "<response><result_id>1</result_id><test><id>5</id><questions>"
                + "<question><id>101</id><title>Q1</title><type>text</type><correct_answer>2</correct_answer>"
                + "<created_at>01/02/2023 10:00:00</created_at>"
                + "<answers><answer><title>A</title></answer><answer><title>B</title></answer><answer><title>C</title></answer></answers></question>"
                + "<question><id>102</id><title>Q2</title><type>images</type><image0>https://media.example/q.png</image0><correct_answer>1</correct_answer>"
                + "<answers><answer><title>Yes</title></answer><answer><title>No</title></answer></answers></question>"
                + "</questions></test></response>").getData();

        // Ids are kept as strings.
        assertEquals("5", test.id);
        assertEquals(2, test.getQuestions().size());
        Question q1 = test.getQuestions().get(0);
        assertEquals("101", q1.id);
        assertEquals("Q1", q1.title);
        assertEquals("text", q1.getType());
        assertEquals("01/02/2023 10:00:00", q1.created_at);
        assertEquals(3, q1.getAnswersSize());
        // getAnswer is 0-based: index 1 is B.
        assertEquals("B", q1.getAnswer(1).getTitle());
        // myId is the answer's 1-based position, the numbering of correct_answer.
        assertEquals(q1.getCorrectAnswer(), q1.getAnswer(1).getMyId());
        // The third answer, so its myId is 3.
        assertEquals(3, q1.getAnswer(2).getMyId());
        Question q2 = test.getQuestions().get(1);
        assertEquals("images", q2.getType());
        assertEquals("https://media.example/q.png", q2.getImage0());
        assertEquals("Yes", q2.getAnswer(0).getTitle());
    }

    @org.junit.Test
    public void checkAnswersFormatAndResults() throws Exception {
        Test test = parse(new GenerateTestHandler(), "<response><result_id>1</result_id><test><questions>"
                + "<question><id>1</id><correct_answer>2</correct_answer><answers><answer><title>a</title></answer><answer><title>b</title></answer></answers></question>"
                + "<question><id>2</id><correct_answer>1</correct_answer><answers><answer><title>a</title></answer><answer><title>b</title></answer></answers></question>"
                + "<question><id>3</id><correct_answer>1</correct_answer><answers><answer><title>a</title></answer><answer><title>b</title></answer></answers></question>"
                + "</questions></test></response>").getData();
        // setSelected takes the same 1-based numbering as correct_answer.
        test.getQuestions().get(0).setSelected(2);
        test.getQuestions().get(2).setSelected(2);

        // One id:selection pair per question in order, joined by ';', with 0 for no answer:
        // question 1 picked 2 with 2 correct, question 2 picked nothing, question 3 picked 2 with
        // 1 correct.
        assertEquals("1:2;2:0;3:2", test.checkAnswers());
        // checkAnswers also marks each question: a match is correct, 0 is blank, anything else is
        // wrong.
        assertEquals("correct", test.getQuestions().get(0).result);
        assertEquals("blank", test.getQuestions().get(1).result);
        assertEquals("wrong", test.getQuestions().get(2).result);
    }

    @org.junit.Test
    public void getModulesFillsUserModules() throws Exception {
        GetModulesHandler handler = parse(new GetModulesHandler(), "<response><result>1</result><modules>"
                + "<module><id>3</id><identifier>tests</identifier><title>Tests</title><content>test</content><price>19.99</price>"
                + "<type>1</type><enabled>1</enabled><image>https://media.example/m3.png</image><expired_at>1893456000000</expired_at></module>"
                + "</modules></response>");

        assertFalse(handler.getError());
        // The modules land on the User singleton, not on the handler.
        assertNotNull(User.getInstance().modules);
        assertEquals(1, User.getInstance().modules.size());
        Module module = User.getInstance().modules.get(0);
        assertEquals(3, module.id);
        assertEquals("tests", module.identifier);
        assertEquals("https://media.example/m3.png", module.getImage());
        // expired_at is read as a long.
        assertEquals(1893456000000L, module.getExpired_at());

        // An error reply leaves the modules as they were.
        parse(new GetModulesHandler(), "<response><result>0</result><modules/></response>");
        // Still the single module from the first reply.
        assertEquals(1, User.getInstance().modules.size());
    }
}
