package com.galretec.dev.fmydroid.network;

import android.text.TextUtils;

import com.galretec.dev.fmydroid.utils.FMLLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * StringWriteableData implements writing raw String to remote server
 * */
public class StringWriteableData extends FMLWritableData
{
	
	/**
	 * Write contents
	 * */
	private String mContent;
	
	public StringWriteableData(String body, String mimeType)
	{
		mContent = body;
		// Content-Type and Content-Length headers are built only when a mime type is given;
		// otherwise getHeaders returns null.
		if (!TextUtils.isEmpty(mimeType))
		{
			mContentType = new BasicHeader( "Content-Type", mimeType );
			mHeaders = new ArrayList<Header>();
			mHeaders.add( mContentType );
			mHeaders.add(new BasicHeader("Content-Length", Integer.toString(body.getBytes().length)));
		}
	}
	
	@Override
	public Object getContent()
	{return mContent;}
	
	public void writeTo(OutputStream out)
		throws IOException
	{
		if (out != null)
		{
			final byte[] crlf = "\r\n".getBytes();
			writeContentTypeTo( out );
			// Inside a multipart body this extra CRLF is the blank line separating the part
			// headers from the content, with or without a type line.
			if (mWritableContentType)
			{
				out.write( crlf );
			}
			out.write( mContent.getBytes() );
			// The trailing CRLF is written only for a multipart part; a plain request body is
			// exactly the string's bytes.
			if (mWritableContentType)
			{
				out.write( crlf );
			}
		}
		else
		{
			FMLLog.w( getClass(), "writeTo: output stream is empty" );
		}
	}
	
	public void writeToDebug(ByteArrayOutputStream out)
		throws IOException
	{
		// Debug output equals the real output, since the content is already text.
		writeTo( out );
	}
}
