/*
 * Protects a caller-supplied key with strong biometrics: the key is encrypted with a
 * user-authenticated Keystore AES-GCM key, and only the result is kept in private preferences.
 * Each plugin method checks input and readiness on the calling thread, then moves to the UI thread
 * through runOnUi. There, prompt shows a BiometricPrompt bound to an initialized Cipher. On
 * success it hands the unlocked cipher to a CryptoWork callback, which finishes the encryption or
 * decryption and resolves the call. The promptOpen flag is shared across calls so only one prompt
 * runs at a time. Unlock depends on the IV and ciphertext that enrollment stored.
 */
package app.talsalin.biometric;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Privitia: biometric unlock, backed by Android Keystore + BiometricPrompt.
 *
 * Storage model:
 *   - A secret WRAP KEY is handed in from JS (base64). It is not written to
 *     disk in the clear.
 *   - Keystore holds a non-exportable AES-256-GCM key that REQUIRES user
 *     authentication and is used through a crypto object released by
 *     BiometricPrompt.
 *   - We encrypt the wrap key with that Keystore key and persist only
 *     {iv, ciphertext} in SharedPreferences ("the box").
 *
 * Enrollment (store): BiometricPrompt(encrypt Cipher) -> write box.
 * Unlock    (load):   BiometricPrompt(decrypt Cipher) -> plaintext key.
 *
 * Only strong biometrics are allowed as the authenticator; the prompt's
 * negative button ("Use password") ends the prompt with an error.
 */
@CapacitorPlugin(name = "TalsalinBiometric")
public class TalsalinBiometricPlugin extends Plugin {

  private static final String KEYSTORE = "AndroidKeyStore";
  private static final String KEY_ALIAS = "app.talsalin.notes.wrap.v1";
  private static final String PREFS = "talsalin_biometric_v1";
  private static final String PREF_BOX = "wrap_key_box";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int GCM_TAG_BITS = 128;
  /**
   * Set in prompt and cleared on every error, success and setup-failure path; all of these writes
   * happen on the main thread.
   */
  private boolean promptOpen = false;

  @PluginMethod
  public void isAvailable(final PluginCall call) {
    // canAuthenticate returns BIOMETRIC_SUCCESS only when strong-biometric hardware exists and a
    // strong biometric is enrolled; every other status code reports false.
    int state = biometricReady();
    JSObject r = new JSObject();
    r.put("available", state == BiometricManager.BIOMETRIC_SUCCESS);
    call.resolve(r);
  }

  @PluginMethod
  public void isEnrolled(final PluginCall call) {
    // Both halves are required: the box is useless without the Keystore key, and a key with no box
    // has nothing to decrypt.
    boolean enrolled = !readBox().isEmpty() && keystoreKeyExists();
    JSObject r = new JSObject();
    r.put("enrolled", enrolled);
    call.resolve(r);
  }

  @PluginMethod
  public void storeWrapKey(final PluginCall call) {
    final String keyB64 = call.getString("key", null);
    if (keyB64 == null || keyB64.isEmpty()) {
      call.reject("missing wrap key");
      return;
    }
    final byte[] wrapKey;
    // NO_WRAP matches the encoding used when results are returned to JS.
    try { wrapKey = Base64.decode(keyB64, Base64.NO_WRAP); }
    catch (IllegalArgumentException e) { call.reject("invalid wrap key"); return; }
    // Requires at least 16 decoded bytes; for example, a 24-character string ending in "=="
    // decodes to exactly 16 bytes and passes.
    if (wrapKey.length < 16) { call.reject("wrap key too short"); return; }
    if (biometricReady() != BiometricManager.BIOMETRIC_SUCCESS) {
      call.reject("biometrics unavailable");
      return;
    }

    runOnUi(call, () -> {
      // This check runs on the UI thread, the same thread that sets and clears the flag.
      if (promptOpen) { call.reject("biometric prompt already open"); return; }
      try {
        // Fresh key (drop any prior enrollment).
        deleteKeyAndBox();
        SecretKey key = createKey();
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed because the key requires randomized encryption, so the cipher generates
        // its own IV.
        c.init(Cipher.ENCRYPT_MODE, key);
        prompt(call, c, "Use biometrics", "Confirm it's you to turn on biometric unlock",
          (okCall, authed) -> {
            // The generated IV must be kept: decryption cannot succeed without it.
            byte[] iv = authed.getIV();
            // The result includes the 128-bit GCM tag, so ct is 16 bytes longer than the wrap key.
            byte[] ct = authed.doFinal(wrapKey);
            // Base64 never produces '.', so the first '.' reliably separates the IV from the
            // ciphertext when loading.
            String box =
              Base64.encodeToString(iv, Base64.NO_WRAP)
                + "." +
              Base64.encodeToString(ct, Base64.NO_WRAP);
            prefs().edit().putString(PREF_BOX, box).apply();
            okCall.resolve();
          }
        );
      } catch (Exception e) {
        promptOpen = false;
        call.reject("could not start biometric enrollment", e);
      }
    });
  }

