/*
 * Pins down MobileUploadClient.baseUrl. It trims spaces, lowercases the host, drops a trailing
 * slash and the default port 443, and keeps any other port. Null, empty, plain http, a missing
 * host, user info, a path, a query, a fragment or a missing scheme each throw IOException with the
 * same message.
 */
package br.com.torrafen.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/** The service base that every client compares. */
public class MobileUploadClientTest {
    @Test
    public void baseUrlNormalisesTheServiceBase() throws Exception {
        assertEquals("https://checkout-capture.example", MobileUploadClient.baseUrl(" https://Checkout-Capture.example/ "));
        assertEquals("https://checkout-capture.example", MobileUploadClient.baseUrl("https://checkout-capture.example:443"));
        assertEquals("https://checkout-capture.example:8443", MobileUploadClient.baseUrl("https://checkout-capture.example:8443"));
    }

    @Test
    public void baseUrlRefusesAnythingButABareHttpsHost() {
        for (String base : new String[] {null, "", "http://checkout-capture.example", "https://",
                "https://user@checkout-capture.example", "https://checkout-capture.example/v1",
                "https://checkout-capture.example?x=1", "https://checkout-capture.example#top", "checkout-capture.example"}) {
            try {
                MobileUploadClient.baseUrl(base);
                // Passing base to fail names the input that was wrongly accepted; null shows as a
                // null message.
                fail(base);
            } catch (IOException expected) {
                assertEquals("Endereço do serviço inválido.", expected.getMessage());
            }
        }
    }
}
