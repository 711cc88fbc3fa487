/*
 * Writes log lines to standard output, to one timestamped file, or nowhere, depending on a static
 * Type chosen through SetType. d, e and i prefix the message with a timestamp and the calling
 * class, method and line, and on LINUX_CONSOLE they wrap it in ANSI color codes. nf writes the
 * text as given. logRequest, logResponse and logStackTrace format HTTP exchanges and exceptions
 * into one block and pass it to nf. Every path except f ends in dump, which picks the destination.
 */
package com.vallelia.jcs.iam.keystone.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.http.Header;

public class Log {
	private static Type type = Type.CONSOLE;
	/**
	 * Computed once at class load, so all FILE output of one run appends to the same file.
	 */
	static String fileName = "KeystoneTest_" + getDateString(new Date()) + ".log";

	public static void SetType(Type type) {
		Log.type = type;
	}
	
	private static String getDateString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd_HHmmss.SSS").format(date);
	}

	/**
	 * Matches case-insensitively on a full name or its first letter; an unknown name returns false
	 * and keeps the current type.
	 */
	public static boolean SetType(String type) {
		if (type.equalsIgnoreCase("console") || type.equalsIgnoreCase("c")) {
			Log.type = Type.CONSOLE;
		} else if (type.equalsIgnoreCase("linux_console") || type.equalsIgnoreCase("l")) {
			Log.type = Type.LINUX_CONSOLE;
		} else if (type.equalsIgnoreCase("file") || type.equalsIgnoreCase("f")) {
			Log.type = Type.FILE;
		} else if (type.equalsIgnoreCase("none") || type.equalsIgnoreCase("n")) {
			Log.type = Type.NONE;
		} else {
			return false;
		}
		return true;
	}

	private static void dump(String logMessage) {
		File file;
		switch (type) {
		case CONSOLE:
		case LINUX_CONSOLE:
			System.out.print(logMessage);
			break;
		case FILE:
			file = new File(fileName);
			// The file is created first because appending with APPEND alone fails when the file
			// does not exist.
			if (!file.exists()) {
				try {
					if (!file.createNewFile())
						System.out.println("Cannot create file:" + file);
				} catch (IOException e) {
					System.out.println("Cannot create file:" + file);
					e.printStackTrace();
				}
			}
			try {
				// Each message opens and closes the file, and its bytes use the platform default
				// charset.
				Files.write(Paths.get(fileName), logMessage.getBytes(), StandardOpenOption.APPEND);
			} catch (IOException e) {
				System.out.println("UNHANDLED LOGGING : FILE");
			}
			break;
		// NONE lands here and the message is dropped.
		default:
			break;
		}
	}

	public static void d(String message) {
		// Index 0 is this method itself, so index 1 is the code that called d.
		StackTraceElement caller = new Exception().getStackTrace()[1];

		StringBuilder sb = new StringBuilder();

		// White foreground; the reset code after the message restores the terminal colors.
		if (type == Type.LINUX_CONSOLE)
			sb.append("\033[37m");
		sb.append("[" + getDateString(new Date())+ "]" + ":");
		sb.append(caller.getClassName() + "/" + caller.getMethodName() + ":" + caller.getLineNumber());
		sb.append(" " + message);
		if (type == Type.LINUX_CONSOLE)
			sb.append("\033[0m");
		sb.append("\n");

		dump(sb.toString());
	}

	public static void e(String message) {
		StackTraceElement caller = new Exception().getStackTrace()[1];

		StringBuilder sb = new StringBuilder();

		// A red background with yellow text marks errors.
		if (type == Type.LINUX_CONSOLE)
			sb.append("\033[41m");
		if (type == Type.LINUX_CONSOLE)
			sb.append("\033[33m");
		sb.append("[" + getDateString(new Date())+ "]" + ":");
		sb.append(caller.getClassName() + "/" + caller.getMethodName() + ":" + caller.getLineNumber());
		sb.append(" " + message);
		if (type == Type.LINUX_CONSOLE)
			sb.append("\033[0m");
		sb.append("\n");

		dump(sb.toString());
	}

	public static void i(String message) {
		StackTraceElement caller = new Exception().getStackTrace()[1];

		StringBuilder sb = new StringBuilder();

		// A cyan background with black text marks info lines.
		if (type == Type.LINUX_CONSOLE)
			sb.append("\033[46m");
		if (type == Type.LINUX_CONSOLE)
			sb.append("\033[30m");
		sb.append("[" + getDateString(new Date())+ "]" + ":");
		sb.append(caller.getClassName() + "/" + caller.getMethodName() + ":" + caller.getLineNumber());
		sb.append(" " + message);
		if (type == Type.LINUX_CONSOLE)
			sb.append("\033[0m");
		sb.append("\n");

		dump(sb.toString());
	}

	/**
	 * No timestamp or caller, unlike d, e and i.
	 */
	public static void nf(String message) {
		StringBuilder sb = new StringBuilder();
		sb.append(message);
		sb.append("\n");
		dump(sb.toString());
	}

	/**
	 * Always prints to standard output whatever the type, even NONE.
	 */
	public static void f(String message) {
		StringBuilder sb = new StringBuilder();
		sb.append(message);
		sb.append("\n");
		System.out.print(sb.toString());
	}

	public static void logRequest(String url, MultivaluedMap<String, String> queryParams, Map<String, String> header,
			String reqBody, String reqType) {
		// Returns before building the string, since dump would drop it anyway.
		if (type == Type.NONE)
			return;
		StringBuilder sb = new StringBuilder();

		sb.append("[" + getDateString(new Date())+ "]" + ":\n");
		sb.append("Url:" + url + " RequestType:" + reqType + "\n");
		sb.append("    QueryParams:" + "\n");

		if (queryParams != null) {
			Iterator<String> it = queryParams.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();

				List<String> listValues = queryParams.get(key);

				// A parameter with several values gets one line per value.
				for (String value : listValues) {
					sb.append("        " + key + ":" + value + "\n");
				}
			}
		}

		sb.append("    HeaderParams:" + "\n");

		if (header != null) {
			Iterator<String> it = header.keySet().iterator();

			while (it.hasNext()) {
				String key = it.next();

				sb.append("        " + key + ":" + header.get(key) + "\n");
			}
		}
		if (reqBody != null) {
			sb.append("    Body:" + reqBody + "\n");
		}

		nf(sb.toString());
	}

	public static void logResponse(Header[] headers, String responseBody, int responseCode) {
		if (type == Type.NONE)
			return;
		StringBuilder sb = new StringBuilder();

		if (headers != null) {
			sb.append("    Headers:" + "\n");
			for (Header h : headers) {
				sb.append("        " + h.getName() + ":" + h.getValue() + "\n");
			}
		}
		// Headers are listed only when given. The body has no trailing newline of its own; nf adds
		// it.
		nf("[" + getDateString(new Date())+ "]" + " Response:" + "\n" + "    Status:" + responseCode + "\n" + sb.toString()
				+ "    Body:" + responseBody);
	}

	/**
	 * Each frame goes out as its own nf line, numbered from 0 at the frame where the exception was
	 * created.
	 */
	public static void logStackTrace(Exception e) {
		nf("EXCEPTION:" + e.getMessage());
		StackTraceElement[] elem = e.getStackTrace();
		for (int i = 0; i < elem.length; i++)
			nf("[" + i + "]" + elem[i].getFileName() + ":" + elem[i].getLineNumber() + ":" + elem[i].getClassName());

	}
}