  @PluginMethod
  public void loadWrapKey(final PluginCall call) {
    String box = readBox();
    if (box.isEmpty()) { call.reject("not enrolled"); return; }
    int sep = box.indexOf('.');
    // Rejects a missing separator, an empty IV part (sep == 0) or an empty ciphertext part; for
    // "AAA.BBB", sep is 3 and the check passes.
    if (sep <= 0 || sep == box.length() - 1) { call.reject("corrupt enrollment"); return; }
    final byte[] iv, ct;
    try {
      iv = Base64.decode(box.substring(0, sep), Base64.NO_WRAP);
      ct = Base64.decode(box.substring(sep + 1), Base64.NO_WRAP);
    } catch (IllegalArgumentException e) { call.reject("corrupt enrollment"); return; }
    if (biometricReady() != BiometricManager.BIOMETRIC_SUCCESS) {
      call.reject("biometrics unavailable");
      return;
    }

    runOnUi(call, () -> {
      try {
        SecretKey key = getKey();
        // The box can outlive its key, for example after a Keystore wipe, so the key is checked
        // separately.
        if (key == null) { call.reject("not enrolled"); return; }
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        // The tag length must match the 128-bit tag appended during enrollment, or doFinal fails
        // authentication.
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        prompt(call, c, "Unlock Privitia", "Use fingerprint or face to unlock your notes",
          (okCall, authed) -> {
            // A tag mismatch throws here; prompt's catch then rejects the call with "biometric
            // crypto failed".
            byte[] plain = authed.doFinal(ct);
            JSObject r = new JSObject();
            // Returned with the same no-wrap base64 encoding that storeWrapKey accepted.
            r.put("key", Base64.encodeToString(plain, Base64.NO_WRAP));
            okCall.resolve(r);
          }
        );
      } catch (KeyPermanentlyInvalidatedException | UnrecoverableKeyException e) {
        // Biometrics were changed/added since enroll -> key invalidated.
        deleteKeyAndBox();
        // Deleting both the key and the box makes isEnrolled report false afterward.
        promptOpen = false;
        call.reject("biometrics changed; enroll again");
      } catch (Exception e) {
        promptOpen = false;
        call.reject("could not start biometric unlock", e);
      }
    });
  }

  @PluginMethod
  public void clear(final PluginCall call) {
    // Runs on the calling thread and never fails, because deleteKeyAndBox swallows Keystore
    // errors.
    deleteKeyAndBox();
    call.resolve();
  }

  // ---- helpers ----------------------------------------------------------

  private interface CryptoWork {
    /**
     * Receives the cipher released by the prompt, plus the call to settle; any exception it throws
     * becomes a rejection.
     */
    void run(PluginCall call, Cipher authed) throws Exception;
  }

