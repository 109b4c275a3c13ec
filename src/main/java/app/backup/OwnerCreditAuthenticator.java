/*
 * Keeps an in-memory secret with an expiry, loads or creates a 256-bit AES key in the Android
 * keystore, and checks six-digit time-based codes against a secret under a persisted attempt
 * limit. verifyCode reads five counters from preferences and refuses outright while any lock
 * holds. It then tries the code against three 30-second steps and writes the new counters with
 * commit before it returns or throws, so each failed check is recorded. clearSession zeroes the
 * secret bytes before dropping them.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.WindowManager;

import com.eldezo.noko.MainActivity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Holds a session secret, its keystore key and the rate limit state for code checks. The state
 * lives in preferences opened with MODE_PRIVATE.
 */
public final class OwnerCreditAuthenticator {
    public byte[] secret;
    public long secretExpiry;
    public boolean secureWindowSet;
    public boolean secureWindowPreset;
    public final MainActivity activity;
    public final SharedPreferences prefs;
    /**
     * Under a different alias, loadOrCreateKey would no longer find the existing key and would
     * generate a new one.
     */
    public final String keyAlias = "noko.owner.credit.authenticator.v1";

    public OwnerCreditAuthenticator(MainActivity activity) {
        this.activity = activity;
        this.prefs = this.activity.getSharedPreferences("noko_owner_credit_authenticator", Context.MODE_PRIVATE);
    }

    /**
     * Drops the cached secret and its expiry. FLAG_SECURE is cleared only when this object
     * set it and secureWindowPreset is false.
     */
    public final void clearSession() {
        // Zeroing in place also blanks the bytes for any other code holding the same array.
        byte[] current = this.secret;
        if (current != null) {
            ArraysKt.fill(current, (byte) 0, 0, current.length);
        }
        this.secret = null;
        this.secretExpiry = 0L;
        if (this.secureWindowSet && !this.secureWindowPreset) {
            this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        this.secureWindowSet = false;
    }

    public final SecretKey loadOrCreateKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, here with no stream, before getKey can be
        // called.
        keyStore.load(null);
        Key key = keyStore.getKey(this.keyAlias, null);
        // An entry under the alias that is not a secret key is treated as missing, and a new key
        // is generated under the same alias.
        SecretKey existing = key instanceof SecretKey ? (SecretKey) key : null;
        if (existing != null) {
            return existing;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // The key is 256-bit AES for GCM without padding.
        keyGenerator.init(new KeyGenParameterSpec.Builder(this.keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        return keyGenerator.generateKey();

    }

    /**
     * Checks a six digit time-based code against the secret and returns the matching time step.
     * Failed attempts are counted and lock further checks for a while after the fifth one.
     */
    public final long verifyCode(byte[] secretKey, String code) throws InvalidKeyException, NoSuchAlgorithmException {
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        SharedPreferences sharedPreferences = this.prefs;
        // high_water is the latest wall-clock time seen. locked_until and elapsed_lock are lock
        // deadlines on the wall clock and on the since-boot clock. lock_boot is the boot time
        // computed when the lock was set.
        long highWater = sharedPreferences.getLong("high_water", 0L);
        long lockedUntil = sharedPreferences.getLong("locked_until", 0L);
        long lockBoot = sharedPreferences.getLong("lock_boot", Long.MIN_VALUE);
        long elapsedLock = sharedPreferences.getLong("elapsed_lock", 0L);
        int failures = sharedPreferences.getInt("failures", 0);
        // Wall-clock time of the last boot; the elapsed-time lock only holds within the same boot.
        long bootTime = currentTimeMillis - elapsedRealtime;
        // A check is refused, without counting as a failure, in three cases: the clock reads more
        // than a second before high_water, it reads before locked_until, or, within a boot matched
        // to 5000 ms, elapsedRealtime is before elapsed_lock. With high_water 1,000,000, a time of
        // 998,999 is refused and 999,000 passes.
        if (currentTimeMillis < highWater - 1000 || currentTimeMillis < lockedUntil || (Math.abs(bootTime - lockBoot) <= 5000 && elapsedRealtime < elapsedLock)) {
            throw new IllegalStateException("Check failed.");
        }
        // A code that is not exactly six ASCII digits skips the HMAC and is counted as a failure.
        boolean matches = Pattern.compile("[0-9]{6}").matcher(code).matches();
        long timeWindow = -1;
        // Steps are 30 seconds long. At 95,000 ms the current step is 3, and steps 2, 3 and 4 are
        // tried.
        long currentStep = currentTimeMillis / 30000;
        if (matches) {
            long step = currentStep - 1;
            long lastStep = 1 + currentStep;
            if (step <= lastStep) {
                long matchedStep = -1;
                while (true) {
                    Mac mac = Mac.getInstance("HmacSHA1");
                    mac.init(new SecretKeySpec(secretKey, "HmacSHA1"));
                    byte[] hmac = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
                    if (hmac.length == 0) {
                        throw new NoSuchElementException("Array is empty.");
                    }
                    // The low four bits of the last byte give an offset of 0 to 15, so the four
                    // bytes read stay inside the 20-byte HMAC-SHA1 output. Masking the first byte
                    // with 127 keeps the value non-negative before the modulo.
                    int offset = hmac[hmac.length - 1] & 15;
                    // The number is reduced modulo 1,000,000 and left-padded, so 1234 becomes
                    // "001234".
                    String expected = StringsKt.padStart(String.valueOf((((((hmac[offset] & 127) << 24) | ((hmac[offset + 1] & 0xff) << 16)) | ((hmac[offset + 2] & 0xff) << 8) | (hmac[offset + 3] & 0xff)) % 1000000)), 6, '0');
                    Charset charset = Charsets.UTF_8;
                    byte[] bytes = expected.getBytes(charset);
                    byte[] bytes2 = code.getBytes(charset);
                    // All three steps are always computed, and a later match overwrites an earlier
                    // one, so the latest matching step is returned.
                    if (MessageDigest.isEqual(bytes, bytes2)) {
                        matchedStep = step;
                    }
                    if (step == lastStep) {
                        break;
                    }
                    step++;
                }
                timeWindow = matchedStep;
            }
        }
        // A match clears both locks and the count. Otherwise failures rises by one, and once it
        // reaches 5 both clocks are locked for 300,000 ms. Only a match resets the count, so after
        // a lock expires the next miss, now the sixth, locks again at once. high_water never moves
        // backward.
        OwnerCreditRateState state = timeWindow >= 0 ? new OwnerCreditRateState(Math.max(currentTimeMillis, highWater), 0L, Long.MIN_VALUE, 0L, 0) : (failures + 1 >= 5 ? new OwnerCreditRateState(Math.max(currentTimeMillis, highWater), currentTimeMillis + 300000, bootTime, elapsedRealtime + 300000, failures + 1) : new OwnerCreditRateState(Math.max(currentTimeMillis, highWater), lockedUntil, lockBoot, elapsedLock, failures + 1));
        // commit writes synchronously, so the new state is stored before any answer. A failed
        // write is reported as a failed check.
        if (!sharedPreferences.edit().putLong("high_water", state.high).putLong("locked_until", state.locked).putLong("lock_boot", state.boot).putLong("elapsed_lock", state.elapsedLock).putInt("failures", state.failures).commit()) {
            throw new IllegalStateException("Check failed.");
        }
        if (timeWindow >= 0) {
            return timeWindow;
        }
        throw new IllegalStateException("Check failed.");
    }
}
