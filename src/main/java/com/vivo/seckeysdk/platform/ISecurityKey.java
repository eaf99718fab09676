package com.vivo.seckeysdk.platform;

import android.content.Context;

import com.vivo.seckeysdk.platform.utils.VivoSecurityKeyResult;

/**
 * Key operations return a VivoSecurityKeyResult. The byte limits below are checked in
 * SecurityKeyProxy before the keystore is reached.
 */
public interface ISecurityKey {

    /**
     * 初始化
     *
     * @param context     应用上下文内容
     * @param channelTag  渠道tag，仅系统级产品使用，需要区分不用渠道商的情况则需要使用，其它使用null即可
     * @return 初始化成功与否
     */
    public boolean vivoSecurityKeyInit(Context context, String channelTag);

    /**
     * 获取唯一ID
     */
    public String vivoKeystoreGetUniqueID();

    /**
     * 使用AES（EK）秘钥加密数据
     *
     * @param version  秘钥派生因子
     * @param input    明文数据，长度200k以内
     *
     * @return 加密后的数据
     */
    public VivoSecurityKeyResult vivoSecurityKeyEKEncrypt(int version, byte[] input);

    /**
     * 使用RSA（SK）解密数据
     *
     * @param version   秘钥派生因子
     * @param padding   填充方式
     * @param input     密文，长度256以内
     *
     * @return 解密后的数据
     */
    public VivoSecurityKeyResult vivoSecurityKeySKDecrypt(int version, int padding, byte[] input);

    /**
     *
     * 使用AES（EK）解密数据
     *
     * @param version  秘钥派生因子
     * @param padding   填充方式
     * @param input    密文数据，长度200k+16以内
     *
     * @return 解密后的数据
     */
    public VivoSecurityKeyResult vivoSecurityKeyEKDecrypt(int version, int padding, byte[] input);

    /**
     * 使用RSA（SK）签名数据
     *
     * @param version 密钥派生因子
     * @param input   数据 长度：200k以内
     *
     * @return 签名后的数据
     */
    public VivoSecurityKeyResult vivoSecurityKeySKSign(int version, byte[] input);

    /**
     * 使用RSA（VK）密钥加密数据
     *
     * @param version  秘钥派生因子
     * @param input    明文数据，长度245以内
     *
     * @return 加密后的数据
     */
    public VivoSecurityKeyResult vivoSecurityKeyVKEncrypt(int version, byte[] input);

    /**
     * 使用RSA（VK）密钥验签数据
     *
     * @param version 密钥派生因子
     * @param padding 填充方式
     * @param input   数据 长度200k+256以内
     */
    public VivoSecurityKeyResult vivoSecurityKeyVKVerify(int version, int padding, byte[] input);

    /**
     * 更新秘钥
     * @param wrappingKeyIndex 秘钥索引
     * @param keyFlag          秘钥类型
     * @param keyValue         秘钥的值
     */
    public VivoSecurityKeyResult vivoSecurityKeyUpdate(int wrappingKeyIndex, int keyFlag,
                                                       byte[] keyValue);

    /**
     * 获取设备信息
     *
     * @param version 密钥派生因子
     *
     * @return 设备信息
     */
    public VivoSecurityKeyResult vivoSecurityKeyGetDeviceInfo(int version);

    /**
     * 往SFS区域写数据，长度2048以内
     *
     * @return 写数据结果
     */
    public VivoSecurityKeyResult vivoSecurityKeyWriteData(int Id, byte[] input);

    /**
     * 读SFS区域的数据
     * @return 读取的数据结果
     */
    public VivoSecurityKeyResult vivoSecurityKeyReadData(int Id);

    /**
     * 导出秘钥
     * @param keyMajorVersion 导出秘钥的主版本号
     * @param keyMinorVersion 导出秘钥的次版本号
     * @return 导出秘钥的结果
     */
    public VivoSecurityKeyResult vivoSecurityKeyExportKey(int keyMajorVersion,
                                                               int keyMinorVersion);

    /**
     * 获取应用签名
     * @return 经过sha256处理后的签名字符串
     */
    public abstract String getAppSign();

}
