/*
 * Parses six command-line arguments into the static settings of Constants and TotalNoOfRequests,
 * then runs one WorkerThread per requested thread in a fixed pool and prints the KPIs once the
 * pool ends.
 */
package com.vallelia.jcs.iam.keystone.test;

import com.vallelia.jcs.iam.keystone.Log.KpiSet;
import com.vallelia.jcs.iam.keystone.Log.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 
 * @Input: hostname port useSecure credential noOfThreads noOfRequests
 * 
 */
public class LoadTest {
	/**
	 * Set from the sixth argument before any worker starts.
	 */
	public static Integer TotalNoOfRequests = 0;
	
	
	public static void main(String[] args) {
		// Execution continues after the usage text; with only five arguments, reading args[5]
		// throws, so the run ends with "Invalid Total number of requests".
		if(args.length < 6) {
			Log.nf("Usage:");
			Log.nf("java -jar IamLoadTest <hostname> <port> <useSecure:Y/N> <Credential> <NoOfThread> <NoOfRequests>");
			Log.nf("Example:");
			Log.nf("java -jar IamLoadTest.jar localhost 5000 N 0 30 3000");
		}
		
		try {
			Constants.host = args[0];
		} catch(Exception e) {
			Log.e("Invalid hostname");
			return;
		}
		
		try {
			// Parsing first turns "05000" into ":5000"; portInt is left unchanged.
			Constants.portStr = ":"+Integer.parseInt(args[1]);
		} catch(Exception e) {
			Log.e("Invalid port");
			return;
		}
		
		try {
			String useSecure = args[2];
			// Any value other than Y or y means false.
			if(useSecure.equalsIgnoreCase("Y")) {
				Constants.useSecure = true;
			} else {
				Constants.useSecure = false;
			}
		} catch(Exception e) {
			Log.e("Invalid port");
			return;
		}
		
		int credId = 0;
		try {
			credId = Integer.parseInt(args[3]);
		} catch(Exception e) {
			Log.e("Invalid iteration count");
			return;
		}
		
		int noOfThreads = 0;
		try {
			noOfThreads = Integer.parseInt(args[4]);
		} catch(Exception e) {
			Log.e("Invalid thread count");
			return;
		}
		
		try {
			TotalNoOfRequests = Integer.parseInt(args[5]);
		} catch(Exception e) {
			Log.e("Invalid Total number of requests");
			return;
		}
		
		// A thread count of zero or less makes this throw IllegalArgumentException.
		ExecutorService executor = Executors.newFixedThreadPool(noOfThreads);
        for (int i = 0; i < noOfThreads; i++) {
            Runnable worker = new WorkerThread(""+i,credId);
            executor.execute(worker);
          }
        executor.shutdown();
        // Wait until all threads are finish
        try {
			// This returns false if the workers are still running after 60 minutes.
			boolean isFinished = executor.awaitTermination(60, TimeUnit.MINUTES);
			Log.d("Finished all finished:"+isFinished);
		} catch (InterruptedException e) {
			Log.logStackTrace(e);
		}
		// The KPIs are printed even after a timeout or an interrupt.
		KpiSet.PrintKpi();
		
	}

	
}
