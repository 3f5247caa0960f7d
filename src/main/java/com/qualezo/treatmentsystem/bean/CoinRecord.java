/*
 * A list of records, each with a title, a trade time, a status flag and an amount.
 */
package com.qualezo.treatmentsystem.bean;

import java.util.List;

public class CoinRecord {

    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public static class DetailBean {

        private String title;
        /**
         * Held as a long, while amount below is a string, so any arithmetic needs parsing first.
         */
        private long tradeTime;
        private boolean status;
        private String amount;

        public String getTitle() {
            return title;
        }

        public long getTradeTime() {
            return tradeTime;
        }

        /**
         * The flag uses the boolean "is" getter form.
         */
        public boolean isStatus() {
            return status;
        }

        public String getAmount() {
            return amount;
        }
    }
}
