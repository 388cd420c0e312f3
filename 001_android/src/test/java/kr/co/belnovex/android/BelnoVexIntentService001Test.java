package kr.co.belnovex.android;

/** Push delivery through 001's BelnoVexIntentService. */
public class BelnoVexIntentService001Test extends BelnoVexIntentServiceTest {
}
