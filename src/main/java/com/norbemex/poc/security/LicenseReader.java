/*
 * Decrypts license files with an RSA public key embedded as a Base64 constant and returns each
 * file's plaintext as a UTF-8 string. The constructor builds the key and a cipher in decrypt mode
 * once, and readFDIN then reuses that cipher for every file.
 */
package com.norbemex.poc.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LicenseReader {

    /**
     * Base64 of an X.509 SubjectPublicKeyInfo encoding, as the constructor's X509EncodedKeySpec
     * requires.
     */
    private static final String PUBLIC_KEY = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAlxXnSI8Mph4z/kh4"
            + "J5BZ2cbfqA7qXWKqZyIyg2YZ+2lbZqYHZjnToCi/KV29j0jl9Gr+4ihW"
            + "A0RIo68tbo+cIsffdJAa/B7aBAt7xgLRkb4M70Lmqzk2vy+h29LVG/6i"
            + "D9vskABrWkoyz6dDh3Eu+0NP98fbljgxCWffOXH4plSXUkFDudXDxooX"
            + "hqSxWWUQnWXYHdfvkj0Im66TkUQ0kyhEm9z4fKn0iZaxTREdjz2S7oph"
            + "RDjklwNVCErNw6dC1sqeg/khRJa3YXDYbuGXqJbqTLqPj7g9eySeDbDF"
            + "PVhgkqlkBJVQ5juFqssJXwknHzCJacwfdLVoSns9cVkGfu/tJtVHkjQq"
            + "Xu7Gap7HKC2NSAVeiP2Ti62vRCkYUuEIUR/bi9RkuEnvE8fOaHjHLW+R"
            + "ApdIf68lq2FtOX63Am/dWFiFihf86r8V8XJ/N9O+Oe0gneuV4LpvYCvp"
            + "N1Wur6sRDkknFmRoxFXjKTrTpwEjLnXMWiJgpHt6gO4cecbKGbl7nInh"
            + "IwSxBzjxyepR9vi93D/HalV/Dd8IezH/ar5JRcv3S1bHiS3oDOjgcTNp"
            + "7eViPVjt6sZJ3y/bUzkQrOLXZVaaiAhRDGR3+yE+caA8X2Ow/oj087fB"
            + "HIfHjvquKTX6o4QNa0N2OsrWPZeLdUB/sAMopwD/I/JHUrETF50CAwEA"
            + "AQ==";

    private Cipher cipher;

    public LicenseReader() throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException {
        byte[] publicBytes = Base64.getDecoder().decode(PUBLIC_KEY);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFactory.generatePublic(keySpec);
        // "RSA" alone uses the provider's default mode and padding, so files must be encrypted
        // with that same padding under the matching private key.
        cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, pubKey);
    }

    public Optional<String> readFDIN(File file) throws IOException, IllegalBlockSizeException, BadPaddingException {

        Optional<String> result = Optional.empty();

        // A missing path or a directory gives empty rather than an exception.
        if (!(file.exists() && !file.isDirectory())) {
            return result;
        }

        try ( FileInputStream fis = new FileInputStream(file)) {
            // The whole file is one ciphertext passed to a single doFinal, so it must fit in one
            // RSA block. A longer input throws IllegalBlockSizeException, and bytes that don't
            // decrypt under this key throw BadPaddingException; both are propagated to the caller.
            byte[] fileBytes = fis.readAllBytes();
            result = Optional.of(new String(cipher.doFinal(fileBytes), StandardCharsets.UTF_8));
        }

        return result;
    }

}
