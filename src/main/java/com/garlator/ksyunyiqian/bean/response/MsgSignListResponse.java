/*
 * Extends BaseResponse with a MsgSigns payload: a list of QRCodeBean messages and a primitive int
 * totalNum.
 */
package com.garlator.ksyunyiqian.bean.response;

import com.garlator.ksyunyiqian.bean.QRCodeBean;

import java.util.List;

public class MsgSignListResponse extends BaseResponse {

    private MsgSigns data;

    public MsgSigns getData() {
        return data;
    }

    public void setData(MsgSigns data) {
        this.data = data;
    }

    public static class MsgSigns {
        private List<QRCodeBean> messages;
        /**
         * Primitive, so it reads 0 when unset, and it is set separately from messages, so it need
         * not match messages.size().
         */
        private int totalNum;

        public List<QRCodeBean> getMessages() {
            return messages;
        }

        public int getTotalNum() {
            return totalNum;
        }

        public void setMessages(List<QRCodeBean> messages) {
            this.messages = messages;
        }

        public void setTotalNum(int totalNum) {
            this.totalNum = totalNum;
        }
    }
}
