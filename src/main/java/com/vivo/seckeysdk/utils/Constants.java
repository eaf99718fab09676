/*
 * Gathers constants shared across the SDK into one holder with no state. It covers error texts for
 * SecurityKeyException, query-string pieces and format templates for request URLs, and token
 * prefixes that tell the native-library modes apart. It also holds key lengths and version
 * numbers. Every member is a public static final compile-time constant, so javac inlines the
 * values into callers, and a changed value takes effect only after dependent classes are
 * recompiled.
 */
package com.vivo.seckeysdk.utils;

public class Constants {
    public static final String TAG = "SecurityKey";

    // 服务器返回错误码 : so密钥版本和服务器密钥版本不一致
    public static final int ERROR_CODE_KEY_VARSION_DIF = -29;
    // 服务器返回正确
    public static final int ERROR_CODE_SUCCESS = 0;
    // 非法入参
    public static final String ERROR_INVALID_PARAMS = "invalid input params!";
    public static final String ERROR_INVALID_BASE_URL = "invalid base url!";
    public static final String ERROR_INVALID_REAQUEST_PARAMS = "invalid request params!";
    public static final String ERROR_UNKNOWN = "unknown error!";


    /**
     * Charset name for byte/String conversion; Charset lookup ignores case, so the lower-case
     * spelling works.
     */
    public static final String ENCODE_MODE = "utf-8";

    /**
     * Separates pairs in a query string, as in "a=1&b=2"; QSTRING_EQUAL splits each pair into name
     * and value.
     */
    public static final String QSTRING_SPLIT = "&";
    public static final String QSTRING_EQUAL = "=";

    /**
     * These three parameter names also appear literally inside the templates below, so a rename
     * must be made in both places.
     */
    public static final String JVQ_PARAMS = "jvq_param";
    public static final String JVQ_KEY = "jvq_key";
    public static final String JVQ_SIGN = "jvq_sign";

    public static final String RSA_PRIVATE_KEY = "private_key";
    public static final String RSA_PUBLIC_KEY = "public_key";

    /**
     * Filled with String.format in order: the first template adds "?jvq_param=P" to base, then
     * "&jvq_key=K", then "&jvq_sign=S", giving "base?jvq_param=P&jvq_key=K&jvq_sign=S". Only the
     * first introduces "?", so it must be applied first.
     */
    public static final String JVQ_FIX_AES_PARAM = "%s?jvq_param=%s";
    public static final String JVQ_KEY_PARAM = "%s&jvq_key=%s";
    public static final String JVQ_SIGN_PARAM = "%s&jvq_sign=%s";

    public static final String NO_UNIQUEID = "0000";

    //  时间间隔
    public static final long UPDATE_KEY_EXPIRE_TIME = 3000;

    public static final String SDK_VAERSION = "1.0.3";

    // so跟SDK交互时密钥版本号
    public static final int SO_ENCRYPT_KEY_VERSION = 1;

    // 新包格式
    public static final String SO_ENCRYPT_PRE_PACKAGE_V2 = "jnisgmain_v2@";

    // 旧的包格式
    public static final String SO_ENCRYPT_PRE_PACKAGE = "jnisgmain@";

    // 固定密钥的包名
    public static final String SO_ENCRYPT_PRE_PACKAGE_FIXED_KEY = "fixedKey@";

    // 如果为固定密钥, 则keyVersion为1
    public static final int FIXED_AES_KEY_VERSION = 1;

    /**
     * ProtocolPackageV3.getCipherMode tests tokens with startsWith on this prefix. Both
     * SO_ENCRYPT_PRE_PACKAGE and SO_ENCRYPT_PRE_PACKAGE_V2 begin with it, while
     * SO_ENCRYPT_PRE_PACKAGE_FIXED_KEY does not, so a fixed-key token falls to the other mode.
     */
    public static final String SO_TOKEN_PREFIX = "jnisgmain";

    //密钥长度
    public static final int AES_KEY_LENGTH_128 = 128;
    /**
     * Lengths are in bits: 128, 192 and 256 bits are 16, 24 and 32 bytes of key.
     */
    public static final int AES_KEY_LENGTH_192 = 192;
    public static final int AES_KEY_LENGTH_256 = 256;

    public static final int PROTOCOL_VERSION = 1;
    public static final int CURRENT_KEY_VERSION = 2;

    // 错误码
    public static final int SDK_ERROR_UNKNOWN = 1000;


