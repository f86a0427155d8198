/*
 * Records a short video from the front or back camera, chosen by the boolean extra "front", and
 * returns the file path to the caller as the "path" extra with RESULT_OK. onCreate builds an mp4
 * path under the folder AppHelper gives for "videos/", wires the record button and opens the
 * camera. When the preview surface is created, prepareRecorder sets the camera parameters,
 * orientation, preview layout and MediaRecorder settings. A first tap starts recording; a second
 * tap, the 10-second limit or the byte limit stops it and finishes with the result. Pausing
 * releases the recorder and the camera.
 */
package chat.anti.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;

import java.util.List;

public class VideoRecorderActivity extends Activity implements SurfaceHolder.Callback {
    MediaRecorder recorder;
    SurfaceHolder surfaceHolder;
    private SurfaceView previewView;
    private Camera camera;
    private String outputPath;
    private ImageView recordButton;
    /**
     * Switches the button between start and stop, and tells surfaceDestroyed whether the recorder
     * must be stopped.
     */
    boolean recording = false;
    private boolean frontCamera = false;
    private boolean released = false, cameraReleased = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        frontCamera = intent.getBooleanExtra("front", false);

        // The flag is cleared so the pending rotation is used only once.
        if (AppHelper.rotationPending) {
            AppHelper.rotationPending = false;
        }

        setContentView(R.layout.activity_video_recorder);

        recordButton = (ImageView) findViewById(R.id.button);
        previewView = (SurfaceView) findViewById(R.id.camera_view);

        String fileId = AppHelper.generateFileId();
        outputPath = AppHelper.getStoragePath("videos/");

