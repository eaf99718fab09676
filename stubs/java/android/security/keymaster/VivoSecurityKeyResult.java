package android.security.keymaster;

/**
 * Stand-in for the result class of the vivo ROM's keystore (API 27 and below), which the security
 * key SDK reads: the fields it copies.
 */
public class VivoSecurityKeyResult {
    public int resultCode;
    public byte[] operateData;
    public int keyVersion;
    public String uniqueId;
    public byte[] publicKeyHash;
    public boolean needUpdateKey;
}
