/*
 * Stand-in for the phone's pairing (sign-in) with the HUB panel: it makes the keystore key
 * "alarm-mobile" and stores the server address and the bearer token, encrypted with that key, in
 * preferences "alarm-mobile" as AudioService.loadToken reads them.
 */
package pl.telnoro.mobile.stubs;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class Pairing {
    public static void pair(Context context, String server, String token) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        store.setKeyEntry("alarm-mobile", key, null, null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] secret = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        context.getSharedPreferences("alarm-mobile", Context.MODE_PRIVATE).edit()
                .putString("server", server)
                .putString("secret", Base64.encodeToString(secret, Base64.DEFAULT))
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.DEFAULT))
                .commit();
    }
}
