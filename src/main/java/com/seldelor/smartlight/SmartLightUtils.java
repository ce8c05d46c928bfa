/*
 * Stateless helpers for switch values, IPv4 int conversion, numeric string checks, and the
 * case-insensitive word-run matching that contact lookups by name depend on.
 */
package com.seldelor.smartlight;

import android.widget.Switch;

import java.net.InetAddress;
import java.util.List;

public class SmartLightUtils {
    /**
     * A checked switch gives "1" and an unchecked one gives "0".
     */
    public static String toStrSwitch(Switch val) {
        return val.isChecked()?"1":"0";
    }


    /**
     * Packs the address big-endian, each octet taken unsigned, so 192.168.1.1 gives 0xC0A80101.
     */
    public static int ipToInt(InetAddress ipAddr) {
        byte[] bytes = ipAddr.getAddress();
        int compacted = 0;
        for (int i = 0; i < bytes.length; i++) {
            compacted += (bytes[i] & 0xFF) << (8 * (4 - i - 1));
        }
        return compacted;
    }

    public static String toInetAddress(int ipAddress) {
//convert little endian to big endian:
        long l;
        if (ipAddress < 0)
            l = (long) (Math.pow(2, 32) + ipAddress);
        else
            l = ipAddress;
        String ipAddr = (l & 0xFF)+"."+
                ((l >> 8) & 0xFF)+"."+
                ((l >> 16) & 0xFF)+"."+
                (l >> 24);

        return ipAddr;
    }

    /**
     * Removes every non-digit before parsing, so "v12a3" gives 123 and "-5" gives 5. A string with
     * no digits throws NumberFormatException.
     */
    public static int getInt(String s) {
        return (Integer.parseInt(s.replaceAll("[\\D]", "")));
    }

    public static boolean isIp(String ip) {
        return (ip != null) && (ip.length() >= 7) && (!ip.equals("0.0.0.0"));
    }

    /**
     * True when Integer.valueOf accepts the string: an optional sign and digits within int range,
     * so "3000000000" gives false.
     */
    public static boolean isNumber(String str) {
        boolean ret;
        try {
            Integer val = Integer.valueOf(str);
            ret = val != null;
        } catch (NumberFormatException e) {
            ret = false;
        }
        return ret;
    }
    public static boolean isPhoneNumber(String str) {
        boolean ret;
        try {
            str.replaceFirst("\\+", "");
            Integer val = Integer.valueOf(str);
            ret = val != null;
        } catch (NumberFormatException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * True when the words of test, split on single spaces and lowercased, appear as consecutive
     * words in str. testcmpcnt counts how many test words are matched so far, and the inner loop
     * only locates testArr[testcmpcnt]. For "red green blue": "green blue" gives true; "red blue"
     * gives false because green breaks the run.
     */
    public static boolean containsWordIgnoreCase(String str, String test) {
        String[] targetArr = str.toLowerCase().split(" ");
        String[] testArr = test.toLowerCase().split(" ");
        int testcmpcnt = 0;
        for (String res : targetArr) {
            int testcnt = 0;
            for (String tst : testArr) {
                if (testcnt == testcmpcnt) {
                    if (res.equals(tst)) {
                        testcmpcnt++;
                        if (testcmpcnt == testArr.length) return true;
                        break;
                    } else {
                        // After a mismatch the same word is rechecked as the start of a new run,
                        // so "a a b" matches "a b".
                        testcmpcnt = res.equals(testArr[0]) ? 1 : 0;
                        break;
                    }
                } else {
                    testcnt++;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as any phrase in the list matches, checked in list order.
     */
    public static boolean containsWordArrayIgnoreCase(String str, List<String> test) {
        for (String res : test) {
            if (containsWordIgnoreCase(str, res)) return true;
        }
        return false;
    }
    /**
     * Returns the first matching phrase in list order, or "" when none match.
     */
    public static String containsWordArrayIgnoreCaseWithReslt(String str, List<String> test) {
        for (String s : test) {
            if (containsWordIgnoreCase(str, s)) return s;
        }
        return "";
    }
    /**
     * Plain substring replacement applied in list order, so a later entry sees the earlier
     * replacements, and matches are not limited to whole words.
     */
    public static String replaceWordArray(String str, List<String> test, String repwith) {
        String resStr = str;
        for (String res : test) {
            resStr = resStr.replace(res, repwith);
        }
        return resStr;
    }
}
