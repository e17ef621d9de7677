/*
 * Extends BaseResponse with a single QRCodeBean as its data payload, null until setData is called.
 */
package com.garlator.ksyunyiqian.bean.response;

import com.garlator.ksyunyiqian.bean.QRCodeBean;

public class QRCodeWxResponse extends BaseResponse {

    private QRCodeBean data;

    public QRCodeBean getData() {
        return data;
    }

    public void setData(QRCodeBean data) {
        this.data = data;
    }
}
