/*
 * Wraps the server's POST endpoints. Each request builds a JSONObject of parameters, usually
 * starting with the value TD.GetTokenInfo returns for "Token", and passes it with an endpoint path
 * to SM.SFetch. When SM.GetFetchResult accepts the response, the method switches on the code from
 * SM.GetResCode and either reads fields out of the response or shows a message through SM.SWToast.
 * The private requests each run on a new thread and share the isFetching flag, so a call arriving
 * while an earlier one still holds the flag is turned away. Each of them ends in a finally block
 * that calls SM.SProgressDialog and clears the flag. Get_RefreshToken instead runs on the caller's
 * thread, and on success it writes the new token and user data into the objects from
 * TD.GetTokenInfoJOB and TD.GetUserInfoJOB.
 */
package com.zalnetia.iot;

import com.cazaea.sweetalert.SweetAlertDialog;
import com.zalnetia.iot.SFunc.SMethods;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * APIMethods.java
 * <p>
 * 伺服器API使用方法
 */
public class APIMethods {
    //Parameters
    private CBMain Act;
    /**
     * Taken from the CBMain given to the constructor. Every request, message and JSON field read
     * in this class goes through this reference, both on the caller's thread and on the worker
     * threads the request methods start.
     */
    private SMethods SM;
    //Flags
    private boolean isFetching = false;

    /**
     * 伺服器API使用方法
     *
     * @param act Main
     */
    public APIMethods(CBMain act) {
        // Act is kept as passed in; the requests below reach the server and the messages through
        // SM, not through Act.
        this.Act = act;
        // act.SM is read only once, here, so it must already be set when this object is built;
        // assigning a new value to act.SM later does not change the reference held by this object.
        this.SM = act.SM;
    }

    /**
     * Refresh token
     * <p>POST /api/auth/refresh </p>
     */
    public void Get_RefreshToken() {
        // Unlike the private requests below, this one runs directly on the calling thread, neither
        // checks nor sets isFetching, and does not call SM.SProgressDialog, so the caller does not
        // get control back until SFetch and the cache writes have finished.
        try {
            // The stored refresh token is looked up under the "RefreshToken" key; if the lookup
            // returned null, the length check below would throw and the catch at the end would
            // show the CM_Error_PrepareData message instead.
            String RefreshToken = TD.GetTokenInfo(SM, "RefreshToken");
            if (RefreshToken.length() == 0) {
                // With no refresh token stored, the method stops here with the CM_Error_LostInfo
                // message; nothing is sent and the stored token and user data stay as they were.
                SM.SWToast(R.string.CM_Error_LostInfo);
                return;
            }
            JSONObject PARAM = new JSONObject();
            PARAM.put("refresh_token", RefreshToken);
            // CheckTokenExpired is put as the string "False", not as a JSON boolean.
            PARAM.put("CheckTokenExpired", "False");
            // The body holds just the refresh token and that flag; no access token is sent with
            // this request.
            JSONObject Response = SM.SFetch("/api/auth/refresh", PARAM);
            // If SM.GetFetchResult rejects the response, the method ends with no further message
            // from this code; only an accepted response reaches the status-code switch.
            if (SM.GetFetchResult(Response)) {
                //Response - Success
                String SRC = SM.GetResCode(Response);
                String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                // All five data fields are read from the top level of the response before the
                // status code is checked, so they are read on error codes too, but only the
                // success branch stores them.
                String Token = SM.JSONStrGetter(Response, "token");
                String ExpiredTime = SM.JSONStrGetter(Response, "expired_time");
                String NewRefreshToken = SM.JSONStrGetter(Response, "refresh_token");
                String Type = SM.JSONStrGetter(Response, "type");
                String UserID = SM.JSONStrGetter(Response, "user_id");
                //Check Status Return Code
                switch (SRC) {
                    // A String switch compares with equals, so each TD.SRC_* label must be a
                    // String constant and the code from GetResCode must match it exactly, case
                    // included. A null code makes the switch throw NullPointerException, which the
                    // catch turns into the prepare-data message.
                    case TD.SRC_SUCCESS:
                        //Success - Prase Token Data
                        //Write Token Info
                        JSONObject TokenCache = TD.GetTokenInfoJOB();
                        // put replaces any earlier value under the same key in the object that
                        // TD.GetTokenInfoJOB returns, so after a successful refresh each of the
                        // four token keys holds this response's value.
                        TokenCache.put("Token", Token);
                        // The save time is the device clock in milliseconds since the epoch,
                        // stored as a long next to the server's expired_time string, which is kept
                        // exactly as received and not converted here.
                        TokenCache.put("TokenSaveTime", System.currentTimeMillis());
                        TokenCache.put("TokenExpiredTime", ExpiredTime);
                        // The refresh token from this response replaces the old one under the same
                        // "RefreshToken" key name that this method looks up at its start.
                        TokenCache.put("RefreshToken", NewRefreshToken);
                        //Write User Info
                        JSONObject UserCache = TD.GetUserInfoJOB();
                        // The user type and ID come from the same response as the token and are
                        // written to the object from TD.GetUserInfoJOB, only when the code is
                        // SRC_SUCCESS.
                        UserCache.put("Type", Type);
                        UserCache.put("UserID", UserID);
                        break;
                    // Each error code listed below shows its own R.string message, and none of
                    // these branches writes any token or user data.
                    case TD.SRC_INVALID_PARAMETER:
                        SM.SWToast(R.string.SRC_INVALID_PARAMETER);
                        break;
                    case TD.SRC_ITEM_NOT_EXIST:
                        SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                        break;
                    case TD.SRC_PROJECT_NOT_EXIST:
                        SM.SWToast(R.string.SRC_PROJECT_NOT_EXIST);
                        break;
                    // The blacklist case is the only branch here that builds its text through
                    // SM.IDStr and passes an empty title with SweetAlertDialog.WARNING_TYPE; the
                    // other branches pass only a resource ID.
                    case TD.SRC_IN_BLACKLIST:
                        SM.SWToast("", SM.IDStr(R.string.SRC_IN_BLACKLIST), SweetAlertDialog.WARNING_TYPE);
                        break;
                    // Any code not listed above lands here, for example SRC_INVALID_PERMISSION,
                    // which this method does not name.
                    default: //Unknown Error
                        SM.SWToast(R.string.SRC_UNKNOWN);
                        break;
                }
                //End
            }
        } catch (Exception e) {
            // Any exception thrown while building PARAM, fetching or writing the caches is
            // reported with SM.UIToast rather than SM.SWToast; puts that ran before the exception
            // keep their new values.
            SM.UIToast(R.string.CM_Error_PrepareData);
        }
    }

