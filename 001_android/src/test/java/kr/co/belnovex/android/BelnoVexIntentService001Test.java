package kr.co.belnovex.android;

/** Job 14 through 001's BelnoVexIntentService. */
public class BelnoVexIntentService001Test extends BelnoVexIntentServiceTest {
}
