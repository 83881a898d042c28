/*
 * Drives MyActivity with key and joystick events and reads what reaches the engine from GLHost's
 * engine log. A key from a device that is not registered as a gamepad reaches HydraGame's key
 * messages with its own code. Events from a registered gamepad are translated by the profile for
 * that device's name and reported through HydraControllerListener, along with the controller's
 * type and name. Each test registers its pad under its own id before dispatching, because the
 * events carry only that id.
 */
package com.dradavex.hydra.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dradavex.msmcomposer.GLHost;
import com.dradavex.msmcomposer.MyActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HydraControllerListenerTest {

    /**
     * The six axes in the order axisValue logs them; stick assigns its values to these
     * positionally, and gamepad gives each a range of -1 to 1.
     */
    private static final int[] AXES = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER };

    @Test
    public void keysNoGamepadConsumedReachTheGame() throws Exception {
        MyActivity activity = GLHost.start();
        // KEYCODE_SPACE is 62, and with no registered gamepad behind it that same code is what the
        // engine receives.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        GLHost.drain(activity);

        assertEquals(Arrays.asList("HydraGame.sendMsgKeyDown(62)", "HydraGame.sendMsgKeyUp(62)"), keyLog());
    }

    @Test
    public void gamepadKeysAreMappedThroughTheDeviceProfile() throws Exception {
        MyActivity activity = GLHost.start();
        gamepad(activity, 7, "Moga Pro HID");
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 7));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 7));
        GLHost.drain(activity);

        List<String> log = GLHost.engineLog();
        assertTrue(log.toString(), log.containsAll(Arrays.asList("HydraControllerListener.controllerType(2)",
                "HydraControllerListener.controllerName(Moga Pro HID)")));
        // Under this device's profile key A comes out as 30, and no HydraGame key message is sent
        // for it.
        assertEquals(Arrays.asList("HydraControllerListener.keyDown(30)", "HydraControllerListener.keyUp(30)"), keyLog());
    }

    @Test
    public void profileValueFourDropsOnlyTheKeyDown() throws Exception {
        MyActivity activity = GLHost.start();
        gamepad(activity, 8, "Some Pad");
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 8));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 8));
        GLHost.drain(activity);

        // The press is dropped and only the release is reported, as 70.
        assertEquals(Arrays.asList("HydraControllerListener.keyUp(70)"), keyLog());
    }

    @Test
    public void joystickMovesReachTheGameWithADeadZone() throws Exception {
        MyActivity activity = GLHost.start();
        gamepad(activity, 9, "Moga Pro");
        activity.dispatchGenericMotionEvent(stick(9, 0.5f, -0.25f, 0.75f, -1f, 0.3f, 1f));
        // Every value here has a magnitude of at most 0.1: the ones below 0.1 are reported as 0,
        // while 0.1 and -0.1 pass unchanged, so the dead zone cuts off strictly below 0.1.
        activity.dispatchGenericMotionEvent(stick(9, 0.05f, -0.09f, 0.1f, -0.1f, 0.0999f, 0f));

        // Each axis is printed with three decimals, in AXES order.
        assertEquals(Arrays.asList("HydraControllerListener.axisValue(0.500, -0.250, 0.750, -1.000, 0.300, 1.000)",
                "HydraControllerListener.axisValue(0.000, 0.000, 0.100, -0.100, 0.000, 0.000)"), log("HydraControllerListener.axisValue"));
    }

    /** A joystick-class gamepad with the six axes the listener reads, known to the input manager. */
    private static void gamepad(MyActivity activity, int id, String name) {
        // The pad is both a gamepad and a joystick source, so it can send key events as well as
        // stick motion.
        InputDevice.Builder builder = new InputDevice.Builder().setId(id).setName(name)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        for (int axis : AXES)
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        // The device is added to the shadow InputManager under its id before any event from it is
        // dispatched.
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(builder.build());
    }

    private static KeyEvent key(int action, int keyCode, int deviceId) {
        // Zero times, no repeat or meta state, and the gamepad source; the device id ties the
        // event to a pad that gamepad registered.
        return new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    private static MotionEvent stick(int deviceId, float... values) {
        // There is a single pointer of unknown tool type, because a stick event carries axis
        // values rather than a touch position.
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
        properties[0].toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        for (int i = 0; i < AXES.length; i++)
            coords[0].setAxisValue(AXES[i], values[i]);
        // ACTION_MOVE with one pointer, precision 1 on both axes, from the joystick source, which
        // is the form generic stick motion takes.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, deviceId, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
    }

    /** Key calls to the engine, from the game and from the controller listener. */
    private static List<String> keyLog() {
        // HydraGame's lines are always listed before the listener's, so across the two groups the
        // order is fixed here and not by when the calls happened.
        List<String> lines = log("HydraGame.sendMsgKey");
        lines.addAll(log("HydraControllerListener.key"));
        return lines;
    }

    /**
     * Keeps the matching lines in their logged order; an empty list means no such call was made.
     */
    private static List<String> log(String prefix) {
        List<String> lines = new ArrayList<String>();
        for (String line : GLHost.engineLog()) {
            if (line.startsWith(prefix))
                lines.add(line);
        }
        return lines;
    }
}
