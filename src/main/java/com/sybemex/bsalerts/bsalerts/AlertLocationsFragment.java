/*
 * Shows the user's saved alert locations in a swipeable list. When the layout also holds a detail
 * form, it edits them inline with a map, a photo picker and contact import. Without that form,
 * tapping a row opens AlertsAddLocationActivity instead, and the row's data loads into the form
 * only when the form exists. Saving, deleting and the current-location toggle all go through the
 * NotificationsManager singleton, whose success and error callbacks refresh the list or show a
 * dialog. The edited location, the marker, addedPhoto and skipClearingData are shared across the
 * form, the map and activity results, and onResume resets the form unless a picker result has just
 * come back.
 */
package com.sybemex.bsalerts.bsalerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The overridden changedCurrentLocationCheckbox, addNewLocationLandscape and deleteAtIndex are
 * menu callbacks from the adapter, which refreshListView registers with this fragment as its menu
 * listener.
 */
public class AlertLocationsFragment extends Fragment implements AlertLocationsAdapterMenuListener {
	
	/**
	 * Request code for the contacts picker; onActivityResult tells it apart from REQUEST_CAMERA
	 * (0) and SELECT_FILE (1) by value.
	 */
	public static final int CONTACT = 100;
	/**
	 * A value of -1 means the image view has not been measured yet. Both sizes are captured once
	 * in onActivityResult and then used as the target size when scaling picked or contact photos.
	 */
	private int initialImageWidth = -1;
	private int initialImageHeight = -1;
	private int REQUEST_CAMERA = 0;
	private int SELECT_FILE = 1;
	private LinearLayout addLocationButton;
	private ImageView ivImage;
    private static final float DEFAULTZOOM = 12f;
    private GoogleMap map;
	/**
	 * The location being edited, or null when the form describes a new one; doneButtonPressed
	 * chooses between update and create based on this.
	 */
	private StnLocation location = null;
	/**
	 * The single marker on the map. It is set by a map tap, by geocoding or by setLocation, and
	 * removeMarkers resets it to null.
	 */
	private Marker marker;
	/**
	 * Guard against starting a second save while one is in flight; the success and error callbacks
	 * of both save methods clear it.
	 */
	private boolean savingLocation = false;
	private TextView addPhotoTextView;
	/**
	 * True once a camera, library or contact photo has been placed in ivImage; only then is
	 * ivImage's drawable read as a bitmap for saving or for the marker icon.
	 */
	private boolean addedPhoto = false;

	private EditText locationNameField;
	private EditText addressZipField;
	private EditText phoneField;
	private SwipeListView listView;
	/**
	 * Set by onActivityResult so the next onResume does not clear the fields the picker result has
	 * just filled; onResume resets it after one use.
	 */
	private boolean skipClearingData = false;
	private AlertLocationsAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates with the AppCompat light theme layered over the activity's context, so the
		// views get that theme whatever the host uses.
		ContextThemeWrapper contextThemeWrapper = 
				new ContextThemeWrapper( getActivity(), R.style.Theme_AppCompat_Light);
		LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
		
		View view = localInflater.inflate(R.layout.fragment_alert_locations, container, false);
		listView = (SwipeListView) view.findViewById(R.id.locations_listview);
		// Whether the inflated layout contains the name field decides if the detail form exists.
		// isLandscape and isTabletLandscape later test locationNameField for the same thing, and
		// in the list-only layout all the form fields stay null.
		boolean isTablet = view.findViewById(R.id.location_name_field) != null;
		
