package com.garlator.ksyunyiqian.bean.response;

/**
 * Reply of the message count: the number of sign requests waiting.
 */
public class MsgCountResponse extends BaseResponse {

    private MsgCount data;

    public MsgCount getData() {
        return data;
    }

    public static class MsgCount {
        private int count;

        public int getCount() {
            return count;
        }
    }
}
