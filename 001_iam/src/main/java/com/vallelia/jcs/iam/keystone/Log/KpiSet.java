/*
 * Collects per-call response times in static shared state and prints a table of count, average,
 * min and max for each request-type/API/meta key. logResponseTime feeds the map and the run-wide
 * totals under the class lock, and startKpi resets them. PrintKpi builds one KpiSet per key, sorts
 * the rows by average and writes them through Log.nf. Each KpiSet instance is one row of that
 * table.
 */
package com.vallelia.jcs.iam.keystone.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class KpiSet implements Comparable<KpiSet> {
	Long average;
	Long min;
	Long max;
	int count;
	String apiName;

	public KpiSet(Long average, Long min, Long max, int count, String apiName) {
		this.average = average;
		this.min = min;
		this.max = max;
		this.count = count;
		this.apiName = apiName;
	}

	@Override
	public String toString() {
		// apiName has the form reqType_api:meta
		String s[] = apiName.split("_", 2);
		// apiName splits at the first '_' and then at the first ':', so "GET_tokens:x" gives
		// reqType "GET", API "tokens" and meta "x".
		String t[] = s[1].split(":", 2);
		return String.format("API:%-7s API:%-20s %-30s Count:%-5d AvgMilliSec/Req:%-5d Min:%-6d Max:%-6d", s[0], t[0],
				t[1], count, average, min, max);
	}

	@Override
	public int compareTo(KpiSet o) {

		// Sorts ascending by average, so the printed table runs from the fastest key to the
		// slowest.
		return average.compareTo(o.average);

	}

	static int NoOfRequest = 0;
	static long MaxTime = 0;
	/**
	 * Start value for the minimum; it is what MinTime prints until a shorter time is logged.
	 */
	static long MinTime = 1000000L;
	static long NoOfMillisecConsumed = 0;
	static HashMap<String, ArrayList<Long>> timeInMillisecMap = new HashMap<String, ArrayList<Long>>();
	static ArrayList<KpiSet> kpiSetList = new ArrayList<KpiSet>();

	// Starts a new measurement: forgets the response times logged so far
	public synchronized static void startKpi() {
		NoOfRequest = 0;
		MaxTime = 0;
		MinTime = 1000000L;
		NoOfMillisecConsumed = 0;
		timeInMillisecMap.clear();
		kpiSetList.clear();
	}

	// The KPI table of a run made by noOfThreads parallel clients in elapsedMillisec (wall clock)
	public static void PrintKpi(int noOfThreads, long elapsedMillisec) {
		PrintKpi();
		Log.nf("NoOfThreads:" + noOfThreads);
		Log.nf("ElapsedMilliSec:" + elapsedMillisec);
	}

	public static void PrintKpi() 
	{
		// Rows are rebuilt from the map on every call, so printing twice does not duplicate them.
		kpiSetList.clear();
		Set<String> apiSet = timeInMillisecMap.keySet();
		Iterator<String> apiIt = apiSet.iterator();
		while (apiIt.hasNext()) {
			String api = apiIt.next();
			ArrayList<Long> timeListForApi = timeInMillisecMap.get(api);
			Collections.sort(timeListForApi);
			long timeForApi = 0;
			for (int i = 0; i < timeListForApi.size(); i++)
				timeForApi = timeForApi + timeListForApi.get(i);
			// Each list holds at least one time, because logResponseTime adds one right after
			// creating it. After sorting, index 0 is the min and the last index is the max. The
			// average uses integer division: times 3 and 4 give 7 / 2 = 3.
			kpiSetList.add(new KpiSet(timeListForApi.size()==0?0:timeForApi / timeListForApi.size(), timeListForApi.get(0),
					timeListForApi.get(timeListForApi.size() - 1), timeListForApi.size(), api));
		}
		Collections.sort(kpiSetList);
		for (KpiSet kpiSet : kpiSetList)
			Log.nf(kpiSet.toString());
		Log.nf("NoOfMilliSecConsumed:" + NoOfMillisecConsumed);
		Log.nf("NoOfRequest:" + NoOfRequest);
		// Overall average across all keys, also truncated; zero requests print 0.
		Log.nf("AverageMilliSecPerRequest:" + (NoOfRequest==0?0:(NoOfMillisecConsumed / NoOfRequest)));
		Log.nf("MinTime:" + MinTime);
		Log.nf("MaxTime:" + MaxTime);
	}

	public synchronized static void logResponseTime(String reqType, String api, long timeinmillisec, String meta) {
		api = reqType + "_" + api;
		if (timeinmillisec > MaxTime)
			MaxTime = timeinmillisec;
		if (timeinmillisec < MinTime)
			MinTime = timeinmillisec;
		// The key joins the prefixed api and meta as reqType_api:meta, the layout that toString
		// takes apart.
		String key = api + ":" + meta;
		if (!timeInMillisecMap.containsKey(key)) {
			timeInMillisecMap.put(key, new ArrayList<Long>());
		}
		timeInMillisecMap.get(key).add(timeinmillisec);
		NoOfMillisecConsumed += timeinmillisec;
		NoOfRequest++;
	}

}
