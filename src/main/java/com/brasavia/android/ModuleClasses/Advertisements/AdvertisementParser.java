/*
 * Builds the app-options URL, downloads the JSON through AQuery and turns its noticeconfig.cfg
 * section into the shared advertisement list. Control runs from loadAdvertismentJSON through
 * getJSONURL to the AQuery callback and then jsonLoadedCallback. That method reads
 * result.noticeconfig.cfg and keeps only the entries whose is_android is "1", filling one
 * Advertisements per kept entry from whichever optional keys are present. Entries without unit_id
 * get an id from the LOPAN resources through getLOPANID. A JSONException skips publishing; instead
 * the code binds AdvertisementService through the shared connection and unbinds it when the bind
 * succeeds.
 */
package com.brasavia.android.ModuleClasses.Advertisements;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.brasavia.android.ModuleClasses.Object.Advertisements;
import com.brasavia.android.ModuleClasses.SharedFunctions;
import com.telsavio.SharedVariables;
import com.telsavio.gridview.app.R;
import com.telsavio.gridview.app.SplashActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the noticeconfig.cfg app options and turns each Android-enabled entry into an
 * Advertisements object. It then publishes the list in SharedVariables.allAdvertisments and sends
 * MSG_JSON_PARSED. All fields are static, so each new instance replaces the context and AQuery
 * used by every instance.
 */
public class AdvertisementParser{
	
	private static AQuery 				mAquery;
	private static Context 				mContext;
    private static ArrayList<Advertisements> 	currentAdvertisements;
    /**
     * Reset to false at the start of every load, so its initial value never reaches the branch
     * test.
     */
    private static boolean 				topLevelDebug 		= true;	
    /**
     * An instance must be created before loading, because later calls use the static context and
     * AQuery set here.
     */
    public AdvertisementParser(Context context){ 
    	Log.d("D","Ad Service Debug AdvertisementParser 0.1");
    	mContext = context;
    	mAquery = new AQuery(mContext);
    }
    
    // THIS CALLS GET JSON FROM THE NETWORK/TEST JSON USED FOR PROTOTYPING
	public void loadAdvertismentJSON(){
		// The flag is cleared just before the test, so the network branch below runs and the URL
		// comes from getJSONURL.
		topLevelDebug = false;
		Log.d("D","Ad Service Debug AdvertisementParser 1.1");
    	if(topLevelDebug){
    		Log.d("D","Ad Service Debug AdvertisementParser 1.11");
    		mAquery.ajax("http://adserver-test.example/test/adtest.json", JSONObject.class, this, "jsonLoadedCallback");
    	}else{
    		Log.d("D","Ad Service Debug AdvertisementParser 1.12");
    		  String JSONURL = getJSONURL();
    		  Log.d("D","Ad Service Debug AdvertisementParser 1.13 Calling JSON URL "+JSONURL);
    	        mAquery.ajax(JSONURL, JSONObject.class, new AjaxCallback<JSONObject>() {
    	            @Override
    	            public void callback(String url, JSONObject json, AjaxStatus status) {
    	            	Log.d("D","Ad Service Debug GET JSON Status = "+status.getCode());
    	            	// A null body is only logged, so the list, SharedVariables and
    	            	// MSG_JSON_PARSED are all left untouched in that case.
    	            	if(json!=null){
    	            		Log.d("D","Ad Service Debug JSON Length = "+json.length());
    	                	jsonLoadedCallback(url,json,status);
    	            	}else{
    	            		Log.d("D","Ad Service Debug JSON is NUll");
    	            	}
    	            }
    	        });
    	}    	
    }
    
