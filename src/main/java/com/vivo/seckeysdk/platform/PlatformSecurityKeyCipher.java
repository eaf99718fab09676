/*
 * Runs AES encryption and decryption, RSA encryption and decryption, signing, verification and key
 * export for one app package through the security-key object held in a SecurityKeyConfig, in TEE
 * mode (2) or soft mode (3). getInstance builds and caches one instance per package name. Each
 * instance's initialize reads device info and sets the mode, unique ID, key versions, app sign
 * hash and token. Before its native call, each operation asks ensureKeyAvailable, which may fetch
 * keys from a server on a worker thread, store them and read device info again. Native calls share
 * a retry loop capped at three attempts. In auto mode, the encrypt and sign entry points fall back
 * to soft mode once after a TEE error.
 */
package com.vivo.seckeysdk.platform;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.vivo.seckeysdk.SecurityKeyCipher;
import com.vivo.seckeysdk.platform.utils.VivoSecurityKeyResult;
import com.vivo.seckeysdk.platform.utils.KeyFetchTask;
import com.vivo.seckeysdk.platform.utils.KeyFetchResult;
import com.vivo.seckeysdk.platform.utils.SecurityKeyConfig;
import com.vivo.seckeysdk.utils.ISecurityKeyCipher;
import com.vivo.seckeysdk.utils.ProtocolPackage;
import com.vivo.seckeysdk.utils.SDKCipherConfig;
import com.vivo.seckeysdk.utils.SecurityKeyException;
import com.vivo.seckeysdk.utils.ActionReporter;
import com.vivo.seckeysdk.utils.Logger;
import com.vivo.seckeysdk.utils.HexUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-package cipher state behind a private constructor, so callers reach instances only
 * through getInstance and its cache.
 */
public final class PlatformSecurityKeyCipher implements ISecurityKeyCipher
{
    /**
     * Maps a package name to its cipher. It is read and written only inside the synchronized
     * getOrCreateInstance, so two callers for one package get the same object.
     */
    private static volatile Map<String, PlatformSecurityKeyCipher> instanceCache =
            new HashMap<String, PlatformSecurityKeyCipher>();
    /**
     * Holds -1 until isPlatformAvailable first runs, then 1 if the platform class loaded and 0 if
     * it did not. Later calls reuse the answer for the life of the class.
     */
    private static int platformAvailableCache = -1;
    /**
     * Mutable state that almost every method reads or writes: context, requested and current
     * cipher mode, key versions, token, unique IDs, expire time, update retry state and last AES
     * time.
     */
    protected SecurityKeyConfig keyState;
    protected boolean initialized;
    /**
     * When false, ensureKeyAvailable only reports whether a key version is non-zero, and
     * checkKeyVersionMatch throws 153 instead of fetching keys.
     */
    protected boolean autoUpdate;
    /**
     * Packed key versions from the last soft-mode device info, one byte per key type.
     * getSoftKeyToken reads its low byte to choose the token prefix.
     */
    private int softKeyVersion;
    /**
     * Packed key versions from the last TEE device info. checkKeyVersionMatch compares incoming
     * TEE packages against it, and getTeeKeyVersion returns bytes from it.
     */
    private int teeKeyVersion;
    /**
     * Set to true once a TEE device-info read returns a non-empty unique ID, and not set back to
     * false afterwards. updateKeyInternal refuses to fetch keys while it is false.
     */
    protected boolean teeSupported;
    /**
     * Key-type mask 7, which sets bits 1, 2 and 4 for all three key types. getUpdateKeyString
     * sends it, and updateKeyWithData passes it to each key store.
     */
    private int keyType;

    /**
     * Builds a fresh state object in auto mode. For any package other than "android" it records
     * the package name as the full name and initialises the security key with the context. Device
     * info is not read here; getOrCreateInstance calls initialize afterwards.
     */
    private PlatformSecurityKeyCipher(Context context)
    {
        initialized = false;
        autoUpdate = true;
        softKeyVersion = 0;
        teeKeyVersion = 0;
        teeSupported = false;
        keyState = new SecurityKeyConfig();
        keyType = 7;

        // Set the requested mode to 1 (auto)
        keyState.setContext(context);
        keyState.setRequestedMode(SecurityKeyCipher.SK_MODE_AUTO);

        if (!isSystemPackage(context))
        {
            keyState.setFullName(context.getPackageName());
            // The full name set above later becomes the TEE token, and the soft token is built
            // from it as well.
            keyState.getSecurityKey().vivoSecurityKeyInit(context, null);
        }

        Logger.i("SecurityKey", keyState, "Create new securityKeyCipher");
    }

    /**
     * Returns the cached cipher for the context's package. It returns null for a null context, the
     * "android" package or an empty package name.
     */
    public static PlatformSecurityKeyCipher getInstance(Context context)
    {
        return getOrCreateInstance(context);
    }



    /**
     * Synchronized on the class so the cache lookup and insert happen as one step. The new cipher
     * is cached before initialize runs, and an init failure is only logged. The caller then still
     * gets an instance with initialized false, and its next key check retries initialize.
     */
    private static synchronized PlatformSecurityKeyCipher getOrCreateInstance(Context context)
    {
        if (context == null)
        {
            Logger.e("SecurityKey", "getInstance context inputed is null");
            return null;
        }

        if (isSystemPackage(context))
        {
            Logger.e("SecurityKey", "getInstance moduleName inputed is null");
            return null;
        }

        String moduleName = null;
        if (!isSystemPackage(context))
        {
            moduleName = context.getPackageName();
        }

        if (moduleName == null || TextUtils.isEmpty(moduleName))
        {
            Logger.e("SecurityKey", "getInstance package name is null or empty");
            return null;
        }

        // Find Cache First
        if (instanceCache.containsKey(moduleName))
        {
            return instanceCache.get(moduleName);
        }

        PlatformSecurityKeyCipher keyCipher = new PlatformSecurityKeyCipher(context);
        // From here on, later calls for this package return this object from the cache, whether or
        // not the initialize below succeeds.
        instanceCache.put(moduleName, keyCipher);
        try
        {
            keyCipher.initialize();
        }
        catch (Exception e)
        {
            Logger.e("SecurityKey", "SecurityKey cipher init fail");
            e.printStackTrace();
        }

        return keyCipher;
    }

    /**
     * Only the exact package name "android" matches. getOrCreateInstance rejects it, and the
     * constructor skips security-key setup for it.
     */
    private static boolean isSystemPackage(Context context)
    {
        if (context.getPackageName().equals("android"))
        {
            return true;
        }

        return false;
    }

    /**
     * @return true if the cipher is initialized.
     * @throws SecurityKeyException
     */
    private boolean initialize() throws SecurityKeyException
    {
        // If syncDeviceInfo throws, initialized stays false, so the next ensureKeyAvailable call
        // runs initialize again. When it does return, the result is true.
        syncDeviceInfo();
        initialized = true;
        return true;
    }

    /**
     * ensureKeyAvailable uses this to choose which key types to request from the server.
     */
    private int getAvailableKeyMask()
    {
        // A bit is set for each key type (1, 2, 4) whose key version is 0, so the mask names the
        // keys to request. For example, versions 0 for types 1 and 4 give a mask of 5.
        int keyMask = 0;

        if (keyState.getKeyVersion(1) == 0)
        {
            keyMask |= 1;
        }

        if (keyState.getKeyVersion(2) == 0)
        {
            keyMask |= 2;
        }

        if (keyState.getKeyVersion(4) == 0)
        {
            keyMask |= 4;
        }

        return keyMask;
    }

