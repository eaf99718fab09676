package com.vivo.services.cipher;

/**
 * Stand-in for the class by which the security key SDK tells that the vivo ROM's key service is
 * there: its presence is all that is read.
 */
public class SecurityKeyCipher {
}
