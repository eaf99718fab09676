/*
 * Holds the upload settings for one app: five endpoint URLs, batch and size limits, data
 * expiration, network limits, per-event type changes, an event blacklist and forbidden parameter
 * names. The constructor chooses a host set from the region flags in SystemInfo, lets LocalConfig
 * entries replace each host, and builds HTTPS URLs from the hosts. loadManifestConfig and
 * updateFromMap can then overwrite URLs and limits. The getters clamp stored numbers into valid
 * ranges and fall back to defaults, while appendInvalidConfig reports the raw values that fall
 * outside those same ranges.
 */
package com.vivo.analytics.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.vivo.analytics.storage.ErrorReporter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReportConfig {
    private static final String PNRT_KEY = "com.vivo.analytics_pnrt_key";//Trace延迟
    private static final String PRT_KEY = "com.vivo.analytics_prt_key";//Trace即时
    private static final String ONRT_KEY = "com.vivo.analytics_onrt_key";//单条延迟
    private static final String ORT_KEY = "com.vivo.analytics_ort_key";//单条即时
    private static final String CFG_KEY = "com.vivo.analytics_cfg_key";//配置地址


    private static final String PNRT_HOST_CN = "pnrt-stsdk.vivo.com.cn";//国内延迟
    private static final String PRT_HOST_CN = "prt-stsdk.vivo.com.cn";//国内即时

    private static final String ONRT_HOST_CN = "onrt-stsdk.vivo.com.cn";//国内延迟
    private static final String ORT_HOST_CN = "ort-stsdk.vivo.com.cn";//国内即时
    private static final String HOST_CN = "stsdk.vivo.com.cn";

    //国外延迟
    private static final String PNRT_HOST_GLOBAL = "pnrt-stsdk.vivoglobal.com";
    //国外即时
    private static final String PRT_HOST_GLOBAL = "prt-stsdk.vivoglobal.com";

    //国外延迟
    private static final String ONRT_HOST_GLOBAL = "onrt-stsdk.vivoglobal.com";
    //国外即时
    private static final String ORT_HOST_GLOBAL = "ort-stsdk.vivoglobal.com";
    //国外配置
    private static final String HOST_GLOBAL = "stsdk.vivoglobal.com";


    private static final String RU_PNRT_HOST = "ru-pnrt-stsdk.vivoglobal.com";
    private static final String RU_PRT_HOST = "ru-prt-stsdk.vivoglobal.com";

    private static final String RU_ONRT_HOST = "ru-onrt-stsdk.vivoglobal.com";
    private static final String RU_ORT_HOST = "ru-ort-stsdk.vivoglobal.com";
    private static final String RU_HOST = "ru-stsdk.vivoglobal.com";


    private static final String ASIA_PNRT_HOST = "asia-pnrt-stsdk.vivoglobal.com";
    private static final String ASIA_PRT_HOST = "asia-prt-stsdk.vivoglobal.com";

    private static final String ASIA_ONRT_HOST = "asia-onrt-stsdk.vivoglobal.com";
    private static final String ASIA_ORT_HOST = "asia-ort-stsdk.vivoglobal.com";
    private static final String ASIA_HOST = "asia-stsdk.vivoglobal.com";


    public static final String TAG = "Config";
    public static final String VERSION = "1.0.0";
    public static final String PACKAGE_PREFIX = "com.vivo.analytics.";
    public static final String APP_ID_KEY = "com.vivo.analytics.AppId";
    public static final int TYPE_DELAY = 0;
    public static final int TYPE_IMMEDIATE = 1;
    public static final int TYPE_SESSION = 2;

    public static final String SDK_ID = "1571";
    public static final int TIME_2S = 2 * 1000;
    public static final int TIME_3S = 3 * 1000;
    public static final int MIN_MAX_SIZE = 1 * 1000;
    public static final int MAX_MAX_SIZE = 10 * 1000;
    public static final int DATA_EXPIRATION_DEFAULT = 15 * 24 * 60 * 60 * 1000;
    public static final int ONE_MINUTE_MS = 60 * 1000;
    public static final int DEFAULT_DELAY_MINUTES = 3;
    public static final int MAX_UP_SIZE = 100;
    public static final String HTTPS_PREFIX = "https://";
    public static final String HTTP_PREFIX = "http://";
    private static final String CONFIG_URL_KEY = PACKAGE_PREFIX + "ConfigUrl";
    private static final String DELAY_URL_KEY = PACKAGE_PREFIX + "delayUrl";
    private static final String IMMEDIATE_URL_KEY = PACKAGE_PREFIX + "imediateUrl";
    private static final String TRACE_URL_KEY = PACKAGE_PREFIX + "traceUrl";
    private static final String IMMEDIATE_TRACE_URL_KEY = PACKAGE_PREFIX + "imediatetraceUrl";
    private static final String DATA_EXPIRATION_KEY = PACKAGE_PREFIX + "DataExpiration";
    private static final Object LOCK = new Object();
    /**
     * True only when the system property persist.sys.log.ctrl reads yes, with no as the default;
     * it is set once when the class loads.
     */
    public static boolean LOG_CTRL_ENABLED = SystemInfo.getProperty("persist.sys.log.ctrl", "no").equals("yes");
    /**
     * Maps an event id to its configured type string, rebuilt from the change entry on every
     * updateFromMap call.
     */
    private HashMap<String, String> changedEvents = new HashMap<>();
    /**
     * Null when no blacklist is configured.
     */
    private String[] blackList;// 黑名单
    private int delayMinutes = DEFAULT_DELAY_MINUTES;
    private int upSize = MAX_UP_SIZE;
    /**
     * Starts at 3000, the same value getMaxSize returns for out-of-range values.
     */
    private int maxSize = 3 * MIN_MAX_SIZE;
    private boolean forbid = false;
    private Map<String, String> extraParams;
    /**
     * Null when paramForbid is absent or empty; otherwise it is the fixed-size list from
     * Arrays.asList.
     */
    private List<String> paramForbidList;

    /**
     * Kept in milliseconds; 15 days is 1,296,000,000, which still fits in an int.
     */
    private int dataExpiration = DATA_EXPIRATION_DEFAULT;

    private int netType = 0;// 0：不限制；1：仅wifi
    private int delayNetType = 0;// 0：不限制；1：仅wifi

    private String configUrl;
    private String traceImdUrl;
    private String traceDelayUrl;
    private String singleImdUrl;
    private String singleDelayUrl;

    private String onrtHost;//单条延迟
    private String ortHost;//单条即时
    private String pnrtHost;//Trace延迟
    private String prtHost;//Trace即时
    private String configHost;//配置地址


    public ReportConfig() {
        initHosts();
    }

    private void initHosts() {

        // The order of the checks matters: any device that is not overseas gets the CN hosts
        // before the Russia and global flags are read, and the Asia hosts are used when neither of
        // those matches.
        if (!SystemInfo.isOverseas) {
            onrtHost = ONRT_HOST_CN;
            ortHost = ORT_HOST_CN;
            pnrtHost = PNRT_HOST_CN;
            prtHost = PRT_HOST_CN;
            configHost = HOST_CN;
        } else if (SystemInfo.isRussia) {
            onrtHost = RU_ONRT_HOST;
            ortHost = RU_ORT_HOST;
            pnrtHost = RU_PNRT_HOST;
            prtHost = RU_PRT_HOST;
            configHost = RU_HOST;
        } else if (SystemInfo.isGlobal) {
            onrtHost = ONRT_HOST_GLOBAL;
            ortHost = ORT_HOST_GLOBAL;
            pnrtHost = PNRT_HOST_GLOBAL;
            prtHost = PRT_HOST_GLOBAL;
            configHost = HOST_GLOBAL;
        } else {
            onrtHost = ASIA_ONRT_HOST;
            ortHost = ASIA_ORT_HOST;
            pnrtHost = ASIA_PNRT_HOST;
            prtHost = ASIA_PRT_HOST;
            configHost = ASIA_HOST;
        }
        // 本地配置的域名优先
        onrtHost = LocalConfig.getInstance().getString(ONRT_KEY, onrtHost);
        ortHost = LocalConfig.getInstance().getString(ORT_KEY, ortHost);
        pnrtHost = LocalConfig.getInstance().getString(PNRT_KEY, pnrtHost);
        prtHost = LocalConfig.getInstance().getString(PRT_KEY, prtHost);
        configHost = LocalConfig.getInstance().getString(CFG_KEY, configHost);

        // The URLs are built only after the LocalConfig lookups, so a replaced host reaches its
        // URL; the hosts are bare names, and the scheme and path are added here.
        traceDelayUrl = HTTPS_PREFIX + pnrtHost + "/client/upload/reportTraceDelay";
        traceImdUrl = HTTPS_PREFIX + prtHost + "/client/upload/reportTraceImd";
        singleDelayUrl = HTTPS_PREFIX + onrtHost + "/client/upload/reportSingleDelay";
        singleImdUrl = HTTPS_PREFIX + ortHost + "/client/upload/reportSingleImd";
        configUrl = HTTPS_PREFIX + configHost + "/conf/query";


    }

    private static boolean isTestMode() {
        return false;
    }

    /**
     * Without manifest meta-data nothing changes. Each URL key replaces its URL only when the
     * value is non-empty, but dataExpiration is always rewritten and falls back to 15 days when
     * the key is missing.
     */
    public final void loadManifestConfig(Context context) {
        Bundle manifestData = ManifestUtil.readMetaData(context);
        if (manifestData == null) {
            return;
        }

        // The keys map as follows: delayUrl to the single delay URL, imediateUrl to the single
        // immediate URL, traceUrl to the trace delay URL and imediatetraceUrl to the trace
        // immediate URL.
        String delayUrl = manifestData.getString(DELAY_URL_KEY);
        LogUtil.i(TAG, "manifest, delayReportUrl: " + delayUrl);
        if (!TextUtils.isEmpty(delayUrl)) {
            singleDelayUrl = delayUrl;
        }

        String directlyEventsEndpoint = manifestData.getString(IMMEDIATE_URL_KEY);
        LogUtil.i(TAG, "manifest, directlyEventsEndpoint: " + directlyEventsEndpoint);
        if (!TextUtils.isEmpty(directlyEventsEndpoint)) {
            singleImdUrl = directlyEventsEndpoint;
        }

        String traceEventsEndpoint = manifestData.getString(TRACE_URL_KEY);
        LogUtil.i(TAG, "manifest, traceEventsEndpoint: " + traceEventsEndpoint);
        if (!TextUtils.isEmpty(traceEventsEndpoint)) {
            traceDelayUrl = traceEventsEndpoint;
        }

        String imediateTraceEventsEndpoint = manifestData.getString(IMMEDIATE_TRACE_URL_KEY);
        LogUtil.i(TAG, "manifest, imediateTraceEventsEndpoint: " + imediateTraceEventsEndpoint);
        if (!TextUtils.isEmpty(imediateTraceEventsEndpoint)) {
            traceImdUrl = imediateTraceEventsEndpoint;
        }

        dataExpiration = manifestData.getInt(DATA_EXPIRATION_KEY, DATA_EXPIRATION_DEFAULT);
    }

    /**
     * Each key overrides its field only when its value is non-empty, and numbers are parsed
     * through NumberUtil with the current value as fallback. No range checks happen here; the
     * getters clamp the values later.
     */
    public final void updateFromMap(HashMap<String, String> map) {
        singleImdUrl = TextUtils.isEmpty(map.get("singleImd")) ? singleImdUrl : map.get("singleImd");
        singleDelayUrl = TextUtils.isEmpty(map.get("singleDelay")) ? singleDelayUrl : map.get("singleDelay");
        traceImdUrl = TextUtils.isEmpty(map.get("traceImd")) ? traceImdUrl : map.get("traceImd");
        traceDelayUrl = TextUtils.isEmpty(map.get("traceDelay")) ? traceDelayUrl : map.get("traceDelay");
        delayMinutes = TextUtils.isEmpty(map.get("delay")) ? delayMinutes : NumberUtil.parseInt(map.get("delay"), delayMinutes);
        upSize = TextUtils.isEmpty(map.get("upSize")) ? upSize : NumberUtil.parseInt(map.get("upSize"), upSize);
        maxSize = TextUtils.isEmpty(map.get("maxSize")) ? maxSize : NumberUtil.parseInt(map.get("maxSize"), maxSize);
        netType = TextUtils.isEmpty(map.get("netType")) ? netType : NumberUtil.parseInt(map.get("netType"), netType);
        delayNetType = TextUtils.isEmpty(map.get("delayNetType")) ? delayNetType : NumberUtil.parseInt(map.get("delayNetType"), delayNetType);
        forbid = TextUtils.isEmpty(map.get("forbid")) ? forbid : NumberUtil.parseBoolean(map.get("forbid"), forbid);
        // changedEvents is cleared on every call, so a missing change key drops earlier entries.
        // Entries are comma-separated eventId-type pairs: e1-1,e2-0 maps e1 to 1 and e2 to 0, an
        // entry without a dash is skipped, and text after a second dash is ignored.
        String value = map.get("change") == null ? "" : map.get("change");
        changedEvents.clear();
        if (!TextUtils.isEmpty(value)) {
            String[] changes = value.split(",");
            if (changes != null && changes.length > 0) {
                for (String changedEvent : changes) {
                    if (!TextUtils.isEmpty(changedEvent)) {
                        LogUtil.i(TAG, "changedEvent: " + changedEvent);
                        String[] parts = changedEvent.split("-");
                        if ((parts != null) && (parts.length > 1)) {
                            String eventId = parts[0];
                            String eventType = parts[1];
                            LogUtil.i(TAG, "eventIDArray eventId: " + eventId + ",eventType:" + eventType);
                            changedEvents.put(eventId, eventType);
                        }
                    }
                }
            }
        }
        // A missing or empty blackList sets null and clears any earlier list; otherwise the items
        // are split on commas without trimming.
        value = map.get("blackList") == null ? "" : map.get("blackList");
        blackList = TextUtils.isEmpty(value) ? null : value.split(",");

        // paramForbid may be absent; splitToList turns null or empty into a null list.
        value = map.get("paramForbid");
        paramForbidList = splitToList(value);
    }

    /**
     * Values under three days (259,200,000 ms) fall back to the 15-day default, so a manifest
     * value of 86,400,000 yields 1,296,000,000.
     */
    public final int getDataExpiration() {
        if (dataExpiration < 3 * 24 * 60 * 60 * 1000) {
            return DATA_EXPIRATION_DEFAULT;
        }
        return dataExpiration;
    }

    public final String getConfigUrl() {
        return configUrl;
    }

    public final String getSingleDelayUrl() {
        return singleDelayUrl;
    }

    public final String getSingleImdUrl() {
        return singleImdUrl;
    }

    public final String getTraceDelayUrl() {
        return traceDelayUrl;
    }

    public final String getTraceImdUrl() {
        return traceImdUrl;
    }

    /**
     * Converts minutes to milliseconds: 5 gives 300,000, and zero or a negative value gives the
     * 3-minute default of 180,000.
     */
    public final int getDelayTime() {
        if (delayMinutes <= 0) {
            return DEFAULT_DELAY_MINUTES * ONE_MINUTE_MS;
        }
        return delayMinutes * ONE_MINUTE_MS;
    }

    /**
     * Keeps values from 1 to 100; 0 or 150 both return 100.
     */
    public final int getUpSize() {
        if (upSize <= 0 || upSize > MAX_UP_SIZE) {
            return MAX_UP_SIZE;
        }
        return upSize;
    }

    /**
     * Both bounds are exclusive: 1000 and 10000 return 3000, while 5000 is kept.
     */
    public final int getMaxSize() {
        if (maxSize <= MIN_MAX_SIZE || maxSize >= MAX_MAX_SIZE) {
            return 3 * MIN_MAX_SIZE;
        }
        return maxSize;
    }

    /**
     * Only 0 and 1 are kept; any other value, such as 2 or -1, returns 1.
     */
    public final int getNetType() {
        if (netType < 0 || netType > 1) {
            return 1;
        }
        return netType;
    }

    public final int getDelayNetType() {
        if (delayNetType < 0 || delayNetType > 1) {
            return 1;
        }
        return delayNetType;
    }

    /**
     * Sets only the immediate limit; delayNetType is left as it is.
     */
    public final void setNetLimitWifi() {
        netType = 1;
    }

    /**
     * A null context or no connection counts as restricted, and Wi-Fi never does. On any other
     * network type the result is true when either raw field, netType or delayNetType, equals 1.
     */
    public final boolean isNetworkRestricted(Context context) {
        if (context == null) {
            return true;
        }
        // -1：无网络；1：wifi
        int networkType = NetworkUtil.getNetworkType(context);
        boolean connected = networkType != -1;
        if (!connected) {
            return true;
        } else if (networkType != 1) {
            return (delayNetType == 1 || netType == 1);
        } else {
            return false;
        }
    }

    private HashMap<String, String> getChangedEvents() {
        return changedEvents;
    }

    /**
     * Parses the configured type with defType as fallback. For example, after change e1-1,
     * getEventType("e1", 0) returns 1, and an id that is not listed returns 0.
     */
    public final int getEventType(String eventId, int defType) {
        if (changedEvents != null && changedEvents.containsKey(eventId)) {
            int configType = NumberUtil.parseInt(changedEvents.get(eventId), defType);
            LogUtil.i(TAG, "eventId " + eventId + " ;configType " + configType);
            return configType;
        } else {
            LogUtil.i(TAG, "eventId " + eventId + " ;defType " + defType);
        }
        return defType;
    }

    /**
     * Matching is exact and case-sensitive; an empty id or an empty list never matches.
     */
    public final boolean isEventBlacklisted(String eventId) {
        LogUtil.i(TAG, "current eventId is " + eventId + " ; current black list " + Arrays.toString(blackList));
        if (TextUtils.isEmpty(eventId) || blackList == null || blackList.length <= 0) {
            return false;
        }
        for (int i = 0; i < blackList.length; i++) {
            if (eventId.equals(blackList[i])) {
                return true;
            }
        }
        return false;
    }

    public final boolean isForbid() {
        return forbid;
    }

    public final boolean isParamForbidden(String paramName) {
        return paramForbidList != null && paramForbidList.contains(paramName);
    }

    /**
     * Only the whole string is trimmed, so "a, b" gives "a" and " b"; the returned list has a
     * fixed size.
     */
    private static List<String> splitToList(String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        return Arrays.asList(string.trim().split(","));
    }

    /**
     * Reports under TYPE_OUT_OF_RANGE each raw field that the matching getter would replace with a
     * default, so these checks must stay in step with those getters. A null reporter does nothing.
     */
    public final void appendInvalidConfig(ErrorReporter reporter) {
        if (reporter == null) {
            return;
        }
        // check data expiration.
        if (dataExpiration < 3 * 24 * 60 * 60 * 1000) {
            reporter.addExceptionParam(ErrorReporter.ErrorType.TYPE_OUT_OF_RANGE, "data_expiration", String.valueOf(dataExpiration));
        }
        // check delay minutes.
        if (delayMinutes <= 0) {
            reporter.addExceptionParam(ErrorReporter.ErrorType.TYPE_OUT_OF_RANGE, "delay", String.valueOf(delayMinutes));
        }
        // check up size.
        if (upSize <= 0 || upSize > MAX_UP_SIZE) {
            reporter.addExceptionParam(ErrorReporter.ErrorType.TYPE_OUT_OF_RANGE, "upSize", String.valueOf(upSize));
        }
        // check max size
        if (maxSize <= MIN_MAX_SIZE || maxSize >= MAX_MAX_SIZE) {
            reporter.addExceptionParam(ErrorReporter.ErrorType.TYPE_OUT_OF_RANGE, "maxSize", String.valueOf(maxSize));
        }
        // check net type
        if (netType < 0 || netType > 1) {
            reporter.addExceptionParam(ErrorReporter.ErrorType.TYPE_OUT_OF_RANGE, "netType", String.valueOf(netType));
        }
        // check delay net type
        if (delayNetType < 0 || delayNetType > 1) {
            reporter.addExceptionParam(ErrorReporter.ErrorType.TYPE_OUT_OF_RANGE, "delayNetType", String.valueOf(delayNetType));
        }
    }

    /**
     * Puts a comma before every item and then removes the first one: a and b give ",a,b" and then
     * "a,b". replaceFirst takes a regex, but a lone comma matches literally.
     */
    private String joinBlackList() {
        if (blackList != null && blackList.length > 0) {
            StringBuffer blackListString = new StringBuffer();
            for (String item : blackList) {
                blackListString.append(",").append(item);
            }
            return blackListString.toString().replaceFirst(",", "");
        }
        return "";
    }

    /**
     * The limits are shown through their getters, so clamped values appear instead of raw ones.
     */
    @Override
    public final String toString() {
        return " changedEventId:" + changedEvents
                + "\r\n blackList:" + joinBlackList()
                + "\r\n singleDelayUrl:" + singleDelayUrl
                + "\r\n singleImdUrl:" + singleImdUrl
                + "\r\n traceDelayUrl:" + traceDelayUrl
                + "\r\n traceImdUrl:" + traceImdUrl
                + "\r\n delayTime:" + getDelayTime()
                + "\r\n upSize:" + getUpSize()
                + "\r\n maxSize:" + getMaxSize()
                + "\r\n netLimitType:" + getNetType()
                + "\r\n netLimitDelayType:" + getDelayNetType()
                + "\r\n configUrl:" + configUrl;
    }
}
