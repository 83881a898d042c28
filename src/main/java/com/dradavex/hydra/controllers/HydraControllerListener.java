/*
 * Routes gamepad key and joystick events from the Android input system to native game callbacks.
 * Static wrappers forward to one shared instance created by init; the instance looks up a cached
 * per-device InputDeviceState, which translates Android key and axis names through a
 * HydraControllerProfiles profile and calls the native keyDown, keyUp and axisValue methods. Only
 * devices whose profile holds mappings count as gamepads. refreshGamePadConnectedState scans
 * attached devices and, when the connected state changes, queues controllerType and controllerName
 * on the HydraGame instance.
 */
package com.dradavex.hydra.controllers;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dradavex.hydra.HydraGame;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class HydraControllerListener {

    /**
     * Application context rather than the activity, handed to HydraControllerProfiles for reading
     * and writing profile files.
     */
    private Context mContext;
    private Activity mActivity;

    /**
     * Per-device cache keyed by Android device id, filled lazily by getInputDeviceState so each
     * device's profile is loaded once.
     */
    private SparseArray<InputDeviceState> mInputDeviceStates;
    /**
     * Either -1 or 2: it becomes 2 once a scan finds a mapped gamepad and -1 otherwise. While it
     * stays -1, every key or motion event from a gamepad runs a fresh scan.
     */
    private int gamePadConnectedState = -1;

    /**
     * Sets the profiles' context here because InputDeviceState builds its profile through
     * HydraControllerProfiles.getProfile, which reads that context.
     */
    public HydraControllerListener(Activity activity) {
        mContext = activity.getApplicationContext();
        mActivity = activity;
        mInputDeviceStates = new SparseArray<>();
        // Update members in HydraControllerProfiles
        HydraControllerProfiles.setContext(mContext);
    }

    // Static entry points forwarded to the instance

    public static void init(Activity activity) {
        // A second call replaces the previous instance and its device cache; the old one is only
        // logged, not torn down.
        if (mInstance_ != null) {
            android.util.Log.d("HydraControllerListener", "mInstance_ not null");
        }
        mInstance_ = new HydraControllerListener(activity);
    }

    /**
     * Each static wrapper does nothing before init has run.
     */
    public static void onResume() {
        if (getInstance() != null) {
            getInstance().onResume_();
        }
    }

    public static void onPause() {
        if (getInstance() != null) {
            getInstance().onPause_();
        }
    }

    public static void onDestroy() {
        if (getInstance() != null) {
            getInstance().onDestroy_();
        }
    }

    /**
     * Returns false when no instance exists, reporting the event as unhandled.
     */
    public static boolean dispatchKeyEvent(KeyEvent event) {
        if (getInstance() != null) {
            return getInstance().dispatchKeyEvent_(event);
        }
        return false;
    }

    public static void dispatchGenericMotionEvent(MotionEvent event) {
        if (getInstance() != null) {
            getInstance().dispatchGenericMotionEvent_(event);
        }
    }

    // Implementation

    public boolean dispatchKeyEvent_(KeyEvent event) {
        // Get Device
        InputDeviceState state = getInputDeviceState(event.getDeviceId());
        // Events from non-gamepad or vanished devices, and actions other than down or up, return
        // false so they are left unconsumed.
        if (state != null && state.isGamePad) {
            int action = event.getAction();
            // KeyDown
            if (action == KeyEvent.ACTION_DOWN) {
                state.onKeyDown(event.getKeyCode());
                return true;
                // KeyUp
            } else if (action == KeyEvent.ACTION_UP) {
                state.onKeyUp(event.getKeyCode());
                return true;
            }
        }

        return false;
    }

    public void dispatchGenericMotionEvent_(MotionEvent event) {
        // Only joystick-class ACTION_MOVE events from a known gamepad reach the profile;
        // everything else falls through silently.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                InputDeviceState device = getInputDeviceState(event.getDeviceId());
                if (device != null && device.isGamePad) {
                    device.onJoystickMotion(event);
                    return;
                }
            }
        }
    }

    /**
     * Rescans on resume so a controller attached or removed while paused is reported to the game.
     */
    public void onResume_() {
        refreshGamePadConnectedState();
    }

    public void onPause_() {

    }

    public void onDestroy_() {

    }

    // Game Native - Methods that are executed in native code

    public native void keyUp(int keyCode);

    public native void keyDown(int keyCode);

    public native void axisValue(float lx, float ly, float rx, float ry, float leftTrigger, float rightTrigger);

    public native void controllerType(int type);

    public native void controllerName(String name);

    // ----------------------------------------------------------------

    private static HydraControllerListener mInstance_ = null;

    public static HydraControllerListener getInstance() {
        return mInstance_;
    }

    // ----------------------------------------------------------------

    private InputDeviceState getInputDeviceState(int deviceId) {
        // A cached entry is reused without re-reading the profile; it is rebuilt only after a
        // lookup has found the device gone and evicted it.
        InputDeviceState state = mInputDeviceStates.get(deviceId);
        if (state == null) {
            final InputDevice device = InputDevice.getDevice(deviceId);
            if (device == null) {
                return null;
            }
            state = new InputDeviceState(device);
            mInputDeviceStates.put(deviceId, state);
        } else {
            // If the device has been removed then update the sparse array
            if (InputDevice.getDevice(deviceId) == null) {
                // Evicting here means a device that reappears under the same id gets a fresh state
                // and profile lookup.
                mInputDeviceStates.delete(deviceId);
                return null;
            }
        }
        return state;
    }

    /**
     * Takes the profile value, which is compared against Android KeyEvent constants; for example a
     * profile line mapping to 96, the value of KEYCODE_BUTTON_A, yields 30. Unmatched values,
     * including the -1 that convertValue returns for unmapped keys, yield 0.
     */
    private int getBBBKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return 2;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 3;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 4;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 5;
            case KeyEvent.KEYCODE_BUTTON_START:
                return 6;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return 7;
            case KeyEvent.KEYCODE_BUTTON_A:
                return 30;
            case KeyEvent.KEYCODE_BUTTON_B:
                return 31;
            case KeyEvent.KEYCODE_BUTTON_L1:
                return 41;
            case KeyEvent.KEYCODE_BUTTON_R1:
                return 47;
            case KeyEvent.KEYCODE_BUTTON_X:
                return 53;
            case KeyEvent.KEYCODE_BUTTON_Y:
                return 54;
            case KeyEvent.KEYCODE_BACK:
                return 70;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return 78;
            default:
                return 0;
        }
    }

    /**
     * Holds one device's name, its joystick axis ids and its loaded profile; non-static, so it
     * calls the outer native methods and shares gamePadConnectedState.
     */
    private class InputDeviceState {
        private final int[] mAxes;
        private final String mDeviceName;
        private final HydraControllerProfiles.Profile mProfile;
        public boolean isGamePad = false;

        public InputDeviceState(InputDevice device) {
            mDeviceName = device.getName();
            List<InputDevice.MotionRange> ranges;
            // Count Joystick ranges
            int count = 0;
            // getMotionRanges is missing on older platforms, so NoSuchMethodError is caught and
            // the device is marked as not a gamepad with an empty profile and no axes.
            try {
                ranges = device.getMotionRanges();
                for (InputDevice.MotionRange range : ranges) {
                    if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) count++;
                }
            } catch (NoSuchMethodError e) {
                android.util.Log.i("HydraControllerListener", "OLD ANDROID VERSION DETECTED");

                mProfile = new HydraControllerProfiles.Profile(getDeviceHash());
                mAxes = new int[0];
                isGamePad = false;
                return;
            }
            // Store only range values for Joysticks
            mAxes = new int[count];
            int i = 0;
            for (InputDevice.MotionRange range : ranges) {
                if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                    mAxes[i++] = range.getAxis();
                }
            }
            // Is this a joystick class device?
            if ((device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                android.util.Log.i("HydraControllerListener", "GamePad Found: " + mDeviceName);
                // Get Mapping
                mProfile = HydraControllerProfiles.getProfile(getDeviceHash());
                // A joystick device with no user, named or fallback profile stays a non-gamepad,
                // so its events are never consumed.
                isGamePad = !mProfile.isEmpty();
            } else {
                mProfile = new HydraControllerProfiles.Profile(getDeviceHash());
                isGamePad = false;
            }
        }

        /**
         * Returns the raw device name; getProfile lowercases and strips it into a file and
         * resource name.
         */
        public String getDeviceHash() {
            return mDeviceName;
        }

        public void onKeyDown(int keyCode) {
            if (gamePadConnectedState == -1) {
                refreshGamePadConnectedState();
            }

            // No profile mapping: log the key
            if (mProfile.isEmpty()) {
                android.util.Log.i("HydraControllerListener", mDeviceName + " - Key Down: " + KeyEvent.keyCodeToString(keyCode));
            }

            // Otherwise map the key and send it to the game
            else {
                int hydraControllerKeyCode = mProfile.convertValue(KeyEvent.keyCodeToString(keyCode));
                // Should we ignore this keyCode?
                if (hydraControllerKeyCode == 4) {
                    android.util.Log.i("HydraControllerListener", mDeviceName + " - Ignore Key Down for " + KeyEvent.keyCodeToString(keyCode));
                } else {
                    keyDown(getBBBKeyCode(hydraControllerKeyCode));
                }
            }

        }

        public void onKeyUp(int keyCode) {
            if (gamePadConnectedState == -1) {
                refreshGamePadConnectedState();
            }

            // No profile mapping: log the key
            if (mProfile.isEmpty()) {
                android.util.Log.i("HydraControllerListener", mDeviceName + " - Key Up: " + KeyEvent.keyCodeToString(keyCode));
            } else {
                int hydraControllerKeyCode = mProfile.convertValue(KeyEvent.keyCodeToString(keyCode));
                // Key ups are always sent, even for ignored key downs
                if (hydraControllerKeyCode == 4) {
                    android.util.Log.i("HydraControllerListener", mDeviceName + " - Allow Key Up for " + KeyEvent.keyCodeToString(keyCode));
                }
                // Here a value of 4 still reaches getBBBKeyCode, where it equals
                // KeyEvent.KEYCODE_BACK and is sent as 70.
                keyUp(getBBBKeyCode(hydraControllerKeyCode));
            }
        }

        /**
         * Reads axes through reflection on getAxisValue(int), so any object exposing that method
         * works, not just MotionEvent.
         */
        public void onJoystickMotion(Object event) {
            // Refresh State if we haven't yet
            if (gamePadConnectedState == -1) {
                refreshGamePadConnectedState();
            }

            StringBuilder message = new StringBuilder();
            message.append(mDeviceName).append("\n");

            try {
                // Get getAxisValue Method
                Method getAxisValue = event.getClass().getMethod("getAxisValue", Integer.TYPE);

                // Print out Axis Name
                if (mProfile.isEmpty()) {
                    // With no mapping, every joystick axis and its current value is logged, one
                    // per line, under the device name.
                    for (int i = 0; i < mAxes.length; i++) {
                        final int axis = mAxes[i];
                        message.append("  ").append(MotionEvent.axisToString(axis)).append(": ").append(getAxisValue.invoke(event, axis)).append("\n");
                    }
                    android.util.Log.i("HydraControllerListener", message.toString());
                }

                // Send to player.
                else {
                    // Axes missing from the profile leave their slot at 0, and all six values are
                    // sent on every motion event.
                    float lx = 0, ly = 0, rx = 0, ry = 0, ltrig = 0, rtrig = 0;

                    for (int i = 0; i < mAxes.length; i++) {
                        final int axis = mAxes[i];

                        int hydraCode = mProfile.convertValue(MotionEvent.axisToString(axis));
                        // The cases match the values of MotionEvent.AXIS_X, AXIS_Y, AXIS_Z,
                        // AXIS_RZ, AXIS_LTRIGGER and AXIS_RTRIGGER; other profile values,
                        // including -1, are skipped.
                        switch (hydraCode) {
                            case 0:
                                lx = smoothJoyStickValue((float) getAxisValue.invoke(event, axis));
                                break;
                            case 1:
                                ly = smoothJoyStickValue((float) getAxisValue.invoke(event, axis));
                                break;
                            case 11:
                                rx = smoothJoyStickValue((float) getAxisValue.invoke(event, axis));
                                break;
                            case 14:
                                ry = smoothJoyStickValue((float) getAxisValue.invoke(event, axis));
                                break;
                            case 17:
                                ltrig = smoothJoyStickValue((float) getAxisValue.invoke(event, axis));
                                break;
                            case 18:
                                rtrig = smoothJoyStickValue((float) getAxisValue.invoke(event, axis));
                                break;
                        }
                    }
                    axisValue(lx, ly, rx, ry, ltrig, rtrig);
                }
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Dead zone: values strictly between -0.1 and 0.1 become 0, so 0.05 gives 0 while 0.1 and -0.3
     * pass unchanged.
     */
    private float smoothJoyStickValue(float value) {
        if (value < 0.1f && value > -0.1f)
            return 0.0f;
        return value;
    }

    public void refreshGamePadConnectedState() {
        int[] devices = InputDevice.getDeviceIds();
        int state = -1;
        String name = "";
        // The first attached mapped gamepad wins and supplies the reported name; with none the
        // state is -1 and the name empty.
        for (int i = 0; i < devices.length; i++) {
            // If device is a mapped gamepad
            if (getInputDeviceState(devices[i]).isGamePad) {
                state = 2;
                name = getInputDeviceState(devices[i]).getDeviceHash();
                break;
            }
        }

        // Native callbacks fire only when the state changes, so repeated scans with the same
        // result send nothing.
        if (gamePadConnectedState != state) {
            gamePadConnectedState = state;
            android.util.Log.i("HydraControllerListener", "Set Controller State: " + gamePadConnectedState);
            android.util.Log.i("HydraControllerListener", "Set Controller Name: " + name);
            final int fState = state;
            final String fName = name;
            // The native calls are queued on HydraGame rather than made on the calling input
            // thread, using final copies of state and name.
            HydraGame.GetInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    controllerType(fState);
                    controllerName(fName);
                }
            });
        }
    }
}
