/*
 * Loads public keys from files and checks detached signatures over whole files, both through the
 * JDK security providers chosen by algorithm name; a key from loadPublicKey is what
 * verifySignature takes.
 */
package com.belbeno.crypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Public keys and detached signatures.
 */
public final class KeyUtils {

    private KeyUtils() {
    }

    /**
     * Loads an X.509 (SubjectPublicKeyInfo) public key of the given algorithm, DER or PEM.
     */
    public static PublicKey loadPublicKey(File keyFile, String algorithm)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] bytes = Files.readAllBytes(keyFile.toPath());
        // ISO-8859-1 maps every byte to one character, so binary DER content converts without
        // error and the PEM test below cannot fail on it.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (text.contains("-----BEGIN")) {
            // The regex strips armour lines such as "-----BEGIN PUBLIC KEY-----", and the MIME
            // decoder ignores line breaks and other characters outside the Base64 alphabet,
            // leaving the DER bytes.
            bytes = Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", ""));
        }
        // DER that is not a SubjectPublicKeyInfo key for this algorithm ends in
        // InvalidKeySpecException.
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(bytes));
    }

    /**
     * True when sigFile holds a valid signature (raw bytes) of dataFile's content under key.
     */
    public static boolean verifySignature(PublicKey key, File sigFile, File dataFile, String algorithm)
            throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature signature = Signature.getInstance(algorithm);
        signature.initVerify(key);
        byte[] buf = new byte[8192];
        try (InputStream in = new FileInputStream(dataFile)) {
            // The data is fed through in 8 KiB blocks, so files of any size are verified without
            // being read whole; the loop ends when read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0;) {
                signature.update(buf, 0, n);
            }
        }
        // The signature file is read whole and passed unchanged, so it must hold raw signature
        // bytes, not Base64 text.
        return signature.verify(Files.readAllBytes(sigFile.toPath()));
    }
}
