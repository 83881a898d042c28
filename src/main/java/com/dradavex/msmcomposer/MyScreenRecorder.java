/*
 * Records the screen and microphone into an MP4 file, then offers the file for preview and
 * sharing. startRecording builds and prepares a MediaRecorder, then asks for screen-capture
 * consent with request code 271828. onRecordResult turns that consent into a MediaProjection whose
 * virtual display draws into the recorder's surface, and starts recording. stopRecording releases
 * the recorder, display and projection, then either deletes the file or saves it and opens a
 * preview chooser (314159), whose result opens a share chooser (602214). The host activity must
 * pass its activity results to the three on...Result methods, which share state only through this
 * object's fields.
 */
package com.dradavex.msmcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyScreenRecorder {

    private final String APP_TAG = "libcomposer";
    /**
     * Full path of the current video, set by initRecorder and read by delete, save,
     * previewRecording and shareRecording.
     */
    private String mRecordingName = "";
    private boolean isRecording = false;
    /**
     * True only when the last prepare call succeeded; startRecording asks for capture consent only
     * when it is set.
     */
    private boolean prepared = false;
    private boolean hasRecordPermission = false;
    /**
     * Set when the video has to go to the app's own files directory; such a video is not sent to
     * the media scanner and is deleted once the share chooser returns.
     */
    private boolean deleteVideo = false;
    /**
     * Set by stopRecording when MediaRecorder.stop fails, which makes it delete the file instead
     * of saving and previewing it; cleared by startRecording.
     */
    private boolean abort = false;

    private MediaRecorder mRecorder;
    private MediaProjectionManager mManager;
    private MediaProjection mProjection;
    private VirtualDisplay virtualDisplay;
    private MediaProjectionCallback mCallback;
    private DisplayMetrics metrics;
    /**
     * Screen density in dpi, passed to createVirtualDisplay so the mirrored display renders at the
     * device's density.
     */
    private int mDensity;

    /**
     * Needs MyLib's activity to exist already; it caches the display metrics and the
     * MediaProjectionManager, which later builds the consent intent and the projection.
     */
    public MyScreenRecorder() {
        Log.d(APP_TAG, "Creating Screen Recorder");
        metrics = MyLib.getInstance().getActivity().getResources().getDisplayMetrics();
        mDensity = metrics.densityDpi;
        mManager = (MediaProjectionManager) MyLib.getInstance().getActivity().getSystemService (Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * Removes the partial file, then posts the toast to the UI thread so it works from whatever
     * thread calls this.
     */
    private void abort() {
        Log.d(APP_TAG, "abort()");
        delete();
        MyLib.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyLib.getInstance().getContext(),
                MyLib.getInstance().getActivity().getString(R.string.abort_video),
                Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A failed delete is only logged, so callers carry on either way.
     */
    private void delete() {
        Log.d(APP_TAG, "delete()");
        File file;
        try {
            file = new File(mRecordingName);
            if (file.delete()) {
                Log.d(APP_TAG, "File deleted!");
            } else {
                Log.d(APP_TAG, "Could not delete file!");
            }
        } catch (Exception e) {
            Log.d(APP_TAG, "Couldn't delete file: " + e);
        }
    }

    /**
     * Configures the recorder in the order its state machine accepts: sources first, then output
     * format, then encoders, sizes and output file. Any exception is only logged, leaving a partly
     * configured recorder for prepareRecorder to reject.
     */
    private void initRecorder() {
        Log.d(APP_TAG, "Initializing Screen Recorder");
        try {
            // Get the file path from the external media directory.
            String filePath = null;
            File[] mediaDirs = MyLib.getInstance().getActivity().getExternalMediaDirs();
            // getExternalMediaDirs gives a null entry for a volume that is not available; the
            // first entry is the primary volume.
            if(mediaDirs[0] != null) {
                Log.d(APP_TAG, "Good path being used!");
                filePath = mediaDirs[0].getPath();
            } else {
                Log.d(APP_TAG, "Backup path being used!");
                // The app-specific fallback directory; flagging deleteVideo keeps videos stored
                // here from outliving the share step.
                filePath = MyLib.getInstance().getActivity().getExternalFilesDir(null).getPath();
                deleteVideo = true;
            }

            // Generate name of video using the current time.
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String fileName = timestamp + ".mp4";

            mRecordingName = filePath + "/Monsters/" + fileName;
            Log.d(APP_TAG, "File: " + mRecordingName);
            File file = new File(mRecordingName);

            /// Create directory & subdirectories if does not exist
            file.getParentFile().mkdirs();
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            // Matches the 1920x1080 virtual display created in onRecordResult, so each mirrored
            // frame fills the encoded frame.
            mRecorder.setVideoSize(1920,1080);
            mRecorder.setVideoFrameRate(30);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            mRecorder.setAudioChannels(2);
            mRecorder.setAudioSamplingRate(16000);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(fileOutputStream.getFD());

            // Set orientation of video
            int rotation = MyLib.getInstance().getActivity().getWindowManager().getDefaultDisplay().getRotation();
            Log.d(APP_TAG, "ROTATION: " + rotation);

            // Turns the display rotation into a playback rotation hint for the file. For example,
            // a display at ROTATION_180 records a hint of 270 degrees, and any unknown value falls
            // back to 0.
            switch (rotation) {
                case Surface.ROTATION_0: mRecorder.setOrientationHint(90);  break;
                case Surface.ROTATION_90: mRecorder.setOrientationHint(0);  break;
                case Surface.ROTATION_180: mRecorder.setOrientationHint(270);  break;
                case Surface.ROTATION_270: mRecorder.setOrientationHint(180);  break;
                default: mRecorder.setOrientationHint(0); break;
            }
        } catch (Exception e) {
            Log.e(APP_TAG, "Error: " + e);
        }
    }

    /**
     * On failure prepared is set back to false, so a failed attempt never leaves an earlier
     * success standing.
     */
    private void prepareRecorder() {
        try {
            Log.d(APP_TAG, "Preparing Screen Recorder...");
            mRecorder.prepare();
            Log.d(APP_TAG, "Screen Recorder is Prepared!");
            prepared = true;
        } catch (Exception e) {
            Log.d(APP_TAG, "Error: "  + e);
            prepared = false;
        }
    }

    public boolean isRecording() { return isRecording; }

    /**
     * Opens a viewer chooser with request code 314159, so the host can route the result to
     * onPreviewResult, which then moves on to sharing.
     */
    private void previewRecording() {
        Log.d(APP_TAG, "Preview video!");

        try {
            // A file: URI may not leave the app (FileUriExposedException), so the provider's is passed.
            Uri path = FileProvider.getUriForFile(MyLib.getInstance().getActivity(), "com.dradavex.msmcomposer.provider", new File(mRecordingName));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "video/mp4");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent previewChooser = Intent.createChooser(intent,
                    MyLib.getInstance().getActivity().getString(R.string.preview_video));

            MyLib.getInstance().getActivity().startActivityForResult(previewChooser, 314159);
        } catch(Exception e) {
            Log.d(APP_TAG, "Error: " + e);
        }
    }

    /**
     * Asks the media scanner to index the finished file so it appears in media apps, then shows a
     * confirmation toast on the UI thread.
     */
    private void save() {
        Uri path = Uri.fromFile(new File(mRecordingName));

        MyLib.getInstance().getActivity().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, path));

        MyLib.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyLib.getInstance().getContext(),
                        MyLib.getInstance().getActivity().getString(R.string.save_video),
                        Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Sends the provider URI as EXTRA_STREAM with a read grant; request code 602214 routes the
     * chooser's result to onShareResult.
     */
    private void shareRecording() {
        Log.d(APP_TAG, "Share video!");

        try {
            Uri path = FileProvider.getUriForFile(MyLib.getInstance().getActivity(), "com.dradavex.msmcomposer.provider", new File(mRecordingName));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_STREAM, path);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent shareChooser = Intent.createChooser(intent,
                    MyLib.getInstance().getActivity().getString(R.string.share_video));

            MyLib.getInstance().getActivity().startActivityForResult(shareChooser, 602214);
        } catch(Exception e) {
            Log.d(APP_TAG, "Error: " + e);
        }
    }

    /**
     * Other request codes are ignored. Whether the preview returns OK or cancelled, the flow
     * continues to sharing.
     */
    public void onPreviewResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 314159) {
            Log.d(APP_TAG, "Unexpected request code!");
            return;
        }

        Log.d(APP_TAG, "onPreviewResult: " + requestCode + " " + resultCode + " ");
        if (resultCode == Activity.RESULT_OK) {
            Log.d(APP_TAG, "Result Ok");
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            Log.d(APP_TAG, "Result Cancelled");
        }
        shareRecording();
    }

    /**
     * Runs only for request 271828 with RESULT_OK. The projection mirrors the screen into
     * mRecorder's surface, which exists because startRecording requested consent only after
     * prepare succeeded. start comes last, once frames have somewhere to go. Exceptions are only
     * logged.
     */
    public void onRecordResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 271828) {
            Log.d(APP_TAG, "Unexpected request code!");
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            Log.d(APP_TAG, "Screen Record Permission Denied");
            return;
        }

        Log.d(APP_TAG, "onRecordResult: " + requestCode + " " + resultCode + " ");
        try {
            mCallback = new MediaProjectionCallback();
            mProjection = mManager.getMediaProjection(resultCode, data);
            // The callback clears mProjection if the system stops the projection, so stopRecording
            // then skips stopping it.
            mProjection.registerCallback(mCallback, null);
            virtualDisplay = mProjection.createVirtualDisplay("MyScreenRecorder", 1920, 1080, mDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mRecorder.getSurface(), null, null);
            mRecorder.start();
        }catch(Exception e){
            Log.d(APP_TAG, "Exception: " + e);
        }
    }

    /**
     * Whatever the share result, only videos in the fallback directory are deleted; others stay
     * where they are.
     */
    public void onShareResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 602214) {
            Log.d(APP_TAG, "Unexpected request code!");
            return;
        }

        Log.d(APP_TAG, "onShareResult: " + requestCode + " " + resultCode + " ");
        if (resultCode == Activity.RESULT_OK) {
            Log.d(APP_TAG, "Result Ok");
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            Log.d(APP_TAG, "Result Canceled");
        }
        if (deleteVideo) delete();
    }

    /**
     * Builds a fresh MediaRecorder on each call, because stopRecording releases the previous one,
     * and clears both flags left from the last recording. The error listener only logs.
     */
    public void startRecording() {
        abort = false;
        deleteVideo = false;
        mRecorder = new MediaRecorder();
        initRecorder();
        prepareRecorder();
        mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                Log.d(APP_TAG, "MEDIA RECORDER ERROR: " + what + " " + extra);
            }
        });

        Log.d(APP_TAG, "Starting Screen Recorder Activity");
        // Consent is requested only after a successful prepare; its answer comes back through
        // onRecordResult with code 271828.
        if(prepared) {
            isRecording = true;
            MyLib.getInstance().getActivity().startActivityForResult(
                    mManager.createScreenCaptureIntent(), 271828);
        } else {
            Log.d(APP_TAG, "Could not start recording: not prepared!");
        }
    }

    /**
     * Tears down in order: recorder, then virtual display, then projection. It then chooses
     * between deleting the file and saving and previewing it.
     */
    public void stopRecording() {
        Log.d(APP_TAG, "Stopping recording!");
        isRecording = false;

        try {
            // stop() throws when nothing usable was recorded, and the handler then releases the
            // recorder and marks the recording to be aborted and deleted.
            mRecorder.stop();
            mRecorder.reset();
            mRecorder.release();
        } catch (Exception e) {
            if (mRecorder != null) mRecorder.release();
            mRecorder = null;
            Log.d(APP_TAG, "Exception caught: " + e);
            abort = true;
        }

        // Display and projection are released even when stopping the recorder failed, and the
        // fields are nulled so a second call skips them.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (mProjection != null) {
            mProjection.stop();
            mProjection = null;
        }

        if (abort) {
            abort();
        } else {
            // Fallback-directory videos skip the media scanner because they are deleted after
            // sharing, but every non-aborted video is still previewed.
            if (!deleteVideo) save();
            previewRecording();
        }
    }

    /**
     * Clears mProjection when the projection ends from outside this class, so no stale projection
     * is kept.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            mProjection = null;
        }
    }

}
