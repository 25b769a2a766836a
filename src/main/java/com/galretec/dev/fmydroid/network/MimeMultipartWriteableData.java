/*
 * Assembles a multipart/form-data body from a list of parts, together with the request headers
 * needed to send it. The constructor puts one boundary into both the Content-Type header and the
 * delimiter lines, and doRequest applies getHeaders before it calls writeTo. addPart sets each
 * part's writable-content-type flag, so every part writes its own type line and header-ending
 * blank line. writeTo emits an opening delimiter, each part's name and content, a delimiter
 * between parts, and a closing delimiter; for two parts: --B, part one, --B, part two, --B--.
 */
package com.galretec.dev.fmydroid.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class MimeMultipartWriteableData extends FMLWritableData
{
	protected final static String BOUNDARY_PREFIX = "--";
	
	private ArrayList<FMLWritableData> mParts;
	private String mBoundary = "___FML_DROID_END_OF_PART___";
	
	public MimeMultipartWriteableData()
	{
		mContentType = new BasicHeader("Content-Type" , "multipart/form-data; boundary=" + mBoundary );
		mHeaders = new ArrayList<Header>();
		mHeaders.add(new BasicHeader("Cache-Control", "no-cache"));
		mHeaders.add(new BasicHeader("Connection", "Keep-Alive"));
		mHeaders.add(new BasicHeader("User-Agent", "Android FML.Droid client"));
		mHeaders.add(mContentType);
		mParts = new ArrayList<FMLWritableData>();
	}
	
	@Override
	public Header getContentType()
	{
		return mContentType;
	}
	
	@Override
	public Object getContent()
	{
		return mParts;
	}
	
	/**
	 * Add another part of data
	 *
	 * @param data instance of FMLWritableData
	 * */
	public void addPart(FMLWritableData data)
	{
		mParts.add(data);
		data.setWritableContentType(true);
	}
	
	/**
	 * Remove part of data
	 *
	 * @param data instance of FMLWritableData
	 * */
	public void removePart(FMLWritableData data)
	{
		int idx = mParts.indexOf( data );
		if (idx != -1)
		{
			// Only the first equal entry is removed, and the removed part keeps its
			// writable-content-type flag set.
			mParts.remove( idx );
		}
	}
	
	@Override
	public void writeTo(OutputStream out)
		throws IOException
	{
		writeBoundary( out );
		// With no parts, the opening delimiter is followed directly by the closing one.
		if (!mParts.isEmpty())
		{
			int parts = mParts.size();
			for (int i = 0; i < parts; ++i)
			{
				FMLWritableData part = mParts.get(i);
				part.writeName( out );
				part.writeTo( out );
				if (i < parts - 1)
				{
					writeBoundary( out );
				}
			}
		}
		
		writeEnd( out );
	}
	
	public void writeToDebug(ByteArrayOutputStream out)
		throws IOException
	{
		writeBoundary( out );
		if (!mParts.isEmpty())
		{
			int parts = mParts.size();
			for (int i = 0; i < parts; ++i)
			{
				FMLWritableData part = mParts.get(i);
				part.writeName( out );
				part.writeToDebug( out );
				if (i < parts - 1)
				{
					writeBoundary( out );
				}
			}
		}
		
		writeEnd( out );
	}
	
	private void writeBoundary(OutputStream out)
		throws IOException
	{
		final String bdrStr = BOUNDARY_PREFIX + mBoundary;
		out.write( bdrStr.getBytes() );
		out.write( "\r\n".getBytes() );
	}
	
	private void writeEnd(OutputStream out)
		throws IOException
	{
		final String bdrStr = BOUNDARY_PREFIX + mBoundary + BOUNDARY_PREFIX;
		out.write( bdrStr.getBytes() );
		out.write( "\r\n".getBytes() );
	}
}
