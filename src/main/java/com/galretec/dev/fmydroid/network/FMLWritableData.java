package com.galretec.dev.fmydroid.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.Header;

/**
 * FMLWritableData implements writing data to remote server
 * */
public abstract class FMLWritableData
{
	
	/**
	 * <p>Content type.</p>
	 * */
	protected Header mContentType;
	
	/**
	 * <p>Name of value</p>
	 * */
	protected String mName;
	
	/**
	 * <p>Required header list.</p>
	 * */
	protected ArrayList<Header> mHeaders;
	
	/**
	 * <p>Flag if content type is writable.</p>
	 * Default is false.
	 * */
	protected boolean mWritableContentType = false;
	
	/**
	 * The multipart writer calls writeName before writeTo for each part.
	 */
	public abstract void writeTo(OutputStream out)
		throws IOException;
	
	/**
	 * Writes a readable form of the body for logging instead of the raw payload.
	 */
	public abstract void writeToDebug(ByteArrayOutputStream out)
		throws IOException;
	
	public abstract Object getContent();
	
	public Header getContentType()
	{return mContentType;}
	
	/**
	 * A null name makes writeName write nothing.
	 */
	public void setName(String name)
	{mName = name;}
	
	public void setWritableContentType(boolean flag)
	{mWritableContentType = flag;}
	
	public ArrayList<Header> getHeaders()
	{return mHeaders;}
	
	
	/**
	 * Writes the name to remote server
	 *
	 * @param   out          output stream
	 * */
	public void writeName(OutputStream out)
		throws IOException
	{
		if (out != null && mName != null)
		{
			// For name "img" this writes Content-Disposition: form-data; name="img" followed by
			// CRLF.
			final String nameMarker = "Content-Disposition: form-data; name=\"" + mName + "\"";
			out.write( nameMarker.getBytes() );
			out.write( "\r\n".getBytes() );
		}
	}
	
	/**
	 * Writes the content type to remote server
	 *
	 * @param   out          output stream
	 * @return  whether the content type was written
	 * */
	protected boolean writeContentTypeTo(OutputStream out)
		throws IOException
	{
		if (out != null)
		{
			final byte[] crlf = "\r\n".getBytes();
			// The type line is written only after setWritableContentType(true), which addPart
			// sets; otherwise nothing is written and false is returned.
			if (mContentType != null && mWritableContentType)
			{
				// The line has no space after the colon, e.g. "Content-Type:image/png"; a null
				// header name becomes "null".
				final StringBuilder ctBuilder = new StringBuilder(String.valueOf(mContentType.getName()));
				final String ctStr = ctBuilder.append(':').append(mContentType.getValue()).toString();
				out.write( ctStr.getBytes());
				out.write( crlf );
				return true;
			}
		}
		return false;
	}
}