        // Without a storage path the activity finishes at once with no result set, so the caller
        // gets RESULT_CANCELED.
        if (outputPath != null) {
            outputPath = outputPath + fileId + "_video.mp4";
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (recording) {
                        stopRecording();
                    } else {
                        startRecording();
                    }
                }
            });

            // The camera is opened here, before the surface exists, so that surfaceCreated finds
            // it ready for prepareRecorder.
            initRecorder();
        } else {
            finish();
        }
    }

    /**
     * Any failure is logged and leaves camera null, in which case prepareRecorder and
     * configureRecorder do nothing.
     */
    private void initRecorder() {
        try {
            Log.i("AC_CUSTOM_LOGGING", "starting init recorder");

            recorder = new MediaRecorder();
            surfaceHolder = previewView.getHolder();
            surfaceHolder.addCallback(this);
            // Push buffers are needed for a camera preview on older platform versions.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            if (frontCamera) {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } else {
                camera = Camera.open();
            }

            Log.i("AC_CUSTOM_LOGGING", "init ok");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("AC_CUSTOM_LOGGING", "init recorder exception");
        }
    }

    /**
     * Called from prepareRecorder after the preview has started. MediaRecorder needs the camera
     * and sources before the output format, and the format before the encoders and sizes; this
     * order keeps those calls legal. If chooseOptimalSize returns null, reading its width throws
     * and the catch logs it.
     */
    private void configureRecorder() {
        if (recorder != null && camera != null) {
            try {
                Log.i("AC_CUSTOM_LOGGING", "setting params, output file: " + outputPath);

                recorder.setCamera(camera);
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

                try {
                    recorder.setOutputFile(outputPath);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                // The limits are 1,000,000 bit/s for video and 16,000 bit/s for audio. Recording
                // stops at 10,000 ms or about 1,000,000 bytes, whichever comes first.
                recorder.setVideoEncodingBitRate(1000000);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioEncodingBitRate(16000);
                recorder.setMaxDuration(10000);
                recorder.setMaxFileSize(1000000);
                // Either limit calls stopRecording, which also returns the file and finishes.
                recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                        switch (what) {
                            case (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED):
                                stopRecording();
                                break;
                            case (MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED):
                                stopRecording();
                                break;
                        }
                    }
                });

                Camera.Size size = chooseOptimalSize(camera);
                AppHelper.log("video w: " + size.width + ", h: " + size.height);

                recorder.setVideoSize(size.width, size.height);

                Log.i("AC_CUSTOM_LOGGING", "params set ok");
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("AC_CUSTOM_LOGGING", "params setting exception");
            }
        }
    }

    /**
     * Keeps only sizes of at most 500 on both sides and picks the one whose width/height is
     * closest to the screen's height/width. Example: target 1920/1080 = 1.778 with sizes 640x480
     * (too large), 480x320 (diff 0.278) and 352x288 (diff 0.556) picks 480x320. A diff must be
     * below 1 to count. Otherwise the largest in-limit size is used, or null if no size is in the
     * limit.
     */
    private Camera.Size chooseOptimalSize(Camera camera) {

        Camera.Size optimalSize = null;
        // fallback when no size within the limit matches the screen ratio closely enough
        Camera.Size largestSize = null;

        List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();

        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        double targetRatio = (double) screenSize.y / screenSize.x;

        if (previewSizes == null) {
            return null;
        } else {

            double minDiff = 1;
            int largestWidth = 0, largestHeight = 0;

            for (Camera.Size size : previewSizes) {
                int w = size.width;
                int h = size.height;

                double currentDiff = Math.abs((double) size.width / size.height - targetRatio);

                boolean withinLimit = h <= 500 && w <= 500;

                // A size replaces the largest only if both of its sides are bigger; 480x200 after
                // 400x300 does not replace it.
                if (withinLimit && h > largestHeight && w > largestWidth) {
                    largestSize = size;

                    largestHeight = h;
                    largestWidth = w;
                }

                // The strict less-than keeps the first size among sizes with equal ratios.
                if (withinLimit && w > 0 && h > 0 && currentDiff < minDiff) {
                    optimalSize = size;
                    minDiff = currentDiff;
                }
            }

            if (optimalSize == null) {
                optimalSize = largestSize;
            }

            return optimalSize;
        }
    }

    /**
     * Camera parameters sit in their own try, so a device that rejects continuous-video focus
     * still gets a preview and a configured recorder. Orientation, layout and preview come before
     * configureRecorder, which hands the camera to the recorder.
     */
    private void prepareRecorder() {
        if (camera != null && recorder != null) {

            try {
                Log.i("AC_CUSTOM_LOGGING", "prepare recorder");

                try {
                    Camera.Parameters cameraParams = camera.getParameters();
                    cameraParams.setRecordingHint(true);
                    cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    camera.setParameters(cameraParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.log("setting parameters failed - exception caught");
                }

                setCameraOrientation();

                updatePreviewLayout();

                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();

                configureRecorder();

                Log.i("AC_CUSTOM_LOGGING", "prepare ok");
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("AC_CUSTOM_LOGGING", "prepare recorder exception");
            }
        }
    }

    /**
     * Uses the full screen width and scales the height by the chosen size's aspect. Example: width
     * 1080 with a 480x320 size gives 1080 / 320 * 480 = 1620. With no chosen size the view takes
     * the full screen size.
     */
    private void updatePreviewLayout() {
        Camera.Size previewSize = chooseOptimalSize(camera);

        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        int width = screenSize.x;
        int height = screenSize.y;

        if (previewSize != null) {
            int longerSide = previewSize.width > previewSize.height ? previewSize.width : previewSize.height;
            int shorterSide = previewSize.width > previewSize.height ? previewSize.height : previewSize.width;

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            width = dm.widthPixels;
            height = (int) ((double) width / shorterSide * longerSide);
        }

        AppHelper.log("preview w: " + width + ", h: " + height);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, height);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        previewView.setLayoutParams(rlp);
    }

    /**
     * Combines the camera's mounted orientation with the screen rotation; for a front camera the
     * sum is inverted to offset mirroring. Example: a back camera at 90 with the screen at 0 gives
     * 90, and a front camera at 270 with the screen at 0 gives (360 - 270) % 360 = 90.
     */
    public void setCameraOrientation() {
        int rotation = 0;
        int orientation = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, info);
        Display display = getWindowManager().getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_0: rotation = 0; break;
            case Surface.ROTATION_90: rotation = 90; break;
            case Surface.ROTATION_180: rotation = 180; break;
            case Surface.ROTATION_270: rotation = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            orientation = (360 - (rotation + info.orientation) % 360) % 360;
        } else {
            orientation = (info.orientation - rotation + 360) % 360;
        }

        camera.setDisplayOrientation(orientation);

        // For the front camera the hint given to the recorded file is 270 when the preview got 90
        // and 0 otherwise, so it can differ from the preview rotation.
        if (frontCamera) {
            switch (orientation) {
                case 90:
                    orientation = 270;
                    break;
                default:
                    orientation = 0;
            }
        }

        recorder.setOrientationHint(orientation);
    }

    /**
     * The camera ends up unlocked, which MediaRecorder needs before prepare when a camera is set.
     * If prepare or start fails the method returns with recording still false, so the next tap
     * tries to start again.
     */
    private void startRecording() {
        try {
            Log.i("AC_CUSTOM_LOGGING", "start recording");

            try {
                camera.lock();
                AppHelper.log("locking camera ok");
            } catch (Exception e) {
                e.printStackTrace();
                AppHelper.log("locking camera failed");
            }

            try {
                camera.unlock();
                AppHelper.log("unlocking camera ok");
            } catch (Exception e) {
                e.printStackTrace();
                AppHelper.log("unlocking camera failed");
            }

            recorder.setPreviewDisplay(surfaceHolder.getSurface());

            try {
                recorder.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            try {
                recorder.start();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // This is set only once prepare and start succeeded, so the next tap goes to
            // stopRecording.
            recording = true;

            recordButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_stop_white_36dp));

            Log.i("AC_CUSTOM_LOGGING", "start ok");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("AC_CUSTOM_LOGGING", "start recording exception");
        }
    }

    /**
     * A failed stop is logged, and the path is still returned and the activity finished.
     */
    private void stopRecording() {
        try {
            Log.i("AC_CUSTOM_LOGGING", "stop recording");

            try {
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
                AppHelper.log("caught - recorder.stop() failed");
            }

            recording = false;

            returnRecordedVideo();

            recordButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_videocam_white_36dp));

            Log.i("AC_CUSTOM_LOGGING", "stop ok");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("AC_CUSTOM_LOGGING", "stop recording exception ");
        }
    }

    /**
     * Calling finish here leads to onPause, which releases the recorder and the camera.
     */
    private void returnRecordedVideo() {
        Intent intent = new Intent();
        intent.putExtra("path", outputPath);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * A single try covers every step, so a failure at any step skips all the steps after it.
     */
    private void releaseResources() {
        try {
            recorder.reset();
            recorder.release();

            camera.lock();
            camera.stopPreview();
            camera.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resources are released whenever the activity leaves the foreground, including after the
        // finish in returnRecordedVideo.
        releaseResources();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        prepareRecorder();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Stops an active recording without returning the path, releases the recorder and finishes; no
     * result is set here.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (recording) {
                recorder.stop();
                recording = false;
            }

            recorder.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }
}
