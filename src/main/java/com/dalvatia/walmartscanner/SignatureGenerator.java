/*
 * Builds request signatures. canonicalize turns a header map into a sorted string of names and a
 * matching string of values. generateSignature signs a given string with SHA-256 RSA using a
 * Base64 PKCS#8 private key and returns the signature in Base64.
 */
package com.dalvatia.walmartscanner;

import android.util.Base64;

import java.io.ObjectStreamException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyRep;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SignatureGenerator {
    /**
     * Subclass that gives access to KeyRep's constructor and readResolve; for a PRIVATE key in
     * PKCS#8 format, readResolve builds the key with a KeyFactory for the stated algorithm.
     */
    static class ServiceKeyRep extends KeyRep {
        public ServiceKeyRep(Type type, String algorithm, String format, byte[] encoded) {
            super(type, algorithm, format, encoded);
        }

        @Override
        protected Object readResolve() throws ObjectStreamException {
            return super.readResolve();
        }
    }

    /**
     * Keys are sorted in natural string order; each trimmed name is followed by ";" and each
     * trimmed value by a newline, so {b=" 2 ", a=1} gives "a;b;" and "1\n2\n". Values must be
     * non-null.
     */
    protected static String[] canonicalize(Map headers) {
        StringBuilder headerString = new StringBuilder();
        StringBuilder headerName = new StringBuilder();
        Set<String> strings = headers.keySet();
        Set<String> sortedStrings = new TreeSet<>(strings);
        for (String key : sortedStrings) {
            Object value = headers.get(key);
            headerName.append(key.trim()).append(";");
            headerString.append(value.toString().trim()).append("\n");
        }
        return new String[]{headerName.toString(), headerString.toString()};
    }

    public String generateSignature(String rsaKeyEntry, String stringToSign) throws ObjectStreamException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException {
        Signature signer = Signature.getInstance("SHA256WithRSA");

        // NO_WRAP decoding expects the key as one unbroken Base64 string.
        byte[] encodedKey = Base64.decode(rsaKeyEntry.getBytes(), Base64.NO_WRAP);
        ServiceKeyRep keyObj = new ServiceKeyRep(KeyRep.Type.PRIVATE, "RSA", "PKCS#8", encodedKey);

        PrivateKey privateKey;
        privateKey = (PrivateKey) keyObj.readResolve();

        signer.initSign(privateKey);
        byte[] data = stringToSign.getBytes(StandardCharsets.UTF_8);
        signer.update(data);
        byte[] signedDigest = signer.sign();
        // NO_WRAP keeps the encoded signature on one line with no trailing newline.
        return Base64.encodeToString(signedDigest, Base64.NO_WRAP);
    }
}
