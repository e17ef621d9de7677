/*
 * Checks what the session does when a call meets an expired token. Each test starts the backend
 * with StandIn.start and logs in one user. It then calls MessageApi.fetchMsgCount with a callback
 * that stores code, message and data in reply. awaitReply waits until that callback has run,
 * because the call answers asynchronously.
 */
package com.garlator.ksyunyiqian.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.StandIn;
import com.garlator.ksyunyiqian.bean.response.MsgCountResponse;
import com.garlator.ksyunyiqian.cert.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;

/**
 * The session's token refresh against the stand-in backend (the SMS login itself runs through the
 * login screen in LoginActivityTest): an expired token is renewed, a refused refresh logs out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class SessionApiTest {

    private static final String PHONE = "13912345678";

    private Backend backend;
    /**
     * Stays null until the callback fires. JUnit makes a new instance for each test, so every test
     * starts with null.
     */
    private Object[] reply;

    @Before
    public void setUp() throws Exception {
        backend = StandIn.start();
        StandIn.logIn(backend, PHONE, "张三", "110101199003077777");
    }

    private void awaitReply() throws Exception {
        StandIn.await(() -> reply != null);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallGoesOn() throws Exception {
        String oldToken = UserSession.getToken();
        backend.expireTokens();
        MessageApi.fetchMsgCount((code, msg, data) -> reply = new Object[]{code, msg, data});
        awaitReply();
        assertEquals(0, reply[0]);
        assertEquals(0, ((MsgCountResponse.MsgCount) reply[2]).getCount());
        // The token must differ from the one taken before expiry. Otherwise the call could have
        // passed without a refresh.
        assertNotEquals(oldToken, UserSession.getToken());
    }

    @Test
    public void refusedRefreshLogsOut() throws Exception {
        backend.expireTokens();
        backend.refuseRefresh(true);
        MessageApi.fetchMsgCount((code, msg, data) -> reply = new Object[]{code, msg, data});
        awaitReply();
        assertEquals(100100, reply[0]);
        assertFalse(UserSession.isLoggedIn());
        // The backend log is awaited on its own, because the entry need not exist yet when the
        // callback has already run.
        StandIn.await(() -> !backend.logs().isEmpty());
        assertTrue(backend.logs().get(0).startsWith("LOG_REFRESH_TOKEN"));
    }
}
