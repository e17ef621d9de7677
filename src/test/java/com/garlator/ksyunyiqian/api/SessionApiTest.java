package com.garlator.ksyunyiqian.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.garlator.ksyunyiqian.MyApplication;
import com.garlator.ksyunyiqian.StandIn;
import com.garlator.ksyunyiqian.bean.response.LoginResponse;
import com.garlator.ksyunyiqian.bean.response.MsgCountResponse;
import com.garlator.ksyunyiqian.cert.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;

/** The session's calls against the stand-in backend: SMS login, the user record, token refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class SessionApiTest {

    private static final String PHONE = "13912345678";

    private Backend backend;
    private Object[] reply;

    @Before
    public void setUp() throws Exception {
        backend = StandIn.start();
    }

    private void awaitReply() throws Exception {
        StandIn.await(() -> reply != null);
    }

    /** Sends a code, logs in with it and stores the tokens as the login screen does. */
    private void logIn() throws Exception {
        AccountApi.resetPassword(PHONE, "2", UserSession.getNodeCode(), (code, msg) -> reply = new Object[]{code, msg});
        awaitReply();
        assertEquals(0, reply[0]);
        reply = null;
        AccountApi.loginByCode(PHONE, backend.lastCode(PHONE), (code, msg, data) -> reply = new Object[]{code, msg, data});
        awaitReply();
        assertEquals(0, reply[0]);
        LoginResponse.Tokens tokens = (LoginResponse.Tokens) reply[2];
        UserSession.setToken(tokens.getToken());
        UserSession.setRefreshToken(tokens.getRefreshToken());
        reply = null;
    }

    @Test
    public void smsLoginThenUserQueryMarksTheSessionLoggedIn() throws Exception {
        logIn();
        RemoteApi.getUserInfo((code, msg) -> reply = new Object[]{code, msg});
        awaitReply();
        assertEquals(0, reply[0]);
        assertTrue(UserSession.isLoggedIn());
        assertEquals(PHONE, UserSession.getUserInfo().mobile);
    }

    @Test
    public void wrongSmsCodeGivesTheServersMessage() throws Exception {
        AccountApi.resetPassword(PHONE, "2", "", (code, msg) -> reply = new Object[]{code, msg});
        awaitReply();
        reply = null;
        AccountApi.loginByCode(PHONE, backend.lastCode(PHONE) + "0", (code, msg, data) -> reply = new Object[]{code, msg, data});
        awaitReply();
        assertEquals(1002, reply[0]);
        assertEquals("验证码错误", reply[1]);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallGoesOn() throws Exception {
        logIn();
        String oldToken = UserSession.getToken();
        backend.expireTokens();
        MessageApi.fetchMsgCount((code, msg, data) -> reply = new Object[]{code, msg, data});
        awaitReply();
        assertEquals(0, reply[0]);
        assertEquals(0, ((MsgCountResponse.MsgCount) reply[2]).getCount());
        assertNotEquals(oldToken, UserSession.getToken());
    }

    @Test
    public void refusedRefreshLogsOut() throws Exception {
        logIn();
        UserSession.setLoggedIn(true);
        backend.expireTokens();
        backend.refuseRefresh(true);
        MessageApi.fetchMsgCount((code, msg, data) -> reply = new Object[]{code, msg, data});
        awaitReply();
        assertEquals(100100, reply[0]);
        assertFalse(UserSession.isLoggedIn());
        StandIn.await(() -> !backend.logs().isEmpty());
        assertTrue(backend.logs().get(0).startsWith("LOG_REFRESH_TOKEN"));
    }
}
