/*
 * Robolectric tests that drive the TalsalinBiometric plug-in through the Capacitor bridge in the
 * same way the web page does. call() posts a JSON message to the WebView's "androidBridge"
 * interface, and answer() reads back the JavaScript the bridge last evaluated. Each test starts
 * with an empty stub keystore and with strong biometrics reported as available. Prompts are
 * finished by the sensor stub or by Robolectric's prompt shadow. The "wrap_key_box" preference is
 * written directly to set up enrolments that are partial or malformed.
 */
package app.privitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.biometric.BiometricManager;

import app.privitia.device.AndroidKeyStoreStub;
import app.privitia.device.SensorBiometricPrompt;
import app.talsalin.biometric.TalsalinBiometricPlugin;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorBiometricPrompt.class)
public class MainActivityTest {
  /**
   * 44 base64 characters. The shorter keys in storeWrapKeyChecksTheKey are measured against this
   * length.
   */
  private static final String KEY = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=";
  private static final String STORE_OPTIONS = "{\"key\":\"" + KEY + "\"}";

  private MainActivity activity;
  private Bridge bridge;
  /**
   * Gives every posted message a new callbackId. answer() accepts only the reply that carries the
   * latest one.
   */
  private int calls;

  @Before
  public void start() {
    // The stub keeps its keys in static fields, so it must be reset before the activity is built,
    // or keys would carry over from the previous test.
    AndroidKeyStoreStub.install();
    strongBiometrics(true);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = activity.getBridge();
  }

  @Test
  public void startsWithPluginRegistered() throws Exception {
    assertTrue(bridge.getPlugin("TalsalinBiometric").getInstance() instanceof TalsalinBiometricPlugin);
    assertTrue(call("isAvailable", "{}").getJSONObject("data").getBoolean("available"));
  }

  @Test
  public void isEnrolledNeedsBothBoxAndKey() throws Exception {
    assertFalse(enrolled());
    // This box has the two-part shape but no matching key exists in the keystore, so isEnrolled
    // still reports false.
    box("AAAA.AAAA");
    assertFalse(enrolled());
  }

  @Test
  public void storeWrapKeyEnrolsAfterPrompt() throws Exception {
    // The plug-in does not answer until the prompt finishes, so there is no reply yet.
    assertNull(call("storeWrapKey", STORE_OPTIONS));
    SensorBiometricPrompt.touchWithEnrolledFinger();
    assertTrue(answer().getBoolean("success"));
    // The stored box is two base64 parts joined by a dot.
    assertTrue(box().matches("[A-Za-z0-9+/=]+\\.[A-Za-z0-9+/=]+"));
    assertTrue(enrolled());
  }

  @Test
  public void loadWrapKeyGivesBackStoredKey() throws Exception {
    enrol();
    assertNull(call("loadWrapKey", "{}"));
    SensorBiometricPrompt.touchWithEnrolledFinger();
    assertEquals(KEY, answer().getJSONObject("data").getString("key"));
  }

  @Test
  public void clearRemovesBoxAndKey() throws Exception {
    enrol();
    assertTrue(call("clear", "{}").getBoolean("success"));
    assertFalse(enrolled());
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    // Clearing also deleted the key alias from the keystore, not only the preference.
    assertEquals(0, keyStore.size());
  }

  @Test
  public void storeWrapKeyChecksTheKey() throws Exception {
    assertEquals("missing wrap key", error("storeWrapKey", "{}"));
    assertEquals("invalid wrap key", error("storeWrapKey", "{\"key\":\"AAAAA\"}"));
    assertEquals("wrap key too short", error("storeWrapKey", "{\"key\":\"AAAAAAAAAAAAAAAAAAAA\"}"));
  }

  @Test
  public void noStrongBiometricsRejects() throws Exception {
    strongBiometrics(false);
    assertFalse(call("isAvailable", "{}").getJSONObject("data").getBoolean("available"));
    assertEquals("biometrics unavailable", error("storeWrapKey", STORE_OPTIONS));
    box("AAAA.AAAA");
    assertEquals("biometrics unavailable", error("loadWrapKey", "{}"));
  }

