package com.norrotra.api.cloud.external.egnyte;

import com.norrotra.api.cloud.utils.CloudProviderType;
import com.norrotra.api.cloud.utils.ResponseParserUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helpers for turning Egnyte paths and timestamps into the forms the rest of the connector uses.
 */
public class EgnyteUtils {

	public static long getLastModifiedAtInSecs(String modifiedTime) {

		long modifiedAtInSecs = ResponseParserUtils.parseDateToSecs(CloudProviderType.EGNYTE.toOrdinal(), modifiedTime);
		return modifiedAtInSecs;

	}


	/**
	 * Encodes each '/'-separated segment on its own so the slashes stay literal; null or empty
	 * input is returned unchanged. Example: "a b/c+d" becomes "a%20b/c%2Bd".
	 */
	public static String encodePath(String folderPath)throws Exception
	{
		if((folderPath == null) || (folderPath.isEmpty() == true)){
			return folderPath;
		}

		String[] parts = folderPath.split("/");
		// A path of slashes alone, such as the root "/", has no segment to encode.
		if (parts.length == 0) {
			return folderPath;
		}
		StringBuilder strBuilder = new StringBuilder();

		for (String part : parts) {
			String partCopy = part;

			// Protect literal '+' so it survives URL encoding, where spaces also become '+'
			if (part.indexOf("+") != -1) {
				partCopy = part.replaceAll("\\+", "POSITIVE_SIGN_EXISTS");
			}

			try {
				partCopy = URLEncoder.encode(partCopy, "UTF-8");
				// URLEncoder turns spaces into '+'; turning them back to spaces lets escape()
				// write them as %20, and must run before the placeholder is restored so real '+'
				// signs are not changed.
				partCopy = partCopy.replaceAll("\\+", " ");
				partCopy = partCopy.replaceAll("POSITIVE_SIGN_EXISTS", "+");
			} catch (UnsupportedEncodingException ueex) {}

			// Runs after URL encoding, so the '+' restored above becomes %2B rather than staying
			// literal.
			partCopy = escape(partCopy);

			strBuilder.append(partCopy);
			strBuilder.append("/");
		}

		String encodedPath = strBuilder.toString();
		// Drops the '/' appended after the last segment; the builder always has at least one,
		// since the path has a segment.
		encodedPath = encodedPath.substring(0, encodedPath.length() - 1);
		return encodedPath;
	}

	private static String escape(String strToEscape)
	{
		if((strToEscape == null) || (strToEscape.isEmpty() == true)){
			return strToEscape;
		}

		String path = strToEscape;

		path = path.replace(" ", "%20");
		path = path.replace("$", "%24");
		path = path.replace("&", "%26");
		path = path.replace("#", "%23");
		path = path.replace("@", "%40");
		path = path.replace("=", "%3D");
		path = path.replace("[", "%5B");
		path = path.replace("]", "%5D");
		path = path.replace("{", "%7B");
		path = path.replace("}", "%7D");
		path = path.replace("+", "%2B");
		path = path.replace("^", "%5E");
		path = path.replace("|", "%7C");
		path = path.replace("~", "%7E");

		return path;
	}

}
