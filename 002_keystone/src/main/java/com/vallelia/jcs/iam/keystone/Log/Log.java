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
	static String fileName = "KeystoneTest_" + getDateString(new Date()) + ".log";
	
	public static void SetType(Type t) {
		type = t;
	}
	
	private static String getDateString(Date date) {
		String format = "yyyy-MM-dd_HHmmss.SSS";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}
	
	public static boolean SetType(String identifier) {
		if (identifier.equalsIgnoreCase("console") || identifier.equalsIgnoreCase("c")) {
			type = Type.CONSOLE;
			return true;
		} else if (identifier.equalsIgnoreCase("linux_console") || identifier.equalsIgnoreCase("l")) {
			type = Type.LINUX_CONSOLE;
			return true;
		} else if (identifier.equalsIgnoreCase("file") || identifier.equalsIgnoreCase("f")) {
			type = Type.FILE;
			return true;
		} else if (identifier.equalsIgnoreCase("none") || identifier.equalsIgnoreCase("n")) {
			type = Type.NONE;
			return true;
		}
		return false;
	}
	
	
	private static void dump(String toDump) {
		if (type == Type.CONSOLE || type == Type.LINUX_CONSOLE) {
			System.out.print(toDump);
		} else if (type == Type.FILE) {
			File f = new File(fileName);
			if (!f.exists()) {
				try {
					if (!f.createNewFile()) {
						System.out.println("Cannot create file:" + f);
					}
				} catch (IOException e) {
					System.out.println("Cannot create file:" + f);
					e.printStackTrace();
				}
			}
			try {
				Files.write(Paths.get(fileName), toDump.getBytes(), StandardOpenOption.APPEND);
			} catch (IOException e) {
				System.out.println("UNHANDLED LOGGING : FILE");
			}
		}
	}
	
	
	public static void d(String toLog) {
		StackTraceElement element =  new Exception().getStackTrace()[1];

		StringBuilder sb = new StringBuilder();
		
		if (type == Type.LINUX_CONSOLE) {
			//color escape sequence for white foreground
			sb.append((char) 0x1B + "[37m");
		}
		sb.append("[" + getDateString(new Date()) + "]" + ":");
		sb.append(element.getClassName() + "/" + element.getMethodName() + ":" + element.getLineNumber());
		sb.append(" " + toLog);
		if (type == Type.LINUX_CONSOLE) {
			sb.append((char) 0x1B + "[0m");
		}
		sb.append("\n");
		
		dump(sb.toString());
	}

	public static void e(String toLog) {
		StackTraceElement element =  new Exception().getStackTrace()[1];

		StringBuilder sb = new StringBuilder();

		if (type == Type.LINUX_CONSOLE) {
			//color escape sequence for red background
			sb.append((char) 0x1B + "[41m");
		}
		if (type == Type.LINUX_CONSOLE) {
			//color escape sequence for yellow foreground
			sb.append((char) 0x1B + "[33m");
		}
		sb.append("[" + getDateString(new Date()) + "]" + ":");
		sb.append(element.getClassName() + "/" + element.getMethodName() + ":" + element.getLineNumber());
		sb.append(" " + toLog);
		if (type == Type.LINUX_CONSOLE) {
			sb.append((char) 0x1B + "[0m");
		}
		sb.append("\n");
		
		dump(sb.toString());
	}

	public static void i(String toLog) {
		StackTraceElement element =  new Exception().getStackTrace()[1];

		StringBuilder sb = new StringBuilder();

		if (type == Type.LINUX_CONSOLE) {
			//color escape sequence for Cyan background
			sb.append((char) 0x1B + "[46m");
		}
		if (type == Type.LINUX_CONSOLE) {
			//color escape sequence for black foreground
			sb.append((char) 0x1B + "[30m");
		}
		sb.append("[" + getDateString(new Date()) + "]" + ":");
		sb.append(element.getClassName() + "/" + element.getMethodName() + ":" + element.getLineNumber());
		sb.append(" " + toLog);
		if (type == Type.LINUX_CONSOLE) {
			sb.append((char) 0x1B + "[0m");
		}
		sb.append("\n");
		
		dump(sb.toString());
	}

	public static void nf(String toLog) {
		StringBuilder sb = new StringBuilder();
		sb.append(toLog);
		sb.append("\n");
		
		dump(sb.toString());
	}

	public static void f(String toLog) {
		StringBuilder sb = new StringBuilder();
		sb.append(toLog);
		sb.append("\n");
		
		System.out.print(sb.toString());
	}

	public static void logRequest(String url, MultivaluedMap<String, String> queryParams, Map<String, String> header, String reqBody, String reqType) {
		if(type == Type.NONE) return;

		StringBuilder sb = new StringBuilder();
		sb.append("[" + getDateString(new Date()) + "]" + ":" + "\n");
		sb.append("Url:" + url + " RequestType:" + reqType.toString() + "\n");
		sb.append("    QueryParams:\n");
		if(queryParams != null) {
			Iterator<String> queryIt = queryParams.keySet().iterator();
			while(queryIt.hasNext()) {
				String key = queryIt.next();
				List<String> listValues = queryParams.get(key);
				for (String value : listValues) {
					sb.append("        "+key + ":" + value + "\n");
				}
			}
		}
		sb.append("    HeaderParams:\n");
		if(header != null) {
			Iterator<String> headerIt = header.keySet().iterator();
			while(headerIt.hasNext()) {
				String key = headerIt.next();
				sb.append("        "+key + ":" + header.get(key) + "\n");
			}
		}

		if(reqBody != null) {
			sb.append("    Body:"+ reqBody + "\n");
		}
		Log.nf(sb.toString());
	}

	public static void logResponse(Header[] ResHeader, String body, int statusCode) {
		if(type == Type.NONE) return;

		StringBuilder sb = new StringBuilder();
		if(ResHeader!= null) {
			sb.append("    Headers:\n");
			for(Header header:ResHeader){
				sb.append("        "+header.getName() + ":" + header.getValue() + "\n");
			}
		}
		String res = "[" + getDateString(new Date()) + "]" + " Response:" + "\n" +
				"    Status:" + statusCode +"\n" +
				sb.toString() +
				"    Body:" + body.toString();
		Log.nf(res);
	}

	public static void logStackTrace(Exception e)
	{
		Log.nf("EXCEPTION:"+e.getMessage());
		StackTraceElement[] elem = e.getStackTrace();
		for(int i=0;i<elem.length;i++) {
			Log.nf("[" + i + "]" + elem[i].getFileName() + ":" + elem[i].getLineNumber() + ":" + elem[i].getClassName());
		}
	}
}
