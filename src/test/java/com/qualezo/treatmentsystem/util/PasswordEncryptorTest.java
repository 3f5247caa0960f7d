package com.qualezo.treatmentsystem.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PasswordEncryptorTest {

    /** The backend stand-in's seed doctors hold this digest for the password 123456. */
    @Test
    public void thePasswordIsSentAsItsLowercaseMd5() {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", PasswordEncryptor.encrypt("123456"));
    }
}
