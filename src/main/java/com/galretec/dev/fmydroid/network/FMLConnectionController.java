package com.galretec.dev.fmydroid.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.galretec.dev.fmydroid.fml.FMLError;
import com.galretec.dev.fmydroid.utils.FMLLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.Header;

/**
 * FMLConnectionController provides simplest way to exchange data with remote server
 * */
public class FMLConnectionController
{
	/**
	 * Connection timeout in milliseconds
	 * */
	private static final int CONN_TIMEOUT = 45 * 1000;
	
	/**
	 * Requested data read timeout in milliseconds
	 * */
	private static final int READ_TIMEOUT = 45 * 1000;
	
	/**
	 * Application context
	 * */
	private Context mContext;
	
	/**
	 * Инстанс класса
	 * */
	private static FMLConnectionController sInstance = null;
	
	/**
	 * HTTP method GET
	 * */
	public static final String GET    = "GET";
	
	/**
	 * HTTP method POST
	 * */
	public static final String POST   = "POST";
	
	/**
	 * HTTP method PUT
	 * */
	public static final String PUT    = "PUT";
	
	/**
	 * HTTP method DELETE
	 * */
	public static final String DELETE = "DELETE";
	
	/**
	 * Constructor.
	 *
	 * @param   context -  application context
	 * */
	private FMLConnectionController(Context context)
	{
		// Keeps the application context, so the singleton does not hold on to an Activity passed
		// in by a caller.
		mContext = context.getApplicationContext();
	}
	
	/**
	 * Singleton to get instance of FMLConnectionController
	 *
	 * @param   context -  application context
	 * @return  FMLConnectionController instance
	 * */
	public synchronized static FMLConnectionController getInstance(Context context)
	{
		// Only the first call's context is used; later calls return the same instance whatever
		// context they pass.
		if (sInstance == null)
		{
			sInstance = new FMLConnectionController(context);
		}
		
		return sInstance;
	}
	