    /**
     * Get my profile
     * <p>POST /api/user/list </p>
     */
    private void Get_UserList() {
        // isFetching is shared by every threaded request in this class, so while any one of them
        // holds it this call is refused, not only a second user-list call.
        if (!isFetching) {
            // The flag is set on the caller's thread before the worker starts, so a second call
            // made right after this one on the same thread already finds it set.
            isFetching = true;
            //RunTask
            new Thread() {
                // run executes on the new thread. This method returns to its caller as soon as
                // start is called, before anything is sent, and reports its outcome only through
                // toasts.
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        // The token is looked up inside the worker, when the request is built,
                        // rather than at the moment the method is called.
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        // SFetch is called on the worker thread, so the thread that called this
                        // method is not held while the server answers.
                        JSONObject Response = SM.SFetch("/api/user/list", PARAM);
                        // A rejected response skips the switch but still passes through finally,
                        // so the flag is cleared in that case as well.
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                case TD.SRC_SUCCESS:
                                    //Success - Prase User Data
                                    SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                                    // Only element 0 of the users array is read; an empty array
                                    // makes getJSONObject(0) throw JSONException, which ends in
                                    // the catch below.
                                    JSONArray user = SM.JAGetter(Response, "users");
                                    JSONObject userJOB = user.getJSONObject(0);
                                    // Every field is fetched with SM.JSONStrGetter into a String,
                                    // whatever its JSON type in the response.
                                    String id = SM.JSONStrGetter(userJOB, "id");
                                    String type = SM.JSONStrGetter(userJOB, "type");
                                    String email = SM.JSONStrGetter(userJOB, "email");
                                    String password = SM.JSONStrGetter(userJOB, "password");
                                    String company = SM.JSONStrGetter(userJOB, "company");
                                    String nickname = SM.JSONStrGetter(userJOB, "nickname");
                                    String phone = SM.JSONStrGetter(userJOB, "phone");
                                    String country = SM.JSONStrGetter(userJOB, "country");
                                    String region = SM.JSONStrGetter(userJOB, "region");
                                    String desc = SM.JSONStrGetter(userJOB, "desc");
                                    String position = SM.JSONStrGetter(userJOB, "position");
                                    String cloud_enabled = SM.JSONStrGetter(userJOB, "cloud_enabled");
                                    String p2p_enabled = SM.JSONStrGetter(userJOB, "p2p_enabled");
                                    //End
                                    break;
                                default: //Unknown Error
                                    // The server's error_msg is appended after a line break. If
                                    // IDStr gives "Unknown" and error_msg is "bad id", the toast
                                    // reads "Unknown", a new line, then "bad id".
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // The catch covers the whole run body, so a failure anywhere from building
                        // PARAM to reading the last field ends here, on the worker thread.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        // finally runs after success, after an error code, after a rejected
                        // response and after an exception, so SProgressDialog is called once for
                        // each request that was started.
                        SM.SProgressDialog(); //ProgressDialog End
                        // Clearing the flag last lets the next request start only after this one
                        // has made its closing call; if SProgressDialog threw, this assignment
                        // would be skipped and the flag would stay set.
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            // When the flag is already set, no thread is started, nothing is sent, and the flag is
            // left for the running request to clear.
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Get my project list
     * <p>POST /api/device/list </p>
     */
    private void Get_DeviceList() {
        // The method returns at once either way; the device list is fetched on a worker thread
        // only when no other request from this object holds the flag.
        if (!isFetching) {
            isFetching = true;
            //RunTask
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        // The body carries only the token; the list returned depends on that token
                        // alone.
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        JSONObject Response = SM.SFetch("/api/device/list", PARAM);
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                case TD.SRC_SUCCESS:
                                    //Success - Prase Device Data
                                    SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                                    // Only the first entry of the devices array is read; an empty
                                    // array throws at getJSONObject(0) and ends in the
                                    // prepare-data message.
                                    JSONArray devices = SM.JAGetter(Response, "devices");
                                    JSONObject devicesJOB = devices.getJSONObject(0);
                                    String id = SM.JSONStrGetter(devicesJOB, "id");
                                    String name = SM.JSONStrGetter(devicesJOB, "name");
                                    String hwid = SM.JSONStrGetter(devicesJOB, "hwid");
                                    String desc1 = SM.JSONStrGetter(devicesJOB, "desc1");
                                    String desc2 = SM.JSONStrGetter(devicesJOB, "desc2");
                                    String desc3 = SM.JSONStrGetter(devicesJOB, "desc3");
                                    String cloud_status = SM.JSONStrGetter(devicesJOB, "cloud_status");
                                    String p2p_status = SM.JSONStrGetter(devicesJOB, "p2p_status");
                                    String location = SM.JSONStrGetter(devicesJOB, "location");
                                    // linked_devices is read as a JSONArray nested inside the
                                    // first device object, not from the top level of the response.
                                    JSONArray linked_devices = SM.JAGetter(devicesJOB, "linked_devices");
                                    //End
                                    break;
                                // This request names two error codes; anything else, including
                                // SRC_INVALID_PARAMETER, falls to the default branch with the
                                // server's error_msg appended.
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default: //Unknown Error
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // Exceptions from JAGetter or getJSONObject land here, after any success
                        // toast already shown.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog(); //ProgressDialog End
                        // Cleared on the worker thread once the request has ended, whatever the
                        // result.
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Get device information
     * <p>POST /api/device/info/{id}</p>
     *
     * @param DeviceID Device ID
     */
    private void Get_DeviceInfo(String DeviceID) {
        // The device ID parameter is captured by the anonymous thread and read when run starts
        // building the path.
        if (!isFetching) {
            isFetching = true;
            //RunTask
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        // The ID is joined to the path without encoding: "42" gives
                        // "/api/device/info/42", and a null ID gives "/api/device/info/null" by
                        // string concatenation.
                        JSONObject Response = SM.SFetch("/api/device/info/" + DeviceID, PARAM);
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                case TD.SRC_SUCCESS:
                                    //Success - Prase Device Data
                                    SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                                    // The device comes back as a single object under "device" and
                                    // is read with SM.JOBGetter, so there is no element-0 step as
                                    // in the list request.
                                    JSONObject device = SM.JOBGetter(Response, "device");
                                    String id = SM.JSONStrGetter(device, "id");
                                    String name = SM.JSONStrGetter(device, "name");
                                    String hwid = SM.JSONStrGetter(device, "hwid");
                                    String desc1 = SM.JSONStrGetter(device, "desc1");
                                    String desc2 = SM.JSONStrGetter(device, "desc2");
                                    String desc3 = SM.JSONStrGetter(device, "desc3");
                                    String cloud_status = SM.JSONStrGetter(device, "cloud_status");
                                    String p2p_status = SM.JSONStrGetter(device, "p2p_status");
                                    String location = SM.JSONStrGetter(device, "location");
                                    // The nested linked_devices array is read from inside the
                                    // device object, just as the list request reads it from each
                                    // listed device.
                                    JSONArray linked_devices = SM.JAGetter(device, "linked_devices");
                                    //End
                                    break;
                                // An unknown ID or a device the token may not read gets its own
                                // message; other codes fall to the default branch.
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default: //Unknown Error
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // Any exception while reading the device fields lands here on the worker
                        // thread.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog(); //ProgressDialog End
                        // Released here so the next request can start.
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Get device data item list
     * <p>POST /api/dataitem/list</p>
     *
     * @param HWID Hardware ID
     */
    private void Get_DataItemList(String HWID) {
        // Refused with the connecting hint while any other request from this object holds the
        // flag.
        if (!isFetching) {
            isFetching = true;
            //RunTask
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        // The hardware ID travels in the body under "hwid", unlike the info
                        // requests, which put their ID in the path.
                        PARAM.put("hwid", HWID);
                        JSONObject Response = SM.SFetch("/api/dataitem/list", PARAM);
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                case TD.SRC_SUCCESS:
                                    //Success - Prase DataItem Data
                                    SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                                    // Only the first data item is passed to DataItemInfoReader; an
                                    // empty array throws here before the reader runs.
                                    JSONArray dataitems = SM.JAGetter(Response, "dataitems");
                                    JSONObject dataitemsJOB = dataitems.getJSONObject(0);
                                    // The reader runs on this worker thread, so anything it throws
                                    // is caught by the catch below.
                                    DataItemInfoReader(dataitemsJOB);
                                    //End
                                    break;
                                // Missing-item and permission codes have their own messages; other
                                // codes show the SRC_UNKNOWN text with the server's error_msg.
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default: //Unknown Error
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // Reached on any exception, including a failure inside DataItemInfoReader.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog(); //ProgressDialog End
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Get data item information
     * <p>POST /api/dataitem/info/{id}</p>
     *
     * @param DataItemID Data Item ID
     */
    private void Get_DataItemInfo(String DataItemID) {
        // Same shared-flag guard as the other requests; this call does nothing but toast if
        // another request is running.
        if (!isFetching) {
            isFetching = true;
            //RunTask
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        // The data item ID is placed in the path, so "5" gives
                        // "/api/dataitem/info/5", and the body holds only the token.
                        JSONObject Response = SM.SFetch("/api/dataitem/info/" + DataItemID, PARAM);
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                case TD.SRC_SUCCESS:
                                    //Success - Prase DataItem Data
                                    SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                                    // The single "dataitem" object goes to the same reader the
                                    // list request uses, so both read the same set of keys.
                                    JSONObject dataitem = SM.JOBGetter(Response, "dataitem");
                                    DataItemInfoReader(dataitem);
                                    //End
                                    break;
                                // The same two named error codes as the list request, with the
                                // same messages.
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default: //Unknown Error
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // Any exception from JOBGetter or the reader ends here.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog(); //ProgressDialog End
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Control data item value
     * <p>POST /api/dataitem/setValue/{id}</p>
     *
     * @param DataItemID Data Item ID
     */
    private void Set_DataItemInfo(String DataItemID) {
        // Takes the shared flag like the read requests, so a write is refused while any read from
        // this object is still running.
        if (!isFetching) {
            isFetching = true;
            //RunTask
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        PARAM.put("value", "");
                        // The data item ID is in the path, and the body carries the token and a
                        // "value" key.
                        JSONObject Response = SM.SFetch("/api/dataitem/setValue/" + DataItemID, PARAM);
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                case TD.SRC_SUCCESS:
                                    // On success this request only shows the success message and
                                    // reads nothing more from the response.
                                    SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                                    //End
                                    break;
                                // An unknown item or missing permission each show their own
                                // message; no state changes in this object apart from the flag.
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default: //Unknown Error
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // A failure while building PARAM or fetching is reported here, with no
                        // success toast shown before it.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog(); //ProgressDialog End
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Get devices of data items list
     * <p>POST /api/device/listByIds</p>
     *
     * @param DataItemJA Data Item IDs Array
     */
    private void Get_DataItemDevice(JSONArray DataItemJA) {
        // Guarded by the same flag as every other threaded request in this class.
        if (!isFetching) {
            isFetching = true;
            //RunTask
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        // The array is stored in PARAM as a JSONArray value, so PARAM.toString()
                        // shows it as a nested array, whereas Get_History converts its ID array to
                        // a string first.
                        PARAM.put("ids", DataItemJA);
                        JSONObject Response = SM.SFetch("/api/device/listByIds", PARAM);
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                case TD.SRC_SUCCESS:
                                    //Success - Prase Device Data
                                    JSONArray devices = SM.JAGetter(Response, "devices");
                                    //End
                                    break;
                                // Error codes are handled the same way as in the device requests
                                // above.
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default: //Unknown Error
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // With no success toast in this request, a failure shows only this
                        // message.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog(); //ProgressDialog End
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Prase DataItemInfo
     *
     * @param DataItemJOB Data Item Json Object
     */
    private void DataItemInfoReader(JSONObject DataItemJOB) {
        // Called from both the data item list and info requests on their worker threads; nothing
        // is caught here, so a failure reaches the caller's catch.
        String id = SM.JSONStrGetter(DataItemJOB, "id");
        String name = SM.JSONStrGetter(DataItemJOB, "name");
        String device_id = SM.JSONStrGetter(DataItemJOB, "device_id");
        String type = SM.JSONStrGetter(DataItemJOB, "type");
        // length and address are read as strings like every other field; nothing is parsed as a
        // number here, so a non-numeric value is not rejected at this point.
        String length = SM.JSONStrGetter(DataItemJOB, "length");
        String address = SM.JSONStrGetter(DataItemJOB, "address");
        String cloud_status = SM.JSONStrGetter(DataItemJOB, "cloud_status");
        // The current value and its update time are read as strings exactly as SM.JSONStrGetter
        // returns them.
        String value = SM.JSONStrGetter(DataItemJOB, "value");
        String update_time = SM.JSONStrGetter(DataItemJOB, "update_time");
        String location = SM.JSONStrGetter(DataItemJOB, "location");
        // The history and alert settings follow key by key; a key added here is read by both the
        // list and info requests, because both call this method.
        String history_enable = SM.JSONStrGetter(DataItemJOB, "history_enable");
        String update_period = SM.JSONStrGetter(DataItemJOB, "update_period");
        String alert_enable = SM.JSONStrGetter(DataItemJOB, "alert_enable");
        String alert_mode = SM.JSONStrGetter(DataItemJOB, "alert_mode");
        String alert_limit_a = SM.JSONStrGetter(DataItemJOB, "alert_limit_a");
        String alert_limit_b = SM.JSONStrGetter(DataItemJOB, "alert_limit_b");
        String alert_message = SM.JSONStrGetter(DataItemJOB, "alert_message");
        String alert_user = SM.JSONStrGetter(DataItemJOB, "alert_user");
        String alert_email = SM.JSONStrGetter(DataItemJOB, "alert_email");
        String alert_app = SM.JSONStrGetter(DataItemJOB, "alert_app");
        String alert_sms = SM.JSONStrGetter(DataItemJOB, "alert_sms");
        String alert_duration = SM.JSONStrGetter(DataItemJOB, "alert_duration");
        String alert_delay = SM.JSONStrGetter(DataItemJOB, "alert_delay");
        String alert = SM.JSONStrGetter(DataItemJOB, "alert");
    }

    /**
     * Get my group list
     * <p>POST /api/group/list</p>
     *
     * @param Project Project ID
     * @param Type    Group Type
     */
    private void Get_GroupList(String Project, String Type) {
        // Refused with the connecting hint while the flag is held by any request from this object.
        if (!isFetching) {
            isFetching = true;
            //RunTask
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        // Project and Type are both put without any check, whereas Get_GraphList
                        // leaves the project out when it is empty.
                        PARAM.put("project", Project);
                        PARAM.put("type", Type);
                        JSONObject Response = SM.SFetch("/api/group/list", PARAM);
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                case TD.SRC_SUCCESS:
                                    //Success - Prase Group Data
                                    SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                                    // Only the first group is handed to GroupInfoReader; an empty
                                    // array throws before the reader runs.
                                    JSONArray groups = SM.JAGetter(Response, "groups");
                                    JSONObject groupJOB = groups.getJSONObject(0);
                                    GroupInfoReader(groupJOB);
                                    //End
                                    break;
                                // A missing item and missing permission have their own messages;
                                // other codes show the unknown text with error_msg.
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default: //Unknown Error
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // Reached if GroupInfoReader or the array access throws.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog(); //ProgressDialog End
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Get group information
     * <p>POST /api/group/info/{id}</p>
     *
     * @param Project Project ID
     * @param GroupID GroupID
     */
    private void Get_GroupInfo(String Project, String GroupID) {
        // The shared flag decides whether this request starts at all.
        if (!isFetching) {
            isFetching = true;
            //RunTask
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        // The project goes in the body and the group ID in the path. For example,
                        // Project "p1" and GroupID "7" give a POST to "/api/group/info/7" with
                        // token and project in the body.
                        PARAM.put("project", Project);
                        JSONObject Response = SM.SFetch("/api/group/info/" + GroupID, PARAM);
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                case TD.SRC_SUCCESS:
                                    //Success - Prase Group Data
                                    SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                                    // The single "group" object is read by the same
                                    // GroupInfoReader as the list, so both requests extract the
                                    // same keys.
                                    JSONObject group = SM.JOBGetter(Response, "group");
                                    GroupInfoReader(group);
                                    //End
                                    break;
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default: //Unknown Error
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // Any exception from JOBGetter or the reader ends here on the worker
                        // thread.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog(); //ProgressDialog End
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Prase group data
     *
     * @param GroupInfoJOB Group Information Json Object
     */
    private void GroupInfoReader(JSONObject GroupInfoJOB) {
        // The scalar group fields are each read as strings from the one object passed in.
        String id = SM.JSONStrGetter(GroupInfoJOB, "id");
        String name = SM.JSONStrGetter(GroupInfoJOB, "name");
        String type = SM.JSONStrGetter(GroupInfoJOB, "type");
        String track_device = SM.JSONStrGetter(GroupInfoJOB, "track_device");
        String cloud_status = SM.JSONStrGetter(GroupInfoJOB, "cloud_status");
        String location = SM.JSONStrGetter(GroupInfoJOB, "location");
        String alert = SM.JSONStrGetter(GroupInfoJOB, "alert");
        // list and users are read as JSONArrays from the same object; their element shape is not
        // checked here.
        JSONArray list = SM.JAGetter(GroupInfoJOB, "list");
        JSONArray users = SM.JAGetter(GroupInfoJOB, "users");
    }

    /**
     * Get my graph list
     * <p>POST /api/graph/list</p>
     *
     * @param Project Project ID
     */
    private void Get_GraphList(String Project) {
        // Refused while any other request from this object holds the flag.
        if (!isFetching) {
            isFetching = true;
            //RunTask
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        // Project is sent only when it is non-empty: "" gives a body with just the
                        // token, while "p1" adds "project". A null Project throws on length, so
                        // the catch shows the prepare-data message and finally still clears the
                        // flag.
                        if (Project.length() > 0) {
                            PARAM.put("project", Project);
                        }
                        JSONObject Response = SM.SFetch("/api/graph/list", PARAM);
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                case TD.SRC_SUCCESS:
                                    //Success - Prase Graph Data
                                    SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                                    // Only the first graph is passed to GraphInfoReader; an empty
                                    // array throws at getJSONObject(0).
                                    JSONArray graphs = SM.JAGetter(Response, "graphs");
                                    JSONObject graphJOB = graphs.getJSONObject(0);
                                    GraphInfoReader(graphJOB);
                                    //End
                                    break;
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default: //Unknown Error
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // Covers a null Project as well as failures while parsing the response.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog(); //ProgressDialog End
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Get graph information
     * <p>POST /api/graph/info/{id}</p>
     *
     * @param GraphID Graph ID
     */
    private void Get_GraphInfo(String GraphID) {
        // Guarded by the shared flag like the list request.
        if (!isFetching) {
            isFetching = true;
            //RunTask
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        // The graph ID goes in the path, and the body holds only the token.
                        JSONObject Response = SM.SFetch("/api/graph/info/" + GraphID, PARAM);
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                case TD.SRC_SUCCESS:
                                    //Success - Prase Graph Data
                                    SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                                    // The single "graph" object is read by the same reader the
                                    // list request uses.
                                    JSONObject graph = SM.JOBGetter(Response, "graph");
                                    GraphInfoReader(graph);
                                    //End
                                    break;
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default: //Unknown Error
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // Any exception while reading the graph ends here.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog(); //ProgressDialog End
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Prase Graph data
     *
     * @param GraphInfoJOB Graph Information Json Object
     */
    private void GraphInfoReader(JSONObject GraphInfoJOB) {
        // Only id, name and type are read as scalars here.
        String id = SM.JSONStrGetter(GraphInfoJOB, "id");
        String name = SM.JSONStrGetter(GraphInfoJOB, "name");
        String type = SM.JSONStrGetter(GraphInfoJOB, "type");
        // The graph's dataitems are read as a JSONArray; its elements are not passed to
        // DataItemInfoReader here.
        JSONArray dataitems = SM.JAGetter(GraphInfoJOB, "dataitems");
    }

    /**
     * Get data history
     * <p>POST /api/history</p>
     *
     * @param StartTime     Start Time
     * @param EndTime       End Time
     * @param DataItemIDJA  Data Item IDs Array
     */
    private void Get_History(String StartTime, String EndTime, JSONArray DataItemIDJA) {
        // Refused while any other request from this object holds the flag.
        if (!isFetching) {
            isFetching = true;
            //RunTask
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        // Start and end times are sent as given; no format or order check happens
                        // here, so an end before the start is sent as it is.
                        PARAM.put("start_time", StartTime);
                        PARAM.put("end_time", EndTime);
                        // The ID array is sent as its JSON text rather than as a nested array: an
                        // array holding "a" and "b" becomes the single string ["a","b"]. A null
                        // DataItemIDJA throws here and ends in the catch.
                        PARAM.put("dataitems", DataItemIDJA.toString());
                        JSONObject Response = SM.SFetch("/api/history", PARAM);
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                case TD.SRC_SUCCESS:
                                    //Success - Prase History Data
                                    SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                                    // The history comes back as one "data" array, read as a whole
                                    // with no element access, so an empty array raises no error
                                    // here.
                                    JSONArray data = SM.JAGetter(Response, "data");
                                    //End
                                    break;
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default: //Unknown Error
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // Reached on a null ID array as well as on fetch or parse failures.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog(); //ProgressDialog End
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Get device log
     * <p>POST /api/log/device/{id}</p>
     *
     * @param DeviceID Device ID
     */
    private void Get_DeviceLog(String DeviceID) {
        // The shared flag guards this log request too.
        if (!isFetching) {
            isFetching = true;
            //RunTask
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        // The device ID is placed in the log path, so "42" gives
                        // "/api/log/device/42".
                        JSONObject Response = SM.SFetch("/api/log/device/" + DeviceID, PARAM);
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                case TD.SRC_SUCCESS:
                                    //Success - Prase Log Data
                                    SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                                    // The logs array is read whole; no element is indexed, so an
                                    // empty log list does not throw.
                                    JSONArray logs = SM.JAGetter(Response, "logs");
                                    //End
                                    break;
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default: //Unknown Error
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // Any exception while building or fetching the log request ends here.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog(); //ProgressDialog End
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Get device alert log
     * <p>POST /api/log/alert/{id}</p>
     *
     * @param DataItemID Data Item ID
     */
    private void Get_DeviceAlert(String DataItemID) {
        // Refused with the connecting hint while another request holds the flag.
        if (!isFetching) {
            isFetching = true;
            //RunTask
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        // The ID in this alert-log path is a data item ID, passed in as the
                        // DataItemID parameter.
                        JSONObject Response = SM.SFetch("/api/log/alert/" + DataItemID, PARAM);
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                case TD.SRC_SUCCESS:
                                    //Success - Prase Log Data
                                    SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                                    // As with the device log, the logs array is read whole with no
                                    // element access.
                                    JSONArray logs = SM.JAGetter(Response, "logs");
                                    //End
                                    break;
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default: //Unknown Error
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // Any exception in the alert-log request ends here.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog(); //ProgressDialog End
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Get latest notification log
     * <p>POST /api/log/notification</p>
     */
    private void Get_Notification() {
        // Guarded by the same shared flag as the other requests.
        if (!isFetching) {
            isFetching = true;
            //RunTask
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        // The body holds only the token; no ID or filter is sent for the latest
                        // notifications.
                        JSONObject Response = SM.SFetch("/api/log/notification", PARAM);
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                case TD.SRC_SUCCESS:
                                    //Success - Prase Log Data
                                    JSONArray logs = SM.JAGetter(Response, "logs");
                                    //End
                                    break;
                                // This request names SRC_INVALID_PARAMETER instead of
                                // SRC_ITEM_NOT_EXIST; an item-not-exist code would fall to the
                                // default branch with error_msg.
                                case TD.SRC_INVALID_PARAMETER:
                                    SM.SWToast(R.string.SRC_INVALID_PARAMETER);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default: //Unknown Error
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // Reached on any exception while building or fetching the notification
                        // request.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog(); //ProgressDialog End
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Get P2P device connection information
     *
     * @param DeviceID Device ID
     */
    private void Get_P2PInfo(String DeviceID) {
        // Refused while another request from this object holds the flag.
        if (!isFetching) {
            isFetching = true;
            //RunTask
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        // The device ID goes in the p2p request path, and the body holds only the
                        // token.
                        JSONObject Response = SM.SFetch("/api/p2p/request/" + DeviceID, PARAM);
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                case TD.SRC_SUCCESS:
                                    //Success - Prase P2P Data
                                    SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                                    // status, initial_string and DID are read from the top level
                                    // of the response, not from a nested object as in the device
                                    // info request.
                                    String status = SM.JSONStrGetter(Response, "status");
                                    String initial_string = SM.JSONStrGetter(Response, "initial_string");
                                    // JSON keys are case-sensitive, so the upper-case "DID" key
                                    // must match the response exactly.
                                    String DID = SM.JSONStrGetter(Response, "DID");
                                    //End
                                    break;
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                default: //Unknown Error
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // Any exception while reading the P2P fields ends here, after the success
                        // toast already shown.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog(); //ProgressDialog End
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }

    /**
     * Example output operation
     * <p>POST /api/ThisIsTest</p>
     */
    private void Set_ExampleFetch() {
        if (!isFetching) {
            // Set on the caller's thread before the worker starts, like every other threaded
            // request here.
            isFetching = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject PARAM = new JSONObject();
                        PARAM.put("token", TD.GetTokenInfo(SM, "Token"));
                        // Two literal keys, "A" and "B", are sent alongside the token.
                        PARAM.put("A", "A");
                        PARAM.put("B", "B");
                        JSONObject Response = SM.SFetch("/api/ThisIsTest", PARAM);
                        if (SM.GetFetchResult(Response)) {
                            //Response - Success
                            String SRC = SM.GetResCode(Response);
                            String ERROR_MSG = SM.JSONStrGetter(Response, "error_msg");
                            //Check Status Return Code
                            switch (SRC) {
                                // This switch names every status code the other methods handle,
                                // plus SRC_ITEM_EXIST, SRC_INVALID_TOKEN, SRC_EXPIRED_TOKEN and
                                // SRC_AUTH_FAIL. Each label must be a distinct String constant, or
                                // the switch does not compile.
                                case TD.SRC_SUCCESS:
                                    SM.SWToast(R.string.SRC_SUCCESS, SweetAlertDialog.SUCCESS_TYPE);
                                    break;
                                case TD.SRC_INVALID_PARAMETER:
                                    SM.SWToast(R.string.SRC_INVALID_PARAMETER);
                                    break;
                                case TD.SRC_ITEM_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_EXIST);
                                    break;
                                case TD.SRC_ITEM_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_ITEM_NOT_EXIST);
                                    break;
                                case TD.SRC_INVALID_TOKEN:
                                    SM.SWToast(R.string.SRC_INVALID_TOKEN);
                                    break;
                                case TD.SRC_EXPIRED_TOKEN:
                                    SM.SWToast(R.string.SRC_EXPIRED_TOKEN);
                                    break;
                                case TD.SRC_INVALID_PERMISSION:
                                    SM.SWToast(R.string.SRC_INVALID_PERMISSION);
                                    break;
                                case TD.SRC_PROJECT_NOT_EXIST:
                                    SM.SWToast(R.string.SRC_PROJECT_NOT_EXIST);
                                    break;
                                case TD.SRC_AUTH_FAIL:
                                    SM.SWToast(R.string.SRC_AUTH_FAIL);
                                    break;
                                // Here the blacklist code shows a plain toast from its resource
                                // ID, unlike the warning-type dialog Get_RefreshToken uses for the
                                // same code.
                                case TD.SRC_IN_BLACKLIST:
                                    SM.SWToast(R.string.SRC_IN_BLACKLIST);
                                    break;
                                default: //Unknown Error
                                    // Only codes outside the ten named above reach this branch,
                                    // with the server's error_msg appended after a line break.
                                    SM.SWToast(SM.IDStr(R.string.SRC_UNKNOWN) + "\n" + ERROR_MSG);
                                    break;
                            }
                            //End
                        }
                    } catch (Exception e) {
                        // Any exception while building PARAM or fetching ends here on the worker
                        // thread.
                        SM.UIToast(R.string.CM_Error_PrepareData);
                    } finally {
                        SM.SProgressDialog(); //ProgressDialog End
                        // Releases the shared flag so any request in this class can start again.
                        isFetching = false;
                    }
                }
            }.start();
        } else {
            SM.UIToast(R.string.CM_Hint_isConnecting);
        }
    }
}