    /**
     * @param keyType 1 aes key, 2 rsa sk key, 4 rsa vk key
     * @return whether the key of the given type can be used.
     */
    private boolean ensureKeyAvailable(int keyType) throws SecurityKeyException
    {
        // Synchronized on the instance so the initialize, mode switch and key update below do not
        // interleave with another thread's check. Every encrypt, decrypt, sign, verify and export
        // in this class calls it before the native work and throws 101 on a false result.
        synchronized (this)
        {
            // This lazy init covers an instance whose first initialize failed in
            // getOrCreateInstance.
            if (!initialized)
            {
                initialize();
            }
            // With auto update off, nothing is fetched and a key counts as present only when its
            // version is non-zero. For example, a version of 0 for type 1 makes AES calls throw
            // 101.
            if (!isAutoUpdateKey())
            {
                return keyState.getKeyVersion(keyType) != 0;
            }

            // This block is entered when a key of this type has key version 0. It is also entered
            // whenever the mode is neither TEE nor fixed mode 3, so auto mode running in soft mode
            // always reaches the timed retry below.
            if ((keyState.getCipherMode() != SecurityKeyCipher.SK_MODE_TEE
                    && keyState.getRequestedMode() != SecurityKeyCipher.SK_MODE_SOFT)
                    || keyState.getKeyVersion(keyType) == 0)
            {
                // The same timestamp serves as the forced expire time and as the point the 8-hour
                // gap is measured from.
                long now = System.currentTimeMillis();
                // The mask asks only for key types whose version is still 0. When every version is
                // set, the TEE branch below requests mask 0.
                int keyMask = getAvailableKeyMask();
                // In TEE mode (mode 2) the update is forced by setting the expire time to now.
                // The result of the server update becomes the answer, and a failure there throws
                // to the caller. In the other branch, soft mode is left only when four things
                // hold: auto mode (getRequestedMode() == 1), getUpdateRetryState() == 1, mode 3, and
                // more than 28,800,000 ms (8 hours) since the expire time. Both paths of the outer
                // block otherwise return true, even when no update ran.
                if (keyState.getCipherMode() == SecurityKeyCipher.SK_MODE_TEE)
                {
                    Logger.w("SecurityKey", keyState, "Try to get key " + keyType + "again");
                    keyState.setExpireTime(now);
                    // updateKeyInternal returns false without fetching when updates are not
                    // allowed or TEE is unsupported, and that false is what the caller sees.
                    return updateKeyInternal(keyMask, false);
                }
                else if (keyState.getUpdateRetryState() == 1
                        && keyState.getRequestedMode() == SecurityKeyCipher.SK_MODE_AUTO
                        && keyState.getCipherMode() == SecurityKeyCipher.SK_MODE_SOFT
                        && (now - keyState.getExpireTime()) > 28800000L)
                {
                    Logger.i("SecurityKey", keyState, "Auto try to get key " + keyType + " again");
                    boolean updateResult = false;

                    // The cipher is switched to TEE mode only for this attempt. A non-retryable
                    // failure sets the update retry state to 2, which blocks this timed retry from
                    // running again until something sets the state back to 1.
                    try
                    {
                        // 暂时切换到模式2
                        keyState.setCipherMode(SecurityKeyCipher.SK_MODE_TEE);
                        // Reading device info again sets the mode from the unique ID and refreshes
                        // the key versions, so the mask taken next reflects the TEE state. A
                        // unique ID of "0000" moves the mode back to soft here.
                        initialize();
                        keyMask = getAvailableKeyMask();
                        updateResult = updateKeyInternal(keyMask, false);
                    }
                    catch (SecurityKeyException e)
                    {
                        // Retryable errors leave the retry state at 1. Because the expire time is
                        // reset below, the timed retry can run again after another 8 hours.
                        if (!isRetryableError(e.getErrorCode()))
                        {
                            keyState.setUpdateRetryState(2);
                        }
                    }

                    // A thrown error and a false update result are handled alike. Both reset the
                    // expire time to now, so the next timed attempt waits another 28,800,000 ms.
                    if (!updateResult)
                    {
                        // 再切换回模式3
                        keyState.setExpireTime(now);
                        keyState.setCipherMode(SecurityKeyCipher.SK_MODE_SOFT);
                        // If this initialize throws, the exception reaches the caller with the
                        // mode already set to soft.
                        initialize();
                    }
                }

                // After a successful update, the mode is whatever the initialize inside
                // updateKeyWithData set from the unique ID.
                return true;
            }

            // Reached only when the mode is TEE or soft mode was requested, and the key of this
            // type already has a non-zero version.
            return true;
        }
    }

