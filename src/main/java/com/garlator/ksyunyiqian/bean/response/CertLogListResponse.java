/*
 * Extends BaseResponse with a CertLogs payload: a list of CertLogItemBean entries plus Integer
 * totals for entries and pages and a Boolean next flag.
 */
package com.garlator.ksyunyiqian.bean.response;

import com.garlator.ksyunyiqian.bean.CertLogItemBean;

import java.util.List;

public class CertLogListResponse  extends BaseResponse {

    private CertLogs data;

    public CertLogs getData() {
        return data;
    }

    public void setData(CertLogs data) {
        this.data = data;
    }

    public static class CertLogs {
        /**
         * All three counters are boxed and set separately from logs, so none is derived from
         * logs.size() and each reads null until set.
         */
        private Integer totalNum;
        private Integer totalpagecount;
        /**
         * Exposed as getHasNext and setHasNext; as a boxed Boolean it reads null when unset, so a
         * loop testing it directly must guard against unboxing null.
         */
        private Boolean isHasNext;
        private List<CertLogItemBean> logs;

        public Boolean getHasNext() {
            return isHasNext;
        }

        public List<CertLogItemBean> getLogs() {
            return logs;
        }

        public Integer getTotalNum() {
            return totalNum;
        }

        public Integer getTotalpagecount() {
            return totalpagecount;
        }

        public void setHasNext(Boolean hasNext) {
            isHasNext = hasNext;
        }

        public void setLogs(List<CertLogItemBean> logs) {
            this.logs = logs;
        }

        public void setTotalNum(Integer totalNum) {
            this.totalNum = totalNum;
        }

        public void setTotalpagecount(Integer totalpagecount) {
            this.totalpagecount = totalpagecount;
        }
    }
}
