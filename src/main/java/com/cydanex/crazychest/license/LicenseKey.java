/*
 * Verifies license key strings and creates them, in the text form PREFIX.payload.signature, with
 * both parts URL-safe Base64. verify strips whitespace, checks the prefix, decodes both parts,
 * checks the Ed25519 signature against the embedded public keys, and only then parses the payload
 * with License.decode. Every failure becomes a Result with a Status, never an exception. sign
 * produces the same format from a License and a private key. mask shortens a key for display.
 */
package com.cydanex.crazychest.license;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public final class LicenseKey {

    public static final String PREFIX = "SCC1";

    private LicenseKey() {
    }

    private static final String[][] PUBLIC_KEYS = {
            {"MCowBQYDK2VwAyEAZGU9K+OQ", "pq4e85PXCMuYAufklblqy9", "M7wNTlpvB1AJw="},
            {"MCowBQYDK2VwAyEAun", "iRI6swwY7g+QpWQ5DYEZYMGXUj", "WoAxm/uLnoDC2LU="},
    };

    private static final String[] PUBLIC_FINGERPRINTS = {
            "16affc643268890bd5cd634fc0029aa86dba787adbb2701252cc42133b08a403",
            "2c93e0a369cd56f25a16a4a1b095bd31af0087f08c3e3aff891341a111772d87",
    };

    public enum Status {OK, MISSING, MALFORMED, UNSUPPORTED, FORGED, TAMPERED}

    /**
     * ok() requires both a status of OK and a non-null license, so a Result built from bad() never
     * counts as usable.
     */
    public record Result(License license, Status status) {

        public boolean ok() {
            return status == Status.OK && license != null;
        }

        static Result bad(Status status) {
            return new Result(null, status);
        }
    }

    /**
     * Whitespace anywhere in the key is removed first, so keys that were wrapped or pasted with
     * spaces still parse.
     */
    public static Result verify(String raw) {
        if (raw == null) return Result.bad(Status.MISSING);

        String key = raw.replaceAll("\\s+", "");
        if (key.isEmpty()) return Result.bad(Status.MISSING);

        int firstDot = key.indexOf('.');
        int lastDot = key.lastIndexOf('.');
        // The key needs two dots with a non-empty prefix. Any extra dots end up inside the payload
        // part, where the Base64 decoder rejects them as MALFORMED.
        if (firstDot <= 0 || lastDot <= firstDot) return Result.bad(Status.MALFORMED);

        String prefix = key.substring(0, firstDot).toUpperCase(Locale.ROOT);
        // The prefix is compared without regard to case. A different "SCC" generation gets
        // UNSUPPORTED, and anything else gets MALFORMED.
        if (!prefix.startsWith("SCC")) return Result.bad(Status.MALFORMED);
        if (!prefix.equals(PREFIX)) return Result.bad(Status.UNSUPPORTED);

        byte[] payload;
        byte[] signature;
        try {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            payload = decoder.decode(key.substring(firstDot + 1, lastDot));
            signature = decoder.decode(key.substring(lastDot + 1));
        } catch (IllegalArgumentException notBase64) {
            return Result.bad(Status.MALFORMED);
        }

        // TAMPERED means that no embedded key could be loaded or passed its fingerprint check. It
        // does not describe the user's key.
        List<PublicKey> accepted;
        try {
            accepted = publicKeys();
        } catch (Exception broken) {
            return Result.bad(Status.TAMPERED);
        }
        if (accepted.isEmpty()) return Result.bad(Status.TAMPERED);

        // The signature is checked before decoding, so License.decode only ever parses signed
        // bytes.
        if (!signedByAny(accepted, payload, signature)) return Result.bad(Status.FORGED);

        License license = License.decode(payload);
        if (license == null) return Result.bad(Status.MALFORMED);
        return new Result(license, Status.OK);
    }

    /**
     * A key that throws during setup or verification is treated as a non-match, and the next key
     * is tried.
     */
    private static boolean signedByAny(List<PublicKey> keys, byte[] payload, byte[] signature) {
        for (PublicKey key : keys) {
            try {
                Signature verifier = Signature.getInstance("Ed25519");
                verifier.initVerify(key);
                verifier.update(payload);
                if (verifier.verify(signature)) return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    // Only embedded keys whose SHA-256 fingerprint still matches are accepted.
    private static List<PublicKey> publicKeys() throws Exception {
        // The fingerprint is taken over the joined Base64 text, not the decoded bytes.
        // PUBLIC_FINGERPRINTS is indexed in parallel, so it must have at least as many entries as
        // PUBLIC_KEYS.
        KeyFactory factory = KeyFactory.getInstance("Ed25519");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        List<PublicKey> out = new ArrayList<>(PUBLIC_KEYS.length);
        for (int i = 0; i < PUBLIC_KEYS.length; i++) {
            String encoded = String.join("", PUBLIC_KEYS[i]);
            byte[] hash = digest.digest(encoded.getBytes(StandardCharsets.US_ASCII));
            if (!PUBLIC_FINGERPRINTS[i].equals(hex(hash))) continue;
            out.add(factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded))));
        }
        return out;
    }

    /**
     * Produces two lowercase digits per byte; for example, 0x3A becomes "3a". This lowercase form
     * is what the fingerprint comparison expects.
     */
    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xF, 16));
            out.append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }

    public static String sign(License license, PrivateKey privateKey) throws Exception {
        byte[] payload = license.encode();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(privateKey);
        signer.update(payload);
        byte[] signature = signer.sign();
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return PREFIX + "." + encoder.encodeToString(payload) + "." + encoder.encodeToString(signature);
    }

    /**
     * A null key gives "-", and a key of 16 characters or fewer after whitespace removal is hidden
     * completely. A longer key shows its first 8 and last 6 characters around an ellipsis, so a
     * 40-character key displays as 15 characters.
     */
    public static String mask(String key) {
        if (key == null) return "-";
        String clean = key.replaceAll("\\s+", "");
        if (clean.length() <= 16) return "****";
        return clean.substring(0, 8) + "\u2026" + clean.substring(clean.length() - 6);
    }
}
