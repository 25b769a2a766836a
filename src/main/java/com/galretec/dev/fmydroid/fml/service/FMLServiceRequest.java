package com.galretec.dev.fmydroid.fml.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galretec.dev.fmydroid.FMLConstants;
import com.galretec.dev.fmydroid.data.FMLAppSettings;
import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.fml.user.FMLUserManager;
import com.galretec.dev.fmydroid.fml.xml.FMLXMLErrorParser;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * One unit of work run on the executor pool. The Observer side is used only to wake the wait in
 * requestToken.
 */
public abstract class FMLServiceRequest implements
		Callable<FMLServiceResult>, Observer {

	protected FMLService mService;	
	protected int mStartId;
	protected int mRequestId;
	protected FMLUserManager mUserManager;
	protected CountDownLatch mTokenWait;

	public FMLServiceRequest(FMLService service, int startId, Intent intent) {
		mService = service;
		mStartId = startId;
		// Defaults to 0. The service saves this id to recognise a redelivered intent that already
		// completed.
		mRequestId = intent.getIntExtra("request_id", 0);
		mUserManager = FMLUserManager.getInstance(mService);
	}

	protected abstract String getResponseAction();
	
	public int getRequestId()	{
		return mRequestId;		
	}
	
	public int getStartId()	{
		return mStartId;
	}

	@Override
	public FMLServiceResult call() throws Exception {
		// Subclasses override performRequest; the base version returns null. A request that fails
		// or gives no result still hands back its ids, so the service can stop for it.
		try {
			FMLServiceResult result = performRequest();
			return result != null ? result : buildResult();
		} catch (RuntimeException e) {
			FMLLog.w(this.getClass(), "call: the request failed", e);
			return buildResult();
		}
	}
	
	/*
	 * Subclasses perform the actual request here
	 */
	protected FMLServiceResult performRequest() {
		return null;
	}
	
	
	/* 
	 * the method to handle response error 
	 * on error 2001 it requests a token and retries once the token is available
	 */
	protected FMLServiceResult checkTokenAndRetry(int error) {
		// Only error 2001 triggers a token request. Any other error returns null, so onError shows
		// the message.
		if (error == FMLError.INVALID_TOKEN) {
			requestToken();
			int state = FMLUserManager.getInstance(mService).getTokenState();
			
			// token is available so retry
			if (state == FMLUserManager.TokenState.ACTIVE)
				return performRequest();
		}
		
		return null;
	}
	
	/* Get token and check the state */ 
	protected synchronized void requestToken() {		
		FMLUserManager userManager = FMLUserManager.getInstance(mService);
		
		// block until the user manager notifies this observer
		mTokenWait = new CountDownLatch(1);
		
		// The user manager gets this request as observer; update() releases the wait.
		userManager.requestToken(this);
		
		// Blocks this pool thread until update() is called.
		try {
			mTokenWait.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	/* Result handed back to the executor */
	protected final FMLServiceResult buildResult()	{
		FMLServiceResult result = new FMLServiceResult();
		result.requestId = mRequestId;
		result.startId = mStartId;
		
		return result;
	}
	
	protected void notifyResponse(Bundle bundle)	{
		String respAction = getResponseAction();

		if (respAction != null) {
			// Send broadcast		
			Intent intent = new Intent(respAction);
			intent.putExtras(bundle);
			
			mService.sendBroadcast(intent);
		}
	}
	
	protected FMLServiceResult onError(Bundle respBundle, int error) {
		return onError(respBundle, error, true);
	}
	
	/* Send a Toast message about the error */
	protected FMLServiceResult onError(Bundle respBundle, int error, boolean showMessage) {
		
		// check token and retry
		FMLServiceResult result = checkTokenAndRetry(error);	
		// The error message is shown only when no retry produced a result.
		if (result == null) {
			String errorMsg = FMLError.getErrorMessage(mService, respBundle);
			if (showMessage)
				mService.displayMessage(errorMsg);
		}
		
		return result;
	}
	
	protected void checkDataValidity(Bundle respBundle)	{
		// check if the response is actually an error
		// pack up for parsing
		FMLXMLErrorParser checkParser = new FMLXMLErrorParser();
		checkParser.parseContent(respBundle);
	}
	
	protected void appendFMLParams(Uri.Builder builder) {
		// FML global params
		builder.appendQueryParameter("key", FMLConstants.Server.FML_DEV_KEY);

		String locale = FMLAppSettings.getInstance(mService).getContentLocale();
		builder.appendQueryParameter("language", locale);
	}

	protected void appendUserParams(Uri.Builder builder) {
		// Anonymous users send no token.
		if (mUserManager.isRegistered())
			builder.appendQueryParameter("token", mUserManager.getToken());
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Releasing the wait in requestToken lets the pool thread continue.
		mTokenWait.countDown();
	}
}