  private void prompt(final PluginCall call, Cipher cipher, String title, String sub, CryptoWork work) {
    if (promptOpen) {
      call.reject("biometric prompt already open");
      return;
    }
    FragmentActivity act = activity();
    if (act == null) { call.reject("no activity"); return; }
    promptOpen = true;
    // Keeps the call retained after the plugin method returns, so the asynchronous prompt
    // callbacks can still settle it.
    call.setKeepAlive(true);
    BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
      .setTitle(title)
      .setSubtitle(sub)
      .setNegativeButtonText("Use password")
      // BIOMETRIC_STRONG -> biometric-only prompt, no device-credential
      // fallback, so the CryptoObject Keystore key cannot be used unless the
      // user authenticates biometrically.
      .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
      .build();
    // Callbacks arrive on the main thread, so promptOpen is only touched there.
    Executor executor = ContextCompat.getMainExecutor(getContext());
    BiometricPrompt bp = new BiometricPrompt(act, executor, new BiometricPrompt.AuthenticationCallback() {
      @Override public void onAuthenticationError(int errorCode, CharSequence errString) {
        promptOpen = false;
        // The numeric error code is passed as the rejection code; the negative button arrives
        // through this path too.
        call.reject(errString.toString(), String.valueOf(errorCode));
      }
      @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        try {
          BiometricPrompt.CryptoObject co = result.getCryptoObject();
          Cipher authed = co != null ? co.getCipher() : null;
          if (authed != null) work.run(call, authed);
          else { promptOpen = false; call.reject("missing crypto object"); }
        } catch (Exception e) {
          call.reject("biometric crypto failed", e);
        } finally {
          // Clears the flag whether the work succeeded, threw, or had no cipher.
          promptOpen = false;
        }
      }
      // A single unrecognized attempt keeps the prompt open for another try, so the call stays
      // pending.
      @Override public void onAuthenticationFailed() { }
    });
    bp.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
  }

  private void runOnUi(final PluginCall call, Runnable r) {
    FragmentActivity act = activity();
    if (act == null) { call.reject("no activity"); return; }
    // Posts r rather than running it inline, so the plugin method returns before the prompt is
    // built.
    act.runOnUiThread(r);
  }

  private FragmentActivity activity() {
    // BiometricPrompt needs a FragmentActivity, so any other activity type is treated as absent.
    return getActivity() instanceof FragmentActivity
      ? (FragmentActivity) getActivity() : null;
  }

  private int biometricReady() {
    BiometricManager bm = BiometricManager.from(getContext());
    return bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
  }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private String readBox() { return prefs().getString(PREF_BOX, ""); }

  private boolean keystoreKeyExists() {
    try { return getKey() != null; } catch (Exception e) { return false; }
  }

  private SecretKey getKey() throws Exception {
    KeyStore ks = KeyStore.getInstance(KEYSTORE);
    // The AndroidKeyStore must be loaded with a null parameter before any alias can be queried.
    ks.load(null);
    if (!ks.containsAlias(KEY_ALIAS)) return null;
    // Keystore entries carry no password, so null is passed.
    return (SecretKey) ks.getKey(KEY_ALIAS, null);
  }

  private SecretKey createKey() throws Exception {
    KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
    KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
        KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .setUserAuthenticationRequired(true)
      .setRandomizedEncryptionRequired(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // Only available from API 24; it invalidates the key when a new biometric is enrolled, which
      // loadWrapKey reports as "biometrics changed".
      b.setInvalidatedByBiometricEnrollment(true);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // API 30+: biometric-only gate makes the key demand BiometricPrompt
      // crypto objects for every use.
      b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    } else {
      // A duration of -1 makes every use of the key require authentication through a crypto
      // object.
      b.setUserAuthenticationValidityDurationSeconds(-1);
    }
    kg.init(b.build());
    return kg.generateKey();
  }

  private void deleteKeyAndBox() {
    // apply writes asynchronously, but later reads through the same preferences already see the
    // removal.
    prefs().edit().remove(PREF_BOX).apply();
    try {
      KeyStore ks = KeyStore.getInstance(KEYSTORE);
      ks.load(null);
      if (ks.containsAlias(KEY_ALIAS)) ks.deleteEntry(KEY_ALIAS);
    } catch (Exception ignored) { }
  }
}