	/**
	 * Check existing of network connection
	 *
	 * @param   context application context
	 * @return whether or not connection is available
	 * */
	public static boolean isConnectionAvailable(Context context)
	{
		final ConnectivityManager connManager =
										(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		final NetworkInfo info = connManager.getActiveNetworkInfo();
		// Returns false when there is no active network; a network that is available but not yet
		// connected still counts.
		return info != null && (info.isConnected() || info.isAvailable());
	}
	
	/**
	 *  Prepares connection for request
	 *
	 * @param   urlConnection    connection to remote server
	 * @param   httpMethod       one from HTTP method constants
	 * */
	private void prepareUrlConnection(HttpURLConnection urlConnection, String httpMethod)
		throws ProtocolException
	{
		urlConnection.setRequestMethod(httpMethod);
		
		// GET and DELETE never send a body, so output is turned off; POST and PUT enable it so
		// writeData can stream the payload.
		if (GET.equals(httpMethod) || DELETE.equals(httpMethod))
		{
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(false);
		}
		else
		{
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
		}
		urlConnection.setConnectTimeout(CONN_TIMEOUT);
		urlConnection.setReadTimeout(READ_TIMEOUT);
		urlConnection.setUseCaches( false );
	}
	
	/**
	 * Sends GET request to remote server
	 *
	 * @param   url    URL to server
	 * @return  result of request
	 * */
	public Bundle getRequest(String url)
	{
		return doRequest(url, null, GET);
	}
	
	/**
	 * Sends POST request to remote server
	 *
	 * @param   url    URL to server
	 * @return  result of request
	 * */
	public Bundle postRequest(String url)
	{
		return doRequest(url, null, POST);
	}
	
	/**
	 * Sends POST request with data to remote server
	 *
	 * @param   url      URL to server
	 * @param   data     Data wrapper. One from FMLWritableData
	 * @return  result of request
	 * @see FMLWritableData
	 * */
	public Bundle postRequest(String url, FMLWritableData data)
	{
		return doRequest(url, data, POST);
	}
	
	/**
	 * Sends PUT request to remote server
	 *
	 * @param   url    URL to server
	 * @return  result of request
	 * */
	public Bundle putRequest(String url)
	{
		return doRequest(url, null, PUT);
	}
	
	/**
	 * Sends DELETE request to remote server
	 *
	 * @param   url    URL to server
	 * @return  result of request
	 * */
	public Bundle deleteRequest(String url)
	{
		return doRequest(url, null, DELETE);
	}
	
	/**
	 * Sends the request to remote server
	 *
	 * @param   urlString    URL to server
	 * @param   data         Data wrapper. One from FMLWritableData
	 * @param   httpMethod   one from HTTP method constants
	 * @return  result of request: error code under "error" and response body under "data"
	 * @see FMLWritableData
	 * */
	private Bundle doRequest(String urlString, FMLWritableData data, String httpMethod)
	{
		final Bundle result = new Bundle();
		// With no network the request is not attempted and "error" is 4.
		if (isConnectionAvailable(mContext))
		{
			HttpURLConnection urlConnection = null;
			try
			{
				final URL url = new URL(urlString);
				urlConnection = (HttpURLConnection)url.openConnection();
				prepareUrlConnection(urlConnection, httpMethod);
				// Request properties must be set before connect(); HttpURLConnection rejects them
				// once connected.
				setRequestParams(urlConnection, httpMethod, data);
				
				urlConnection.connect();
				
				// The body goes out after connect() and before getResponseCode(), since reading
				// the response code ends the request phase.
				writeData(urlConnection, data);
				
				final int resCode  = urlConnection.getResponseCode();
				final String resBody;
				InputStream readStream;
				
				// Any non-2xx code, including 3xx, is stored as "error"; 2xx stores 0.
				if ( hasError( resCode ) )
				{
					result.putInt("error", resCode);
					// For error codes the body usually comes from the error stream, and
					// getErrorStream returns null when there is none.
					readStream = urlConnection.getErrorStream();
					if (readStream == null) // Response body returned not in error stream - just in case
					{
						readStream = urlConnection.getInputStream();
					}
				}
				else
				{
					result.putInt("error", FMLError.NONE);
					readStream = urlConnection.getInputStream();
				}
				// The body is read in both cases, so "data" may hold a server error message.
				resBody = readResponse(readStream);
				result.putString("data", resBody);
			}
			catch (MalformedURLException e)
			{
				// Local codes are REQUEST for a bad URL, NO_NETWORK for no network and CONNECTION for
				// an I/O failure; HTTP status codes use the same key, so callers tell them apart by value.
				result.putInt("error", FMLError.REQUEST);
			}
			catch (IOException e)
			{
				FMLLog.w( getClass(), "doRequest: exception caught", e );
				result.putInt("error", FMLError.CONNECTION);
			}
			finally
			{
				if (urlConnection != null)
				{
					// Disconnect runs on every path once a connection was opened.
					urlConnection.disconnect(); 
				}
			}
		}
		else
		{
			result.putInt("error", FMLError.NO_NETWORK);
		}
		
		return result;
	}
	
	/**
	 * Reads data from URL and writes it to provided location
	 *
	 * @param   urlString    URL to server
	 * @param   location     file destination
	 * @return  0 on success, otherwise an error code
	 * */
	public int downloadData(String urlString, String location)
	{
		int result = FMLError.NONE;
		if (isConnectionAvailable(mContext))
		{
			HttpURLConnection urlConnection = null;
			try
			{
				final URL url = new URL(urlString);
				urlConnection = (HttpURLConnection)url.openConnection();
				prepareUrlConnection(urlConnection, GET);
				
				urlConnection.connect();
				
				// Returns the HTTP status itself for non-2xx, otherwise 0 or one of 3, 4, 5 and
				// 3009.
				final int resCode  = urlConnection.getResponseCode();
				if (hasError( resCode ))
				{
					result = resCode;
					final InputStream errStream = urlConnection.getErrorStream();
					if (errStream != null)
					{
						final String err = readResponse(errStream);
						FMLLog.d(getClass(), "downloadData: " + err);
					}
				}
				else
				{
					FileOutputStream fout = null;
					try
					{
						final BufferedInputStream bin = new BufferedInputStream(urlConnection.getInputStream());
						fout = new FileOutputStream ( location );
						// Copies in 2048-byte chunks; len is the byte count of each read, so only
						// the filled part of the buffer is written.
						byte [] buffer = new byte [2048];
						int len = -1;
						while( (len = bin.read ( buffer )) != -1 )
						{
							fout.write ( buffer, 0, len );
						}
					} catch (IOException e)
					{
						// 3009 covers any I/O failure after a 2xx status, including opening the
						// target file; the file may be left partly written.
						result = 3009;
					}
					finally
					{
						if (fout != null)
						{
							fout.close();
						}
					}
				}
			}
			catch (MalformedURLException e)
			{
				result = FMLError.REQUEST;
			}
			catch (IOException e)
			{
				result = FMLError.CONNECTION;
			}
			finally
			{
				if (urlConnection != null)
				{
					urlConnection.disconnect(); 
				}
			}
		}
		else
		{
			result = FMLError.NO_NETWORK;
		}
		
		return result;
	}
	
	/**
	 * Writes request parameters to client
	 *
	 * @param   urlConnection Open connection to remote server
	 * @param   httpMethod    one from HTTP method constants
	 * @param   data          One from FMLWritableData
	 * @see FMLWritableData
	 * */
	private void setRequestParams(HttpURLConnection urlConnection, String httpMethod, FMLWritableData data)
	{
		if (data != null)
		{
			// Only headers from the data object are sent; with no data or a null header list the
			// connection keeps its defaults.
			ArrayList<Header> headers = data.getHeaders();
			if (headers != null)
			{
				for (Header h : headers)
				{
					urlConnection.setRequestProperty(h.getName(), h.getValue());
				}
			}
		}
	}
	
	/**
	 * Writes data to remote server
	 *
	 * @param   urlConnection Open connection to remote server
	 * @param   data          One from FMLWritableData
	 * @see FMLWritableData
	 * */
	private void writeData(HttpURLConnection urlConnection, FMLWritableData data)
		throws IOException
	{
		// Data is written only when output was enabled, so a body passed with GET or DELETE is
		// dropped.
		if (urlConnection.getDoOutput() && data != null)
		{
			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			data.writeTo(out);
			out.flush();
			out.close();
		}
	}
	
	private boolean hasError(int resultCode)
    {
		// Integer division groups codes by hundreds: 204 / 100 = 2 is success, 301 / 100 = 3 and
		// 404 / 100 = 4 are errors.
		return resultCode / 100 != 2;
    }
	
	/**
	 * Read response stream to String
	 *
	 * @param   in Response from server
	 * @return  body from server
	 * */
	private String readResponse(InputStream in)
		throws IOException
	{
		// InputStreamReader decodes with the platform default charset.
		final BufferedReader brd = new BufferedReader(new InputStreamReader(in));
		final StringBuilder buffer = new StringBuilder();
		String line;
		while(true)
		{
			line = brd.readLine();
			if (line == null) break;
			// Lines are trimmed and joined without separators, so "a\n b" becomes "ab".
			line = line.trim();
			buffer.append(line);
		}
		// Closing the reader also closes the given stream.
		brd.close();
		return buffer.toString();
	}
}
