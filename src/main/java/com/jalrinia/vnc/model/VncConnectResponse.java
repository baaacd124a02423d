package com.jalrinia.vnc.model;

import com.jalrinia.vnc.constant.VncCode;
import com.jalrinia.vnc.task.DeviceController;

/**
 * The result of DeviceController.connect: the code, the P2P return value when the P2P layer
 * failed, and the connected controller on success.
 */
public class VncConnectResponse {
    private final VncCode code;

    private final int ret;

    private final DeviceController controller;

    private VncConnectResponse(VncCode code, int ret, DeviceController controller) {
        this.code = code;
        this.ret = ret;
        this.controller = controller;
    }

    public static VncConnectResponse success(DeviceController controller) {
        return new VncConnectResponse(VncCode.SUCCESS, 0, controller);
    }

    public static VncConnectResponse error(VncCode code) {
        return new VncConnectResponse(code, 0, null);
    }

    public static VncConnectResponse error(VncCode code, int ret) {
        return new VncConnectResponse(code, ret, null);
    }
}
