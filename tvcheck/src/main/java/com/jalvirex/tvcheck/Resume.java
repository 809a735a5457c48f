/*
 * Stores a running check in encrypted form so it can be picked up once, within fifteen minutes and
 * in the same phone boot. save() clears any earlier state, creates a fresh AES-GCM key in the
 * Android keystore that expires after LIMIT, and encrypts a JSON snapshot of the check. It then
 * stores the IV, the ciphertext, an elapsed-realtime stamp and the boot count in private
 * preferences. restore() checks the stamp and the boot count, decrypts, and rebuilds Retest and
 * Recovery state from the slash fragments by position. Its finally block always clears the stored
 * state and the key, so each snapshot can be restored at most once.
 */
package com.jalvirex.tvcheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Seals a running check with a short-lived keystore key so it can be resumed once within the same phone boot. */
final class Resume {
    private static final String STORE = "one-reopen", KEY = "check.resume";
    /**
     * A new random value for each process that loads this class, which lets restore() tell a warm
     * launch (same process) from a cold one.
     */
    private static final String PROCESS = UUID.randomUUID().toString();
    private static final long LIMIT = 15 * 60 * 1000L;

    private static KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    static void clear(Context context) {
        // commit() writes synchronously, and any keystore failure while deleting the key is
        // ignored.
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().clear().commit();
        try {
            store().deleteEntry(KEY);
        } catch (Exception ignored) {
        }
    }

    private static int boots(Context context) {
        // Returns -1 where the system gives no boot count; save and restore both refuse in that
        // case.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    static boolean save(Check check) {
        // Starting from an empty store means a failed save leaves no stale snapshot behind.
        clear(check);
        try {
            if (boots(check) < 0) return false;
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).setKeyValidityEnd(new Date(System.currentTimeMillis() + LIMIT)).build());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher picks one; it is read back with getIV() and stored
            // next to the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey());
            Recovery recovery = check.recovery;
            JSONObject value = new JSONObject().put("process", PROCESS).put("net", check.firstNetwork.getNetworkHandle())
                    .put("host", check.selected.host).put("port", check.selected.port).put("id", check.pairedId)
                    .put("brand", check.brandId()).put("ip", check.ipv6).put("otg", check.viaUSB)
                    .put("t", check.trial.fragment()).put("r", recovery.fragment(false)).put("boot", recovery.baseBoot)
                    .put("marker", recovery.marker).put("armed", recovery.armed).put("read", recovery.postRead);
            // Key material is stored only in this case, and restore() rebuilds the flag from
            // whether private is present.
            if (check.selected.tls) {
                value.put("private", Base64.encodeToString(check.pairedKey.getPrivate().getEncoded(), Base64.NO_WRAP));
                value.put("public", Base64.encodeToString(check.pairedKey.getPublic().getEncoded(), Base64.NO_WRAP));
            }
            byte[] sealed = cipher.doFinal(value.toString().getBytes("UTF-8"));
            // The elapsed-realtime stamp and the boot count pin the snapshot to this boot. The
            // method returns true only if the commit succeeds; otherwise it falls through and
            // wipes everything.
            if (check.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                    .putLong("at", SystemClock.elapsedRealtime()).putInt("phone", boots(check))
                    .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putString("sealed", Base64.encodeToString(sealed, Base64.NO_WRAP)).commit()) return true;
        } catch (Exception ignored) {
        }
        clear(check);
        return false;
    }

    static boolean pending(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE).contains("sealed");
    }

    static boolean restore(Check check) {
        SharedPreferences store = check.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        try {
            long elapsed = SystemClock.elapsedRealtime() - store.getLong("at", -1);
            // A negative elapsed time, one at or past LIMIT, an unknown boot count or a changed
            // boot count each reject the snapshot.
            if (elapsed < 0 || elapsed >= LIMIT || boots(check) < 0 || store.getInt("phone", -1) != boots(check)) return false;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A missing key or a failed GCM tag check throws here, and the catch turns it into
            // false.
            cipher.init(Cipher.DECRYPT_MODE, store().getKey(KEY, null),
                    new GCMParameterSpec(128, Base64.decode(store.getString("iv", ""), Base64.DEFAULT)));
            JSONObject value = new JSONObject(new String(cipher.doFinal(Base64.decode(store.getString("sealed", ""), Base64.DEFAULT)), "UTF-8"));
            // Index 0 of each split is the empty string before the leading slash. Trial values
            // start at index 1, and recovery values at index 2 because index 1 holds the version.
            String[] trial = value.getString("t").split("/"), recovery = value.getString("r").split("/");
            check.trial.pairing = trial[1];
            check.trial.restart = trial[2];
            check.trial.auth = trial[3];
            check.trial.port = trial[4];
            check.trial.install = trial[5];
            check.trial.boot = trial[6];
            check.trial.post = trial[7];
            check.trial.action = trial[8];
            check.trial.cycle = trial[9];

            Recovery result = new Recovery();
            check.recovery = result;
            // A resumed check always continues at the app step.
            result.step = Recovery.APP;
            result.loss = recovery[2];
            result.nap = recovery[3];
            // The saved launch slot at index 4 is ignored and recomputed from the process id.
            result.launch = PROCESS.equals(value.getString("process")) ? "warm" : "cold";
            result.routerLoss = recovery[5];
            result.initialPost = recovery[6];
            result.verifiedId = recovery[7];
            // Index 8, invite or hold, is skipped. Runs fill indices 9 to 28, trust is 29 and
            // trustChange is 30.
            int offset = 9;
            for (Recovery.Run step : result.runs) {
                step.first = recovery[offset++];
                step.out = recovery[offset++];
                step.port = recovery[offset++];
                step.ip = recovery[offset++];
            }
            result.trust = recovery[offset++];
            result.trustChange = recovery[offset++];
            result.marker = value.getString("marker");
            result.baseBoot = value.getInt("boot");
            result.basePort = value.getInt("port");
            result.armed = value.getBoolean("armed");
            result.postRead = value.getBoolean("read");
            check.authorized = true;
            check.ipv6 = value.getString("ip");
            check.viaUSB = value.getBoolean("otg");
            // If no guide matches the saved brand id, check.brand keeps its current value.
            for (int i = 0; i < check.guides.length(); i++) {
                if (check.guides.getJSONObject(i).optString("id").equals(value.getString("brand")))
                    check.brand = check.guides.getJSONObject(i);
            }
            check.firstNetwork = Network.fromNetworkHandle(value.getLong("net"));
            check.pairedId = value.getString("id");
            // The last argument comes from whether key material was saved, mirroring the test in
            // save().
            check.selected = new Finder.Choice(value.getString("host"), "", result.basePort, 5, value.has("private"));
            check.selected.service = check.pairedId;
            if (check.selected.tls) {
                KeyFactory factory = KeyFactory.getInstance("RSA");
                check.pairedKey = new KeyPair(
                        factory.generatePublic(new X509EncodedKeySpec(Base64.decode(value.getString("public"), Base64.DEFAULT))),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(value.getString("private"), Base64.DEFAULT))));
            }
            return true;
        } catch (Exception ignored) {
        } finally {
            // This runs on success and on failure alike, making every snapshot single-use.
            clear(check);
        }
        return false;
    }
}
