/*
 * Builds a form body step by step: each put appends key=value with both parts URL-encoded in
 * UTF-8, separated by "&". put("a", "1 2") then put("b", "3") gives a=1+2&b=3. A repeated key is
 * appended again, not replaced.
 */
package com.facebook.ads.internal.net.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Fields sent as a form body. */
public class RequestParams {

    private final StringBuilder body = new StringBuilder();

    public void put(String key, String value) {
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    /** The fields as application/x-www-form-urlencoded text. */
    public String toFormBody() {
        return body.toString();
    }
}
