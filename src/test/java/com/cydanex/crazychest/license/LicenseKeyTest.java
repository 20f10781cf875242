/*
 * Checks how LicenseKey.verify sorts bad keys: blank, wrongly shaped, with another prefix, or
 * signed by a key pair other than the plug-in's. Each case is told apart by its Status alone.
 */
package com.cydanex.crazychest.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LicenseKeyTest {

    @Test
    void blankKeyIsMissing() {
        // Whitespace and newlines alone count as no key.
        assertEquals(LicenseKey.Status.MISSING, LicenseKey.verify("  \n ").status());
    }

    @Test
    void keyWithoutTwoDotsIsMalformed() {
        // A single dot gives too few parts.
        assertEquals(LicenseKey.Status.MALFORMED, LicenseKey.verify("SCC1.abcdef").status());
    }

    @Test
    void anotherSccPrefixIsUnsupported() {
        assertEquals(LicenseKey.Status.UNSUPPORTED, LicenseKey.verify("SCC2.abc.def").status());
    }

    @Test
    void keySignedByAnotherKeyPairIsForged() throws Exception {
        License license = new License(License.VERSION, "T-1", License.Platform.DIRECT, "buyer", "owner",
                LocalDate.now().toEpochDay(), 0, License.Bind.NONE, List.of(), Set.of());
        // A fresh Ed25519 pair is generated here, so the signature cannot match the key the
        // plug-in verifies with.
        String key = LicenseKey.sign(license, KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());

        LicenseKey.Result result = LicenseKey.verify(key);
        assertEquals(LicenseKey.Status.FORGED, result.status());
        // A forged key yields no licence object.
        assertEquals(null, result.license());
    }
}
