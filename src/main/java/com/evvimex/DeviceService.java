package com.evvimex;

import com.jalrinia.vnc.task.DeviceController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the connected remote screen controller between screens and runs its blocking work off the
 * main thread. A cached pool is used so a tap or a session check still runs while a frame read is
 * blocked waiting for the device.
 */
public class DeviceService {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private static volatile DeviceController controller;

    private DeviceService() {
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public static DeviceController getController() {
        return controller;
    }

    public static void setController(DeviceController deviceController) {
        controller = deviceController;
    }
}
