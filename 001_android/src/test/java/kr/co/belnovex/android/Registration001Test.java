package kr.co.belnovex.android;

/** Jobs 2, 3 and 15 through 001's GCMDeviceRegistration, SPUtility and GCMConstants. */
public class Registration001Test extends RegistrationTest {
}
