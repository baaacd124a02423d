/*
 * Shows a remote device's screen and sends touches to it through the DeviceController held by
 * DeviceService. Frames are polled as a chain: postUpdateFrame queues a delayed task on the
 * main-thread handler, updateFrame runs the request on DeviceService's executor, and frameListener
 * shows the result and queues the next poll. A separate chain checks the session every two seconds
 * and stops once the check fails. onPause sets paused and empties the handler queue, and onResume
 * restarts both chains. A remote disconnect shows a blocking dialog that closes the screen, and
 * onDestroy disconnects and clears the service's controller.
 */
package com.evvimex;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.HandlerCompat;

import com.cazaea.sweetalert.SweetAlertDialog;
import com.jalrinia.vnc.constant.VncCode;
import com.jalrinia.vnc.model.VncFrameListener;
import com.jalrinia.vnc.task.DeviceController;
import com.jalrinia.vnc.view.DeviceScreenView;
import com.zalnetia.iot.R;

public class ControlActivity extends AppCompatActivity {

    public static final String TAG = "ControlActivity";

    private DeviceScreenView screenImage;
    /**
     * Posted tasks run on the UI thread, and removeCallbacksAndMessages(null) drops every queued
     * frame poll and session check in one call.
     */
    Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
    /**
     * Checked by every queued task and by frameListener, so neither chain continues while the
     * screen is in the background.
     */
    boolean paused = false;
    /**
     * Whether a frame request is running on DeviceService; its listener then goes on with the
     * polling, so a resume starts none beside it. Read and cleared under this activity's lock.
     */
    boolean frameRequested = false;
    /**
     * Delay in milliseconds between a finished frame and the next request, so at most 1000 / 50 =
     * 20 requests a second, fewer when a request is slow.
     */
    private final int UPDATE_FRAME_INTERVAL = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        initView();
        initController();
        listenDisconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disconnectDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // A frame request already running on the executor still reaches frameListener, which sees
        // paused and returns without reposting.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        synchronized (this) {
            paused = false;
            // Clearing before reposting keeps a resume from starting a second polling chain next to
            // one still queued, and a frame request still running goes on from its listener.
            handler.removeCallbacksAndMessages(null);
            if (!frameRequested) {
                postUpdateFrame();
            }
            postCheckSession();
        }
    }

    void initView() {
        screenImage = findViewById(R.id.screenImage);
        // Pointer events are sent from DeviceService's executor, not the UI thread. The controller
        // is read into a local so the null check and the send use the same instance.
        screenImage.setClickListener((action, x, y) ->
                DeviceService.execute(
                        () -> {
                            DeviceController ctr = controller;
                            if (ctr == null) {
                                return;
                            }
                            ctr.sendPointerEvent(action, x, y);
                        }
                )
        );

        findViewById(R.id.backIv).setOnClickListener(
                v -> finish()
        );
    }

    void initController() {
        this.controller = DeviceService.getController();
        Log.d(TAG, String.format("[initController] controller is null, %s", (controller == null))); // 連線後，controlActivity需要保持一個VNC controller，用來送出滑鼠事件
    }


    void listenDisconnect() {
        DeviceController ctr = this.controller;
        if (ctr == null) {
            return;
        }

        // Disconnects raised by this side are ignored. Other disconnects are posted to the main
        // thread so the dialog is built there.
        ctr.setDisconnectListener((deviceId, code) -> {
            if (code == VncCode.DISCONNECT_BY_CLIENT) {
                return;
            }

            handler.post(() -> {
                Log.d(TAG, String.format("[listenDisconnect] disconnected device id: %s", deviceId));
                // Removing the listener keeps a second disconnect event from opening another
                // dialog.
                controller.setDisconnectListener(null);

                SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);

                pDialog.showContentText(true);

                // A remote disconnect gets its own message, and every other code gets the generic
                // device message.
                int msgId = code == VncCode.DISCONNECT_BY_REMOTE ? R.string.iAccessDisconnected : R.string.deviceDisconnected;
                pDialog.setContentText(getString(msgId));

                // With no cancel and no back dismissal, OK is the only way out, and it finishes
                // the activity.
                pDialog.setCancelable(false);
                pDialog.showCancelButton(false);
                pDialog.setConfirmText(getString(R.string.CM_Hint_OK));
                pDialog.setConfirmClickListener(sweetAlertDialog -> {
                    sweetAlertDialog.dismiss();
                    finish();
                });
                pDialog.show();
            });
        });
    }

    DeviceController controller;

    protected void disconnectDevice() {
        DeviceController ctr = this.controller;
        if (ctr == null) {
            return;
        }

        // The listener is removed before disconnecting, so the disconnect's callback does not
        // reach this closing activity.
        ctr.setDisconnectListener(null);
        ctr.disconnect();
        // After this, DeviceService.getController() no longer returns the closed controller.
        DeviceService.setController(null);
    }


    /**
     * Runs when a frame request ends. frameRequested is cleared first so onResume may start a new
     * chain. A failed code skips the bitmap but still reposts, so one bad frame does not stop
     * polling. Finishing or paused ends the chain here.
     */
    VncFrameListener frameListener = (code, bitmap) -> {
        synchronized (this) {
            frameRequested = false;
            if (isFinishing()) {
                return;
            }

            if (paused) {
                return;
            }

            if (VncCode.isSuccess(code)) {
                updateBitmap(bitmap);
            }

            postUpdateFrame();
        }
    };

    void postUpdateFrame() {
        // paused and isFinishing are checked again when the task runs, because either may change
        // while it waits in the queue.
        handler.postDelayed(
                () -> {
                    if (paused) {
                        return;
                    }

                    if (isFinishing()) {
                        return;
                    }

                    updateFrame();
                },
                UPDATE_FRAME_INTERVAL
        );
    }

    void updateFrame() {
        // Set before the request is handed to the executor, so a resume meanwhile sees a request
        // in flight and does not start a second chain.
        frameRequested = true;
        DeviceService.execute(
                () -> {
                    Log.d(TAG, "[updateFrame] start");
                    DeviceController ctr = this.controller;
                    if (ctr == null) {
                        Log.d(TAG, "[updateFrame] controller is null");
                        return;
                    }

                    try {
                        ctr.updateFrame(frameListener);
                    } catch (Exception e) {
                        Log.e(TAG, "[updateFrame] error: ", e);
                    }
                }
        );
    }

    void updateBitmap(Bitmap bitmap) {
        try {


            if (bitmap != null) {
                Log.d(TAG, String.format("[updateBitmap] bitmap thread: %s, width: %d, height: %d", Thread.currentThread().getName(), bitmap.getWidth(), bitmap.getHeight()));
            }

            // A null bitmap is still passed on. Only the log needs it to be non-null.
            this.screenImage.setBitmap(bitmap);
        } catch (Exception e) {
            Log.e(TAG, "[updateBitmap] error: ", e);
        }
    }

    void postCheckSession() {
        handler.postDelayed(
                () -> {
                    if (paused) {
                        Log.d(TAG, "[postCheckSession] paused");
                        return;
                    }

                    if (isFinishing()) {
                        Log.d(TAG, "[postCheckSession] finished");
                        return;
                    }

                    checkSession();
                },
                2_000
        );
    }


    void checkSession() {
        DeviceService.execute(
                () -> {
                    DeviceController ctr = this.controller;
                    if (ctr == null) {
                        Log.d(TAG, "[checkSession] controller is null");
                        return;
                    }

                    try {
                        // A false result or an exception ends the check chain until the next
                        // onResume restarts it.
                        if (ctr.checkSession()) {
                            postCheckSession();
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "[checkSession] error: ", e);
                    }
                }
        );
    }


}
