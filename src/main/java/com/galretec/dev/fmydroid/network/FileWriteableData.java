/*
 * Wraps a local file as one part of a multipart/form-data body. writeName emits the
 * Content-Disposition line carrying the file's own name plus a binary transfer-encoding line.
 * writeTo then emits the optional type line, the header-ending blank line, the raw file bytes and
 * a closing CRLF. The file is opened only when it is written, so a missing file shows up as an
 * IOException at send time, which doRequest reports as FMLError.CONNECTION.
 */
package com.galretec.dev.fmydroid.network;

import android.text.TextUtils;

import com.galretec.dev.fmydroid.utils.FMLLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.message.BasicHeader;

/**
 * FileWriteableData implements writing File to remote server
 * */
public class FileWriteableData extends FMLWritableData
{
	/**
	 * Max read buffer in bytes
	 * */
	private static final int MAX_BYTES = 2048;
	
	/**
	 * Contents file
	 * */
	private File mFile;
	
	/**
	 * Path to file
	 * */
	private String mFilepath;
	
	public FileWriteableData(String mimeType, String filePath)
	{
		// An empty or null type leaves mContentType null, so writeContentTypeTo writes nothing,
		// though the blank line still follows when the flag is set. mHeaders is never set here, so
		// this class adds no request headers of its own.
		if (!TextUtils.isEmpty(mimeType))
		{
			mContentType = new BasicHeader( "Content-Type", mimeType );
		}
		mFilepath = filePath;
		mFile = new File(filePath);
	}
	
	@Override
	public Object getContent()
	{return mFile;}
	
	public String getFilePath()
	{return mFilepath;}
	
	@Override
	public void writeName(OutputStream out)
		throws IOException
	{
		if (out != null && mName != null)
		{
			final StringBuilder nameBuilder = new StringBuilder("Content-Disposition: form-data; name=\"");
			final String name = nameBuilder.append(mName).append("\"; filename=\"").append(mFile.getName()).append('"').toString();
			out.write( name.getBytes() );
			out.write( "\r\n".getBytes() );
			out.write( "Content-Transfer-Encoding: binary".getBytes() );
			out.write( "\r\n".getBytes() );
		}
	}
	
	public void writeTo(OutputStream out)
		throws IOException
	{
		if (out != null)
		{
			// Order is type line, the blank line ending a multipart part's headers, raw file
			// bytes, then the CRLF ending the part before the next boundary.
			writeContentTypeTo(out);
			if (mWritableContentType)
			{
				out.write( "\r\n".getBytes() );
			}
			writeFileTo(out);
			out.write( "\r\n".getBytes() );
		}
		else
		{
			FMLLog.w( getClass(), "writeTo: output stream is empty" );
		}
	}
	
	@Override
	public void writeToDebug(ByteArrayOutputStream out)
		throws IOException
	{
		// The debug form replaces the file bytes with the file's name and length, and unlike
		// writeTo it does not check for a null stream.
		final byte[] crlf = "\r\n".getBytes();
		out.write( crlf );
		
		writeContentTypeTo( out );
		
		writeFileDebugTo( out );
		out.write( "File content not written".getBytes() );
		out.write( crlf );
	}
	
	private void writeFileTo(OutputStream out)
		throws FileNotFoundException, IOException
	{
		byte [] buffer = new byte [MAX_BYTES];
		// Only the input is closed in finally. The output stream belongs to the caller, which
		// writes the trailing CRLF and the boundaries after this method returns.
		final BufferedInputStream in = new BufferedInputStream(new FileInputStream( mFile ));
		int len = -1;
		try
		{
			while( (len = in.read ( buffer )) != -1 )
			{
				out.write ( buffer, 0, len );
			}
		}
		finally
		{
			in.close();
		}
	}
	
	private void writeFileDebugTo(OutputStream out)
		throws FileNotFoundException, IOException
	{
		final String dbgStr = "File name " + mFile.getName() + " and size " + mFile.length();
		out.write( dbgStr.getBytes() );
	}
}