		if (isTablet) {		
			locationNameField = (EditText) view.findViewById(R.id.location_name_field);
			ImageView addPhotoButton = (ImageView) view.findViewById(R.id.ivImage);
			addPhotoButton.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					 selectImage();			
				}
	
				
			});	
			// The same view as addPhotoButton, so the image both shows the chosen photo and opens
			// the photo picker when tapped.
			ivImage = ( ImageView ) view.findViewById(R.id.ivImage);
			
			locationNameField = (EditText) view.findViewById(R.id.location_name_field);
			locationNameField.setHintTextColor(FontColorManager.getInstance(getActivity()).nameYourLocationEditTextHintColor);
			locationNameField.setTextColor(FontColorManager.getInstance(getActivity()).nameYourLocationEditTextColor);
			locationNameField.setTypeface(FontColorManager.getInstance(getActivity()).nameYourLocationEditTextFont);
			
			addressZipField = (EditText) view.findViewById(R.id.address_field);
			addressZipField.setHintTextColor(FontColorManager.getInstance(getActivity()).addressZipCodeEditTextHintColor);
			addressZipField.setTextColor(FontColorManager.getInstance(getActivity()).addressZipCodeEditTextColor);
			addressZipField.setTypeface(FontColorManager.getInstance(getActivity()).addressZipCodeEditTextFont);
			
			phoneField = (EditText) view.findViewById(R.id.phone_field);
			phoneField.setHintTextColor(FontColorManager.getInstance(getActivity()).phoneNumberEditTextHintColor);
			phoneField.setTextColor(FontColorManager.getInstance(getActivity()).phoneNumberEditTextColor);
			phoneField.setTypeface(FontColorManager.getInstance(getActivity()).phoneNumberEditTextFont);
			
			addPhotoTextView = (TextView) view.findViewById(R.id.addPhotoTextView);
			addPhotoTextView.setTextColor(FontColorManager.getInstance(getActivity()).addPhotoTextViewColor);
			addPhotoTextView.setTypeface(FontColorManager.getInstance(getActivity()).addPhotoTextViewFont);
			
			addLocationButton = (LinearLayout ) view.findViewById(R.id.add_location_button);
			addLocationButton.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View view) {
					doneButtonPressed();
				}
			});	
			
			// The IME "next" action on the address field geocodes the typed text and moves the
			// map. A geocoder IOException is ignored, and returning false leaves the default focus
			// handling in place.
			addressZipField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
			    		try {
							geoLocate(v);
						} catch (IOException e) {
						}
			    	}
					return false;
				}
			});
			
			ImageButton contactsButton = (ImageButton) view.findViewById(R.id.contacts_button);
			contactsButton.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View view) {
					showContactsPicker();
				}
			});	
		}
				
		// The first call creates the adapter and attaches it to listView; the swipe listener is
		// set up after that, on the same list.
		refreshListView();	
		setupSwipeListener();
		
		return view;
	}
	
	/**
	 * Same test as isLandscape. This name is used where a list row is highlighted to match the
	 * form.
	 */
	private boolean isTabletLandscape() {
		return this.locationNameField != null;
	}

	/**
	 * The picked contact comes back to onActivityResult with the CONTACT request code.
	 */
	private void showContactsPicker() {
		Intent intent = new Intent
		        (Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

		startActivityForResult(intent, CONTACT);
	}

	private boolean isLandscape() {
		return this.locationNameField != null;
	}

	/**
	 * Checks are made in order: logged in, name not empty, a marker placed whenever a map exists,
	 * and no duplicate name for a new location. Only after all of them pass does a save start.
	 */
	private void doneButtonPressed() {
		NotificationsManager nm = NotificationsManager.getInstance(this.getActivity());
		
		if (!nm.isLoggedIn()) {
			Toast.makeText(getActivity().getApplicationContext(), "Please enable alerts", Toast.LENGTH_LONG).show();
			return;
		}
		
		this.addressZipField.clearFocus();
		
		if (this.locationNameField.getText().toString().length() == 0) {
			Toast.makeText(getActivity().getApplicationContext(), "Please enter a location name", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Without a map no marker is required, and getPosition then supplies fixed fallback
		// coordinates.
		if (this.marker == null && map!= null) {
			Toast.makeText(getActivity().getApplicationContext(), "Please specify a location", Toast.LENGTH_LONG).show();
			return;
		}

		StnLocation existingLocation = nm.getLocationWithName(this.locationNameField.getText().toString());
		
		// The duplicate-name check applies only when creating; while editing, a name that matches
		// an existing location is accepted.
		if (existingLocation != null && this.location == null) {
			Toast.makeText(getActivity().getApplicationContext(), "Location name already exists", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Repeated taps during a save fall through here and do nothing until a callback clears
		// savingLocation.
		if (!this.savingLocation) {
			this.savingLocation = true;		
			if (this.location == null) {
				createNewLocation();
			} else {
				updateLocation();
			}
		}	
	}
	
	/**
	 * Adds a map child fragment once, only when the form layout is present and no map exists yet.
	 * Because getMap can return null until the child fragment is ready, a runnable polls for it;
	 * once the map is obtained, it centres the map for a new location and installs the
	 * tap-to-place-marker listener.
	 */
	private void setupMap() {
		if (this.map == null && isLandscape()) {
            final SupportMapFragment mMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.locations_details_map, mMapFragment).commit();
            // FragmentTransaction.commit runs asynchronously, so this first getMap call can still
            // return null; the runnable below retries.
            map = mMapFragment.getMap();

            // Check if we were successful in obtaining the map.
            final Handler handler = new Handler();
            Runnable runnable = new Runnable() {
            	@Override
            	public void run() {
            		map = mMapFragment.getMap();
            		if (map != null) {
            			// The Map is verified. It is now safe to manipulate the map.
            			if (location == null) {
                    		centerMapOnUSA();
                    	}

                        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng point) {

                                // A tap replaces any marker. The icon is the edited location's
                                // stored image, else the photo picked in this session when
                                // addedPhoto is set, else none.
                                hideKeyboard();
                                removeMarkers();

                                Bitmap image = null;

                                if (location != null) {
                                    image = location.getImage(getActivity());
                                }
                                if (image == null) {
                                    if (addedPhoto) {
                                        image = ((BitmapDrawable) ivImage.getDrawable()).getBitmap();
                                    } else {
                                        image = null;
                                    }
                                }
                                marker = MapUtil.placeMarkerAt(point.latitude, point.longitude, image, map, getActivity());
                            }
                        });
            		}
            		// Polling stops once the map is obtained; otherwise the check runs again after
            		// 1000 ms on the same handler.
            		if (map != null ) {
            			handler.removeCallbacks(this);
            		} else {
            			handler.postDelayed(this, 1000);
            		}
                }
            };
            // The first check runs at once on the calling thread; only later retries go through
            // the handler.
            runnable.run();
		}
	}
	
	private void selectImage() {
		    // The chosen option is identified by comparing its text with the same string
		    // resources, so the three labels must be distinct.
		    final CharSequence[] items = { 
		    		getResources().getString(R.string.select_photo_take_photo_text), 
		    		getResources().getString(R.string.select_photo_choose_from_library_text),
		    		getResources().getString(R.string.select_photo_cancel_text)};
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setTitle(getResources().getString(R.string.select_photo_popup_title));
		    builder.setItems(items, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		            if (items[item].equals(getResources().getString(R.string.select_photo_take_photo_text))) {
		                // The camera is told to write its picture to temp.jpg at the root of
		                // external storage; onActivityResult reads it back from there.
		                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		                intent.putExtra(MediaStore.EXTRA_OUTPUT,
		                        Uri.fromFile(new File(Environment
		                        		.getExternalStorageDirectory(), "temp.jpg")));
		                // Started from the host activity rather than the fragment, so the result
		                // goes to the activity's onActivityResult under this request code.
		                getActivity().startActivityForResult(intent, REQUEST_CAMERA);		   
		            } else if (items[item].equals(getResources().getString(R.string.select_photo_choose_from_library_text))) {
		                Intent intent = new Intent(
		                        Intent.ACTION_PICK,
		                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		                intent.setType("image/*");
		                getActivity().startActivityForResult(
		                        Intent.createChooser(intent, "Select File"),
		                        SELECT_FILE);
		            } else if (items[item].equals(getResources().getString(R.string.select_photo_cancel_text))) {
		                dialog.dismiss();
		            }
		        }
		    });
		    builder.show();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 // Set before any branch, so even a cancelled picker keeps the form's current content on
		 // the next onResume.
		 skipClearingData = true;
		    // The view has been laid out by now, so its size is real. It is captured only once, so
		    // later photos keep scaling to the original frame instead of to the size of a photo
		    // already shown.
		    if (initialImageHeight == -1 && ivImage != null) {
		    	initialImageHeight = ivImage.getHeight(); 
		    	initialImageWidth = ivImage.getWidth(); 
		    }
		    if (requestCode == REQUEST_CAMERA) {
		    	if (resultCode == Activity.RESULT_CANCELED) {
		    		return;
		    	}
		        // Searches the external storage root listing for temp.jpg, the file the camera
		        // intent was asked to write.
		        File f = new File(Environment.getExternalStorageDirectory()
		                .toString());
		        for (File temp : f.listFiles()) {
		            if (temp.getName().equals("temp.jpg")) {
		                f = temp;
		                break;
		            }
		        }
		        try {
		        	// The photo is scaled to the captured frame size. Any exception is printed and
		        	// leaves the previous image and addedPhoto unchanged.
		        	Bitmap bm = Util.getImageAssetAdjustedToSize(Uri.parse(f.getAbsolutePath()), getActivity(), initialImageWidth, initialImageHeight);
		            ivImage.setImageBitmap(bm);
		            addPhotoTextView.setVisibility(View.GONE);
		            addedPhoto = true;
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		        
		        // If a marker is shown, it is redrawn at the same spot with the new photo as its
		        // icon. The position has to be read before removeMarkers sets marker to null.
		        if (this.marker != null) {
		        	LatLng position = getPosition();
		        	removeMarkers();

		        	Bitmap image = ((BitmapDrawable) ivImage.getDrawable()).getBitmap();
		    		this.marker = MapUtil.placeMarkerAt(position.latitude, position.longitude, image, this.map, this.getActivity());
		        }
			} else if (requestCode == SELECT_FILE) {
		    	if (resultCode == Activity.RESULT_CANCELED) {
		    		return;
		    	}

		        Uri selectedImageUri = data.getData();

		        Bitmap bm = Util.getImageAssetAdjustedToSize(selectedImageUri, getActivity(), initialImageWidth, initialImageHeight);
		        ivImage.setImageBitmap(bm);
		        addPhotoTextView.setVisibility(View.GONE);

		        addedPhoto = true;
		        
		        if (this.marker != null) {
		        	LatLng position = getPosition();
		        	removeMarkers();

		        	Bitmap image = ((BitmapDrawable) ivImage.getDrawable()).getBitmap();
		    		this.marker = MapUtil.placeMarkerAt(position.latitude, position.longitude, image, this.map, this.getActivity());
		        }		        
		    } else if ((resultCode == Activity.RESULT_OK && requestCode == CONTACT) && data != null && data.getData() != null) {
		    	ContactsUtil.ContactInfo info = ContactsUtil.getInfo(data.getData(), getActivity());
		    	
		    	String name = info.name;
		    	String phone = info.phone;
		    	String address = null;
		    	
		    	// The postal address is looked up by the contact's display name, and only when
		    	// that name is not empty.
		    	if (name != null && name.length() > 0) {
		    		address = ContactsUtil.getAddress(name, getActivity());
		    	}
		    	
		    	Bitmap bitmap = ContactsUtil.getContactImage(info.name ,getActivity(), this.initialImageHeight, this.initialImageWidth);
		    	
		    	// Only a found contact photo replaces the current image; otherwise the image and
		    	// addedPhoto stay as they were.
		    	if (bitmap != null) {
		            ivImage.setImageBitmap(bitmap);	    	
		            addPhotoTextView.setVisibility(View.GONE);
		            addedPhoto = true;
		        }
		    	
		    	if (phone != null && phone.length() > 0) {
		    		this.phoneField.setText(phone);
		    	}
		    	
		    	if (name != null && name.length() > 0) {
		    		this.locationNameField.setText(name);
		    	}
		    	
		    	// Filling in the address also geocodes it, so the map and marker follow the
		    	// contact; a geocoder failure is printed.
		    	if (address != null && address.length() > 0) {
		    		this.addressZipField.setText(address);
		    		try {
						this.geoLocate(this.addressZipField);
					} catch (IOException e) {
						e.printStackTrace();
					}

		    	}
		    }	    
	}
	
	/**
	 * Copies the form into the edited location, takes its coordinates from getPosition, shows a
	 * progress dialog and sends the update through NotificationsManager.
	 */
	private void updateLocation() {
		this.location.setName(this.locationNameField.getText().toString());
		this.location.setAddressAndZip(this.addressZipField.getText().toString());
		this.location.setPhone(this.phoneField.getText().toString());
		
		LatLng position = this.getPosition();
		this.location.setLat(position.latitude);
		this.location.setLng(position.longitude);
		final ProgressDialog progress = new ProgressDialog(this.getActivity());
		progress.setTitle("Loading");		
	    progress.show();
		
		// The bitmap is captured now, so the success callback stores the photo that was shown when
		// Done was pressed. Without addedPhoto the stored image is left as it is.
		final Bitmap bitmap = addedPhoto ? ((BitmapDrawable) ivImage.getDrawable()).getBitmap() : null;
		final Activity activity = this.getActivity();
		
		NotificationsManager.getInstance(getActivity()).
			updateLocation(this.location, 
			// Completion Handler
				new CompletionHandler() {
	
					// On success the photo is stored and the guard released. setLocation then
					// reloads the form and marker from the saved object, the list is refreshed and
					// a confirmation is shown.
					public void handle() {
						progress.dismiss();
						
						if (bitmap != null) {
							location.setImage(bitmap, activity);
						}
						
						savingLocation = false;
						setLocation(location);
						refreshListView();
		    		    new AlertDialog.Builder(getActivity())
		    		    	.setTitle("Success")
		    		    	.setMessage("Location Updated")
		    		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			    		            public void onClick(DialogInterface dialog, int which) {
		    		            	return;
		    		            }
		    		        })
		    		     .show();
	
					}	
			}, 
		// Error Handler
				new CompletionHandler() {
	
					// On failure the fields keep their edits and savingLocation is cleared, so
					// pressing Done again retries.
					public void handle() {
						progress.hide();
	
						savingLocation = false;
						
		    		    new AlertDialog.Builder(getActivity())
		    		    	.setTitle("Error")
		    		    	.setMessage("Failed to update location.")
		    		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			    		            public void onClick(DialogInterface dialog, int which) {
		    		            	return;
		    		            }
		    		        })
		    		     .show();
					}	
			}
		);
	}	

	/**
	 * With no map, fixed fallback coordinates are returned. With a map, the position comes from
	 * the marker, which doneButtonPressed requires before any save.
	 */
	private LatLng getPosition() {
		if (this.map == null) {
			return new LatLng(40.7127, -74.0059);
		}

		return this.marker.getPosition();
	}
	
	/**
	 * map.clear removes every overlay, not just the marker; nulling marker makes later checks see
	 * that no position is set.
	 */
	private void removeMarkers() {
		if (this.map != null) {
	    	this.map.clear();
		}
		this.marker = null;
	}
	
	/**
	 * Uses the address field's window token, so it needs the form layout where addressZipField is
	 * set.
	 */
	public void hideKeyboard() {
	    InputMethodManager inputManager = (InputMethodManager) 
	    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
	    
	    inputManager.hideSoftInputFromWindow(addressZipField.getWindowToken(), 0); 
	}

	/**
	 * Builds a new location from the form in a local variable that shadows the field. The field is
	 * assigned only through setLocation on success, so until a create succeeds, further Done
	 * presses still create.
	 */
	private void createNewLocation() {		
		
		final StnLocation location = new StnLocation(this.locationNameField.getText().toString());
		location.setPhone(this.phoneField.getText().toString());
		location.setAddressAndZip(this.addressZipField.getText().toString());
		
		LatLng position = this.getPosition();
		location.setLat(position.latitude);
		location.setLng(position.longitude);
		
		final ProgressDialog progress = new ProgressDialog(this.getActivity());
		progress.setTitle("Loading");		
	    progress.show();
	    
	    this.hideKeyboard();

		final Bitmap bitmap = this.addedPhoto ? ((BitmapDrawable) ivImage.getDrawable()).getBitmap() : null;
		final Activity activity = this.getActivity();
		
		NotificationsManager.getInstance(this.getActivity()).
			initLocation(location, 
			// Completion Handler
				new CompletionHandler() {
	
					// On success, setLocation makes the new object the edited one, so a later Done
					// press updates it instead of creating a duplicate.
					public void handle() {
						progress.dismiss();
						

						if (bitmap != null) {
							location.setImage(bitmap, activity);
						}

						savingLocation = false;
						setLocation(location);
						refreshListView();
					}	
			}, 
		// Error Handler
				new CompletionHandler() {
	
					// Only the progress dialog and the guard are reset; the form keeps its input
					// for another attempt.
					public void handle() {
						progress.hide();
	
						savingLocation = false;
						
		    		    new AlertDialog.Builder(getActivity())
		    		    	.setTitle("Error")
		    		    	.setMessage("Failed to create new location.")
		    		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			    		            public void onClick(DialogInterface dialog, int which) {
		    		            	return;
		    		            }
		    		        })
		    		     .show();
					}	
			}
		);
	}
	
    /**
     * Moves the camera at once, without animation.
     */
    private void gotoLocation(double lat, double lng, float zoom) {
        LatLng ll = new LatLng(lat, lng);
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(ll, zoom);
        this.map.moveCamera(update);
    }
    
    /**
     * Needs a map and a non-empty address. It takes the first of up to 5 geocoder matches, centres
     * there at DEFAULTZOOM (12) and replaces the marker, choosing the icon the same way as a map
     * tap.
     */
    public void geoLocate(View v) throws IOException {
    	if (this.map == null) {
    		return;
    	}

        String addressOrZip = addressZipField.getText().toString();
        
        if (addressOrZip.length() == 0) {
        	return;
        }
        
        Geocoder gc = new Geocoder(getActivity());
        // Geocoder lookups run synchronously on the calling thread. An IOException goes to the
        // caller, and both callers here catch it.
        List<Address> list = gc.getFromLocationName(addressOrZip, 5);
        
        if (list == null || list.isEmpty()) {
        	return;
        }
        
        Address add = list.get(0);
        double lat = add.getLatitude();
        double lng = add.getLongitude();
        
        this.gotoLocation(lat, lng, DEFAULTZOOM);

        removeMarkers();
        
        Bitmap image = null;
        
        if (location != null) {
        	image = location.getImage(getActivity());
        }
        if (image == null && addedPhoto) {
            image = ((BitmapDrawable) ivImage.getDrawable()).getBitmap();
        }

		this.marker = MapUtil.placeMarkerAt(lat, lng, image, this.map, this.getActivity());
    }
	
	/**
	 * Loads a location into the form, or clears the form when given null. The photo is fetched
	 * through a completion handler; then any marker is removed and, if a map exists, the camera
	 * moves to the location at zoom 10 with a new marker.
	 */
	public void setLocation(final StnLocation location) {
		this.location = location;
		this.hideKeyboard();
		// A null location empties each field rather than leaving stale text.
		this.locationNameField.setText(location != null ? location.getName() : "");
		this.addressZipField.setText(location != null ? location.getAddressAndZip() : "");
		this.phoneField.setText(location != null ? location.getPhone() : "");
	
		if (location != null) {
			location.getImageWithCompletion(getActivity(), new ImageCompletionHandler() {
				public void handle(final Bitmap bitmap) {
					// The image callback's thread is not fixed here, so the view updates are
					// posted to the UI thread.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (bitmap != null) {
								ivImage.setImageBitmap(bitmap != null ? bitmap : BitmapFactory.decodeResource(getActivity().getResources(),
									      R.drawable.default_loc));	
								addPhotoTextView.setVisibility(View.GONE);	
							} else {
								// With no stored photo, the dashed placeholder and the "add photo"
								// label come back.
								addPhotoTextView.setVisibility(View.VISIBLE);	
								ivImage.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(),
									      R.drawable.dashed_border));	
							}
						}
					});

				}			
			});
		} else {
			addPhotoTextView.setVisibility(View.VISIBLE);
			ivImage.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(),
				      R.drawable.dashed_border));				
		}
	
		// The map is cleared in every case, so after a reset or without a location the map shows
		// no marker.
		removeMarkers();
		
		if (this.map == null || location == null) {
			return;
		}
		
		CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.getLat(), location.getLng()), 10);
        this.map.moveCamera(yourLocation);

		// The marker icon comes from the location's getImage, independent of the photo being
		// loaded into ivImage above.
		this.marker = MapUtil.placeMarkerAt(location.getLat(), location.getLng(), location.getImage(getActivity()),
				this.map, getActivity());
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees: rotate tags give 90, 180 or 270, while
	 * normal, flipped, missing or unreadable data give 0. An IOException is printed and 0 is
	 * returned.
	 */
	public static int getImageOrientation(final String imagePath) {
		int rotate = 0;
		try {
			
			File imageFile = new File(imagePath);

			ExifInterface exif = new ExifInterface(
					imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}


		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotate;
	}
	
	/**
	 * Returns a power-of-two sample size. For a 4000x3000 image with a 1000x800 request: 1 gives
	 * 3000>800 and 4000>1000, so 2; 1500>800 and 2000>1000, so 4; 750>800 fails, so it returns 4.
	 * If only one side exceeds its limit, as 500x3000 against 1000x800, the loop never runs and
	 * the result is 1.
	 */
	public static int calculateInSampleSize(
	            BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        final int halfHeight = height ;
	        final int halfWidth = width ;

	        // Double inSampleSize while both scaled dimensions still exceed the requested size.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	/**
	 * Resolves a media content URI to the file path in its DATA column, read from the first row of
	 * the query.
	 */
	public String getPath(Uri uri, Activity activity) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
	    int column_index = cursor
	    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}
	
	/**
	 * Ignored when not logged in. Switching on creates a location named kMobileLocationName at 0,0
	 * through initLocation; switching off looks up a location named "mobile" and deletes it. Each
	 * callback hides the shared progress dialog.
	 */
	@Override
	public void changedCurrentLocationCheckbox(boolean on) {
		NotificationsManager nc = NotificationsManager.getInstance(this.getActivity());

		if (!nc.isLoggedIn()) {
			return;
		}
		
		this.showProgress();
		StnLocation location;
		
		if (on) {
			location = new StnLocation(NotificationsManager.kMobileLocationName);
			location.setLng(0);
			location.setLat(0);
			nc.initLocation(location, new CompletionHandler() {
	
				public void handle() {
					hideProgress();
					refreshListView();
				}
				
			},
			new CompletionHandler() {
	
				public void handle() {
					hideProgress();
        		    new AlertDialog.Builder(getActivity())
        		    .setTitle("Error")
    		    	.setMessage("There was a problem enabling current location.")
    		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	    		           public void onClick(DialogInterface dialog, int which) {
    		            	return;
    		            }
    		        })
    		     .show();
				}
				
			});
			// The adapter is notified right away, before the request completes; the success
			// callback rebuilds the list again.
			this.adapter.notifyDataSetChanged();
		} else {
		    location = nc.getLocationWithName("mobile");
		    if (null != location){
	            nc.deleteLocation(location, true, new CompletionHandler() {

                    public void handle() {
                        hideProgress();
                        refreshListView();
                    }

                },
                new CompletionHandler() {

                    public void handle() {
                        hideProgress();
                        new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setMessage("There was a problem disabling current location.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        })
                         .show();
                    }

                });
                this.adapter.notifyDataSetChanged();
		    }
		}
	}
	
	/**
	 * The progress dialog for list operations, shared by showProgress and hideProgress. The save
	 * methods use their own local dialogs.
	 */
	private ProgressDialog progress;

	/**
	 * The null check and the reset make extra hide calls harmless.
	 */
	private void hideProgress() {
	    if (progress != null) {
	    	this.progress.dismiss();
	    	progress = null;
	    }
	}

	private void showProgress() {
		progress = new ProgressDialog(this.getActivity());
		progress.setTitle("Loading");		
		progress.show();
	}

	/**
	 * Only tapping a row's front view and the swipe mode and menu width callbacks do anything;
	 * every other callback is empty.
	 */
	protected void setupSwipeListener() {

		final Activity finalActivity = this.getActivity();
		
		listView.setSwipeListViewListener(new SwipeListViewListener() {
		    @Override
		    public void onOpened(int position, boolean toRight) {
		    }

		    @Override
		    public void onClosed(int position, boolean fromRight) {
		    }

		    @Override
		    public void onListChanged() {
		    }

		    @Override
		    public void onMove(int position, float x) {
		    }

		    @Override
		    public void onStartOpen(int position, int action, boolean right) {

		    }

		    @Override
		    public void onStartClose(int position, boolean right) {

		    }

		    @Override
		    public void onClickFrontView(int position) {
		    	// A tap loads the row for editing, closes any swiped-open rows and, in the form
		    	// layout, highlights the tapped row.
		    	editItemAtIndex(position);
		    	listView.closeOpenedItems();
		    	if (isTabletLandscape()) {
					adapter.setSelectedRow(position);	
				}
		    	adapter.notifyDataSetChanged();
		    }

		    @Override
		    public void onClickBackView(int position) {

		    }

		    @Override
		    public void onDismiss(int[] reverseSortedPositions) {
		    }
			
			@Override
			public int onChangeSwipeMode(int position) {
				// Row 0 is a fixed row ahead of the saved locations: it cannot be swiped and has
				// no menu.
				if (position == 0) {
					return SwipeListView.SWIPE_MODE_NONE;				
				}
				
				return SwipeListView.SWIPE_MODE_LEFT;
			}

			@Override
			public void onChoiceChanged(int position, boolean selected) {

				
			}

			@Override
			public void onChoiceStarted() {

				
			}

			@Override
			public void onChoiceEnded() {

				
			}


			@Override
			public void onFirstListItem() {

			}

			@Override
			public void onLastListItem() {

				
			}
			
			@Override 
			public int swipeMenuWidth(int position) {
				if (position == 0) {
					return 0;
				}
				
				// The base width is 300 in the form layout, otherwise the screen width passed
				// through Util.adjustWidthToDpi. 45 is subtracted before conversion, so the form
				// layout passes 255 to Util.adjustedDpiWidthToPixels.
				int width = AlertLocationsFragment.this.isLandscape() ? 300 
			  			 : Util.adjustWidthToDpi(finalActivity.getApplicationContext()
			  					 .getResources().getDisplayMetrics().widthPixels, finalActivity);
				
				
				return Util.adjustedDpiWidthToPixels(width - 45, finalActivity);
			}

		});
	}
	
	/**
	 * Row n maps to locations[n-1] because row 0 is the fixed first row. Row 0 and logged-out
	 * users are ignored. With the form, the location loads inline; otherwise it is passed as the
	 * "location" extra to AlertsAddLocationActivity.
	 */
	private void editItemAtIndex(int index) {
		if (NotificationsManager.getInstance(this.getActivity()).isLoggedIn() && index != 0) {
			
			List<StnLocation> locations = this.adapter.getLocations();
			StnLocation location = locations.get(index - 1);
			
			if (isLandscape()) {
				this.setLocation(location);
			} else {			
				Intent intent = new Intent(this.getActivity(), AlertsAddLocationActivity.class);
				intent.putExtra("location", location);
				this.startActivity(intent);
			}
		}
	}

	@Override
	public void addNewLocationLandscape() {
    	// Closes swiped rows, clears the highlight with -1, empties the form and, if the map is
    	// ready, recentres it for a new entry.
    	listView.closeOpenedItems();
		adapter.setSelectedRow(-1);
		adapter.notifyDataSetChanged();	
		this.setLocation(null);
		if (map != null) {
    		centerMapOnUSA();
    	}
    	
	}

	private void centerMapOnUSA() {
		// Center on USA
		CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom( new LatLng(41.850033, -87.6500523), 3);
        this.map.moveCamera(yourLocation);
	}
	
	/**
	 * Rebuilds the list from all of the manager's locations minus the mobile one. The first call
	 * creates the adapter, and later calls reuse it.
	 */
	private void refreshListView() {
		StnLocation mobileLocation = NotificationsManager.getInstance(this.getActivity()).getLocationWithName(
				NotificationsManager.kMobileLocationName);	

		ArrayList<StnLocation> locations = new ArrayList<StnLocation> (
				NotificationsManager.getInstance(this.getActivity()).getLocations().values());

    	if (mobileLocation != null) {
    		// The mobile entry is removed by StnLocation equality, so it never appears as a normal
    		// row.
    		locations.remove(mobileLocation);
    	}
    	
    	if (adapter == null) {
    		adapter = new AlertLocationsAdapter(this.getActivity(), R.layout.cell_alert_location,
        		locations, this.isLandscape());    	
	    	adapter.setMenuListener(this);
	        listView.setAdapter(adapter);	            
    	} else {
    		adapter.setMenuListener(this);
    		adapter.setLocations(locations);
    		adapter.setActivity(getActivity());
    		listView.setAdapter(adapter);	  
    		if (isTabletLandscape() && this.location != null) {
    			// The +1 accounts for the fixed first row: a location at list index 2 highlights
    			// row 3. A location missing from the list gives indexOf -1, which selects row 0.
    			adapter.setSelectedRow(locations.indexOf(this.location) + 1);
    		}
    		adapter.notifyDataSetChanged();

    	}   	
	}

    @Override
    public void onResume() {
    	super.onResume();
    	

    	// The map is set up before the form reset, so addNewLocationLandscape can recentre it if
    	// getMap has already returned the map.
    	this.setupMap();
    	
		if (this.isLandscape() && !this.skipClearingData) {
			this.addNewLocationLandscape();
		}
		
		// skipClearingData protects only the single onResume that follows a picker result.
		this.skipClearingData = false;

		refreshListView();
		
    	// Shows cached data first, then asks the manager to retrieve locations and refreshes again
    	// on completion. No error handler is passed.
    	NotificationsManager.getInstance(this.getActivity()).retrieveLocations(
    		new CompletionHandler() {

    			public void handle() {
    				refreshListView();
    			}    			
    	}, null);    	
    }

	@Override
	public void deleteAtIndex(int index) {
    	// Uses the same index-1 mapping as editItemAtIndex and skips row 0. In the form layout a
    	// successful delete resets the form, because the deleted location may be the one being
    	// edited.
    	if (NotificationsManager.getInstance(this.getActivity()).isLoggedIn() && index != 0) {
			this.showProgress();
			
			// Get a location from adapter
			StnLocation location = this.adapter.getLocations().get(index-1);
			
			NotificationsManager.getInstance(this.getActivity()).deleteLocation(location, true, new CompletionHandler() {
				
				public void handle() {
					hideProgress();
					if (isLandscape()) {
						addNewLocationLandscape();
					}
					refreshListView();
				}
			}, new CompletionHandler() {
				
				public void handle() {
					hideProgress();
	        		    new AlertDialog.Builder(getActivity())
	        		    	.setTitle("Error")
	        		    	.setMessage("There was a problem deleting your location.")
	        		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    		            public void onClick(DialogInterface dialog, int which) {
	        		            	return;
	        		            }
	        		        })
	        		     .show();
				}
			});
    	}
	}

}
