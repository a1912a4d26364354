// Stand-in for the old stand-alone ad SDK's AdRequest, which no registry serves: it only holds the
// test devices that the app names. No ad is ever requested from anywhere.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    /** The devices that this request marks as test devices; a run can read it. */
    public final Set<String> testDevices = new HashSet<String>();

    public void addTestDevice(String device) {
        testDevices.add(device);
    }
}
