/*
 * Looks up contact details by display name through the Contacts provider. getAddress and getInfo
 * each run a second query over all Data rows whose display name matches, then pick rows by MIME
 * type and read DATA1. DATA1 holds the formatted address for postal rows and the number for phone
 * rows. getContactImage walks phone rows to find a photo URI and passes it to Util for sizing.
 * Each method closes the cursors it opens before it returns.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

public class ContactsUtil
{
	/**
	 * Both fields stay null when no matching row is found; getInfo is what fills them.
	 */
	public static class ContactInfo
	{
		String name;
		String phone;
	}
	
	public static String getAddress(String name, Context context)
	{
		String address = null;
		Cursor cursor;
		Uri uri = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME};
		cursor=context.getContentResolver().query(uri, projection, null, null, null);
		// This first query only checks that some postal address exists on the device; if none
		// does, null is returned without the name query.
		if (cursor.moveToFirst()) 
		{
			String[] projection1 = new String[] { ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE };

			cursor.close();
			// Matching is on the exact display name, so two contacts with the same name share
			// rows, and the first postal row of either is returned.
			cursor=context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection1, ContactsContract.Data.DISPLAY_NAME + " = ?", new String[] { name }, null);
			if (cursor.moveToFirst()) 
			{
			    int mimeTypeIdx=cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
			    int data1Idx=cursor.getColumnIndex(ContactsContract.Data.DATA1);
			    String mimeType = null;
			    do 
			    {
			        mimeType = cursor.getString(mimeTypeIdx);
			        String data1str = cursor.getString(data1Idx);

			        if( (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).equalsIgnoreCase(mimeType))
			        {
			        	address = data1str;
			        	break;
			        }
			    } while (cursor.moveToNext());
			}
			
		}
		cursor.close();
		
		return address;
	}
	
	public static ContactInfo getInfo(Uri uri, Context context)
	{
		ContactInfo info = new ContactInfo();
		Cursor cursor;
		// The display name read from uri is what drives the second query, so the uri must yield a
		// DISPLAY_NAME column.
		cursor = context.getContentResolver().query(uri, new String[] {ContactsContract.Data.DISPLAY_NAME }, null, null, null);
		if (cursor.moveToFirst()) 
		{
			int nameIdx = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
			info.name = cursor.getString(nameIdx);
			
			String[] projection1 = new String[] { ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE };

			cursor.close();
			cursor=context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection1, ContactsContract.Data.DISPLAY_NAME + " = ?", new String[] { info.name }, null);
			if (cursor.moveToFirst()) 
			{
			    int mimeTypeIdx=cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
			    int data1Idx=cursor.getColumnIndex(ContactsContract.Data.DATA1);
			    String mimeType = null;
			    do 
			    {
			        mimeType = cursor.getString(mimeTypeIdx);

			        // Each phone row overwrites info.phone, so when a contact has several numbers,
			        // the last row in cursor order wins.
			        if((ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).equalsIgnoreCase(mimeType))
			        {
			        	info.phone = PhoneNumberUtils.formatNumber(cursor.getString(data1Idx));
			        }
			        if( (ContactsContract.Data.DATA1).equalsIgnoreCase(mimeType))
			        {
			        	cursor.getString(data1Idx);
			        }
			    } while (cursor.moveToNext());
			}
			
		}
		cursor.close();
		
		return info;
	}

	/**
	 * Each matching phone row that has a photo URI is decoded in turn, so the last one wins, and
	 * bp stays null when no row has a photo. String.valueOf turns a null name into the literal
	 * text "null" for the selection argument.
	 */
	public static Bitmap getContactImage(String name, Activity context, int height, int width)
	{
		Bitmap bp = null;
		
		String selection = ContactsContract.Data.DISPLAY_NAME + " = ?";
		Cursor phones = context.getContentResolver().query(
		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
		selection, new String[] { String.valueOf(name) }, null);
		
		while (phones.moveToNext()) 
		{
			String image_uri = phones.getString(phones
		                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
		    if (image_uri != null)
		    {
		      bp = Util.getImageAssetAdjustedToSize(Uri.parse(image_uri), context, height, width);
		    } 
		}
		phones.close();

		return bp;
	}
}
