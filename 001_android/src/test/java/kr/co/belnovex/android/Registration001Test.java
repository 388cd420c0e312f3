package kr.co.belnovex.android;

/** Registration and push receipt through 001's GCMDeviceRegistration, SPUtility and GCMConstants. */
public class Registration001Test extends RegistrationTest {
}
