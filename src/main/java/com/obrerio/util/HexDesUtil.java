package com.obrerio.util;

import java.io.File;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES decryption of hex encoded values, lenient number / column index parsing, and the checks and
 * escapes that the servlets apply to the file names and values of a request.
 */
public final class HexDesUtil {
    /**
     * Decrypts a hex string with DES. A null value, a null or blank key, or any decryption failure
     * gives null.
     */
    public static String decryptDes(String value, String key) {
        if (value != null && key != null && key.trim().length() != 0) {
            // Short keys are padded with spaces and long ones cut, so the key is always 8
            // characters: "ab" becomes "ab" followed by six spaces.
            if (key.length() < 8) {
                key = key + "       ";
            }

            if (key.length() > 8) {
                key = key.substring(0, 8);
            }

            try {
                SecretKeySpec k = new SecretKeySpec(key.getBytes(), "DES");
                Cipher cs = Cipher.getInstance("DES");
                byte[] b = HexDesUtil.hexToBytes(value);
                cs.init(Cipher.DECRYPT_MODE, k);
                byte[] result = cs.doFinal(b);

                return new String(result);
            } catch (Exception e) {
                e.printStackTrace();

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Each pair of digits makes one byte, high digit first: "4F" gives 4*16+15 = 79. Digits are
     * matched against the upper-case table below.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];

        for (int i = 0; i < (hex.length() / 2); i++) {
            char c1 = hex.charAt(i * 2);
            char c2 = hex.charAt((i * 2) + 1);
            byte v1;
            byte v2;

            for (v1 = 0; (v1 < hexDigits.length) && (c1 != hexDigits[v1]);
                    v1++) {
                ;
            }

            for (v2 = 0; (v2 < hexDigits.length) && (c2 != hexDigits[v2]);
                    v2++) {
                ;
            }

            bytes[i] = (byte) ((v1 << 4) + v2);
        }

        return bytes;
    }

    private static char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
            'D', 'E', 'F'
        };
    
    public static Integer parseInteger(String str) {
		if (str == null) {
			return new Integer(0);
		}
		
		try {
			// Commas are dropped before parsing, so "1,000" gives 1000.
			str = str.replaceAll(",", "");
			return Integer.valueOf(str);
		} catch (Exception e) {
			// Text with a fraction is truncated through float: "1,000.75" gives 1000. Anything
			// unparseable gives 0.
			try {
				//support "1,000.00"
				return new Integer(Float.valueOf(str).intValue()); 
			} catch (Exception e1) {
				return new Integer(0);
			}
		}
	}
	
	/**
	 * index is 1 based.
	 * Converts the retrieved string value to an int. If unable to do that,
	 * then converts from a A,B,C,...Z, etc. column name to an int.
	 */
	public static int spreadsheetColumnIndex(String columnName) {
		if (columnName == null) {
			columnName = "";
		}
		
		columnName = columnName.trim();
		if (columnName.length() == 0) {
			return 0;
		}
		
		// A number is used as it stands. "0" and text that parses to 0 go on to the letter rules.
		int index = HexDesUtil.parseInteger(columnName).intValue();
		if (index != 0) {
			return index;
		}

		columnName = columnName.toUpperCase();
		char first = columnName.charAt(0);
		if (first < 'A' || first > 'Z') {
			return 0;
		}
		
		if (columnName.length() == 1) {
			return first - 'A' + 1;
		}
		
		char second = columnName.charAt(1);
		if (second < 'A' || second > 'Z') {
			return 0;
		}
		
		if (columnName.length() == 2) {
			// "AB" gives 1*26+2 = 28.
			return (first - 'A' + 1) * 26 + (second - 'A' + 1);
		}
		
		char third = columnName.charAt(2);
		if (third < 'A' || third > 'Z') {
			return 0;
		}
		
		if (columnName.length() == 3) {
			// "AAA" gives 26*26+26+1 = 703. Names of four or more letters give 0.
			return (first - 'A' + 1) * 26 * 26 + (second - 'A' + 1) * 26 + (third - 'A' + 1);
		}
		
		return 0;
	}

	/**
	 * Answers the file name a request gives, once it is seen to lie inside the base folder or the
	 * request's own folder (empty when it has none). A name without a separator is taken in the
	 * base folder, any other as it stands, as the workers open and save them.
	 */
	public static String inFolder(String name, String folder, String base) throws IOException {
		// The base is joined as plain text, so it needs its trailing separator.
		String path = new File(name.indexOf("/") == -1 && name.indexOf("\\") == -1 ? base + name : name).getCanonicalPath();
		// The separator is appended so that a sibling such as "/data2" does not pass as inside
		// "/data". An empty folder leaves only the base check.
		if (!path.startsWith(new File(base).getCanonicalPath() + File.separator)
				&& (folder.length() == 0 || !path.startsWith(new File(folder).getCanonicalPath() + File.separator))) {
			throw new IOException("File outside its folder: " + name);
		}
		// The name is returned as given, not as its canonical path.
		return name;
	}

	/**
	 * Escapes the characters that XML markup gives a meaning to; null stays null.
	 */
	public static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// "&" goes first so the entities added after it are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
