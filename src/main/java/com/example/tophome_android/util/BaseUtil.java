/*
 * Static helpers for the hex-string frames the app exchanges with devices: hex, byte and text
 * conversions, frame length and checksum, time strings, bit strings for masks, and Base64 Java
 * serialization of device lists. Hex output is uppercase pairs of digits. Helpers that parse throw
 * runtime exceptions on malformed input rather than returning a fallback.
 */
package com.example.tophome_android.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.example.tophome_android.bean.DeviceBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 帧、时间、周掩码等的转换工具 */
public class BaseUtil {

	/** 手机MAC(带冒号)，取不到时用系统的默认值 */
	public static String getMac(Context context) {
		String mac = null;
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				mac = info.getMacAddress();
			}
		}
		// A missing MAC, or one without 12 hex digits, falls back to 02:00:00:00:00:00, the value
		// newer Android versions report in place of the real MAC.
		if (mac == null || mac.replace(":", "").length() != 12) {
			mac = "02:00:00:00:00:00";
		}
		return mac.toUpperCase(Locale.US);
	}

	/**
	 * 长度与校验：长度为a+b+cmd+content的字节数(4位hex，低字节在前)，校验为这些字节之和的低字节(2位hex)
	 */
	public static String[] getLengthAndChenc(String a, String b, String cmd, String content, boolean upper) {
		String body = a + b + cmd + content;
		// Counts bytes at two hex digits each; an odd trailing digit is neither counted nor
		// summed.
		int len = body.length() / 2;
		int sum = 0;
		for (int i = 0; i + 1 < body.length(); i += 2) {
			sum += Integer.parseInt(body.substring(i, i + 2), 16);
		}
		// Example: parts totalling 300 bytes (0x012C) give "2C01", and a byte sum of 0x1A3 gives
		// check "A3". Lengths above 65535 keep only their low 16 bits.
		String length = String.format("%02X%02X", len & 0xFF, (len >> 8) & 0xFF);
		String check = String.format("%02X", sum & 0xFF);
		if (!upper) {
			return new String[] { length.toLowerCase(Locale.US), check.toLowerCase(Locale.US) };
		}
		return new String[] { length, check };
	}

	/** 字节转hex，字节之间以空格分隔 */
	public static String byte2HexStr(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			// & 0xFF maps signed bytes to 0..255, so -1 prints FF rather than FFFFFFFF.
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	/** 文本转其UTF-8字节的hex */
	public static String str2HexStr(String str) {
		StringBuilder sb = new StringBuilder();
		// Non-ASCII characters expand to several bytes ("é" gives C3A9), so lengths derived from
		// this hex count bytes, not characters.
		for (byte b : str.getBytes(StandardCharsets.UTF_8)) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/** UTF-8字节的hex转文本 */
	public static String hexStr2Str(String hexStr) {
		// SendHexData drops an odd trailing digit, and invalid UTF-8 becomes replacement
		// characters.
		return new String(DataUtil.SendHexData(hexStr), StandardCharsets.UTF_8);
	}

	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}

	/** 对时内容：yyyyMMddHHmmss */
	public static String getSendTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	/** 选择器文本"yyyy-MM-dd  H:m"(或getTime3的结果)转设备时间：12个字符yyyyMMddHHmm */
	public static String selectTimeToStr(String time) {
		// Splits on runs of non-digits, so getTime3's output parses the same way. Each of the five
		// numbers is zero-padded (year to 4 digits, the rest to 2), so month 5 and minute 7 become
		// 05 and 07. Fewer than five numbers throws.
		String[] f = time.trim().split("[^0-9]+");
		return String.format(Locale.US, "%04d%02d%02d%02d%02d", Integer.parseInt(f[0]),
				Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]));
	}

	/** 设备时间yyyyMMddHHmm转显示文本"yyyy-MM-dd HH:mm" */
	public static String getTime3(String time) {
		// Needs at least 12 characters; anything beyond, such as seconds, is ignored.
		return time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8) + " "
				+ time.substring(8, 10) + ":" + time.substring(10, 12);
	}

	/** 8位二进制串转2位hex */
	public static String b2h(String binary) {
		// Example: "10000001" gives "81". Input longer than 8 bits yields more than two hex
		// digits.
		return String.format("%02X", Integer.parseInt(binary, 2));
	}

	/** 2位hex转8位二进制串 */
	public static String strto2str(String hex) {
		// Left-pads to 8 bits, so "05" gives "00000101"; values above FF give longer strings.
		String bits = Integer.toBinaryString(Integer.parseInt(hex, 16));
		while (bits.length() < 8) {
			bits = "0" + bits;
		}
		return bits;
	}

	/**
	 * One single-character string per char; arraytostr joins them back.
	 */
	public static String[] strtoarray(String str) {
		String[] array = new String[str.length()];
		for (int i = 0; i < str.length(); i++) {
			array[i] = String.valueOf(str.charAt(i));
		}
		return array;
	}

	public static String arraytostr(String[] array) {
		StringBuilder sb = new StringBuilder();
		for (String s : array) {
			sb.append(s);
		}
		return sb.toString();
	}

	/** hex秒数补足2字节，如"e10"为"0e10" */
	public static String timetostr(String hex) {
		// Only pads; input longer than four digits comes back unchanged.
		while (hex.length() < 4) {
			hex = "0" + hex;
		}
		return hex;
	}

	/** 1位hex补足2位 */
	public static String onecodeString(String hex) {
		// Pads one-digit input only: empty input gives "0", and three digits pass through.
		return hex.length() < 2 ? "0" + hex : hex;
	}

	/**
	 * String2SceneList reads this back, so both depend on DeviceBean's serialized form staying
	 * compatible.
	 */
	public static String SceneList2String(List<DeviceBean> list) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(list);
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	@SuppressWarnings("unchecked")
	public static List<DeviceBean> String2SceneList(String str) throws IOException, ClassNotFoundException {
		// Malformed Base64 raises IllegalArgumentException and corrupt stream data IOException.
		// The cast is unchecked, so wrong element types only fail when the elements are used.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
		try {
			return (List<DeviceBean>) in.readObject();
		} finally {
			in.close();
		}
	}
}
