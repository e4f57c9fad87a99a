/*
 * Tests UrlParser on scheme-prefixed strings of comma-separated key=value arguments.
 */
package com.tencent.tbs.ad.plugin.url;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UrlParserTest {
    @Test
    public void resolvesEncodedUrlArgument() {
        // With encoded=1 the url argument is percent-decoded.
        assertEquals("http://a.com/p?x=1", UrlParser.resolveUrl("mttbrowser://url=http%3A%2F%2Fa.com%2Fp%3Fx%3D1,encoded=1"));
    }

    @Test
    public void plainArgumentAndBareAddress() {
        // With encoded=0 the value is returned as given; a bare address after the scheme is
        // returned when it reads as an address, otherwise the result is an empty string.
        assertEquals("http%3A%2F%2Fa.com", UrlParser.resolveUrl("url=http%3A%2F%2Fa.com,encoded=0"));
        assertEquals("http://www.example.com", UrlParser.resolveUrl("mttbrowser://www.example.com"));
        assertEquals("", UrlParser.resolveUrl("mttbrowser://not an address"));
        // Only the first '=' splits a piece, so the url keeps "q=a=b", and "bad", which has no
        // '=', is dropped, leaving externalopen and url.
        Map<String, String> params = UrlParser.parseParams("qb://externalopen=1,url=http://b.com/?q=a=b,bad");
        assertEquals(2, params.size());
        assertEquals("http://b.com/?q=a=b", params.get("url"));
    }
}
