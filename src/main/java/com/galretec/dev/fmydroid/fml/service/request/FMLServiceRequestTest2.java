/*
 * Mirrors the other test request with a three-second block: performRequest logs the start and
 * request ids, sleeps, broadcasts a success bundle whose data is "Test two" under the drafts
 * action, and logs the finish time. Its result carries only the request and start ids, set
 * directly instead of via buildResult.
 */
package com.galretec.dev.fmydroid.fml.service.request;

import android.content.Intent;
import android.os.Bundle;

import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.service.FMLService;
import com.galretec.dev.fmydroid.fml.service.FMLServiceRequest;
import com.galretec.dev.fmydroid.fml.service.FMLServiceResult;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Simple test class extending FMLServiceRequest
 * Deliberately taking a long time ;-)
 *  
 */
public class FMLServiceRequestTest2 extends FMLServiceRequest {
	
	public FMLServiceRequestTest2(FMLService service, int startId, Intent intent) 
	{
		super(service, startId, intent);
	}
	
	@Override
	/**
	 * The implemented method
	 */
	protected FMLServiceResult performRequest() 
	{
		
	    FMLServiceResult result = new FMLServiceResult();
	    result.requestId = mRequestId;
	    result.startId = mStartId;
	    
	    Calendar c = Calendar.getInstance();

	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    
	    FMLLog.d(this.getClass(), "Starting startId " + mStartId);
	    
	    FMLLog.d(this.getClass(), "Starting request " + mRequestId + " at "
	        + df.format(c.getTime()));

	    // Corresponds to a long time consuming job
	    try 
	    {
	    	// An interruption ends the sleep early; the stack trace is printed and the flow
	    	// carries on to the broadcast.
	    	Thread.sleep(3000);
	    } 
	    catch (InterruptedException e) 
	    {		
	    	e.printStackTrace();
	    }
	    
	    Bundle b = new Bundle();
	    b.putInt("error", FMLError.NONE);
	    b.putString("data", "Test two");
	    
	    notifyResponse(b);

	    // The calendar is moved to now, so the start and end timestamps differ by roughly the
	    // three seconds slept.
	    c.setTimeInMillis(System.currentTimeMillis());
	    
	    FMLLog.d(this.getClass(), "Ending request " + mRequestId + " at "
	        + df.format(c.getTime()));

	    return result;
	  }
	
	  @Override
	  /**
	   * Only used for tests 
	   */
	  protected String getResponseAction()
	  {
	    return "com.galretec.dev.fmydroid.actions.drafts";
	  }
}
