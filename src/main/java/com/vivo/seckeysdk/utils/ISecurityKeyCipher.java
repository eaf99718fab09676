package com.vivo.seckeysdk.utils;

/**
 * Contract of the key cipher. Operations report failure by throwing SecurityKeyException.
 */
public interface ISecurityKeyCipher {



    public boolean setAutoUpdateKey(boolean autoUpdate);
    public boolean isAutoUpdateKey();

    /**
     * 同步密钥
     */
    public boolean updateKey() throws SecurityKeyException;


    /**
    * 获取密钥版本
    * @return keyVersion
    */
    public int getKeyVersion(int keyType);
    // 获取token
    public String getToken();

    /**
     * Each operation has a form that takes JSON parameters and a form that does not. Both must
     * be kept in step when the contract changes.
     */
    public byte[] aesEncrypt(byte[] data, String jsonData) throws SecurityKeyException;
    public byte[] aesEncrypt(byte[] data) throws SecurityKeyException;
    public byte[] aesDecrypt(byte[] data) throws SecurityKeyException;


    public byte[] rsaEncrypt(byte[] data, String jsonData) throws SecurityKeyException;
    public byte[] rsaEncrypt(byte[] data) throws SecurityKeyException;
    public byte[] rsaDecrypt(byte[] data) throws SecurityKeyException;


    public byte[] sign(byte[] data, String jsonData) throws SecurityKeyException;
    public byte[] sign(byte[] data) throws SecurityKeyException;
    public boolean signatureVerify(byte[] data, byte[] signData) throws SecurityKeyException;


    /**
     * Returns header bytes only, with no body, for the given type.
     */
    public byte[] getProtocolHeader(int type) throws SecurityKeyException;

    /**
     * 本地化存储密钥数据
     * @return 存储结果
     */
    public boolean storeKey(String keyData) throws SecurityKeyException;
    /**
     *
     * 获得密钥同步服务调用后的返回字串
     *
     * @throws SecurityKeyException
     */
    public String getUpdateKeyString() throws SecurityKeyException;

    //获得当前模式初始化后唯一标识
    public String getUniqueId();
    /**
     * 设置业务加密类型.
     * @param cipherMode  模式
     * @return true：设置成功
     */
    public boolean setCipherMode(int cipherMode) throws SecurityKeyException;


    /**
     * Returns raw key material for keyType, so callers own the bytes they receive.
     */
    public byte[] exportKey(int keyType) throws SecurityKeyException;


    /**
     * 获取当前业务加密模式
     * @return 当前模式
     */
    public int getCurCipherMode();
}
