/*
 * Checks that ASPCookieService, given the Cookie header of a request, keeps both cookies and gives
 * the same header text back for that URL.
 */
package com.garnelix.harmony.common.web.cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;

import org.apache.commons.httpclient.Header;
import org.junit.jupiter.api.Test;

class ASPCookieServiceTest
{
    @Test
    void keepsEveryCookieOfTheRequestWithItsWholeValue() throws Exception
    {
        ASPCookieService service = new ASPCookieService();
        URL url = new URL("http://127.0.0.1:8080/EasyZapper/New/ProcUpdate/Receive_Zaps.asp");

        // as HttpTransfer stores the Cookie header it sent: the session and an ASP cookie dictionary
        service.setCookiesUsingRequestHeader(url, new Header("Cookie", "ASPSESSIONIDQQ=ABC; user=id=5&name=x"));

        // The value id=5&name=x holds both = and &, and must come back whole rather than cut at
        // its first =.
        assertEquals("ASPSESSIONIDQQ=ABC; user=id=5&name=x", service.getCookieString(url));
        assertEquals(2, service.getCookies(url).length);
    }
}
