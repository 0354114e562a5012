/*
 * All setters fill one JSONObject and return the builder, so the calls chain.
 */
package io.vv.wallet.uni.model;

import com.alibaba.fastjson.JSONObject;

/**
 * The answer the modules hand to JavaScript: {"code", "message", "result"}.
 */
public class VVResult {

    public static class Builder {
        private final JSONObject json = new JSONObject();

        public Builder code(int code) {
            json.put("code", code);
            return this;
        }

        public Builder message(String message) {
            json.put("message", message);
            return this;
        }

        public Builder result(Object result) {
            json.put("result", result);
            return this;
        }

        /**
         * Returns the same object the builder keeps filling, so a setter called after build
         * changes an answer already handed out; setting a key twice keeps the last value.
         */
        public JSONObject build() {
            return json;
        }
    }
}
