/*
 * Parses a greetings response off the main thread and mirrors it into GreetingsProvider.
 * doInBackground accepts either a bare JSON array or an object holding one under "array". It turns
 * each entry into a Greeting, counts those whose catalog is not one, and hands the list to
 * inserToDb. inserToDb updates or inserts each greeting by id_string, then flags every other row
 * as deleted through markAsDeleted.
 */
package com.norrario.mercury.controllers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.norrario.framework.model.Greeting;
import com.norrario.framework.utils.StringUtils;
import com.norrario.mercury.CursorParser;
import com.norrario.mercury.providers.GreetingsProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ParseGreetingsTask extends AsyncTask<String, Void, Boolean>{
	
	private ContentResolver mContentResolver; 
	
	/**
	 * Reset to 0 at the start of each parse and written on the worker thread during
	 * doInBackground.
	 */
	private int mPersonalGreetingCount;
	
	/**
	 * doInBackground parses only while this is false; onPostExecute sets it back to false after a
	 * true result.
	 */
	private boolean mInProcess = false;
	
	public ParseGreetingsTask(ContentResolver contentResolver) {
		mContentResolver = contentResolver;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	public int getPersonalGreetingCount(){
		return mPersonalGreetingCount;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		// Returns true whenever a parse was attempted, even if it threw, and false only when
		// mInProcess was set.
		Boolean accepted = false;
		if(!mInProcess){
			try {
				String stringResp = new String(params[0]);
				
				JSONTokener tokener = new JSONTokener(stringResp);
				Object value = tokener.nextValue();
				
				JSONArray responseJSONArray;
				// Both {"array":[...]} and [...] are accepted; any other top-level value fails the
				// cast and is caught below.
				if(value instanceof JSONObject){
					responseJSONArray = ((JSONObject)value).getJSONArray("array");
				}
				else{
					responseJSONArray = (JSONArray) value;
				}
				
				JSONObject objeto = null;
				ArrayList<Greeting> greetingList = new ArrayList<Greeting>(); 
				// The count starts at 0, so two greetings whose catalog is not one leave it at 2.
				mPersonalGreetingCount = 0;
 
				for (int i = 0; i < responseJSONArray.length(); i++) {
					objeto = (JSONObject) responseJSONArray.get(i);
					Greeting it = Greeting.parse(objeto); 	
					// Entries that Greeting.parse turns into null are neither stored nor counted.
					if (it != null ){
						if(!StringUtils.isOne(it.getCatalog())) {
							mPersonalGreetingCount ++;
						}
						greetingList.add(it);
					}
				}
			
				inserToDb(greetingList);
				
			} catch (Exception cursorError) {
				cursorError.printStackTrace();
			}
			accepted = true;
		}	
		else
		{
			accepted = false;
		}
		
		return accepted;
	}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				mInProcess=false;
			}
		}
		

		private void inserToDb(ArrayList<Greeting> result) {
			String whereById;
			String _id;
			String[] columns = {"id_string"};
			ContentValues value;
			Cursor cursor;
			
			int length;
			StringBuilder whereINClause = new StringBuilder();
			
			// An empty list skips both the upsert and the marking, so the deleted flags of stored
			// greetings stay as they were.
			if(result.size()>0){
				whereINClause.append("id_string"); 
				whereINClause.append(" not in(");		 
				for (Greeting greeting : result) {
					 _id=greeting.getmId();
					 // quotes doubled so the id stays a single SQL literal
					 String escapedId = String.valueOf(_id).replace("'", "''");
					
					 // Example: ids a and O'k build the clause id_string not in('a','O''k'). A
					 // null id becomes the text null through String.valueOf.
					 whereINClause.append("'"+ escapedId);
					 whereINClause.append("',");
					 
					 whereById = "id_string"+"='"+escapedId+"'";
					
					cursor = mContentResolver.query(GreetingsProvider.CONTENT_URI,
						columns,
						whereById,
						null,
						null);	
					
					// A matching row means update. A null cursor or no row means insert, which is
					// skipped when toContentValues returns null.
					if((cursor != null)  && cursor.moveToFirst()){
						value = CursorParser.toContentValues(greeting);
						try{
							mContentResolver.update(GreetingsProvider.CONTENT_URI, 
									                value,
									                whereById,
									                null);
						}
						catch(Exception update){
						}
					}
					else{
						value = CursorParser.toContentValues(greeting);
						if(value!=null){	
							try{
								mContentResolver.insert(GreetingsProvider.CONTENT_URI,
									                value);
							}
							catch(Exception insert){
							}
						}
					}
					if(cursor!=null){
					   cursor.close();
					   cursor = null;
					  }
				}		
				
				// replace the trailing comma with the closing parenthesis
				length = whereINClause.length();
				whereINClause.replace(length-1, length, ")");
				
				markAsDeleted(whereINClause.toString());
			}
		}
		
		
		/**
		 * Sets deleted to 1 on every row the clause matches; rows are flagged, not removed.
		 */
		private void markAsDeleted(String whereClause){
			ContentValues values = new ContentValues();
			values.put("deleted", 1);                 
			mContentResolver.update(GreetingsProvider.CONTENT_URI, values , whereClause, null);            
		} 

}