    /**
     * Decides whether a native-call loop runs again, and reports each attempt with code 1000 for a
     * null result. It returns false on code 0 or once times reaches 3, so every loop using it
     * makes at most three calls. For example, codes 5, 5 and 5 give three calls, and the caller
     * then throws 5.
     */
    private boolean shouldRetry(int cmd, int times, VivoSecurityKeyResult r)
    {
        if (r != null)
        {
            ActionReporter.report(keyState, times, cmd, r.resultCode);
            if (r.resultCode == 0)
            {
                return false;
            }
            Logger.e("SecurityKey", keyState, "Actiontype " + ActionReporter.getActionName(cmd) + "error: " + r.resultCode);
            if (times >= 3)
            {
                return false;
            }
        }
        else
        {
            ActionReporter.report(keyState, times, cmd, 1000);
            Logger.e("SecurityKey", keyState, "Actiontype " + ActionReporter.getActionName(cmd) + "return null");
            if (times >= 3)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * @param v cipher mode to switch to; 1 starts in mode 2 with automatic switching to mode 3.
     * @return true if success to switch.
     */
    @Override
    public final boolean setCipherMode(int v) throws SecurityKeyException
    {
        Logger.d("SecurityKey", keyState, "switch mode of cipher to " + v);
        // The requested mode is stored through setRequestedMode and later read through
        // getRequestedMode. A value of 1 marks auto mode, which starts in TEE mode and may drop to soft mode.
        keyState.setRequestedMode(v);
        if (v == SecurityKeyCipher.SK_MODE_AUTO)
        {
            // 模式1 暂时改成模式2
            keyState.setCipherMode(SecurityKeyCipher.SK_MODE_TEE);
        }
        else
        {
            keyState.setCipherMode(v);
        }
        // v picks which device-info result syncDeviceInfo reads, and that result's unique ID then
        // sets the mode: "0000" gives soft and anything else gives TEE. A failed read throws to
        // the caller.
        return initialize();
    }

    /**
     * 切换为软方案。
     */
    private boolean switchToSoftMode()
    {
        Logger.d("SecurityKey", keyState, "internal switch mode of cipher to 3");
        // Only auto mode may fall back. A fixed TEE or soft request returns false, and the encrypt
        // and sign wrappers then rethrow the original error.
        if (keyState.getRequestedMode() != SecurityKeyCipher.SK_MODE_AUTO)
        {
            Logger.e("SecurityKey", keyState, "Current mode is not auto");
            return false;
        }

        keyState.setCipherMode(SecurityKeyCipher.SK_MODE_SOFT);
        try
        {
            // initialize reads device info again, so the final mode comes from the soft result's
            // unique ID. A failure there is printed and reported as false.
            return initialize();
        }
        catch (SecurityKeyException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * In auto mode running TEE, this falls back to soft only when all three key types are
     * unavailable. The && chain stops at the first available key, so an available AES key skips
     * the checks for types 2 and 4. Any exception from these checks also forces soft mode.
     */
    @Override
    public final int getCurCipherMode()
    {
        try
        {
            if (keyState.getCipherMode() == SecurityKeyCipher.SK_MODE_TEE
                    && keyState.getRequestedMode() == SecurityKeyCipher.SK_MODE_AUTO)
            {
                if (!ensureKeyAvailable(1)
                        && !ensureKeyAvailable(2)
                        && !ensureKeyAvailable(4))
                {
                    switchToSoftMode();
                }
            }
        }
        catch (SecurityKeyException e)
        {
            e.printStackTrace();
            Logger.e("SecurityKey", keyState, "isKeyReady Fail");
            switchToSoftMode();
        }

        return keyState.getCipherMode();
    }

    /**
     * Returns the version stored in the state for one key type, after auto mode has had a chance
     * to fetch a missing key or fall back.
     */
    @Override
    public final int getKeyVersion(int keyType)
    {
        try
        {
            if (keyState.getCipherMode() == SecurityKeyCipher.SK_MODE_TEE
                    && keyState.getRequestedMode() == SecurityKeyCipher.SK_MODE_AUTO)
            {
                // Same rule as getCurCipherMode but for one key type. The returned key version is
                // read after any switch to soft mode.
                if (!ensureKeyAvailable(keyType))
                {
                    switchToSoftMode();
                }
            }
        }
        catch (SecurityKeyException e)
        {
            e.printStackTrace();
            Logger.e("SecurityKey", keyState, "isKeyReady Fail");
            switchToSoftMode();
        }

        return keyState.getKeyVersion(keyType);
    }

    /**
     * Decides whether an error triggers the fallback to soft mode. Outside TEE mode the answer is
     * false. In TEE mode it is true for any negative code or a retryable update error. For
     * example, in TEE mode -16 gives true and 101 gives false.
     */
    private boolean isKeyInvalid(int ret)
    {
        if (keyState.getCipherMode() != SecurityKeyCipher.SK_MODE_TEE)
        {
            return false;
        }

        // 错误返回
        if (ret < 0 || isRetryableError(ret))
        {
            return true;
        }

        return false;
    }

    /**
     * Reads the device information and refreshes the cipher state.
     */
    private boolean syncDeviceInfo() throws SecurityKeyException
    {
        // Loops up to three times. Each pass reads soft and TEE device info and keeps the result
        // that matches the current mode. After the loop, the chosen result's unique ID, key
        // versions, app sign hash and token go into the state. A null final read throws 1000, and
        // a failed one throws its own code.
        Logger.e("SecurityKey", keyState, "sync device information");

        int retryTimes = 0;
        VivoSecurityKeyResult result = null;
        VivoSecurityKeyResult softResult = null;
        VivoSecurityKeyResult deviceInfo = null;
        do
        {
            // 获取一次软deviceInfo， 只为拿version值来做判断。
            softResult = keyState.getSecurityKey().vivoSecurityKeyGetDeviceInfo(SecurityKeyCipher.SK_MODE_SOFT);
            if (softResult != null)
            {
                softKeyVersion = softResult.keyVersion;
            }

            // 获取一次TEE deviceInfo
            deviceInfo = keyState.getSecurityKey().vivoSecurityKeyGetDeviceInfo(SecurityKeyCipher.SK_MODE_TEE);
            // A non-empty TEE unique ID is what sets teeSupported. The TEE unique ID stored here
            // is the uid that getUpdateKeyString sends.
            if (deviceInfo != null)
            {
                teeKeyVersion = deviceInfo.keyVersion;
                if (!TextUtils.isEmpty(deviceInfo.uniqueId))
                {
                    teeSupported = true;
                    keyState.setTeeUniqueId(deviceInfo.uniqueId);
                }
            }

            // The current mode picks which of the two reads becomes the result. If the matching
            // read was null, a third read is made in the current mode; for example, TEE mode with
            // a null TEE read asks for TEE again.
            if (keyState.getCipherMode() == SecurityKeyCipher.SK_MODE_TEE && deviceInfo != null)
            {
                result = deviceInfo;
            }
            else if(keyState.getCipherMode() == SecurityKeyCipher.SK_MODE_SOFT && softResult != null)
            {
                result = softResult;
            }
            else
            {
                result = keyState.getSecurityKey()
                        .vivoSecurityKeyGetDeviceInfo(keyState.getCipherMode());
            }

            // In auto mode, a TEE error that isKeyInvalid accepts switches the mode to soft, so
            // the next pass of the loop uses the soft result.
            if (keyState.getRequestedMode() == SecurityKeyCipher.SK_MODE_AUTO && result != null)
            {
                if (isKeyInvalid(result.resultCode))
                {
                    keyState.setCipherMode(SecurityKeyCipher.SK_MODE_SOFT);
                }
            }

            retryTimes++;
        } while (shouldRetry(21310, retryTimes, result));

        if (result == null)
        {
            Logger.e("SecurityKey", keyState, "Get device information return null");
            throw new SecurityKeyException("init failed!", 1000);
        }
        else if (result.resultCode != 0)
        {
            Logger.e("SecurityKey", keyState, "Get device information error: " + result.resultCode);
            throw new SecurityKeyException("init failed!", result.resultCode);
        }

        // The mode is set again after the loop from the final result's unique ID: "0000" selects
        // soft and any other value selects TEE, whatever mode was requested.
        if (result.uniqueId.equals("0000"))
        {
            keyState.setCipherMode(SecurityKeyCipher.SK_MODE_SOFT);
        }
        else
        {
            keyState.setCipherMode(SecurityKeyCipher.SK_MODE_TEE);
        }

        keyState.setUniqueId(result.uniqueId);
        // With the "0000" ID, a non-empty keystore unique ID replaces it, so getUniqueId then
        // reports the keystore value.
        if (result.uniqueId.equals("0000"))
        {
            String keyStoreUniqueId = keyState.getSecurityKey().vivoKeystoreGetUniqueID();
            if (keyStoreUniqueId != null && !TextUtils.isEmpty(keyStoreUniqueId))
            {
                keyState.setUniqueId(keyStoreUniqueId);
            }
        }

        // The chosen result's packed versions become the ones that the availability checks and
        // getAvailableKeyMask read.
        keyState.setKeyVersions(result.keyVersion);
        // On API level 27 (O_MR1), the app signature hash comes from the security key's
        // getAppSign. On any other level, it is the hex encoding of the hash in the device-info
        // result.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1)
        {
            keyState.setAppSignHash(keyState.getSecurityKey().getAppSign());
        }
        else
        {
            keyState.setAppSignHash(HexUtils.encode(result.appSignHash));
        }

        // The token is the package token written into every protocol package. In TEE
        // mode it is the full package name; in soft mode it is the versioned soft token.
        if (keyState.getCipherMode() == SecurityKeyCipher.SK_MODE_TEE)
        {
            keyState.setToken(keyState.getFullName());
        }
        else
        {
            // The soft token depends on softKeyVersion, which the loop above refreshed.
            keyState.setToken(getSoftKeyToken());
        }

        return true;
    }

    /**
     * Returns "Unknown" until an initialize has succeeded, and does not start initialization
     * itself.
     */
    @Override
    public final String getUniqueId()
    {
        if (!initialized)
        {
            Logger.e("SecurityKey", keyState, "security key cipher is not available");
            return "Unknown";
        }

        return keyState.getUniqueId();
    }

    /**
     * Requests all three key types (mask 7) whatever the current versions are. It returns false
     * without fetching if updates are not allowed or TEE is unsupported.
     */
    @Override
    public final boolean updateKey() throws SecurityKeyException
    {
        Logger.i("SecurityKey", keyState, "Update all key");
        return updateKeyInternal(7, false);
    }

    /**
     * Wraps requestKeyFromServer in up to three attempts and reports each one with its attempt
     * number. A SecurityKeyException's code decides whether to retry. Any other exception ends the
     * loop at once with code 171. A null key array after success becomes 172.
     */
    private byte[] fetchKeyFromServer(int keyMask, String url, boolean safeKeyUpdate)
            throws SecurityKeyException
    {
        long entryTime = System.currentTimeMillis();

        byte[] keyData = null;
        int retryTimes = 0;
        while (true)
        {
            retryTimes++;
            try
            {
                keyData = requestKeyFromServer(keyMask, url, safeKeyUpdate);
                ActionReporter.report(keyState, retryTimes, 21311, 0);
                break;
            }
            catch (SecurityKeyException e)
            {
                ActionReporter.report(keyState.getContext(),
                        (keyState.getCipherMode() == SecurityKeyCipher.SK_MODE_TEE) ? 0 : 1,
                        retryTimes, 21311, e.getErrorCode());
                Logger.e("SecurityKey", keyState,
                        "update key network occur exception:" + e.getErrorCode());
                // Non-retryable errors are thrown at once. Retryable ones are tried 3 times in
                // all. After the third retryable failure the update retry state is set to 1, which
                // arms the 8-hour automatic retry in ensureKeyAvailable.
                if (!isRetryableError(e.getErrorCode()) || retryTimes == 3)
                {
                    // For example, timeout code 161 three times in a row sets retry state 1 and
                    // throws 161. Code 101 on the first attempt throws 101 and leaves the state
                    // unchanged.
                    if (isRetryableError(e.getErrorCode()))
                    {
                        keyState.setUpdateRetryState(1);
                    }
                    throw e;
                }
                else if (retryTimes <= 3)
                {
                    continue;
                }
            }
            catch (Exception e)
            {
                ActionReporter.report(keyState, retryTimes, 21311, 1000);
                Logger.e("SecurityKey", keyState,
                        "update key network occur exception:" + e.getMessage());
                e.printStackTrace();
                throw new SecurityKeyException("update key fail", 171);
            }
        }

        long exitTime = System.currentTimeMillis();

        Logger.d("SecurityKey", keyState,
                "Get key from server consume time: " + (exitTime - entryTime));

        if (keyData == null)
        {
            Logger.e("SecurityKey", keyState, "update key network keyData is null");
            throw new SecurityKeyException("update key fail", 172);
        }

        return keyData;
    }

    /**
     * Runs a KeyFetchTask on a new thread and waits at most 3000 ms for its result. A timeout
     * becomes 161 and any other wait failure 1000. A failed fetch rethrows the task's own
     * exception when it has one, so its code reaches fetchKeyFromServer unchanged for the retry
     * decision.
     */
    private byte[] requestKeyFromServer(int keyMask, String url, boolean safeKeyUpdate)
            throws SecurityKeyException
    {
        // updateKeyInternal passes a null url here, and updateKeyFromServer passes the caller's
        // url. The task receives either as given, with the cache settings from SDKCipherConfig.
        FutureTask<KeyFetchResult> updateTask = new FutureTask<KeyFetchResult>(new KeyFetchTask(
                keyState, keyMask, url, safeKeyUpdate, SDKCipherConfig.cacheUpdateKeyResponse,
                SDKCipherConfig.cacheResponseMaxTime));
        Thread t = new Thread(updateTask);
        t.start();
        KeyFetchResult fetchResult = null;
        try
        {
            fetchResult = updateTask.get(3000L, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException e)
        {
            Logger.e("SecurityKey", keyState, "update key network timeout:" + e.getMessage());
            e.printStackTrace();
            throw new SecurityKeyException("update key time out", 161);
        }
        catch (Exception e)
        {
            Logger.e("SecurityKey", keyState, "update key network error:" + e.getMessage());
            e.printStackTrace();
            throw new SecurityKeyException("update key fail", 1000);
        }

        if (fetchResult == null)
        {
            Logger.e("SecurityKey", keyState, "update key network return null");
            throw new SecurityKeyException("update key fail", 1000);
        }

        if (!fetchResult.isSuccess())
        {
            if (fetchResult.getError() != null)
            {
                Logger.e("SecurityKey", keyState, "update key network occur exception");
                throw fetchResult.getError();
            }
            else
            {
                Logger.e("SecurityKey", keyState, "update key network occur unkown error");
                throw new SecurityKeyException("update key fail", 1000);
            }
        }

        if (fetchResult.getKeys() == null)
        {
            Logger.e("SecurityKey", keyState, "update key network keys is null");
            throw new SecurityKeyException("update key fail", 1000);
        }

        return fetchResult.getKeys();
    }

    /**
     * Fetches the keys of the given types from the server and stores them.
     */
    private synchronized boolean updateKeyInternal(int keyType, boolean safeKeyUpdate)
            throws SecurityKeyException
    {
        // Synchronized on the instance like ensureKeyAvailable, and Java locks are re-entrant, so
        // that method can call in while holding the lock. It returns false before any network use
        // when KeyFetchTask disallows updates for this context or TEE is unsupported. Otherwise it
        // fetches the keys for the mask and stores them, and a fetch or store failure throws.
        Logger.d("SecurityKey", keyState, "Update key " + keyType + ", autoUpdateKey " + autoUpdate);
        if (!KeyFetchTask.isUpdateAllowed(keyState.getContext()))
        {
            Logger.e("SecurityKey", keyState, "Not Allowed to Update key from F machine");
            return false;
        }

        if (!teeSupported)
        {
            Logger.e("SecurityKey", keyState, "Update key fail: device is not supported tee");
            return false;
        }

        // The keyType parameter is used here as the request mask, so a single type such as 2 asks
        // for that key alone.
        byte[] keyData = fetchKeyFromServer(keyType, null, safeKeyUpdate);
        return updateKeyWithData(keyData);
    }

    /**
     * Encrypts with the current mode and token. If that throws an error that isKeyInvalid accepts
     * and the cipher can fall back to soft mode, the whole check-and-encrypt runs once more in the
     * new mode. Otherwise the error is rethrown.
     */
    @Override
    public final byte[] aesEncrypt(byte[] inputData) throws SecurityKeyException
    {
        try
        {
            checkEncryptInput(inputData);
            return encryptData(inputData, keyState.getCipherMode(), keyState.getToken());
        }
        catch (SecurityKeyException e)
        {
            if (isKeyInvalid(e.getErrorCode()) && switchToSoftMode())
            {
                Logger.w("SecurityKey", keyState, "Aes Encrypt Auto Switch to Soft Mode");
                // checkEncryptInput runs again, so the key check and the 20 ms spacing also apply
                // to the retry.
                checkEncryptInput(inputData);
                return encryptData(inputData, keyState.getCipherMode(), keyState.getToken());
            }
            else
            {
                throw e;
            }
        }
    }

    /**
     * Returns the byte for one type from the packed TEE versions. For example, teeKeyVersion
     * 0x030201 gives 1 for type 1, 2 for type 2 and 3 for type 4; any other type gives 0.
     */
    public final int getTeeKeyVersion(int keyType)
    {
        return getKeyVersionByte(teeKeyVersion, keyType);
    }

    /**
     * Takes the mode from the integer "cipherMode" in jsonData. If the JSON cannot be parsed or
     * lacks that key, the current mode stays. Mode 2 uses the full name as token, and any other
     * mode uses the soft token.
     */
    @Override
    public final byte[] aesEncrypt(byte[] inputData, String jsonData) throws SecurityKeyException
    {
        // The input is checked once, before the mode is parsed. The fallback below encrypts
        // without checking it again.
        checkEncryptInput(inputData);

        int cipherMode = keyState.getCipherMode();
        try
        {
            JSONObject json = new JSONObject(jsonData);
            cipherMode = json.getInt("cipherMode");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        String token = null;
        if (cipherMode == SecurityKeyCipher.SK_MODE_TEE)
        {
            token = keyState.getFullName();
        }
        else
        {
            token = getSoftKeyToken();
        }

        try
        {
            return encryptData(inputData, cipherMode, token);
        }
        catch (SecurityKeyException e)
        {
            // The retry is fixed to soft mode and the soft token, whatever mode the JSON asked
            // for.
            if (isKeyInvalid(e.getErrorCode()) && switchToSoftMode())
            {
                Logger.w("SecurityKey", keyState, "Aes Encrypt Auto Switch to Soft Mode");
                return encryptData(inputData, SecurityKeyCipher.SK_MODE_SOFT, getSoftKeyToken());
            }
            else
            {
                throw e;
            }
        }
    }

    /**
     * Runs before each AES encryption. It ensures the AES key (type 1), spaces calls at least 20
     * ms apart using the last AES time in the state, then rejects null input (102) and input over
     * 204800 bytes (120). The key check comes before the null check, so a null input may still
     * trigger a key update.
     */
    private void checkEncryptInput(byte[] inputData) throws SecurityKeyException
    {
        long now = System.currentTimeMillis();
        if (!ensureKeyAvailable(1))
        {
            Logger.e("SecurityKey", keyState, "security key cipher is not available");
            throw new SecurityKeyException("not available!", 101);
        }

        // 两次调用需要间断20ms
        if (now > keyState.getLastAesTime() && (now - keyState.getLastAesTime()) < 20)
        {
            try
            {
                // This keeps at least 20 ms between operations. For example, a last AES call at
                // t=1000 and now=1012 sleeps for 8 ms. If the clock reads at or before the last
                // call, no sleep is made. An interrupt only cuts the wait short.
                Thread.sleep(20 - (now - keyState.getLastAesTime()));
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        if (inputData == null)
        {
            Logger.e("SecurityKey", keyState, "aesEncrypt input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        }

        // 204800 bytes is 200 KiB, and an input of exactly 204800 bytes is accepted.
        if (inputData.length > 204800)
        {
            Logger.e("SecurityKey", keyState, "aesEncrypt input data length " + inputData.length
                    + " max length:204800");
            throw new SecurityKeyException("input length > 200k", 120);
        }
    }

    /**
     * Calls the AES encrypt up to three times, then wraps the output in a ProtocolPackage of type
     * 5 that carries the token and the key version the call reported. A null result or null data
     * gives 1000, and a non-zero code is thrown as it is.
     */
    private byte[] encryptData(byte[] inputData, int cipherMode, String token)
            throws SecurityKeyException
    {
        long entryTime = System.currentTimeMillis();
        int retryTimes = 0;
        VivoSecurityKeyResult r = null;
        do
        {
            r = keyState.getSecurityKey().vivoSecurityKeyEKEncrypt(cipherMode, inputData);
            retryTimes++;
        } while (shouldRetry(21312, retryTimes, r));

        if (r == null)
        {
            Logger.e("SecurityKey", keyState, "aesEncrypt result is null");
            throw new SecurityKeyException("aes encrypt error", 1000);
        }
        else if (r.resultCode != 0)
        {
            Logger.e("SecurityKey", keyState, "aesEncrypt error: " + r.resultCode);
            throw new SecurityKeyException("aes encrypt error", r.resultCode);
        }

        if (r.operateData == null)
        {
            Logger.e("SecurityKey", keyState, "aesEncrypt operateData is null ");
            throw new SecurityKeyException("aes encrypt error", 1000);
        }

        byte[] encrypted = new ProtocolPackage(token, r.keyVersion, 5, r.operateData).getbytes();

        long exitTime = System.currentTimeMillis();
        Logger.d("SecurityKey", keyState,
                "aesEncrypt consume time: " + (exitTime - entryTime));
        // The last AES time is taken after the work, so the 20 ms gap counts from the end of this
        // call.
        keyState.setLastAesTime(System.currentTimeMillis());
        return encrypted;
    }

    /**
     * Checks for null input (102) before checking the AES key, then spaces calls like
     * checkEncryptInput. It then parses the package, limits its data to 204816 bytes (121),
     * matches the key version and requires type 5 (154). Decryption uses the mode and key version
     * written in the package, not the current mode.
     */
    @Override
    public final byte[] aesDecrypt(byte[] rawData) throws SecurityKeyException
    {
        long now = System.currentTimeMillis();

        if (rawData == null)
        {
            Logger.e("SecurityKey", keyState, "aesDecrypt input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        }

        if (!ensureKeyAvailable(1))
        {
            Logger.e("SecurityKey", keyState, "security key cipher is not available");
            throw new SecurityKeyException("not available!", 101);
        }

        // 两次调用需要间断20ms
        if (now > keyState.getLastAesTime() && (now - keyState.getLastAesTime()) < 20)
        {
            try
            {
                Thread.sleep(20 - (now - keyState.getLastAesTime()));
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        ProtocolPackage protocolPackage = ProtocolPackage.buildProtocolPackage(rawData);

        // 204816 is the 204800-byte encrypt limit plus 16 bytes, as the error message states.
        if (protocolPackage.getData().length > 204816)
        {
            Logger.e("SecurityKey", keyState, "aesDecrypt input data length "
                    + protocolPackage.getData().length + " max length:204816");
            throw new SecurityKeyException("input length > 200k + 16", 121);
        }

        // The version check runs before the type check, so a package of another type can still
        // cause a key update before it is rejected.
        checkKeyVersionMatch(protocolPackage, 1, "aesDecrypt");

        if (5 != protocolPackage.getType())
        {
            Logger.e("SecurityKey", keyState, "aesDecrypt decrypt type "
                    + protocolPackage.getType() + " is not supported");
            throw new SecurityKeyException("encrypt type of data is not supported", 154);
        }

        int retryTimes = 0;
        VivoSecurityKeyResult result = null;
        do
        {
            result = keyState.getSecurityKey().vivoSecurityKeyEKDecrypt(
                    protocolPackage.getCipherMode(), protocolPackage.getKeyVersion(),
                    protocolPackage.getData());

            retryTimes++;
        } while (shouldRetry(21313, retryTimes, result));

        if (result == null)
        {
            Logger.e("SecurityKey", keyState, "aesDecrypt result is null");
            throw new SecurityKeyException("aes decrypt error", 1000);
        }
        else if (result.resultCode != 0)
        {
            // logErrorDetail adds the device environment to the log when the code marks a
            // key-version mismatch.
            logErrorDetail(result, protocolPackage, 1, "aesDecrypt");
            throw new SecurityKeyException("aes decrypt error", result.resultCode);
        }

        if (result.operateData == null)
        {
            Logger.e("SecurityKey", keyState, "aesDecrypt operateData is null");
            throw new SecurityKeyException("aes decrypt error", 1000);
        }

        byte[] plainData = result.operateData;
        long exitTime = System.currentTimeMillis();
        Logger.d("SecurityKey", keyState,
                "aesDecrypt consume time: " + (exitTime - now));
        // Only the AES paths update the last AES time, so RSA and sign calls are not spaced by it.
        keyState.setLastAesTime(System.currentTimeMillis());
        return plainData;
    }

    /**
     * Same fallback pattern as aesEncrypt, around rsaEncryptData, which checks the input and key
     * again on each attempt.
     */
    @Override
    public final byte[] rsaEncrypt(byte[] inputData) throws SecurityKeyException
    {
        try
        {
            return rsaEncryptData(inputData, keyState.getCipherMode(), keyState.getToken());
        }
        catch (SecurityKeyException e)
        {
            if (isKeyInvalid(e.getErrorCode()) && switchToSoftMode())
            {
                Logger.w("SecurityKey", keyState, "rsa Encrypt Auto Switch to Soft Mode");
                return rsaEncryptData(inputData, keyState.getCipherMode(), keyState.getToken());
            }
            else
            {
                throw e;
            }
        }
    }

    /**
     * Parses the mode and chooses the token as the JSON form of aesEncrypt does. The retry uses
     * soft mode and the soft token.
     */
    @Override
    public final byte[] rsaEncrypt(byte[] inputData, String jsonData) throws SecurityKeyException
    {
        int cipherMode = keyState.getCipherMode();
        try
        {
            JSONObject json = new JSONObject(jsonData);
            cipherMode = json.getInt("cipherMode");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        String token = null;
        if (cipherMode == SecurityKeyCipher.SK_MODE_TEE)
        {
            token = keyState.getFullName();
        }
        else
        {
            token = getSoftKeyToken();
        }

        try
        {
            return rsaEncryptData(inputData, cipherMode, token);
        }
        catch (SecurityKeyException e)
        {
            if (isKeyInvalid(e.getErrorCode()) && switchToSoftMode())
            {
                Logger.w("SecurityKey", keyState, "rsa Encrypt Auto Switch to Soft Mode");
                return rsaEncryptData(inputData, SecurityKeyCipher.SK_MODE_SOFT, getSoftKeyToken());
            }
            else
            {
                throw e;
            }
        }
    }

    /**
     * Validates the input before the key check: null gives 102, and more than 245 bytes gives 130,
     * so 245 is the largest input accepted. It encrypts with key type 4 and wraps the result as
     * package type 7.
     */
    private byte[] rsaEncryptData(byte[] inputData, int cipherMode, String token)
            throws SecurityKeyException
    {
        long entryTime = System.currentTimeMillis();
        if (inputData == null)
        {
            Logger.e("SecurityKey", keyState, "rsaEncrypt input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        }

        if (inputData.length > 245)
        {
            Logger.e("SecurityKey", keyState, "rsaEncrypt input data length:" + inputData.length
                    + "max length:245");
            throw new SecurityKeyException("input length > 245", 130);
        }

        if (!ensureKeyAvailable(4))
        {
            Logger.e("SecurityKey", keyState, "security key cipher is not available");
            throw new SecurityKeyException("not available!", 101);
        }

        int retryTimes = 0;
        VivoSecurityKeyResult r = null;
        do
        {
            r = keyState.getSecurityKey().vivoSecurityKeyVKEncrypt(cipherMode, inputData);
            retryTimes++;
        } while (shouldRetry(21314, retryTimes, r));

        if (r == null)
        {
            Logger.e("SecurityKey", keyState, "rsaEncrypt result is null");
            throw new SecurityKeyException("rsa encrypt error", 1000);
        }
        else if (r.resultCode != 0)
        {
            Logger.e("SecurityKey", keyState, "rsaEncrypt error:" + r.resultCode);
            throw new SecurityKeyException("rsa encrypt error", r.resultCode);
        }

        if (r.operateData == null)
        {
            Logger.e("SecurityKey", keyState, "rsaEncrypt operateData is null");
            throw new SecurityKeyException("rsa encrypt error", 1000);
        }

        ProtocolPackage protocolPackage = new ProtocolPackage(token, r.keyVersion,
                7, r.operateData);

        long exitTime = System.currentTimeMillis();
        Logger.d("SecurityKey", keyState, "rsaEncrypt consume time: " + (exitTime - entryTime));
        return protocolPackage.getbytes();
    }

    /**
     * Needs key type 2 and accepts packages of type 6 or 7 with at most 256 data bytes (131). It
     * decrypts with the package's own mode and key version. Unlike aesDecrypt, it neither spaces
     * calls nor updates the last AES time.
     */
    @Override
    public final byte[] rsaDecrypt(byte[] rawData) throws SecurityKeyException
    {
        long entryTime = System.currentTimeMillis();
        if (rawData == null)
        {
            Logger.e("SecurityKey", keyState, "rsaDecrypt input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        }

        if (!ensureKeyAvailable(2))
        {
            Logger.e("SecurityKey", keyState, "security key cipher is not available");
            throw new SecurityKeyException("not available!", 101);
        }

        ProtocolPackage protocolPackage = ProtocolPackage.buildProtocolPackage(rawData);

        if (protocolPackage.getData().length > 256)
        {
            Logger.e("SecurityKey", keyState, "rsaDecrypt input data length:"
                    + protocolPackage.getData().length + " max length:256");
            throw new SecurityKeyException("input length > 256", 131);
        }

        checkKeyVersionMatch(protocolPackage, 2, "rsaDecrypt");

        if (6 != protocolPackage.getType() && 7 != protocolPackage.getType())
        {
            Logger.e("SecurityKey", keyState, "rsaDecrypt decrypt type "
                    + protocolPackage.getType() + " is not supported");
            throw new SecurityKeyException("encrypt type of data is not supported", 154);
        }

        int retryTimes = 0;
        VivoSecurityKeyResult result = null;

        do
        {
            result = keyState.getSecurityKey().vivoSecurityKeySKDecrypt(
                    protocolPackage.getCipherMode(), protocolPackage.getKeyVersion(),
                    protocolPackage.getData());

            retryTimes++;
        } while (shouldRetry(21315, retryTimes, result));

        if (result == null)
        {
            Logger.e("SecurityKey", keyState, "rsaDecrypt result is null");
            throw new SecurityKeyException("rsa decrypt error", 1000);
        }
        else if (result.resultCode != 0)
        {
            logErrorDetail(result, protocolPackage, 2, "rsaDecrypt");
            throw new SecurityKeyException("rsa decrypt error", result.resultCode);
        }

        if (result.operateData == null)
        {
            Logger.e("SecurityKey", keyState, "rsaDecrypt operateData is null");
            throw new SecurityKeyException("rsa decrypt error", 1000);
        }

        byte[] plainData = result.operateData;
        long exitTime = System.currentTimeMillis();
        Logger.d("SecurityKey", keyState, "rsaDecrypt consume time: " + (exitTime - entryTime));
        return plainData;
    }

    /**
     * Same fallback pattern as aesEncrypt, around signData.
     */
    @Override
    public final byte[] sign(byte[] inputData) throws SecurityKeyException
    {
        try
        {
            return signData(inputData, keyState.getCipherMode(), keyState.getToken());
        }
        catch (SecurityKeyException e)
        {
            if (isKeyInvalid(e.getErrorCode()) && switchToSoftMode())
            {
                Logger.w("SecurityKey", keyState, "Sign Auto Switch to Soft Mode");
                return signData(inputData, keyState.getCipherMode(), keyState.getToken());
            }
            else
            {
                throw e;
            }
        }
    }

    /**
     * Parses the mode and chooses the token as the other JSON forms do. The retry signs in soft
     * mode with the soft token.
     */
    @Override
    public final byte[] sign(byte[] inputData, String jsonData) throws SecurityKeyException
    {
        int cipherMode = keyState.getCipherMode();
        try
        {
            JSONObject json = new JSONObject(jsonData);
            cipherMode = json.getInt("cipherMode");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        String token = null;
        if (cipherMode == SecurityKeyCipher.SK_MODE_TEE)
        {
            token = keyState.getFullName();
        }
        else
        {
            token = getSoftKeyToken();
        }

        try
        {
            return signData(inputData, cipherMode, token);
        }
        catch (SecurityKeyException e)
        {
            if (isKeyInvalid(e.getErrorCode()) && switchToSoftMode())
            {
                Logger.w("SecurityKey", keyState, "Sign Auto Switch to Soft Mode");
                return signData(inputData, SecurityKeyCipher.SK_MODE_SOFT, getSoftKeyToken());
            }
            else
            {
                throw e;
            }
        }
    }

    /**
     * Chooses the token prefix from the low byte of softKeyVersion. A byte below 2 gives the first
     * prefix, and 2 or more gives the "_v2" one; each is followed by "@" and the full name. For
     * example, softKeyVersion 0x0102 has low byte 2 and gives the v2 form.
     */
    private String getSoftKeyToken()
    {
        int keyVersion = getKeyVersionByte(softKeyVersion, 1);

        if (keyVersion < 2)
        {
            return "jnisgmain@" + keyState.getFullName();
        }

        return "jnisgmain_v2@" + keyState.getFullName();
    }

    /**
     * A null input gives 102, and more than 204800 bytes gives 140. It signs with key type 2 and
     * wraps the signature as package type 9.
     */
    private byte[] signData(byte[] inputData, int cipherMode, String token)
            throws SecurityKeyException
    {
        long entryTime = System.currentTimeMillis();
        if (inputData == null)
        {
            Logger.e("SecurityKey", keyState, "sign input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        }

        if (inputData.length > 204800)
        {
            Logger.e("SecurityKey", keyState, "sign input data length " + inputData.length
                    + " max length:204800");
            throw new SecurityKeyException("input length > 200k", 140);
        }

        if (!ensureKeyAvailable(2))
        {
            Logger.e("SecurityKey", keyState, "security key cipher is not available");
            throw new SecurityKeyException("not available!", 101);
        }

        int retryTimes = 0;
        VivoSecurityKeyResult r = null;
        do
        {
            r = keyState.getSecurityKey().vivoSecurityKeySKSign(cipherMode, inputData);

            retryTimes++;
        } while (shouldRetry(21316, retryTimes, r));

        if (r == null)
        {
            Logger.e("SecurityKey", keyState, "sign result is null");
            throw new SecurityKeyException("sk sign error:", 1000);
        }
        else if (r.resultCode != 0)
        {
            Logger.e("SecurityKey", keyState, "sign error: " + r.resultCode);
            throw new SecurityKeyException("sk sign error:", r.resultCode);
        }

        if (r.operateData == null)
        {
            Logger.e("SecurityKey", keyState, "sign operateData is null");
            throw new SecurityKeyException("sk sign error:", 1000);
        }

        ProtocolPackage protocolPackage = new ProtocolPackage(token, r.keyVersion,
                9, r.operateData);

        long exitTime = System.currentTimeMillis();
        Logger.d("SecurityKey", keyState, "sign consume time: " + (exitTime - entryTime));
        return protocolPackage.getbytes();
    }

    /**
     * Checks both inputs, the 204800-byte limit (141) and key type 4. It then parses the signature
     * package and requires exactly 256 data bytes (142) and type 9 or 10. Input and signature are
     * joined and verified under the package's mode and key version. Success returns true, and a
     * failed verification throws instead of returning false.
     */
    @Override
    public final boolean signatureVerify(byte[] input, byte[] sign) throws SecurityKeyException
    {
        long entryTime = System.currentTimeMillis();
        if (input == null || sign == null)
        {
            Logger.e("SecurityKey", keyState, "signatureVerify input data is null");
            throw new SecurityKeyException("invalid input params!", 102);
        }

        if (input.length > 204800)
        {
            Logger.e("SecurityKey", keyState, "signatureVerify input data length " + input.length
                    + " max length:204800");
            throw new SecurityKeyException("input length > 200k", 141);
        }

        if (!ensureKeyAvailable(4))
        {
            Logger.e("SecurityKey", keyState, "security key cipher is not available");
            throw new SecurityKeyException("not available!", 101);
        }

        ProtocolPackage protocolPackage = ProtocolPackage.buildProtocolPackage(sign);

        if (protocolPackage.getData().length != 256)
        {
            Logger.e("SecurityKey", keyState, "signatureVerify length: "
                    + protocolPackage.getData().length + " must equals 256");
            throw new SecurityKeyException("sign length != 256", 142);
        }

        checkKeyVersionMatch(protocolPackage, 4, "signatureVerify");

        if (10 != protocolPackage.getType() && 9 != protocolPackage.getType())
        {
            Logger.e("SecurityKey", keyState, "signatureVerify decrypt type "
                    + protocolPackage.getType() + "is not supported");
            throw new SecurityKeyException("encrypt type of data is not supported", 154);
        }

        // The input data followed by the signature
        byte[] mixedData = new byte[input.length + protocolPackage.getData().length];
        // For example, 10 input bytes and a 256-byte signature give a 266-byte buffer, with the
        // signature starting at offset 10.
        System.arraycopy(input, 0, mixedData, 0, input.length);
        System.arraycopy(protocolPackage.getData(), 0, mixedData, input.length,
                protocolPackage.getData().length);

        int retryTimes = 0;
        VivoSecurityKeyResult r = null;
        do
        {
            r = keyState.getSecurityKey().vivoSecurityKeyVKVerify(protocolPackage.getCipherMode(),
                    protocolPackage.getKeyVersion(), mixedData);
            retryTimes++;
        } while (shouldRetry(21317, retryTimes, r));

        if (r == null)
        {
            Logger.e("SecurityKey", keyState, "signatureVerify result is null");
            throw new SecurityKeyException("unknown error!", 1000);
        }
        else if (r.resultCode != 0)
        {
            logErrorDetail(r, protocolPackage, 4, "signatureVerify");
            throw new SecurityKeyException("sign verify error ", r.resultCode);
        }

        long exitTime = System.currentTimeMillis();
        Logger.d("SecurityKey", keyState,
                "signatureVerify consume time: " + (exitTime - entryTime));
        return true;
    }

    /**
     * Requires key type 1 whatever keyType is requested, and works only in TEE mode (101
     * otherwise).
     */
    @Override
    public final byte[] exportKey(int keyType) throws SecurityKeyException
    {
        long entryTime = System.currentTimeMillis();
        if (!ensureKeyAvailable(1))
        {
            Logger.e("SecurityKey", keyState, "security key cipher is not available");
            throw new SecurityKeyException("not available!", 101);
        }

        if (keyState.getCipherMode() != SecurityKeyCipher.SK_MODE_TEE)
        {
            Logger.e("SecurityKey", keyState, "Not support key exported");
            throw new SecurityKeyException("not available!", 101);
        }

        int retryTimes = 0;
        VivoSecurityKeyResult r = null;
        byte[] keyData = null;

        do
        {
            r = keyState.getSecurityKey().vivoSecurityKeyExportKey(keyState.getCipherMode(), keyType);
            retryTimes++;
        } while (shouldRetry(21319, retryTimes, r));

        if (r == null)
        {
            Logger.e("SecurityKey", keyState, "exportKey result is null");
            throw new SecurityKeyException("security storage read error", 1000);
        }
        else
        {
            if (r.resultCode == 0)
            {
                if (r.operateData == null)
                {
                    Logger.e("SecurityKey", keyState, "exportKey operateData is null");
                    throw new SecurityKeyException("security storage read error", 1000);
                }
                keyData = r.operateData;
            }
            else
            {
                Logger.e("SecurityKey", keyState, "exportKey error: " + r.resultCode);
                // Codes -16 and -26 are logged but not thrown, so exportKey returns null for them.
                if (r.resultCode != -16
                        && r.resultCode != -26)
                {
                    throw new SecurityKeyException("security storage read error", r.resultCode);
                }
            }
        }

        long exitTime = System.currentTimeMillis();
        Logger.i("SecurityKey", keyState, "exportKey consume time: " + (exitTime - entryTime));
        return keyData;
    }

    /**
     * Maps the data type to a key type: 5 to 1, 6 and 10 to 2, and anything else to 0; for
     * example, type 9 maps to 0. It then builds only the header bytes from the current token and
     * that key version.
     */
    @Override
    public final byte[] getProtocolHeader(int rawDataType) throws SecurityKeyException
    {
        int keyType = 2;

        switch (rawDataType)
        {
            case 5:
            {
                keyType = 1;
                break;
            }
            case 6:
            case 10:
            {
                keyType = 2;
                break;
            }
            default:
                keyType = 0;
                break;
        }

        int keyVersion = getKeyVersion(keyType);
        return new ProtocolPackage(keyState.getToken(), keyVersion, rawDataType, null).getHeaderbytes();
    }

    /**
     * Packages not made in TEE mode are skipped. With auto update on, a mismatched TEE package
     * triggers a safe update of that key type and a second comparison. With auto update off it
     * throws 153, and a refused or failed update throws 155.
     */
    private void checkKeyVersionMatch(ProtocolPackage protocolPackage, int keyType, String funcName)
            throws SecurityKeyException
    {
        // 只有TEE方案才支持检查
        if (protocolPackage.getCipherMode() != SecurityKeyCipher.SK_MODE_TEE)
        {
            return;
        }

        if (protocolPackage.getCipherMode() == SecurityKeyCipher.SK_MODE_TEE)
        {
            // Only TEE packages are compared, and the comparison is against the TEE key version
            // byte. The warning below prints the current mode's key version as "current", which
            // need not be the same value.
            if (protocolPackage.getKeyVersion() != getKeyVersionByte(teeKeyVersion, keyType))
            {
                Logger.w("SecurityKey", keyState, funcName + " key version is not match current:"
                        + keyState.getKeyVersion(keyType) + " target:"
                        + protocolPackage.getKeyVersion());
                Logger.w("SecurityKey",
                        keyState,
                        funcName
                                + " Please check env info. machine's env:"
                                + ProtocolPackage.kv2EnvStr(keyState.getKeyVersion(keyType))
                                + ". but cipher's env:"
                                + ProtocolPackage.kv2EnvStr(protocolPackage.getKeyVersion()));

                // Only update the key when auto update is enabled
                if (!isAutoUpdateKey())
                {
                    throw new SecurityKeyException("security key not match", 153);
                }

                // The single key type becomes the request mask, for example 2 from rsaDecrypt,
                // with the safe-update flag set.
                if (!updateKeyInternal(keyType, true))
                {
                    Logger.e("SecurityKey", keyState, funcName + " update key fail");
                    throw new SecurityKeyException("update key fail", 155);
                }

                // Check again after the update
                int newKeyVer = PlatformSecurityKeyCipher.getKeyVersionByte(teeKeyVersion,
                        keyType);
                if (protocolPackage.getKeyVersion() != newKeyVer)
                {
                    Logger.e("SecurityKey", keyState,
                            funcName + " key version still not match after sync key with server");
                    throw new SecurityKeyException("security key not match", 153);
                }
            }
        }
    }

    /**
     * Logs the function name and the code. When SecurityKeyException marks the code as a
     * key-version mismatch, it adds the device environment and the package text. Building that
     * environment calls getKeyVersion and getCurCipherMode, which can themselves fetch keys or
     * switch to soft mode.
     */
    private void logErrorDetail(VivoSecurityKeyResult r, ProtocolPackage protocolPackage,
            int keyType, String funcName)
            throws SecurityKeyException
    {
        if (r == null)
        {
            return;
        }

        int errCode = r.resultCode;
        StringBuilder sb = new StringBuilder(funcName);
        sb.append(" error: ");
        sb.append(errCode);

        if (SecurityKeyException.keyVersionNotMatched(errCode))
        {
            sb.append(" Please check env info ");
            sb.append(buildEnvDescription(keyType));
            if (protocolPackage != null)
            {
                sb.append(protocolPackage.toString());
            }
        }

        Logger.e("SecurityKey", keyState, sb.toString());
    }

    /**
     * Stores the fetched key bytes through the security key's update call, in mode 2 with the
     * keyType field, making up to three attempts. A null result gives 1000.
     */
    private boolean updateKeyWithData(byte[] keyData) throws SecurityKeyException
    {
        long entryTime = System.currentTimeMillis();
        int retryTimes = 0;
        VivoSecurityKeyResult r = null;
        do
        {
            r = keyState.getSecurityKey().vivoSecurityKeyUpdate(2, keyType, keyData);
            retryTimes++;
        } while (shouldRetry(21311, retryTimes, r));

        if (r == null)
        {
            Logger.e("SecurityKey", keyState, "updateKeyV2 return null");
            throw new SecurityKeyException("update key fail", 1000);
        }

        if (r.resultCode != 0)
        {
            Logger.e("SecurityKey", keyState, "updateKeyV2 error: " + r.resultCode);
            // A failed store sets the update retry state to 2, which keeps ensureKeyAvailable from
            // making its timed retry out of soft mode.
            keyState.setUpdateRetryState(2);
            throw new SecurityKeyException("update key fail", r.resultCode);
        }

        // The device info is resynced so that the key versions, teeKeyVersion and the mode reflect
        // the new keys. checkKeyVersionMatch relies on that refresh to re-read teeKeyVersion.
        initialize();
        long exitTime = System.currentTimeMillis();
        Logger.d("SecurityKey", keyState, "Save Key consume time: " + (exitTime - entryTime));
        return true;
    }

    /**
     * Empty or null text returns false. Otherwise the hex text is decoded and stored the same way
     * as server data, including the device-info refresh.
     */
    @Override
    public final boolean storeKey(String keyData) throws SecurityKeyException
    {
        if (TextUtils.isEmpty(keyData))
        {
            return false;
        }

        return updateKeyWithData(HexUtils.decode(keyData));
    }

    /**
     * Builds a URL-encoded form string for a key request, only in TEE mode; otherwise it throws
     * 152, and checking the mode can itself fetch keys or fall back to soft. It returns null when
     * the unique ID, token or app sign hash is empty, or when the key-type field is outside 1 to
     * 7.
     */
    @Override
    public final String getUpdateKeyString() throws SecurityKeyException
    {
        if (SecurityKeyCipher.SK_MODE_TEE != getCurCipherMode())
        {
            throw new SecurityKeyException("operate mode not match", 152);
        }

        if (TextUtils.isEmpty(keyState.getUniqueId())
                || TextUtils.isEmpty(keyState.getToken())
                || this.keyType <= 0
                || this.keyType > 7
                || TextUtils.isEmpty(keyState.getAppSignHash()))
        {
            Logger.e(
                    "SecurityKey",
                    keyState,
                    "Request(update key) params: uniqueId=" + keyState.getUniqueId()
                            + ";packageName=" + keyState.getToken()
                            + ";keyType=" + this.keyType
                            + ";appSignHash=" + keyState.getAppSignHash());
            return null;
        }

        // The keys are uid (TEE unique ID), kt (full name), ktp (key-type field) and pkh (app sign
        // hash). A HashMap keeps no fixed order, so the order of the pairs in the output may vary.
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("uid", keyState.getTeeUniqueId());
        data.put("kt", keyState.getFullName());
        data.put("ktp", String.valueOf(this.keyType));
        data.put("pkh", keyState.getAppSignHash());

        StringBuffer requestData = new StringBuffer();
        try
        {
            for (Map.Entry<String, String> d : data.entrySet())
            {
                requestData.append(d.getKey());
                requestData.append("=");
                requestData.append(URLEncoder.encode(d.getValue(), "utf-8"));
                requestData.append("&");
            }

            // Removes the trailing "&". The map always holds four entries, so there is one to
            // remove, leaving a form such as uid=A&kt=B&ktp=7&pkh=C in some order.
            requestData.deleteCharAt(requestData.length() - 1);
            return requestData.toString();
        }
        catch (Exception e)
        {
            Logger.e("SecurityKey", keyState, "Build request data error: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the value just set, which takes effect on the next availability or key-version
     * check.
     */
    @Override
    public final boolean setAutoUpdateKey(boolean value)
    {
        Logger.d("SecurityKey", keyState, "setAutoUpdateKey  " + value);
        autoUpdate = value;
        return autoUpdate;
    }

    @Override
    public final boolean isAutoUpdateKey()
    {
        return autoUpdate;
    }

    /**
     * Tries to load the platform cipher class once and caches the outcome as 1 or 0. Later calls
     * return the cached answer without another lookup.
     */
    public static boolean isPlatformAvailable()
    {
        if (PlatformSecurityKeyCipher.platformAvailableCache != -1)
        {
            return PlatformSecurityKeyCipher.platformAvailableCache == 1;
        }

        boolean result = isPlatformCipherPresent();
        if (result)
        {
            PlatformSecurityKeyCipher.platformAvailableCache = 1;
        }
        else
        {
            PlatformSecurityKeyCipher.platformAvailableCache = 0;
        }
        return result;
    }

    private static boolean isPlatformCipherPresent()
    {
        try
        {
            // Class.forName throws ClassNotFoundException when the class is absent; the catch
            // below logs it and reports false.
            Class.forName("com.vivo.services.cipher.SecurityKeyCipher");
            return true;
        }
        catch (Exception e)
        {
            Logger.e("SecurityKey", "PlatformCipher Exception:" + e.getMessage());
            return false;
        }
    }

    @Override
    public final String getToken()
    {
        return keyState.getToken();
    }

    /**
     * Produces text of the form "{device kt= 2, kv=..., mode= 2-TEE, env= ...}" for mismatch logs.
     * Soft mode appends "-Soft" without an env part, and other modes append only the number.
     */
    private String buildEnvDescription(int keyType)
    {
        int kv = getKeyVersion(keyType);
        StringBuffer buffer = new StringBuffer();
        buffer.append("{device kt= " + keyType + ", kv=" + kv);
        buffer.append(", mode= ");

        int mode = getCurCipherMode();
        buffer.append(mode);
        if (mode == SecurityKeyCipher.SK_MODE_SOFT)
        {
            buffer.append("-Soft");
        }
        else if (mode == SecurityKeyCipher.SK_MODE_TEE)
        {
            buffer.append("-TEE, env= ");
            buffer.append(ProtocolPackage.kv2EnvStr(getKeyVersion(keyType)));
        }
        buffer.append("}");

        return buffer.toString();
    }

    /**
     * Fetches keys from a caller-supplied url with mask 0 and the safe-update flag off, then
     * stores them. Unlike updateKeyInternal, it does not check whether updates are allowed or TEE
     * is supported. An empty url throws 602.
     */
    public final boolean updateKeyFromServer(String url) throws SecurityKeyException
    {
        if (TextUtils.isEmpty(url))
        {
            Logger.e("SecurityKey", "updateKeyFromBusinessServer url4GET is empty");
            throw new SecurityKeyException("Invalied url", 602);
        }

        Logger.d("SecurityKey", keyState,
                "Platform.updateKeyFromBusinessServer enter");

        byte[] keyData = fetchKeyFromServer(0, url, false);
        return updateKeyWithData(keyData);
    }

    /**
     * Becomes true after any device-info read finds a non-empty TEE unique ID.
     */
    public final boolean isTeeSupported()
    {
        return teeSupported;
    }

    /**
     * Extracts one byte of a packed version int: type 1 takes bits 0 to 7, type 2 bits 8 to 15 and
     * type 4 bits 16 to 23. Any other type gives 0.
     */
    private static int getKeyVersionByte(int keyVersion, int keyType)
    {
        int keyVersionByte = 0;
        switch (keyType)
        {
            case 1:
            {
                keyVersionByte = keyVersion & 0xFF;
                break;
            }
            case 2:
            {
                keyVersionByte = (keyVersion >> 8) & 0xFF;
                break;
            }
            case 4:
            {
                keyVersionByte = (keyVersion >> 16) & 0xFF;
                break;
            }
        }

        return keyVersionByte;
    }

    // Errors of a key update after which a further attempt is made
    private static boolean isRetryableError(int errorCode)
    {
        // Codes 156 to 172 inclusive count as retryable, and anything else, including 101 and
        // negative codes, does not. Besides fetch retries, isKeyInvalid uses this list to decide
        // on the soft-mode fallback.
        boolean result = false;
        switch (errorCode)
        {
            case 156:
            case 157:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 168:
            case 169:
            case 170:
            case 171:
            case 172:
                result = true;
                break;
        }

        return result;
    }
}
