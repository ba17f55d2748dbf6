package com.selbelix.engine.general;

import com.android.volley.toolbox.HurlStack;

/**
 * The HTTP stack's URL hook: requests go to the URL they name.
 */
public class HttpStackConfig implements HurlStack.UrlRewriter {

    @Override
    public String rewriteUrl(String originalUrl) {
        return originalUrl;
    }
}
