/*
 * Checks the request-signing helpers: canonicalize turns a header map into a name line and a value
 * line, and generateSignature signs text with a Base64 PKCS#8 RSA private key.
 */
package com.dalvatia.walmartscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignatureGeneratorTest {
    @Test
    public void canonicalizeSortsNamesAndTrimsValues() {
        Map<String, String> headers = new HashMap<>();
        headers.put("WM_SEC.KEY_VERSION", " 1 ");
        headers.put("WM_CONSUMER.ID", "abc");
        headers.put("WM_CONSUMER.INTIMESTAMP", "1700000000000");
        // Names are sorted and each followed by ';'. Values follow in the same order, trimmed and
        // each ended by a newline, so " 1 " becomes "1". HashMap order is arbitrary, so the sort
        // is what is tested.
        assertArrayEquals(new String[]{"WM_CONSUMER.ID;WM_CONSUMER.INTIMESTAMP;WM_SEC.KEY_VERSION;", "abc\n1700000000000\n1\n"},
                SignatureGenerator.canonicalize(headers));
    }

    @Test
    public void signatureVerifiesWithPublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());

        String signature = new SignatureGenerator().generateSignature(privateKey, "abc\n1700000000000\n1\n");

        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update("abc\n1700000000000\n1\n".getBytes(StandardCharsets.UTF_8));
        // Verifying with SHA256withRSA over the UTF-8 bytes proves the result is the Base64 form
        // of that signature.
        assertTrue(verifier.verify(Base64.getDecoder().decode(signature)));
    }
}
