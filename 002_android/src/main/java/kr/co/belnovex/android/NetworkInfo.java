/*
 * Answers connectivity questions from ConnectivityManager's active network and formats the current
 * time. The Wi-Fi and mobile checks each need the active network to be of that type and both
 * available and connected, and isConnectedNetwork is true when either holds. The two boolean
 * fields only remember each method's last result.
 */
package kr.co.belnovex.android;

import android.content.Context;
import android.net.ConnectivityManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NetworkInfo {

	private Context context;

	public NetworkInfo(Context context) {
		super();
		this.context = context;
	}

	private boolean isConnectedWIFI = false;

	private boolean isConnectedMobile = false;

	/**
	 * WI-FI 망 연결 확인을 위한 메서드.
	 */
	protected boolean isConnectedWIFI() {
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null active network gives false, and so does any type other than Wi-Fi, here and
		// likewise for non-mobile types in isConnectedMobile.
		if (cm.getActiveNetworkInfo() != null) {
			if (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
				if (cm.getActiveNetworkInfo().isAvailable()
						&& cm.getActiveNetworkInfo().isConnected()) {
					isConnectedWIFI = true;
				} else {
					isConnectedWIFI = false;
				}
			} else {
				isConnectedWIFI = false;
			}
		} else {
			isConnectedWIFI = false;
		}

		return isConnectedWIFI;
	}

	/**
	 * Mobile망 연결 확인 메서드.
	 */
	protected boolean isConnectedMobile() {
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm.getActiveNetworkInfo() != null) {
			if (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
				if (cm.getActiveNetworkInfo().isAvailable()
						&& cm.getActiveNetworkInfo().isConnected()) {
					isConnectedMobile = true;
				} else {
					isConnectedMobile = false;
				}

			} else {
				isConnectedMobile = false;
			}
		} else {
			isConnectedMobile = false;
		}

		return isConnectedMobile;
	}

	/**
	 * 네트워크 연결 확인 메서드.
	 */
	protected boolean isConnectedNetwork() {
		// Short-circuit: the mobile check runs only when Wi-Fi is not connected.
		if (isConnectedWIFI() || isConnectedMobile()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 현재 시간을 구해서 전달한다.
	 */
	protected String getNowDateString(String _format) {
		// Locale.KOREA decides month and day names in the output; a malformed pattern makes the
		// SimpleDateFormat constructor throw IllegalArgumentException.
		SimpleDateFormat formatter = new SimpleDateFormat(_format, Locale.KOREA);
		return formatter.format(new Date());
	}
	
}
