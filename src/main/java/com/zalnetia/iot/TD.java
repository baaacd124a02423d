/*
 * Holds app-wide static state and constants: API result codes, request codes, cached token and
 * user info objects, and named time ranges. Time ranges are JSON objects kept by TimeID in
 * TimeRangeHM. Each stores date parts under a Type prefix, such as Type + "Year", which the
 * checker and formatter methods read back through SMethods getters. A value of -1 marks a part as
 * unset. The token and user info objects are created empty on the first Get and replaced, not
 * emptied, by the Clear methods.
 */
package com.zalnetia.iot;

import com.zalnetia.iot.SFunc.SMethods;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class TD {
    //*****************Constants*****************
    public static final boolean ShowDebugTos = false;


    //*****************SourceText*****************
    //API result codes
    public static final String SRC_SUCCESS = "0", SRC_INVALID_PARAMETER = "1", SRC_ITEM_EXIST = "2", SRC_ITEM_NOT_EXIST = "3",
            SRC_INVALID_TOKEN = "4", SRC_EXPIRED_TOKEN = "5", SRC_INVALID_PERMISSION = "6",
            SRC_PROJECT_NOT_EXIST = "7", SRC_AUTH_FAIL = "8", SRC_IN_BLACKLIST = "9";

    //*****************RequestCode*****************
    public static final int RQC_Permission = 1, RQC_Photo = 2, RQC_Camera = 3;

    //****************BackPrePage****************
    public static final int Con_BackPrePage_None = -1;

    //****************UserInfo****************
    private static JSONObject TokenInfoJOB;
    private static JSONObject UserInfoJOB;
    /**
     * Shared by every caller; this class never removes entries, so a range stays for the life of
     * the process once created.
     */
    public static HashMap<String, JSONObject> TimeRangeHM = new HashMap<>();

    public static JSONObject GetTimeRangeJOB(String TimeID) throws Exception
    {
        return GetTimeRangeJOB(TimeID, null);
    }
    /**
     * Returns the cached range for TimeID, or creates it on first use as a copy of
     * InitTimeRangeJOB made by reparsing its text, so later edits never touch the template. Once a
     * range is cached, InitTimeRangeJOB is ignored.
     */
    public static JSONObject GetTimeRangeJOB(String TimeID, JSONObject InitTimeRangeJOB) throws Exception
    {
        JSONObject TimeRangeJOB = TimeRangeHM.get(TimeID);
        if ( TimeRangeJOB == null )
        {
            if ( InitTimeRangeJOB != null ) TimeRangeJOB = new JSONObject(InitTimeRangeJOB.toString());
            else TimeRangeJOB = new JSONObject();
            TimeRangeHM.put(TimeID, TimeRangeJOB);
        }
        return TimeRangeJOB;
    }

    /**
     * True only when every part from year to minute is set (not -1); seconds are not checked.
     */
    public static boolean DateTimeChecker(SMethods SM, JSONObject TimeRangeJOB, String Type)
    {
        int Year = SM.JSONIntGetter(TimeRangeJOB, Type + "Year"),
                Month = SM.JSONIntGetter(TimeRangeJOB, Type + "Month"),
                Day = SM.JSONIntGetter(TimeRangeJOB, Type + "Day"),
                Hour = SM.JSONIntGetter(TimeRangeJOB, Type + "Hour"),
                Minute = SM.JSONIntGetter(TimeRangeJOB, Type + "Minute");
        return Year != -1 && Month != -1 && Day != -1 && Hour != -1 && Minute != -1;
    }

    /**
     * Joins year/month/day with the hour and minute as formatted by SM.TimeShower. Unset parts are
     * not checked here, so call DateTimeChecker first when they may be missing.
     */
    public static String GetDateTimeStr(SMethods SM, JSONObject TimeRangeJOB, String Type)
    {
        return SM.JSONStrGetter(TimeRangeJOB, Type + "Year") + "/" + SM.JSONStrGetter(TimeRangeJOB, Type + "Month") + "/" + SM.JSONStrGetter(TimeRangeJOB, Type + "Day") + " " +
                SM.TimeShower(SM.JSONStrGetter(TimeRangeJOB, Type + "Hour"),
                        SM.JSONStrGetter(TimeRangeJOB, Type + "Minute"), false);
    }

    /**
     * Gives whole seconds since the epoch. Milliseconds are zeroed, so dividing by 1000 loses
     * nothing; for example, 90000 ms gives "90". An unset range gives "0".
     */
    public static String GetDateTimeSecStr(SMethods SM, JSONObject TimeRangeJOB, String Type)
    {
        return String.valueOf(GetDateTimeMillis(SM, TimeRangeJOB, Type) / 1000);
    }

    public static String GetDateTimeMillisStr(SMethods SM, JSONObject TimeRangeJOB, String Type)
    {
        return String.valueOf(GetDateTimeMillis(SM, TimeRangeJOB, Type));
    }

    /**
     * Returns 0 when any field up to the minute is -1. The stored month is 1-based and Calendar's
     * is 0-based, so Month 3 becomes Calendar.MARCH (2). The time uses the default time zone.
     */
    public static long GetDateTimeMillis(SMethods SM, JSONObject TimeRangeJOB, String Type)
    {
        long NowTime = 0;
        int Year = SM.JSONIntGetter(TimeRangeJOB, Type + "Year"),
                Month = SM.JSONIntGetter(TimeRangeJOB, Type + "Month"),
                Day = SM.JSONIntGetter(TimeRangeJOB, Type + "Day"),
                Hour = SM.JSONIntGetter(TimeRangeJOB, Type + "Hour"),
                Minute = SM.JSONIntGetter(TimeRangeJOB, Type + "Minute"),
                Sec = SM.JSONIntGetter(TimeRangeJOB, Type + "Sec");

        if ( Year != -1 && Month != -1 && Day != -1 && Hour != -1 && Minute != -1 )
        {
            Calendar Cal = Calendar.getInstance();
            Cal.set(Year, Month - 1, Day, Hour, Minute, Sec);
            Cal.set(Calendar.MILLISECOND, 0);
            NowTime = Cal.getTimeInMillis();
        }

        return NowTime;
    }

    public static JSONObject GetTokenInfoJOB()
    {
        if ( TokenInfoJOB == null ) TokenInfoJOB = new JSONObject();
        return TokenInfoJOB;
    }
    /**
     * Unlike GetTokenInfoJOB, this reads the field as it is and does not create it.
     */
    public static String GetTokenInfo(SMethods SM, String Key)
    {
        return SM.JSONStrGetter(TokenInfoJOB, Key);
    }
    /**
     * Replaces the object, so a reference taken earlier from GetTokenInfoJOB keeps the old data.
     */
    public static void ClearTokenInfo()
    {
        TokenInfoJOB = new JSONObject();
    }

    public static JSONObject GetUserInfoJOB()
    {
        if ( UserInfoJOB == null ) UserInfoJOB = new JSONObject();
        return UserInfoJOB;
    }
    public static String GetUserInfo(SMethods SM, String Key)
    {
        return SM.JSONStrGetter(UserInfoJOB, Key);
    }
    /**
     * Like ClearTokenInfo, this replaces the user info object, so earlier references keep the old
     * data.
     */
    public static void ClearUserInfo()
    {
        UserInfoJOB = new JSONObject();
    }
}
