package com.dradavex.hydra.controllers;

import android.view.KeyEvent;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

/**
 * Test support, set in robolectric.properties: Robolectric has no key-code names
 * (KeyEvent.keyCodeToString gives the number), which gamepad profiles are keyed by. Like
 * Android's own table, this names a code after its KEYCODE_ constant.
 */
@Implements(KeyEvent.class)
public class ShadowKeyCodeNames extends ShadowKeyEvent {

    @Implementation
    protected static String nativeKeyCodeToString(int keyCode) {
        try {
            for (Field field : KeyEvent.class.getFields()) {
                if (field.getName().startsWith("KEYCODE_") && field.getInt(null) == keyCode)
                    return field.getName().substring("KEYCODE_".length());
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return null;
    }
}
