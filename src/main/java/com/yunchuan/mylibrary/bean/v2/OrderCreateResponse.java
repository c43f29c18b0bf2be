/*
 * A created order: its number plus a Params object holding the values needed to launch payment.
 * Params fields carry the JSON names as they stand, with read-only getters, and one field is
 * renamed through @SerializedName.
 */
package com.yunchuan.mylibrary.bean.v2;

import com.google.gson.annotations.SerializedName;

/**
 * A created order and how to launch its payment.
 */
public class OrderCreateResponse {
    private String order_no;
    private Params params;

    public String getOrder_no() {
        return order_no;
    }

    public Params getParams() {
        return params;
    }

    public static class Params {
        private String launch_type, appid, partnerid, prepayid, noncestr, timestamp, sign;
        /**
         * "package" is a reserved word in Java, so the JSON key "package" is read into
         * packageValue instead.
         */
        @SerializedName("package")
        private String packageValue;
        private String mini_program_id, mini_program_path, order_string, alipay_scheme, alipay_h5_url, open_link;

        public String getLaunch_type() {
            return launch_type;
        }

        public String getAppid() {
            return appid;
        }

        public String getPartnerid() {
            return partnerid;
        }

        public String getPrepayid() {
            return prepayid;
        }

        public String getPackageValue() {
            return packageValue;
        }

        public String getNoncestr() {
            return noncestr;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getSign() {
            return sign;
        }

        public String getMini_program_id() {
            return mini_program_id;
        }

        public String getMini_program_path() {
            return mini_program_path;
        }

        public String getOrder_string() {
            return order_string;
        }

        public String getAlipay_scheme() {
            return alipay_scheme;
        }

        public String getAlipay_h5_url() {
            return alipay_h5_url;
        }

        public String getOpen_link() {
            return open_link;
        }
    }
}
