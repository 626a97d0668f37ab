/*
 * Runs a camera preview as a burn-in step: it shows the activity's SurfaceView, picks a
 * back-facing camera, and keeps the preview on screen for fifteen seconds. onStart only registers
 * a surface callback. The camera is opened and the preview started later, when surfaceChanged
 * calls restartPreview, which goes through startPreview, switchCamera and setCamera. The surface
 * callbacks, the camera error callback and onRunTest share mTestResult and isInterrupter, so a
 * failure recorded while onRunTest sleeps fails the round. onStop hides the view, and
 * surfaceDestroyed stops and releases the camera and unregisters the callback.
 */
package com.evmenia.burnin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

public class CameraTest extends TestItem {

    /**
     * Length of the preview in milliseconds: 15000 is the 15 seconds that onRunTest sleeps.
     */
    private static final int PREVIEW_TIME = 15000;
    private SurfaceHolder           mSurfaceHolder;
    private Camera                  mCamera = null;
    private SurfaceView             mCameraView = null;
    private int                     numberOfCameras;
    private int                     defaultCameraId;
    /**
     * True from a successful camera startPreview until the next stopPreview, so startPreview can
     * stop a running preview before binding it again.
     */
    private boolean                 mPreviewing = false;

    /**
     * Set when the run is interrupted or surfaceChanged cannot open the camera. onRunTest turns it
     * into TEST_FAIL and clears it.
     */
    private boolean                 isInterrupter = false;
    private List<Camera.Size>       mSupportedPreviewSizes;
    /**
     * Size chosen by getOptimalPreviewSize. It keeps the last chosen value if a later camera
     * reports no preview sizes.
     */
    private Camera.Size             mPreviewSize;

    public CameraTest(String title, int testTimeout) {
        super(title, testTimeout);
    }

    @Override
    protected boolean onStart() {
        logd("onStart()");
        // Clears the former round's failure, so only this round's camera failures count.
        mTestResult = TestResult.TEST_IDLE;
        // The camera is not opened here, so this always returns true. Open failures show up later
        // in mTestResult or isInterrupter.
        return initCamera();
    }

    @Override
    protected TestItem.TestResult onRunTest() {
        logd("onRunTest()");
        try {
            // The preview is started and watched by the callbacks during this sleep. Its outcome
            // is only read once the sleep ends.
            Thread.sleep(PREVIEW_TIME);
            writeLogMessage("Stop Camera Preview.");
        } catch (InterruptedException e) {
            loge("InterruptedException onRunTest()");
            writeLogMessage("Camera Preview Interrupted.");
            isInterrupter = true;
        }
        // A TEST_FAIL stored during the preview by the camera callbacks is kept.
        if(isInterrupter || mTestResult == TestResult.TEST_FAIL) {
            mTestResult = TestResult.TEST_FAIL;
            isInterrupter = false;
        }
        else
            mTestResult = TestItem.TestResult.TEST_PASS;
        return mTestResult;
    }

