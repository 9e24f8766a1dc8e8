/*
 * Checks that a key that cannot be parsed is refused and leaves the trial licence as it was.
 */
package com.solrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LicenseTest {

    @Test
    public void aBadKeyIsRefusedAndTheTrialStays() {
        License license = new License();
        // Neither this text nor an empty one parses as a licence.
        assertFalse(license.parseLicense("bm90IGEga2V5"));
        assertFalse(license.parseLicense(""));
        assertEquals("Free Trial, 5 users license, ID: n/a", license.toString());
        assertEquals(0, license.getVirtualServers());
        // The trial gives 5 users, no virtual servers and no third option.
        assertFalse(license.hasThirdOption);
    }
}