    // 初始化
    public static final String ERROR_SO_LOAD_FAILED = "libvivoseckey.so is load failed,please check!";
    public static final String ERROR_DEVICE_INIT_FAIL = "init failed!";
    public static final String ERROR_INIT_SECURITY_DATA = "init security data failed";
    public static final String ERROR_NOT_AVAILABLE = "not available!";
    public static final String ERROR_MODE_NOT_MATCH = "operate mode not match";
    public static final String ERROR_SO_KEY_VERSION = "lib key version not match";
    public static final String ERROR_KEY_NOT_MATCH = "security key not match";
    public static final String ERROR_UNSUPPORTED_PROTOCOL_VERSION = "Unsupported protocol version for CryptoEntry";
    public static final String ERROR_TYPE_NOT_SUPPORTED = "encrypt type of data is not supported";
    public static final String ERROR_UNSUPPORTED_DECRYPT_KEYVERION_VERSION = "decrypt  keyversion  of the data is greater than the currently supported version";

    // 报文处理
    public static final String ERROR_CRYPTO_HEADER = "crypto header problem";
    public static final String ERROR_CRYPTO_BODY = "crypto body problem";
    public static final String ERROR_CRYPTO_SIGN = "crypto sign problem";
    public static final String ERROR_DATA_FORMAT_ERROR = "input data format error!";
    public static final String ERROR_CRYPTO_ENTRY_PARSE_FAILED = "Crypto Entry Parse Exception";
    public static final String ERROR_BASE64_DECODE_FAIL = "This data is illegal ciphertext, please check！";

    // RSA加解密
    public static final String ERROR_SK_DECRYPT_INPUT_LEN = "input length > 256";
    /**
     * The numbers in these RSA messages fit a 2048-bit key: 256 bytes is the modulus size, and 245
     * = 256 - 11 leaves the 11 bytes of PKCS#1 v1.5 padding.
     */
    public static final String ERROR_SK_DECRYPT = "rsa decrypt error";
    public static final String ERROR_VK_ENCRYPT = "rsa encrypt error";
    public static final String ERROR_VK_ENCRYPT_INPUT_LEN = "input length > 245";

    // AES加解密
    public static final String ERROR_EK_DECRYPT = "aes decrypt error";
    public static final String ERROR_EK_ENCRYPT = "aes encrypt error";
    public static final String ERROR_EK_ENCRYPT_INPUT_LEN = "input length > 200k";
    /**
     * The decrypt limit is 16 bytes, one AES block, above the encrypt limit, leaving room for
     * padding added on encryption.
     */
    public static final String ERROR_EK_DECRYPT_INPUT_LEN = "input length > 200k + 16";

    // 签名
    public static final String ERROR_SIGN = "sk sign error:";
    public static final String ERROR_SK_SIGN_INPUT_LEN = "input length > 200k";
    public static final String ERROR_SIGN_VERIFY = "sign verify error ";
    public static final String ERROR_VK_VERIFY_INPUT_LEN = "input length > 200k";

    /**
     * 256 bytes is the same 2048-bit modulus size as the RSA limits above.
     */
    public static final String ERROR_SIGN_INPUT_LEN = "sign length != 256";

    // 密钥数据存储
    public static final String ERROR_SECURITY_STORAGE_INPUT_LEN = "input length > 2k";
    public static final String ERROR_SECURITY_STORAGE_SAVE = "security storage save error";
    public static final String ERROR_SECURITY_STORAGE_READ = "security storage read error";
    public static final String ERROR_SECURITY_STORAGE_FILE = "security storage file delete";

    //密钥同步
    public static final String ERROR_UPDATE_KEY_FIAL = "update key fail";
    public static final String ERROR_KEY_UPDATE_CONN_OSTREAM_NULL = "update key connection outputstream is null";
    public static final String ERROR_KEY_UPDATE_CONN_ISTREAM_NULL = "update key connection inputstream is null";
    public static final String ERROR_KEY_UPDATE_CONN_IO_EXP = "";
    public static final String ERROR_KEY_UPDATE_CONN_RESP_CODE = "update key server return error code";
    public static final String ERROR_KEY_UPDATE_CONN_PROTOCOL_EXP = "";
    public static final String ERROR_KEY_UPDATE_CONN_MALURL_EXP = "";
    /**
     * Ends with a separator so a status or error code can be appended; ERROR_SYSTEM_SECURITY does
     * the same.
     */
    public static final String ERROR_KEY_UPDATE_SERVER_STA_EXP = "Server return Status:";
    public static final String ERROR_KEY_UPDATE_DEVICE_FAIL = "update key device init data error";
    public static final String ERROR_KEY_UPDATE_TIMEOUT = "update key time out";
    public static final String ERROR_KEY_UPDATE_TYPE_UNKNOWN = "update key key unknown";
    public static final String ERROR_KEY_UPDATE_FAIL = "update key fail";
    public static final String ERROR_NET_CONN_FAIL = "update key connection error";
    public static final String ERROR_NET_ACCESS_DENY = "update key network connection deny";
    public static final String ERROR_SYSTEM_SECURITY = "system security errorCode: ";
    public static final String ERROR_UNSUPPORT_SYSTEM_SECURITY = "not support system security";


}
