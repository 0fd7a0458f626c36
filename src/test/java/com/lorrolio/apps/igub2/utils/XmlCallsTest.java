/*
 * Each test starts a new Backend, resets the User singleton and signs in a new random uid, whose
 * Firebase ID token and messaging token then go with every XML call as its last two arguments.
 * Tests check what a call returns, the User fields it fills in, and backend data that grantModule
 * sets up or store() reads back. Registration through addUser in setUp comes first, since calls
 * from a user the backend never registered are refused. tearDown drops the url_debug key so that
 * no later test is sent to another host.
 */
package com.lorrolio.apps.igub2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorrolio.apps.igub2.App;
import com.lorrolio.apps.igub2.objects.Classification;
import com.lorrolio.apps.igub2.objects.Media;
import com.lorrolio.apps.igub2.objects.Module;
import com.lorrolio.apps.igub2.objects.New;
import com.lorrolio.apps.igub2.objects.PlayMode;
import com.lorrolio.apps.igub2.objects.Question;
import com.lorrolio.apps.igub2.objects.Results;
import com.lorrolio.apps.igub2.objects.Test;
import com.lorrolio.apps.igub2.objects.Topic;
import com.lorrolio.apps.igub2.objects.User;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import io.paperdb.Paper;

/**
 * Every web service call of XML against the backend replacement, as a user signed in through the
 * sign-in stand-ins and registered by addUser, then the error, empty-list and debug-host rules.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlCallsTest {

    /**
     * Started afresh for each test; grantModule and store() let a test change and read its data
     * directly.
     */
    private Backend backend;
    private XML xml;
    /**
     * A new random id per test, so each test registers a user the backend has not seen.
     */
    private String uid;
    /**
     * Firebase ID token of uid, the credential every call carries.
     */
    private String token;
    /**
     * The messaging token, sent with token on each call.
     */
    private String push;

    @Before
    public void setUp() {
        backend = Backend.start();
        // The singleton is reset before signIn fills it, so no field left by an earlier test can
        // meet an assertion.
        User.getInstance().destroy();
        xml = App.getXML();
        push = FirebaseMessaging.getInstance().getToken().getResult();
        uid = "xml-" + UUID.randomUUID();
        token = signIn(uid);
        // Without this registration every later call would be refused, as
        // refusedCallSetsErrorAndMessage shows.
        assertTrue(xml.addUser(token, push));
    }

    @After
    public void tearDown() {
        // The debug host is kept in Paper, not in the test instance, so it would outlast the test
        // without this delete.
        Paper.book().delete("url_debug");
    }

    /** Signs in as SignInActivity2 does and fills User as it does; returns the Firebase ID token. */
    private static String signIn(String id) {
        // The extras play the part of the Google sign-in result; every field derives from id, so
        // each test user has its own email, name and photo.
        Intent result = new Intent().putExtra("id", id).putExtra("email", id + "@mail.example")
                .putExtra("displayName", "Name " + id).putExtra("photoUrl", "https://avatars.example/" + id + ".png");
        GoogleSignInAccount acct = GoogleSignIn.getSignedInAccountFromIntent(result).getResult();
        FirebaseUser firebaseUser = FirebaseAuth.getInstance()
                .signInWithCredential(GoogleAuthProvider.getCredential(acct.getIdToken(), null)).getResult().getUser();
        // user_id comes from the Google account, while the alias, email and avatar come from the
        // Firebase user.
        User.getInstance().user_id = acct.getId();
        User.getInstance().alias = firebaseUser.getDisplayName();
        User.getInstance().email = firebaseUser.getEmail();
        User.getInstance().avatar = firebaseUser.getPhotoUrl();
        User.getInstance().mobile_uuid = App.getDevice_uuid();
        User.getInstance().mobile_model = App.getRealDeviceName();
        User.getInstance().app_version = "1.0.18";
        User.getInstance().app_build = String.valueOf(2022022115);
        User.getInstance().system = "android";
        User.getInstance().save();
        // getIdToken(true) asks for a fresh token; getResult is read without waiting, which works
        // only because the task has already completed.
        return FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken();
    }

    /**
     * Keeps the ids in list order, so a test can check both which topics came back and their
     * order.
     */
    private static List<String> topicIds(List<Topic> topics) {
        List<String> ids = new ArrayList<>();
        for (Topic t : topics) {
            ids.add(t.id);
        }
        return ids;
    }

    @org.junit.Test
    public void userAppAndModuleCalls() {
        assertNotNull(User.getInstance().key);
        assertTrue(xml.getUser(token, push));
        assertEquals("Name " + uid, User.getInstance().alias);
        // A newly registered user starts at points "0".
        assertEquals("0", User.getInstance().points);

        assertTrue(xml.setAlias("Nuevo alias", token, push));
        assertTrue(xml.setAvatar(Uri.parse("https://avatars.example/new.png"), token, push));
        assertTrue(xml.setStealthMode("true", token, push));
        assertTrue(xml.setMailingMode("true", token, push));
        // The four setters are checked by reading the user back with getUser, which fills the
        // singleton again.
        assertTrue(xml.getUser(token, push));
        assertEquals("Nuevo alias", User.getInstance().alias);
        assertEquals(Uri.parse("https://avatars.example/new.png"), User.getInstance().avatar);
        // Stealth and mailing are sent as "true" but come back as "1".
        assertEquals("1", User.getInstance().stealth);
        assertEquals("1", User.getInstance().mailing_accept);

        assertEquals(3, xml.getApp().getBgs().size());

        // Only module 13 is granted, so getModules marks it enabled with an expiry later than now,
        // while module 1 stays at 0.
        backend.grantModule(uid, 13, 3);
        assertTrue(xml.getModules("es", token, push));
        Module bought = User.getInstance().getModule(13);
        assertEquals(1, bought.enabled);
        assertTrue(bought.getExpired_at() > System.currentTimeMillis());
        assertEquals(0, User.getInstance().getModule(1).enabled);
    }

    @org.junit.Test
    public void boughtContentCalls() {
        backend.grantModule(uid, 1, 12);
        backend.grantModule(uid, 50, 12);
        // With modules 1 and 50 granted, the full topic list arrives in the backend's order, while
        // the preview call gives only two topics.
        assertEquals(List.of("101", "102", "330", "391", "103", "104", "105", "106"), topicIds(xml.getTopics("temario-general", "es", token, push)));
        assertEquals(List.of("811", "105"), topicIds(xml.getTopicsPre("temario-general", "es", token, push)));
        assertEquals(3, xml.getMedias("50", "es", token, push).size());
        ArrayList<Media> pre = xml.getMediasPre("50", "es", token, push);
        // The preview of module 50 lists its public media before a private one.
        assertEquals("public", pre.get(0).state);
        assertEquals("private", pre.get(1).state);
        assertEquals(2, xml.getPayments("es", token, push).size());

        List<String> modes = new ArrayList<>();
        for (PlayMode p : xml.getPlayModes("es", token, push)) {
            modes.add(p.id);
        }
        // Play mode ids arrive in this order, with no 3 or 5.
        assertEquals(List.of("1", "2", "4", "6", "7", "8", "9"), modes);
    }

    @org.junit.Test
    public void newsAndPushCalls() {
        ArrayList<New> news = xml.getNews("es", token, push);
        assertEquals(4, news.size());
        assertEquals(3, xml.getPushs("es", token, push).size());
        // day is 86,400,000 ms; looking back 10 days counts two news items, and 5 days two pushes.
        long day = 24L * 60 * 60 * 1000;
        assertEquals(2, xml.getCountNews(System.currentTimeMillis() - 10 * day, token, push));
        assertEquals(2, xml.getCountPushs(System.currentTimeMillis() - 5 * day, "es", token, push));

        int views = backend.store().newsViews(news.get(0).id);
        // The first view of a news item returns 1 and adds one to its count in the store; the same
        // user viewing again gets 0.
        assertEquals(1, xml.addViewNews(news.get(0).id, token, push));
        assertEquals(views + 1, backend.store().newsViews(news.get(0).id));
        assertEquals(0, xml.addViewNews(news.get(0).id, token, push));
    }

    @org.junit.Test
    public void testIsGeneratedGradedAndGivenBack() {
        // The fourth argument sets the question count: "4" gives four questions here and "2" gives
        // two in debugHostTakesTheNextCall.
        Test test = xml.generateTest("811", "1", "4", "es", token, push);
        assertEquals(4, test.getQuestions().size());
        Question right = test.getQuestions().get(0);
        Question wrong = test.getQuestions().get(1);
        right.setSelected(right.getCorrectAnswer());
        // The second question gets 2 when the correct answer is 1, else 1, so it is always wrong;
        // the last two stay blank, and checkAnswers packs the choices into the string setTest
        // sends.
        wrong.setSelected(wrong.getCorrectAnswer() == 1 ? 2 : 1);
        String answers = test.checkAnswers();

        Results results = xml.setTest("1", "811", "1", "4", "600", "120", answers, "es", token, push);
        assertEquals("1", results.corrects);
        assertEquals("1", results.wrongs);
        assertEquals("2", results.blanks);
        assertEquals("10", results.points);

        ArrayList<Test> tests = xml.getTests("es", token, push);
        assertEquals(1, tests.size());
        assertEquals("811", tests.get(0).topic_id);
        Test stored = xml.getTest(tests.get(0).id, "es", token, push);
        // The stored test keeps each question's result in question order, and the answer that was
        // chosen.
        assertEquals(List.of("correct", "wrong", "blank", "blank"), List.of(stored.getQuestions().get(0).result,
                stored.getQuestions().get(1).result, stored.getQuestions().get(2).result, stored.getQuestions().get(3).result));
        assertEquals(right.getCorrectAnswer(), stored.getQuestions().get(0).getSelected());

        Classification mine = null;
        for (Classification c : xml.getClassificationByModuleInterval("0", "0", token, push)) {
            // The row whose me is "1" belongs to the calling user.
            if ("1".equals(c.me)) {
                mine = c;
            }
        }
        assertEquals("10", mine.points);
    }

    @org.junit.Test
    public void refusedCallSetsErrorAndMessage() {
        // This user exists in Firebase but was never passed to addUser, so the backend refuses it
        // and its message ends up in User.message_error.
        String unknown = signIn("xml-unregistered-" + UUID.randomUUID());
        assertFalse(xml.getUser(unknown, push));
        assertTrue(xml.getError());
        assertEquals("Unauthorized user", User.getInstance().message_error);
        assertNull(xml.getNews("es", unknown, push));
        // A later accepted call returns data and clears the error flag again.
        assertTrue(xml.getNews("es", token, push) != null && !xml.getError());
    }

    @org.junit.Test
    public void emptyListIsNotAnError() {
        // An empty list comes back as size 0 with no error, whereas getTopics for premium-plus
        // gives null and sets the error, although the preview call for that key gives an empty
        // list.
        assertEquals(0, xml.getTests("es", token, push).size());
        assertEquals(0, xml.getTopicsPre("premium-plus", "es", token, push).size());
        assertNull(xml.getTopics("premium-plus", "es", token, push));
        assertTrue(xml.getError());
    }

    @org.junit.Test
    public void debugHostTakesTheNextCall() {
        // An unknown debug name makes calls fail: false or null with the error set.
        Paper.book().write("url_debug", "nosuchdebug");
        assertFalse(xml.getUser(token, push));
        assertTrue(xml.getError());
        assertNull(xml.generateTest("811", "1", "2", "es", token, push));
        // stubdebug is a host that answers: setAlias succeeds there and a two-question test comes
        // back.
        Paper.book().write("url_debug", "stubdebug");
        assertTrue(xml.setAlias("Depurado", token, push));
        assertEquals(2, xml.generateTest("811", "1", "2", "es", token, push).getQuestions().size());
        // Once the key is gone, calls go to the normal host again, and the alias set through the
        // debug host is seen there.
        Paper.book().delete("url_debug");
        assertTrue(xml.getUser(token, push));
        assertEquals("Depurado", User.getInstance().alias);
    }
}