    @Override
    protected void onStop() {
        super.onStop();
        logd("onStop()");

        synchronized(mTestingSemaphore) {
            try {
                // The visibility change is posted to the UI thread, and the 500 ms sleep gives it
                // time to run before onStop returns. Releasing the camera is left to
                // surfaceDestroyed.
                switchCameraView(View.GONE);
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }

    private void switchCameraView(final int visibility) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mCameraView.setVisibility(visibility);
            }
        });
    }

    private boolean initCamera() {
        synchronized(mTestingSemaphore) {
            // Runs under the semaphore lock so this set-up does not interleave with onStop, which
            // hides the same view under that lock.
            mCameraView = mActivity.getSurfaceView();

            switchCameraView(View.VISIBLE);

            numberOfCameras = Camera.getNumberOfCameras();
            logd("Number Of Camera : " + numberOfCameras);

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // Keeps the last back-facing index. If no camera faces back, defaultCameraId keeps its
            // previous value, which is 0 on the first round.
            for(int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                logd("cameraInfo facing : " + cameraInfo.facing);
                if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    defaultCameraId = i;
                }
            }

            logd("Open default CameraId : " + defaultCameraId);

            mSurfaceHolder = mCameraView.getHolder();
            // Registering here is what starts the camera: surfaceChanged opens it and starts the
            // preview.
            mSurfaceHolder.addCallback(mCallback);
        }

        return true;
    }

    /**
     * Opens the chosen camera if none is held, stops any running preview, then binds and starts it
     * through switchCamera. Returns false when no surface holder is set or switchCamera fails.
     * Exceptions from Camera.open or switchCamera propagate to restartPreview.
     */
    private boolean startPreview() {
        boolean state = false;
        writeLogMessage("Start Camera Preview.");
        if (mCamera == null) {
            mCamera = Camera.open(defaultCameraId);
        }

        if(mCamera != null) {
            if (mPreviewing) {
                writeLogMessage("Stop Camera Preview.");
                mCamera.stopPreview();
                mPreviewing = false;
            }
            if (mSurfaceHolder != null) {
                state = switchCamera(mCamera);
            }
        }
        return state;
    }

    /**
     * Picks a preview size whose width/height ratio is within 0.05 of aspectRatio and whose height
     * is nearest the display's shorter side. If none matches the ratio, the nearest height wins
     * regardless of ratio, and a null list gives null. Example: a 1920x1080 display gives h =
     * 1080. For ratio 4:3 (1.333), 1920x1080 (1.778) is skipped, and 1440x1080 (diff 0) beats
     * 1280x960 (diff 120).
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> choices, double aspectRatio) {
        if(choices != null) {
            final double ASPECT_TOLERANCE = 0.05;
            double minDiff = Double.MAX_VALUE;

            Display display = mActivity.getWindowManager().getDefaultDisplay();
            Point p = new Point();
            display.getSize(p);
            int h = Math.min(p.y, p.x);
            // Fallback when getSize reports no size: it uses the width of the display from the
            // window service.
            if (h<= 0) {
                WindowManager wm = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                h = size.x;
            }

            Camera.Size optimalSize = null;
            for (Camera.Size size : choices) {
                double cApectRatio = (double) size.width / size.height;
                if (Math.abs(cApectRatio - aspectRatio) > ASPECT_TOLERANCE)
                    continue;
                // Strict less-than keeps the first of equally near sizes.
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }

            if (optimalSize == null) {
                logd("No preview size match the aspect ratio");
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : choices) {
                    if (Math.abs(size.height - h) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - h);
                    }
                }
            }
            return optimalSize;
        }
        return null;
    }

    /**
     * Installs the error callback, sets the display orientation and applies a preview size
     * matching the picture size's aspect ratio, all before switchCamera starts the preview. If no
     * size was ever chosen, the parameters are written back unchanged.
     */
    private void setCamera(Camera camera) {
        if(camera != null) {
            camera.setErrorCallback(mCameraErrCb);
            setCameraDisplayOrientation(mActivity, defaultCameraId, camera);
            Camera.Parameters parameters = camera.getParameters();

            Camera.Size pictureSize = parameters.getPictureSize();
            mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
            if (mSupportedPreviewSizes != null) {
                mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes,
                        (double) pictureSize.width / pictureSize.height);
            }
            if (mPreviewSize != null) {
                parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            }
            camera.setParameters(parameters);
        }
    }

    /**
     * Combines the sensor's mounting angle and the screen rotation into the angle given to
     * setDisplayOrientation. Back camera: orientation 90 at rotation 90 gives (90 - 90 + 360) %
     * 360 = 0. Front camera: orientation 270 at rotation 0 gives 270, which the mirror step turns
     * into (360 - 270) % 360 = 90.
     */
    private static void setCameraDisplayOrientation(Activity activity,
            int cameraId, android.hardware.Camera camera) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = getDisplayRotation(activity);
        int degrees = 0;
        degrees = rotation;
        int result;
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
        result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * Maps the Surface.ROTATION_* constant to degrees; any other value yields 0.
     */
    public static int getDisplayRotation(Activity activity) {

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch(rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break ;
        }
        return degrees;
    }

    /**
     * Binds the preview display, applies the parameters, then starts the preview. An IOException
     * from setPreviewDisplay fails the test and returns false without starting. A startPreview
     * failure releases the camera via stopPreview and is rethrown as RuntimeException for
     * restartPreview to catch.
     */
    private boolean switchCamera(Camera camera) {
        boolean state = true;
        logd( "switchCamera()...");
        if (camera == null || mSurfaceHolder == null) {
            loge("camera == null || mSurfaceHolder == null");
            state = false;
        } else {
            try {
                mCamera.setPreviewDisplay(mSurfaceHolder);
            } catch (IOException e) {
                loge("Exception caused by setPreviewDisplay() : ", e);
                writeLogMessage("Exception caused by setPreviewDisplay() :" + e.toString());
                mTestResult = TestResult.TEST_FAIL;
                state = false;
                return state;
            }

            // Parameters are applied while no preview runs, because startPreview stopped any
            // earlier one before calling here.
            setCamera(camera);

            try {
                camera.startPreview();
                mPreviewing = true;
            } catch (Throwable ex) {
                stopPreview();
                throw new RuntimeException("startPreview failed", ex);
            }
        }
        return state;
    }

    /**
     * Catches RuntimeException so callbacks do not crash, and fails the test then. It reports true
     * whenever nothing escaped, even if startPreview returned false.
     */
    private boolean restartPreview() {
        boolean restarted = false;
        try {
            startPreview();
            restarted = true;
        } catch (RuntimeException ex) {
            writeLogMessage("Start Camera Preview Exception : " + ex.toString());
            mTestResult = TestResult.TEST_FAIL;
        }
        return restarted;
    }

    /**
     * Stops the preview and releases the camera, so the next open starts from nothing. Returns
     * true when no exception occurs, including when no camera is held. On an exception it fails
     * the test, still releases the camera and returns false.
     */
    private boolean stopPreview() {
        boolean state = false;
        try {
            if(mCamera != null) {
                mCamera.stopPreview();
                mPreviewing = false;
                mCamera.release();
                mCamera = null;
            }
            state = true;
        } catch (Exception ex) {
            loge("EXCEPTION: Calling release(), get exception : ", ex);
            mTestResult = TestResult.TEST_FAIL;
            if(mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
        return state;
    }

    private SurfaceHolder.Callback  mCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // With no surface there is nothing to draw the preview on, so the change is ignored.
            if(holder.getSurface() == null) {
                loge("holder.getSurface() == null");
                writeLogMessage("holder.getSurface() == null");
                return;
            }

            try {
                // Open failure sets isInterrupter, so a run still sleeping fails. A camera held
                // from an earlier change is reused.
                if (mCamera == null)
                    mCamera = Camera.open(defaultCameraId);
            } catch (Exception ex) {
                isInterrupter = true;
                writeLogMessage("Open Camera Exception : " + ex.getMessage());
                return;
            }

            // Stored before starting, so startPreview and switchCamera bind the current holder.
            mSurfaceHolder = holder;
            if (mCamera == null) {
                mTestResult = TestResult.TEST_FAIL;
                loge("Cannot connect to camera service.");
            } else {
                if (holder.isCreating()) {
                    restartPreview();
                } else {
                    restartPreview();
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Releases the camera together with the surface it was drawing on.
            if(mCamera != null)
                stopPreview();
            // Unregistering lets the next round's initCamera register the callback again without a
            // duplicate.
            mSurfaceHolder.removeCallback(mCallback);
        }
    };

    /**
     * Errors from any camera but the current one are ignored. Server death fails the test and
     * reopens through stopPreview then restartPreview, which catches a failed reopen.
     */
    private Camera.ErrorCallback mCameraErrCb = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, android.hardware.Camera camera) {
            if (camera == mCamera) {
                logd(String.format("Error %d", error));
                if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                    writeLogMessage("Camera server died.");
                    mTestResult = TestResult.TEST_FAIL;
                    stopPreview();
                    restartPreview();
                }
            }
        }
    };
}
