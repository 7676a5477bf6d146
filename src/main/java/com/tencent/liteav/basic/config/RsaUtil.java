package com.tencent.liteav.basic.config;

import player.bridge.Decoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class RsaUtil {
    private static String keyAlgorithm = Decoder.decode("");

    public static PrivateKey parsePrivateKey(byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        return KeyFactory.getInstance(keyAlgorithm).generatePrivate(keySpec);
    }

    public static byte[] decrypt(byte[] data, PrivateKey key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(Decoder.decode(""));
        cipher.init(Cipher.DECRYPT_MODE, key);
        int totalLength = data.length;
        int offset = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (totalLength - offset > 0) {
            if (totalLength - offset >= cipher.getBlockSize()) {
                baos.write(cipher.doFinal(data, offset, cipher.getBlockSize()));
            } else {
                baos.write(cipher.doFinal(data, offset, totalLength - offset));
            }
            offset += cipher.getBlockSize();
        }
        byte[] result = baos.toByteArray();
        baos.close();
        return result;
    }

}
