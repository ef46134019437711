/*
 * Feeds fixed JSON bodies through the response handlers and checks what each one builds: defaults
 * for null fields, unknown nested objects stepped over, rounded ratings, split SIP and TURN
 * strings, and filtered server lists. Each handler must also refuse an empty body with an
 * IllegalArgumentException. A helper runs that parse on its own thread with a timeout, so a
 * handler that hangs on empty input fails the test instead of stalling it.
 */
package com.evletra.expert.sync.model.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evletra.expert.model.ExpertProfile;
import com.evletra.expert.sync.model.response.GetPropertiesResponse;
import com.evletra.expert.sync.model.response.GetTurnCredentialsResponse;
import com.evletra.expert.sync.model.response.GetUserResponse;
import com.evletra.expert.sync.model.response.LoginResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HandlersTest {

    /**
     * Swaps every single quote for a double quote so bodies can be written in Java strings without
     * escaping; a value holding a real apostrophe cannot be written this way.
     */
    private static byte[] json(String text) {
        return text.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
    }

    /** Parses an empty body on a thread of its own, so a handler that never ends fails here after 5 s. */
    private static void assertRejectsEmpty(SimpleJsonHandler<?> handler) throws Exception {
        FutureTask<Object> parse = new FutureTask<Object>(() -> handler.parse(new byte[0]));
        // Daemon, so a parse that never returns cannot keep the JVM alive after the test gives up
        // on it.
        Thread thread = new Thread(parse);
        thread.setDaemon(true);
        thread.start();
        try {
            // A timeout throws TimeoutException out of the test; a normal return reaches fail,
            // whose AssertionError is not caught below.
            parse.get(5, TimeUnit.SECONDS);
            fail(handler.getClass().getSimpleName() + " accepted an empty body");
        } catch (ExecutionException expected) {
            // ExecutionException wraps whatever parse threw, so it is the cause that must be an
            // IllegalArgumentException.
            assertTrue(expected.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void profileListHandlerReadsNullsNestedFieldsAndRoundsRatings() throws Exception {
        // The first object mixes nulls, a nested image object and an unknown "extra" tree that the
        // parser must skip; the second has a null image and a null rating.
        List<ExpertProfile> list = new GetExpertProfilesHandler().parse(json("[{'id':7,'headline':null,"
                + "'image':{'url':'https://h/p.jpg','width':64},'extra':{'a':[1,{'b':2}]},'numConversations':null,"
                + "'ratingScore':4.567,'quietModeFor':30,'sipAddress':'anna@sip','subClass':'Expert','version':5},"
                + "{'id':8,'headline':'H','image':null,'numConversations':3,'ratingScore':null}]")).getExpertProfiles();
        assertEquals(2, list.size());
        ExpertProfile first = list.get(0);
        assertEquals("7", first.getId());
        // A null headline becomes an empty string, while a null image below gives a null URL.
        assertEquals("", first.getHeadline());
        assertEquals("https://h/p.jpg", first.getImageUrl());
        assertEquals(0, first.getNrOfCalls());
        // A delta of 0 demands exactly 4.57f, so 4.567 is rounded to two decimals, not cut to
        // 4.56.
        assertEquals(4.57f, first.getAvgRating(), 0f);
        assertEquals(30L, first.getQuietModeFor());
        // The stored address gains a "sip:" prefix.
        assertEquals("sip:anna@sip", first.getSipAddress());
        assertEquals(5, first.getVersion());
        ExpertProfile second = list.get(1);
        assertEquals("H", second.getHeadline());
        assertNull(second.getImageUrl());
        assertEquals(3, second.getNrOfCalls());
        assertEquals(0f, second.getAvgRating(), 0f);
        assertRejectsEmpty(new GetExpertProfilesHandler());
        assertRejectsEmpty(new UpdateExpertHandler());
    }

    @Test
    public void userLoginTurnAndEmptyBodyHandlersReadTheirForms() throws Exception {
        GetUserResponse user = new GetUserHandler().parse(json("{'id':'1001','sipAddress':'anna.berg@sip.example',"
                + "'roles':{'a':['x']},'detectTimeZoneChange':'TRUE','timeZoneOffset':60,'sipPW':'pw'}"));
        // The string id "1001" is read as a long, and 'TRUE' in capitals still gives true below.
        assertEquals(1001L, user.getId());
        // The SIP address is split at the @ into user and domain.
        assertEquals("anna.berg", user.getSipAddress());
        assertEquals("sip.example", user.getSipDomain());
        assertTrue(user.getDetectTimeZoneChange());
        assertEquals(60, user.getTimeZoneOffset());
        assertEquals("pw", user.getSipPassword());
        assertRejectsEmpty(new GetUserHandler());

        LoginResponse login = new LoginHandler().parse(json("{'scope':{'x':[1]},'access_token':'tok','token_type':'bearer'}"));
        assertEquals("tok", login.getToken());
        assertRejectsEmpty(new LoginHandler());

        GetTurnCredentialsHandler turn = new GetTurnCredentialsHandler();
        // The body is a bare JSON string, split at the colon into user name and password.
        GetTurnCredentialsResponse credentials = turn.parse(json("'1700-anna:secret'"));
        assertEquals("1700-anna", credentials.getUsername());
        assertEquals("secret", credentials.getPassword());
        // With no colon the user name is null, and with three parts the password is null, so only
        // exactly one colon yields both.
        assertNull(turn.parse(json("'no-colon'")).getUsername());
        assertNull(turn.parse(json("'a:b:c'")).getPassword());
        assertRejectsEmpty(turn);

        // BaseHandler returns a non-null result for an empty body but null for "{}".
        assertNotNull(new BaseHandler().parse(new byte[0]));
        assertNull(new BaseHandler().parse(json("{}")));
    }

    @Test
    public void propertiesKeepTheLastStunServerAndOnlyTcpTurnServersOn443() throws Exception {
        // stunServers and turnServers are themselves strings, one a JSON array of objects and one
        // a comma list, and the whole config is quoted into WEBRTC_CONFIG, so it is decoded twice.
        String config = "{\"stunServers\":\"[{\\\"url\\\":\\\"stun:one:3478\\\"},{\\\"x\\\":1},{\\\"url\\\":\\\"stun:two:3478\\\"}]\","
                + "\"turnServers\":\"turn:a:3478?transport=udp,turn:b:443?transport=udp,turn:c:443?transport=tcp\"}";
        GetPropertiesResponse response = new GetPropertiesHandler().parse(("{\"OTHER\":\"x\",\"WEBRTC_CONFIG\":"
                + org.json.JSONObject.quote(config) + "}").getBytes(StandardCharsets.UTF_8));
        // The entry without a url is skipped and the later url wins, with its "stun:" scheme
        // removed.
        assertEquals("two:3478", response.getStunServer());
        // Of the three TURN entries only c uses tcp on 443, so every random pick must return it.
        for (int i = 0; i < 5; i++) {
            assertEquals("c:443", response.getRandomTurnServer());
        }
        assertRejectsEmpty(new GetPropertiesHandler());
    }
}
