/*
 * Gates features on the install channel and a build-time date cutoff.
 */
package com.yc.copywriting.util;

import com.yc.basis.utils.DataUtils;
import com.yunchuan.mylibrary.channel.WalleChannelReader;
import com.yc.copywriting.BuildConfig;
import com.yc.copywriting.MyApp;

public class BuildConfigUtils {

    /**
     * True only on the "huawei" channel, in any letter case, and only while isTime() holds, so it
     * turns false once today's date reaches BuildConfig.time.
     */
    public static boolean isHuaWei() {
        return "huawei".equalsIgnoreCase(WalleChannelReader.getChannel(MyApp.context)) && isTime();
    }

    // True while today's date (yyyyMMdd) is before BuildConfig.time
    public static boolean isTime() {
        return DataUtils.StrToInt(DataUtils.timeToData(System.currentTimeMillis(), "yyyyMMdd")) < BuildConfig.time;
    }
}