  @Test
  public void loadWrapKeyRejectsMissingOrCorruptEnrolment() throws Exception {
    assertEquals("not enrolled", error("loadWrapKey", "{}"));
    box("AAAA.AAAA");
    // The box is well-formed but no key exists, so this counts as not enrolled rather than
    // corrupt.
    assertEquals("not enrolled", error("loadWrapKey", "{}"));
    box("AAAA");
    assertEquals("corrupt enrollment", error("loadWrapKey", "{}"));
    box("AAAAA.AAAA");
    assertEquals("corrupt enrollment", error("loadWrapKey", "{}"));
  }

  @Test
  public void promptErrorRejectsWithItsMessageAndCode() throws Exception {
    assertNull(call("storeWrapKey", STORE_OPTIONS));
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(13, "Use password");
    JSONObject error = answer().getJSONObject("error");
    assertEquals("Use password", error.getString("message"));
    // The platform's integer error code comes back as the string "13".
    assertEquals("13", error.getString("code"));
    assertFalse(enrolled());
  }

  @Test
  public void secondPromptWhileOneIsOpenIsRejected() throws Exception {
    enrol();
    // This prompt stays open and is never finished. Both later calls are refused while it is open,
    // and the enrolment is left intact.
    assertNull(call("loadWrapKey", "{}"));
    assertEquals("biometric prompt already open", error("loadWrapKey", "{}"));
    assertEquals("biometric prompt already open", error("storeWrapKey", STORE_OPTIONS));
    assertTrue(enrolled());
  }

  @Test
  public void newBiometricWipesEnrolment() throws Exception {
    enrol();
    AndroidKeyStoreStub.enrollNewBiometric();
    assertEquals("biometrics changed; enroll again", error("loadWrapKey", "{}"));
    assertFalse(enrolled());
  }

  private void strongBiometrics(boolean strong) {
    ShadowBiometricManager manager = Shadow.extract(RuntimeEnvironment.getApplication()
        .getSystemService(android.hardware.biometrics.BiometricManager.class));
    manager.setCanAuthenticate(strong);
    manager.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
  }

  private void enrol() throws Exception {
    call("storeWrapKey", STORE_OPTIONS);
    SensorBiometricPrompt.touchWithEnrolledFinger();
    assertTrue(answer().getBoolean("success"));
  }

  private boolean enrolled() throws Exception {
    return call("isEnrolled", "{}").getJSONObject("data").getBoolean("enrolled");
  }

  private SharedPreferences prefs() {
    // The file name and the "wrap_key_box" key must match the ones the plug-in uses.
    return activity.getSharedPreferences("talsalin_biometric_v1", Context.MODE_PRIVATE);
  }

  private String box() {
    // Returns "" when no box is stored.
    return prefs().getString("wrap_key_box", "");
  }

  private void box(String box) {
    // commit() writes synchronously, so the next bridge call already sees the new box.
    prefs().edit().putString("wrap_key_box", box).commit();
  }

  private String error(String method, String options) throws Exception {
    return call(method, options).getJSONObject("error").getString("message");
  }

  /** Posts a call as the page does; returns the bridge's answer, or null while it is pending. */
  private JSONObject call(String method, String options) throws Exception {
    MessageHandler page =
        (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    // The pre-increment gives each message a callbackId one higher than the last.
    page.postMessage("{\"callbackId\":\"" + ++calls + "\",\"pluginId\":\"TalsalinBiometric\","
        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return answer();
  }

  private JSONObject answer() throws Exception {
    // Each round waits until the bridge's thread has run everything queued before a marker task,
    // then drains the main looper. Several rounds let work that passes between the two threads
    // settle.
    for (int i = 0; i < 3; i++) {
      CountDownLatch drained = new CountDownLatch(1);
      bridge.execute(drained::countDown);
      assertTrue(drained.await(5, TimeUnit.SECONDS));
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Null if the bridge has not yet evaluated any script.
    String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    if (js == null) return null;
    // Strips the window.Capacitor.fromNative(...) wrapper to leave the JSON reply.
    JSONObject answer = new JSONObject(js.replaceAll("^window\\.Capacitor\\.fromNative\\((.*)\\)$", "$1"));
    // While a call is pending, the last script may still be the reply to an earlier call, so a
    // reply with a different id is treated as no answer.
    return answer.getString("callbackId").equals(String.valueOf(calls)) ? answer : null;
  }
}
