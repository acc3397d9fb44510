/*
 * Exercises the MoeBiometrics module through store, retrieve, availability and settings calls,
 * starting each test from cleared data. A retrieve that shows a prompt waits until a "biometric"
 * host step gives the user's answer. Each outcome is reported as a status such as OK, CANCEL,
 * TOO_MANY_ATTEMPTS, FAILED or BIOMETRIC_CHANGED.
 */
package com.quaranix.oma;

import static org.junit.Assert.assertEquals;

import example.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BiometricModuleTest {
  private AppHost host;

  @Before
  public void start() throws Exception {
    host = new AppHost();
    host.step("MoeBiometrics.clearData()");
  }

  /**
   * Cuts the newest log line at its last " (" so the trailing suffix drops out. A line without
   * that marker makes substring throw.
   */
  private String last() {
    String line = host.log.get(host.log.size() - 1);
    return line.substring(0, line.lastIndexOf(" ("));
  }

  /**
   * Stores a token and checks that storing resolves true, then starts a retrieve and answers its
   * prompt.
   */
  private void storeThenRetrieve(String answer) throws Exception {
    host.step("MoeBiometrics.storeData(\"my-token\")");
    assertEquals("resolve MoeBiometrics.storeData true", last());
    host.step("MoeBiometrics.retrieveData()");
    host.step("biometric " + answer);
  }

  @Test
  public void storedValueComesBackAfterPromptSucceeds() throws Exception {
    storeThenRetrieve("succeed");
    assertEquals("resolve MoeBiometrics.retrieveData {token=my-token, status=OK}", last());
  }

  /**
   * After a cancel the token is still stored: the next retrieve prompts again and reports lockout
   * rather than FAILED.
   */
  @Test
  public void cancelAndLockoutAreReported() throws Exception {
    storeThenRetrieve("cancel");
    assertEquals("resolve MoeBiometrics.retrieveData {token=null, status=CANCEL}", last());
    host.step("MoeBiometrics.retrieveData()");
    host.step("biometric lockout");
    assertEquals("resolve MoeBiometrics.retrieveData {token=null, status=TOO_MANY_ATTEMPTS}", last());
  }

  /**
   * With nothing stored, retrieval fails at once and needs no biometric step.
   */
  @Test
  public void nothingStoredFailsWithoutPrompt() throws Exception {
    host.step("MoeBiometrics.retrieveData()");
    assertEquals("resolve MoeBiometrics.retrieveData {token=null, status=FAILED}", last());
  }

  @Test
  public void withoutActivityRetrievalFails() throws Exception {
    host.step("MoeBiometrics.storeData(\"my-token\")");
    // onHostDestroy clears React's current activity, so no prompt can be shown and retrieval
    // fails.
    host.reactContext.onHostDestroy();
    host.step("MoeBiometrics.retrieveData()");
    assertEquals("resolve MoeBiometrics.retrieveData {token=null, status=FAILED}", last());
  }

  /**
   * A new enrolment is reported once as BIOMETRIC_CHANGED; the next retrieve fails, showing that
   * the stored data went with the key.
   */
  @Test
  public void newEnrolmentWipesKeyAndData() throws Exception {
    host.step("MoeBiometrics.storeData(\"my-token\")");
    host.step("install new-fingerprint");
    host.step("MoeBiometrics.retrieveData()");
    assertEquals("resolve MoeBiometrics.retrieveData {token=null, status=BIOMETRIC_CHANGED}", last());
    host.step("MoeBiometrics.retrieveData()");
    assertEquals("resolve MoeBiometrics.retrieveData {token=null, status=FAILED}", last());
  }

  @Test
  public void availabilityFollowsTheDevice() throws Exception {
    // The first answer reflects the default device; "install no-biometrics" turns both hardware
    // and enrolment false.
    host.step("MoeBiometrics.isBiometricsAvailable()");
    assertEquals("resolve MoeBiometrics.isBiometricsAvailable {hardwareAvailable=true, biometricsEnrolled=true, updateRequired=false}", last());
    host.step("install no-biometrics");
    host.step("MoeBiometrics.isBiometricsAvailable()");
    assertEquals("resolve MoeBiometrics.isBiometricsAvailable {hardwareAvailable=false, biometricsEnrolled=false, updateRequired=false}", last());
  }

  /**
   * The host has no biometric settings screen, so the module opens the security settings action
   * with no data, flags or extras.
   */
  @Test
  public void openSettingsFallsBackToSecuritySettings() throws Exception {
    host.step("MoeBiometrics.openSettings()");
    assertEquals("activity android.settings.SECURITY_SETTINGS null flags=0x0 extras={}", host.log.get(host.log.size() - 1));
  }
}
