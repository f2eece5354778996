/*
 * Pins the frame rules to values worked out by hand. OneOrder builds frames as the screens do,
 * BaseUtil and DataUtil convert between text, hex and bytes, and the results are compared with
 * fixed strings or checked by round trips. The tests share no state.
 */
package com.example.tophome_android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.tophome_android.bean.DeviceBean;
import com.example.tophome_android.bean.OneOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The frame rules every job rests on, through OneOrder as the screens build frames. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

	/**
	 * Reading the first expected frame: FF55, then the length 13 = 0x000D written low byte first
	 * as 0D00, then the target, the source, command 04, no content, and the check byte.
	 */
	@Test
	public void frameCarriesByteLengthLowByteFirstAndSumCheck() {
		// 6+6+1 bytes; sum 0x763 -> check 63
		assertEquals("FF550D00FFFFFFFFFFFF11223344556604" + "63",
				new OneOrder("FFFFFFFFFFFF", "112233445566", "04", "").getFullOrder());
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < 300; i++) {
			content.append("01");
		}
		String frame = new OneOrder("FFFFFFFFFFFF", "112233445566", "04", content.toString()).getFullOrder();
		// 313 bytes = 0x0139, low byte first; parsers compare it with characters 4-8
		assertEquals("3901", frame.substring(4, 8));
		// getLengthAndChenc takes the two addresses in the other order from OneOrder. Its length
		// field and check byte must still equal those getFullOrder wrote, since neither the length
		// nor the byte sum depends on that order.
		String[] lc = BaseUtil.getLengthAndChenc("112233445566", "FFFFFFFFFFFF", "04", content.toString(), true);
		assertEquals(frame.substring(4, 8), lc[0]);
		assertEquals(frame.substring(frame.length() - 2), lc[1]);
	}

	@Test
	public void hexFrameRoundTripsThroughBytesInEitherCase() {
		byte[] bytes = DataUtil.SendHexData("ff55a0E4");
		// Mixed-case hex is accepted, one byte for each two characters.
		assertArrayEquals(new byte[] { (byte) 0xFF, 0x55, (byte) 0xA0, (byte) 0xE4 }, bytes);
		// byte2HexStr separates bytes with spaces; stripping them and upper-casing leaves only the
		// digits to compare.
		assertEquals("FF55A0E4", BaseUtil.byte2HexStr(bytes).replace(" ", "").toUpperCase());
		try {
			// Text that is not hex must throw NumberFormatException instead of yielding bytes; the
			// catch below is the passing case.
			DataUtil.SendHexData("00" + "null");
			throw new AssertionError("non-hex accepted");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void textGoesAsHexOfUtf8() {
		// Each of the three characters is three UTF-8 bytes, giving 18 hex digits, and hexStr2Str
		// also reads lowercase.
		assertEquals("E5AEA2E58E85E781AF", BaseUtil.str2HexStr("客厅灯"));
		assertEquals("客厅灯", BaseUtil.hexStr2Str("e5aea2e58e85e781af"));
		assertEquals("", BaseUtil.str2HexStr(""));
	}

	@Test
	public void deviceTimeIsTwelveCharactersAndReadsBack() {
		// selectTimeToStr pads the one-digit hour and minute, so 8:5 becomes 0805 and the result
		// has twelve digits, which as text hex is 24 characters.
		String device = BaseUtil.selectTimeToStr("2026-12-16  8:5");
		assertEquals("202612160805", device);
		assertEquals(24, BaseUtil.str2HexStr(device).length());
		String shown = BaseUtil.getTime3(device);
		// getTime3 shows the time as HH:mm after a space and uses dashes in the date part, and
		// selectTimeToStr reads that form back to the same twelve digits.
		assertEquals("08:05", shown.split(" ")[1]);
		assertTrue(shown.contains("-"));
		assertEquals(device, BaseUtil.selectTimeToStr(shown));
	}

	@Test
	public void weekMaskPutsMondayInBitZero() {
		// TimeSettingActivity: week_one sets repeatTime[7], week_seven sets repeatTime[1]
		String[] repeat = { "0", "1", "0", "0", "0", "0", "0", "1" };
		// Indices 1 and 7 are set, so the bit string is 01000001 = 0x41. Index 0 is the high bit,
		// and index 7, Monday, is bit 0.
		assertEquals("41", BaseUtil.b2h(BaseUtil.arraytostr(repeat)));
		String[] back = BaseUtil.strtoarray(BaseUtil.strto2str("41"));
		assertArrayEquals(repeat, back);
		// strto2str pads the bits to eight places, timetostr pads to four hex digits, and
		// onecodeString pads to two.
		assertEquals("00000001", BaseUtil.strto2str("01"));
		assertEquals("0e10", BaseUtil.timetostr("e10"));
		assertEquals("0a", BaseUtil.onecodeString("a"));
	}

	@Test
	public void selectedDevicesSurviveTheirStringForm() throws Exception {
		DeviceBean bean = new DeviceBean();
		bean.setMac("AABBCCDDEEFF");
		bean.setPortCount(2);
		bean.setOpen2(true);
		List<DeviceBean> list = new ArrayList<DeviceBean>();
		list.add(bean);
		// Turning the list into a string and back keeps the MAC, the port count and the open2
		// flag.
		List<DeviceBean> back = BaseUtil.String2SceneList(BaseUtil.SceneList2String(list));
		assertEquals("AABBCCDDEEFF", back.get(0).getMac());
		assertEquals(2, back.get(0).getPortCount());
		assertTrue(back.get(0).isOpen2());
	}
}
