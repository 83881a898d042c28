/*
 * Checks how HydraControllerProfiles picks a profile for a device name. A saved profile wins over
 * the device's raw profile, and a name with neither falls back to the profile for all other pads.
 * convertValue maps a key or axis name to a code and gives -1 for a name the profile lacks.
 */
package com.dradavex.hydra.controllers;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HydraControllerProfilesTest {

    @Before
    public void setUp() {
        // Given before each test, ahead of any getProfile or save call.
        HydraControllerProfiles.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aSavedProfileIsFoundFirst() {
        HashMap<String, Integer> swapped = new HashMap<>();
        swapped.put("KEYCODE_BUTTON_A", 97);
        HydraControllerProfiles.Profile profile = new HydraControllerProfiles.Profile("moga_pocket");
        profile.setProfileHash(swapped);
        profile.save();

        // The profile saved as moga_pocket is found from the device name Moga Pocket, and key A
        // now gives the saved 97 instead of the raw profile's 96.
        HydraControllerProfiles.Profile found = HydraControllerProfiles.getProfile("Moga Pocket");
        assertEquals(97, found.convertValue("KEYCODE_BUTTON_A"));
        assertEquals(-1, found.convertValue("AXIS_X"));
    }

    @Test
    public void theDevicesRawProfileComesBeforeTheOneForAll() {
        // The Moga Pocket has no d-pad; the profile for every other pad has one.
        HydraControllerProfiles.Profile pocket = HydraControllerProfiles.getProfile("Moga Pocket");
        assertEquals(96, pocket.convertValue("KEYCODE_BUTTON_A"));
        assertEquals(-1, pocket.convertValue("KEYCODE_DPAD_UP"));
        // Some Pad #2 has no profile of its own, so the one for all pads answers.
        assertEquals(19, HydraControllerProfiles.getProfile("Some Pad #2").convertValue("KEYCODE_DPAD_UP"));
    }
}