    public void jsonLoadedCallback(String url, JSONObject json, AjaxStatus status){
    	Log.d("D","Ad Service Debug AdvertisementParser 2 status = "+status+" json = "+json);
    	// A new list is built on every call, while the one already in SharedVariables stays in
    	// place until parsing succeeds.
    	currentAdvertisements = new ArrayList<Advertisements>();
    	if(json == null){
    		// When called with null, the built-in Advertisements.testJson is parsed instead. If
    		// that also fails, json stays null and the final else branch runs.
    		try {
				json = new JSONObject(Advertisements.testJson);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
    	Log.d("D","Ad Service Debug AdvertisementParser 3 status = "+status+" json = "+json);
		if(json!=null){
			try { 
				JSONObject result = json.getJSONObject("result");
				JSONObject noticeConfig = result.getJSONObject("noticeconfig.cfg");
				// names() is null for an empty configuration, which gives an empty list.
				JSONArray configs = noticeConfig.names();
				for(int i=0;configs != null && i<configs.length();i++){
					Log.d("D","Ad Service Debug AdvertisementParser 3.1 configs.length = "+configs.length());
					Log.d("D","Ad Service Debug AdvertisementParser 3.2");
					// Each key of noticeconfig.cfg names one ad entry, and its value must be an
					// object holding that entry's settings.
					JSONObject itemConfig = (JSONObject) noticeConfig.get(configs.get(i).toString());
					Log.d("D","Ad Service Debug AdvertisementParser 3.3 itemConfig = "+itemConfig.toString());
					// toString lets both the number 1 and the string "1" enable an entry. A
					// missing key or any other value, such as "0", skips the entry.
					if(itemConfig.has("is_android") && itemConfig.get("is_android").toString().equals("1")){
						Log.d("D","Ad Service Debug AdvertisementParser 3.4");
						Log.d("D","Ad Service Debug AdvertisementParser entry Ad To list of Valid Ads "+itemConfig.optString("name"));
						Advertisements currentAdvertisement = new Advertisements();
						if(itemConfig.has("name"))
							currentAdvertisement.setName(itemConfig.getString("name"));
						if(itemConfig.has("type"))
							currentAdvertisement.setType(itemConfig.getString("type"));
						if(itemConfig.has("width"))
							currentAdvertisement.setWidth(itemConfig.getString("width"));
						if(itemConfig.has("height"))
							currentAdvertisement.setHeight(itemConfig.getString("height"));
						if(itemConfig.has("align"))
							currentAdvertisement.setAlign(itemConfig.getString("align"));
						if(itemConfig.has("bgcolor"))
							currentAdvertisement.setBgcolor(itemConfig.getString("bgcolor"));
						// An explicit unit_id wins; otherwise the id comes from the LOPAN
						// resources, and it is empty when no configured code matches pSetup.
						if(itemConfig.has("unit_id")){
							currentAdvertisement.setAdUnitId(itemConfig.getString("unit_id"));
						}else{
							currentAdvertisement.setAdUnitId(getLOPANID());
						}			
						// Rules are stored under the same key names as in the JSON, so consumers
						// look them up by these exact strings.
						if(itemConfig.has("is_remove_after_x_seconds"))
							currentAdvertisement.adRule("is_remove_after_x_seconds", itemConfig.getString("is_remove_after_x_seconds"));
						if(itemConfig.has("remove_after_x_seconds"))
							currentAdvertisement.adRule("remove_after_x_seconds", itemConfig.getString("remove_after_x_seconds"));
						if(itemConfig.has("is_show_button_after_x_seconds"))
							currentAdvertisement.adRule("is_show_button_after_x_seconds", itemConfig.getString("is_show_button_after_x_seconds"));
						if(itemConfig.has("show_button_after_x_seconds"))
							currentAdvertisement.adRule("show_button_after_x_seconds", itemConfig.getString("show_button_after_x_seconds"));
						if(itemConfig.has("time_to_show_first"))
							currentAdvertisement.adRule("time_to_show_first", itemConfig.getString("time_to_show_first"));
						if(itemConfig.has("time_to_show_after_first"))
							currentAdvertisement.adRule("time_to_show_after_first", itemConfig.getString("time_to_show_after_first"));						
						if(itemConfig.has("show_after_page"))
							currentAdvertisement.adRule("show_after_page", itemConfig.getString("show_after_page"));
						if(itemConfig.has("show_after_section"))
							currentAdvertisement.adRule("show_after_section", itemConfig.getString("show_after_section"));
						if(itemConfig.has("startup"))
							currentAdvertisement.adRule("startup", itemConfig.getString("startup"));
						if(itemConfig.has("show_after_x_articles"))
							currentAdvertisement.adRule("show_after_x_articles", itemConfig.getString("show_after_x_articles"));						
						
						if(itemConfig.has("is_device_phoneLandscape_Android"))
							currentAdvertisement.setIs_device_phoneLandscape_Android(itemConfig.getString("is_device_phoneLandscape_Android"));							
						if(itemConfig.has("is_device_phonePortrait_Android"))
							currentAdvertisement.setIs_device_phonePortrait_Android(itemConfig.getString("is_device_phonePortrait_Android"));							
						if(itemConfig.has("is_device_tabletLandscape_Android"))
							currentAdvertisement.setIs_device_tabletLandscape_Android(itemConfig.getString("is_device_tabletLandscape_Android"));		
						if(itemConfig.has("last_modified"))
							currentAdvertisement.setLast_modified(itemConfig.getString("last_modified"));		
						
						currentAdvertisements.add(currentAdvertisement);
						
					}
				}
				// Assigned only after the whole loop, so a JSONException on any entry leaves the
				// previous shared list in place.
				SharedVariables.allAdvertisments = currentAdvertisements;
				Log.d("D","Ad Service Debug SEND MSG_JSON_PARSED currentAdvertisements link = "+currentAdvertisements.size());
				// Sent only on a successful parse.
				SharedFunctions.sendAdvertismentMessage(AdvertisementService.MSG_JSON_PARSED,"");				
			}catch ( JSONException e ) { 
				Log.d("D","AdvertisementParser topLevel parse error = "+e);
				Log.d("D", "Ad Service Debug UNBIND 1");
				// Binding returns true only when a connection to the service is being made, and
				// only then is the shared connection unbound again.
				boolean isAdvertismentServiceBound = mContext.bindService(new Intent(mContext,AdvertisementService.class), SharedVariables.mServiceConnection, Context.BIND_AUTO_CREATE);
				Log.d("D", "Ad Service Debug UNBIND 2 isAdvertismentServiceBound = "+isAdvertismentServiceBound);
				if (isAdvertismentServiceBound) {
					Log.d("D", "Ad Service Debug UNBIND 3");
					// Detach our existing connection.
					mContext.unbindService(SharedVariables.mServiceConnection);
				}				
				e.printStackTrace(); 
			}
		}else{
			// Reached only when both the downloaded body and the built-in fallback give no JSON
			// object.
			Log.d("D","AdvertisementParser Error, no JSON Loaded status = "+status.getMessage());
		}
    }
    
    // Looks up the LOPAN id string resource for the paper configured in pSetup.
	private String getLOPANID(){
		String toReturn = "";
		String pSetup = mContext.getResources().getString(R.string.pSetup);
		String[] configuredPapers = mContext.getResources().getStringArray(R.array.lopanPublisherCodes);		
		for(int i = 0; i < configuredPapers.length; i++){
			// The code is cut at "_lopan" here, and the full entry is used as the name of a string
			// resource. For example, "abc_lopan" matches a pSetup containing "abc" and returns the
			// string resource named abc_lopan. When several entries match, the last one wins.
			if(pSetup.contains(configuredPapers[i].split("_lopan")[0])){
				toReturn = mContext.getResources().getString(mContext.getResources().getIdentifier(configuredPapers[i], "string", mContext.getPackageName()));
			    Log.d("D", "Ad Service Debug LOPAN found toReturn = "+toReturn);
				}
		}
		return toReturn;
	}
	   
   /**
    * Returns an empty string when DefaultParams is empty or when any step below throws.
    * loadAdvertismentJSON then passes that empty string to AQuery as the URL.
    */
   public String getJSONURL() {	   
	   String toReturn = "";
	   try {
		   if(!SharedVariables.DefaultParams.isEmpty()){
			   mContext.getSharedPreferences("enter2", Context.MODE_PRIVATE);
			   Log.d("D", "AdvertisementParser JSON URL Build paperName "+SplashActivity.getInstance().defaultParams.get("pa1")+" sub_layout_name = "+SplashActivity.getInstance().defaultParams.get("layoutSubStyle"));
			   // The paper name comes from defaultParams key "pa1" and the sub-layout from
			   // "layoutSubStyle". The query asks only for noticeconfig.cfg for the android device
			   // family.
			   toReturn = SharedFunctions.getMasterServer(mContext) + "/_ipad/getAppOptionsNew.php?papername=" + SplashActivity.getInstance().defaultParams.get("pa1") 
					   + "&sublayout=" + SplashActivity.getInstance().defaultParams.get("layoutSubStyle") 
					   + "&config_file_list[]=noticeconfig.cfg&device_family=android";

		        if(!toReturn.startsWith("http"))
		        	toReturn = "http://" + toReturn;
		        
		        Log.d("D", "AdvertisementParser toReturn = " + toReturn);	
		   }else{
			   Log.d("D", "AdvertisementParser fail Default Params is empty or null");
		   }
		} catch (Exception e) {
			Log.d("D", "AdvertisementParser fail Default Params is empty or null e = "+e);
		}	   
	   
	   return toReturn;
   }
	   
}
