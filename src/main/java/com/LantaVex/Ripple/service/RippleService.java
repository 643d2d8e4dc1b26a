/*
 * Client-side service layer between the app's screens and a Parse backend, made only of static
 * methods. It turns cloud-function results and class queries into the app's model objects (Ripple,
 * MiniRipple, Comment, Notification, User, level and point tables) and sends user actions to the
 * server. Read methods use blocking calls (callFunction, find, count, saveAll), so they hold the
 * calling thread until the server answers; most writes are fire-and-forget background calls. Feed
 * results all pass through rippleJsonToRipple, which returns null for entries it can't convert,
 * and callers drop those. Shared state is the static params map, the sync-time fields used by
 * getSettings, and FeedFragment.geopoint, which is read as the device's current location.
 */
package com.LantaVex.Ripple.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.LantaVex.Ripple.fragments.FeedFragment;
import com.LantaVex.Ripple.models.Comment;
import com.LantaVex.Ripple.models.MiniRipple;
import com.LantaVex.Ripple.models.Notification;
import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.models.RippleLevel;
import com.LantaVex.Ripple.models.RipplePoint;
import com.LantaVex.Ripple.models.User;
import com.LantaVex.Ripple.util.RipplePref;
import com.LantaVex.Ripple.util.RippleUtil;
import com.flurry.android.FlurryAgent;
import com.parse.ConfigCallback;
import com.parse.GetCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class RippleService {

	/**
	 * Map shared by every call of getNearByRipples: its entries stay between calls and are
	 * overwritten each time. The other methods declare their own local params, which hide this
	 * field.
	 */
	static Map<String, Object> params = new HashMap<String, Object>();
	/**
	 * Time of the last config sync in epoch milliseconds. getSettings reloads it from RipplePref
	 * on every call, so its value between calls doesn't matter.
	 */
	private static long LAST_SYNC_TIME;
	/**
	 * 86,400,000 ms is 24 hours. It is the minimum gap between config fetches in getSettings, and
	 * the default stored for updateInterval.
	 */
	private static long SYNC_TIME = 86400000;

	/**
	 * Builds two things: the server "Ripple" row, which is saved in the background, and a local
	 * Ripple model, which is returned at once so the UI can show the ripple before the save
	 * finishes. The server row starts numPropagated at -1, while the local model shows 0. The
	 * creator's own id is the first entry in receiverIds.
	 */
	public static Ripple startRipple(String rippleText, byte[] image, int width, int height, Context context){
		final Ripple mRipple = new Ripple();
		final ParseObject ripple = new ParseObject("Ripple");
		ParseUser currentUser = ParseUser.getCurrentUser();
		ripple.put("creator", currentUser);
		ripple.put("creatorName", currentUser.getUsername());
		JSONArray receiverIdsArray = new JSONArray();
		receiverIdsArray.put(currentUser.getObjectId());
		ripple.put("receiverIds", receiverIdsArray);
		ripple.put("numPropagated", -1);
		mRipple.creatorId = currentUser.getObjectId();
		mRipple.creatorName = currentUser.getUsername();
		mRipple.numberPropagated = 0;
		mRipple.numberComments = 0;
		mRipple.rippleExposure = 0;
		mRipple.text = rippleText;
		mRipple.createdAt = new Date(System.currentTimeMillis());
		// Without a known location the ripple is saved without one.
		if (FeedFragment.geopoint != null) {
			mRipple.latitude = FeedFragment.geopoint.getLatitude();
			mRipple.longitude = FeedFragment.geopoint.getLongitude();
			ripple.put("startLocation", FeedFragment.geopoint);
		}
		ripple.put("text", rippleText);
		if (image != null) {
			Bitmap bitmapThumb = BitmapFactory.decodeByteArray(image, 0,
					image.length);

			// Images over 8,000,000 pixels are scaled down to about 7,000,000 pixels with the
			// aspect ratio kept. Smaller images keep their original bytes and the width and height
			// the caller passed in.
			int area = bitmapThumb.getHeight() * bitmapThumb.getWidth();
			if (area > 8000000) {
				double aspectRatio;
				aspectRatio = (double) bitmapThumb.getHeight()
						/ (double) bitmapThumb.getWidth();
				// Landscape example, 4000 wide by 3000 high: the ratio is 0.75, sideLength is
				// sqrt(7,000,000 / 0.75) ≈ 3055.05, and the result is 3055 by round(2291.29) =
				// 2291, or about 6,999,005 pixels.
				if (bitmapThumb.getHeight() < bitmapThumb.getWidth()) {
					double sideLength = Math.sqrt(7000000 / aspectRatio);
					bitmapThumb = Bitmap.createScaledBitmap(bitmapThumb,
							(int) Math.round(sideLength),
							(int) Math.round(sideLength * aspectRatio), false);
				} else {
					double sideLength = Math.sqrt(7000000 * aspectRatio);
					bitmapThumb = Bitmap.createScaledBitmap(bitmapThumb,
							(int) Math.round(sideLength / aspectRatio),
							(int) Math.round(sideLength), false);
				}
				// re-encode the scaled bitmap so the uploaded file is a real PNG
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmapThumb.compress(Bitmap.CompressFormat.PNG, 100, stream);
				image = stream.toByteArray();
				// The stored dimensions must describe the bytes that are actually uploaded, so
				// they are taken from the scaled bitmap rather than from the arguments.
				height = bitmapThumb.getHeight();
				width = bitmapThumb.getWidth();
			}

			ParseFile parseImage = new ParseFile("image.png", image);
			ripple.put("image", parseImage);
			ripple.put("imageHeight", height);
			ripple.put("imageWidth", width);

			mRipple.imageFile = parseImage;
			mRipple.imageHeight = height;
			mRipple.imageWidth = width;
		}
		// Blocking reverse-geocode of the current location. A null geopoint or an empty address
		// list throws, and the catch swallows it, so the ripple is then saved with no city, state
		// or country.
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		try {
			List<Address> listAddresses = geocoder.getFromLocation(
					FeedFragment.geopoint.getLatitude(),
					FeedFragment.geopoint.getLongitude(), 1);
			ripple.put("city", listAddresses.get(0).getLocality());
			ripple.put("country", listAddresses.get(0).getCountryName());
			ripple.put("state", listAddresses.get(0).getAdminArea());

			mRipple.city = listAddresses.get(0).getLocality();
			mRipple.country = listAddresses.get(0).getCountryName();
			mRipple.state = listAddresses.get(0).getAdminArea();

		} catch (Exception e) {
			e.printStackTrace();
		}

		ripple.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {

				if (e == null) {
					// Local map. It hides the static params field, so this callback leaves that
					// field alone.
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("rippleId", ripple.getObjectId());
					// The server assigns the objectId only when the save completes. Setting it
					// here fills in the id on the same model object that startRipple has already
					// returned.
					mRipple.rippleId = ripple.getObjectId();
					// call cloud functions; the save callback runs on the UI thread, so the call
					// must not wait there
					ParseCloud.callFunctionInBackground("spreadNearbyAndFollowers", params);

				}
			}

		});

		// Marks the user's first ripple once. saveEventually queues the user save so that it still
		// goes out if the device is offline now.
		if (!(ParseUser.getCurrentUser().getBoolean("sentFirstRipple"))) {
			ParseUser.getCurrentUser().put("sentFirstRipple", true);
			ParseUser.getCurrentUser().saveEventually();

		}

		// The background save has not finished at this point, so getObjectId() is normally still
		// null. The returned model gets its real id later, from the save callback.
		mRipple.rippleId = ripple.getObjectId();
		
		return mRipple;

	}

	/**
	 * Makes two independent background requests. The spread cloud call is sent whatever happens to
	 * the MiniRipple update. The update fetches this ripple's MiniRipple by ripple.miniRippleId
	 * and marks it propagated. The location is read from FeedFragment.geopoint when the fetch
	 * returns, not when this method is called.
	 */
	public static void propagateRipple(Ripple ripple) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("rippleId", ripple.rippleId);
		ParseCloud.callFunctionInBackground("spreadRippleTEST", params, null);

		ParseQuery<ParseObject> query = ParseQuery.getQuery("MiniRipple");
		query.getInBackground(ripple.miniRippleId,
				new GetCallback<ParseObject>() {
					@Override
					public void done(ParseObject miniRipple, ParseException e) {
						if (e == null) {
							miniRipple.put("isPropagated", true);
							miniRipple
									.put("location", new ParseGeoPoint(
											FeedFragment.geopoint.getLatitude(),
											FeedFragment.geopoint.getLongitude()));
							miniRipple.saveInBackground();

						}
					}
				});

	}
	
	/**
	 * Sends both cloud calls without waiting, so the server may run them in either order. This
	 * path does not touch a MiniRipple row.
	 */
	public static void propagateSwipeableRipple(Ripple ripple) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("rippleId", ripple.rippleId);
		ParseCloud.callFunctionInBackground("spreadSwipeableRipple", params, null);
		ParseCloud.callFunctionInBackground("spreadRippleTEST", params, null);

		}

	/**
	 * Loads one page of the pending feed, with itemSkip as the offset. The call blocks. When the
	 * call fails, the empty starting list is returned. Entries that rippleJsonToRipple can't
	 * convert are dropped, so a page can hold fewer ripples than the server sent.
	 */
	public static ArrayList<Ripple> getPendingRipples(int itemSkip) {
		ArrayList<Ripple> rippleArray = new ArrayList<Ripple>();
		ArrayList<HashMap<String, Object>> rippleJsonObjects = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("skip", itemSkip);
		try {
			rippleJsonObjects = (ArrayList<HashMap<String, Object>>) ParseCloud
					.callFunction("getPendingRipplesBatch", params);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		for (HashMap<String, Object> rippleJson : rippleJsonObjects) {
			Ripple ripple = rippleJsonToRipple(rippleJson);
			Log.d("MyApp", rippleJson.toString());
			if (ripple != null) {
				rippleArray.add(ripple);
			}

		}
		// Only logs each ripple; the list is not changed.
		for (Ripple ripple : rippleArray) {
			Log.d("RippleLog", Double.toString(ripple.latitude));
			System.out.println("@@@>> rippleJson" + ripple.imageFile);

		}
		return rippleArray;
	}

	/**
	 * Two blocking calls in order: first getNearestRipplesOnFirstLoad with the user's id and
	 * stored location, whose result is discarded, then the first page (skip 0) of the pending
	 * feed. If the user has no stored "location", null is sent for userLocation.
	 */
	public static ArrayList<Ripple> getNearByRipples() {
		params.put("userId", ParseUser.getCurrentUser().getObjectId());
		params.put("userLocation",
				(ParseGeoPoint) ParseUser.getCurrentUser().get("location"));
		try {
			ParseCloud.callFunction("getNearestRipplesOnFirstLoad", params);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return getPendingRipples(0);

	}
			
    /**
     * Same paging and conversion as getPendingRipples. sortMethod is passed through to the server
     * unchanged.
     */
    public static ArrayList<Ripple> getMyRipples(int itemSkip, int sortMethod) {
              ArrayList<Ripple> rippleArray = new ArrayList<Ripple>();
              ArrayList<HashMap<String, Object>> rippleJsonObjects = new ArrayList<HashMap<String, Object>>();

              HashMap<String, Object> params = new HashMap<String, Object>();
              params.put("skip", itemSkip);
              params.put("sortMethod", sortMethod);
              try {
                     rippleJsonObjects = (ArrayList<HashMap<String, Object>>) ParseCloud
                                   .callFunction("getMyRipples", params);
              } catch (ParseException e) {
                     e.printStackTrace();
              }

              for (HashMap<String, Object> rippleJson : rippleJsonObjects) {
                     Ripple ripple = rippleJsonToRipple(rippleJson);
                     Log.d("MyApp", rippleJson.toString());
                     if (ripple != null) {
                           rippleArray.add(ripple);
                     }

              }
              for (Ripple ripple : rippleArray) {
                     Log.d("RippleLog", Double.toString(ripple.latitude));
              }
              return rippleArray;
    }
	
    /**
     * Calls the same getMyRipples cloud function as getMyRipples, but with profileUser in place of
     * sortMethod.
     */
    public static ArrayList<Ripple> getUserRipples(int itemSkip, String userObjectId) {
        ArrayList<Ripple> rippleArray = new ArrayList<Ripple>();
        ArrayList<HashMap<String, Object>> rippleJsonObjects = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("skip", itemSkip);
        params.put("profileUser", userObjectId);
        try {
               rippleJsonObjects = (ArrayList<HashMap<String, Object>>) ParseCloud
                            .callFunction("getMyRipples", params);
        } catch (ParseException e) {
               e.printStackTrace();
        }

        for (HashMap<String, Object> rippleJson : rippleJsonObjects) {
               Ripple ripple = rippleJsonToRipple(rippleJson);
               Log.d("MyApp", rippleJson.toString());
               if (ripple != null) {
                     rippleArray.add(ripple);
               }

        }
        for (Ripple ripple : rippleArray) {
               Log.d("RippleLog", Double.toString(ripple.latitude));
        }
        return rippleArray;
    }
	
	/**
	 * Same flow as getPendingRipples, but without logging each raw entry.
	 */
	public static ArrayList<Ripple> getTopRipples(int itemSkip) {
              ArrayList<Ripple> rippleArray = new ArrayList<Ripple>();
              ArrayList<HashMap<String, Object>> rippleJsonObjects = new ArrayList<HashMap<String, Object>>();

              HashMap<String, Object> params = new HashMap<String, Object>();
              params.put("skip", itemSkip);

              try {
                     rippleJsonObjects = (ArrayList<HashMap<String, Object>>) ParseCloud
                                   .callFunction("getTopRipples", params);
              } catch (ParseException e) {
                     e.printStackTrace();
              }

              for (HashMap<String, Object> rippleJson : rippleJsonObjects) {
                     Ripple ripple = rippleJsonToRipple(rippleJson);
                     if (ripple != null) {
                           rippleArray.add(ripple);
                     }

              }
              for (Ripple ripple : rippleArray) {
                     Log.d("RippleLog", Double.toString(ripple.latitude));
              }
              return rippleArray;
    }
	
    /**
     * The only feed loader that checks for a null result from the cloud function; on null it
     * returns an empty list.
     */
    public static ArrayList<Ripple> getFollowingRipples(int itemSkip) {
              ArrayList<Ripple> rippleArray = new ArrayList<Ripple>();
              ArrayList<HashMap<String, Object>> rippleJsonObjects = new ArrayList<HashMap<String, Object>>();

              HashMap<String, Object> params = new HashMap<String, Object>();
              params.put("skip", itemSkip);

              try {
                     rippleJsonObjects = (ArrayList<HashMap<String, Object>>) ParseCloud
                                   .callFunction("getPendingFollowingRipplesTEST", params);
              } catch (ParseException e) {
                     e.printStackTrace();
              }

              if (rippleJsonObjects != null) {
                     for (HashMap<String, Object> rippleJson : rippleJsonObjects) {
                           Ripple ripple = rippleJsonToRipple(rippleJson);
                           Log.d("MyApp", rippleJson.toString());
                           if (ripple != null) {
                                 rippleArray.add(ripple);
                           }

                     }
                     for (Ripple ripple : rippleArray) {
                           Log.d("RippleLog", Double.toString(ripple.latitude));
                     }
              }

              return rippleArray;
    }

	/**
	 * Same paging and filtering as getPendingRipples. sortMethod is passed through unchanged.
	 */
	public static ArrayList<Ripple> getPropagatedRipples(int itemSkip, int sortMethod) {
		ArrayList<Ripple> rippleArray = new ArrayList<Ripple>();
		ArrayList<HashMap<String, Object>> rippleJsonObjects = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("skip", itemSkip);
		params.put("sortMethod", sortMethod);

		try {
			rippleJsonObjects = (ArrayList<HashMap<String, Object>>) ParseCloud
					.callFunction("getPropagatedRipples", params);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		for (HashMap<String, Object> rippleJson : rippleJsonObjects) {
			Ripple ripple = rippleJsonToRipple(rippleJson);
			Log.d("MyApp", rippleJson.toString());
			if (ripple != null) {
				rippleArray.add(ripple);
			}

		}
		for (Ripple ripple : rippleArray) {
			Log.d("RippleLog", Double.toString(ripple.latitude));
		}
		return rippleArray;
	}

	/**
	 * Mirrors propagateRipple with isPropagated set to false. The difference is that the
	 * dismissRipple cloud call is made only after the MiniRipple fetch succeeds, so a failed fetch
	 * sends nothing to the server.
	 */
	public static void dismissRipple(final Ripple ripple) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("MiniRipple");
		query.getInBackground(ripple.miniRippleId,
				new GetCallback<ParseObject>() {
					@Override
					public void done(ParseObject miniRipple, ParseException e) {
						if (e == null) {
							miniRipple.put("isPropagated", false);
							miniRipple
									.put("location", new ParseGeoPoint(
											FeedFragment.geopoint.getLatitude(),
											FeedFragment.geopoint.getLongitude()));
							miniRipple.saveInBackground();
							Map<String, String> dismissParams = new HashMap<String, String>();
							dismissParams.put("rippleId", ripple.rippleId);
							ParseCloud.callFunctionInBackground("dismissRipple", dismissParams, null);

						}
					}
				});

	}
	
	/**
	 * Fires both cloud calls without waiting and does not update the MiniRipple row, unlike
	 * dismissRipple.
	 */
	public static void dismissSwipeableRipple(Ripple ripple) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("rippleId", ripple.rippleId);
		ParseCloud.callFunctionInBackground("dismissRipple", params, null);
		ParseCloud.callFunctionInBackground("dismissSwipeableRipple", params, null);

		}

	/**
	 * Every node is tagged with the parent ripple's id. children holds the ids of other nodes, so
	 * callers link nodes by miniRippleId. Nodes are returned in the order the server sends them,
	 * and a failed call gives an empty graph.
	 */
	public static ArrayList<MiniRipple> getMiniRipplesGraph(Ripple ripple) {
		ArrayList<HashMap<String, Object>> miniRippleJsonObjects = new ArrayList<HashMap<String, Object>>();
		ArrayList<MiniRipple> miniRippleGraph = new ArrayList<MiniRipple>();

		Map<String, String> params = new HashMap<String, String>();
		params.put("rippleId", ripple.rippleId);

		try {

			miniRippleJsonObjects = (ArrayList<HashMap<String, Object>>) ParseCloud
					.callFunction("getMiniRipplesGraph", params);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		for (HashMap<String, Object> miniRippleObject : miniRippleJsonObjects) {
			MiniRipple miniRipple = new MiniRipple();
			miniRipple.rippleId = ripple.rippleId;
			miniRipple.miniRippleId = (String) miniRippleObject
					.get("miniRippleId");
			ParseGeoPoint location = (ParseGeoPoint) miniRippleObject
					.get("geoPoint");
			miniRipple.latitude = location.getLatitude();
			miniRipple.longitude = location.getLongitude();
			miniRipple.children = (ArrayList<String>) miniRippleObject
					.get("children");
			miniRipple.isFirstWave = (Boolean) miniRippleObject
					.get("isFirstWave");
			miniRippleGraph.add(miniRipple);

		}

		return miniRippleGraph;
	}

	/**
	 * Fire-and-forget. The method returns before the server has deleted anything, and there is no
	 * callback to report failure.
	 */
	public static void deleteRipple(Ripple ripple) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("rippleId", ripple.rippleId);
		ParseCloud.callFunctionInBackground("deleteRipple", params);

	}
	
	/**
	 * Blocking load of a ripple's comments. A failed call leaves the empty list in place.
	 */
	public static ArrayList<Comment> getRippleComments(final Ripple ripple) {

		ArrayList<Comment> commentArray = new ArrayList<Comment>();
		List<HashMap<String, Object>> commentObjects = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("rippleId", ripple.rippleId);
		try {
			commentObjects = (List<HashMap<String, Object>>) ParseCloud
					.callFunction("getCommentsForRipple", params);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// The whole loop sits in one try block, so a bad entry stops the conversion. For example,
		// if the third comment fails a cast, only the first two are returned.
		try {

			for (HashMap<String, Object> commentObject : commentObjects) {
				Comment comment = new Comment();
				comment.commentId = (String) commentObject.get("id");
				comment.commentText = (String) commentObject.get("comment");
				comment.createdAt = (Date) commentObject.get("createdAt");
				comment.creatorUsername = (String) commentObject.get("username");
				comment.creatorId = (String) commentObject.get("userId");
				// The server can send a missing place either as null or as the text "null". Both
				// leave the Comment field unset, so the UI never shows "null" as a place name.
				if ((commentObject.get("country") != null)
						&& (!commentObject.get("country").toString()
								.equals("null"))) {
					comment.country = (String) commentObject.get("country");
				}
				if ((commentObject.get("city") != null)
						&& (!commentObject.get("city").toString()
								.equals("null"))) {
					comment.city = (String) commentObject.get("city");
				}
				if ((commentObject.get("state") != null)
						&& (!commentObject.get("state").toString()
								.equals("null"))) {
					comment.state = (String) commentObject.get("state");
				}

				commentArray.add(comment);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return commentArray;
	}

	/**
	 * Geocodes the current location the same way startRipple does. On failure, city, state and
	 * country stay null and are sent as null.
	 */
	public static void addComment(Context context, String commentText, Ripple ripple) {
		String city = null, country = null, state = null;

		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		try {
			List<Address> listAddresses = geocoder.getFromLocation(
					FeedFragment.geopoint.getLatitude(),
					FeedFragment.geopoint.getLongitude(), 1);
			city = listAddresses.get(0).getLocality();
			country = listAddresses.get(0).getCountryName();
			state = listAddresses.get(0).getAdminArea();
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("add comment" + commentText);

		ParseUser currentUser = ParseUser.getCurrentUser();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("rippleId", ripple.rippleId);
		params.put("commentText", commentText);
		params.put("creatorUsername", currentUser.getUsername());
		params.put("creatorId", currentUser.getObjectId());
		params.put("city", city);
		params.put("state", state);
		params.put("country", country);

		// The analytics events below are logged as soon as the request is queued, not when the
		// server confirms the comment.
		ParseCloud.callFunctionInBackground("addCommentToRipple", params);
		ParseAnalytics.trackEventInBackground("PostedComment");
		FlurryAgent.logEvent("Comment_Posted");
	}

	// Helper method:
	public static Ripple rippleJsonToRipple(HashMap<String, Object> rippleJson) {
		Ripple ripple = new Ripple();
		try {
			ripple.rippleId = rippleJson.get("rippleId").toString();
			ripple.text = rippleJson.get("text").toString();
			ripple.creatorName = rippleJson.get("creatorName").toString();
			ripple.numberPropagated = Integer.parseInt(rippleJson.get(
					"numPropagated").toString());

			// The date is parsed from Date.toString() style text, e.g. "Mon Jan 5 14:03:00 GMT
			// 2015", which is English whatever the device's language. If it cannot be parsed, the
			// current time is used.
			SimpleDateFormat parserSDF = new SimpleDateFormat(
					"EEE MMM d HH:mm:ss zzz yyyy", Locale.US);
			try {
				ripple.createdAt = parserSDF.parse(rippleJson.get("createdAt")
						.toString());
			} catch (java.text.ParseException e) {
				ripple.createdAt = new Date();

			}

			ParseGeoPoint geoPoint = (ParseGeoPoint) rippleJson.get("geoPoint");
			ripple.latitude = geoPoint.getLatitude();
			ripple.longitude = geoPoint.getLongitude();
			ripple.imageFile = (ParseFile) rippleJson.get("image");

			// Dimensions are read only for ripples that have an image. A missing or non-numeric
			// size is swallowed and leaves the model's fields as they were, instead of rejecting
			// the whole ripple.
			if (ripple.imageFile != null) {
				try {
					ripple.imageHeight = Float.parseFloat(rippleJson.get(
							"imageHeight").toString());
					ripple.imageWidth = Float.parseFloat(rippleJson.get(
							"imageWidth").toString());
				} catch (Exception e) {

				}
			}
			if (rippleJson.get("miniRippleId") != null) {
				ripple.miniRippleId = rippleJson.get("miniRippleId").toString();
			}
			if (rippleJson.get("creatorId") != null) {
				ripple.creatorId = rippleJson.get("creatorId").toString();
			}
			// rippleExposure defaults to 0 when absent. A non-numeric value still rejects the
			// whole ripple.
			if (rippleJson.get("rippleExposure") != null) {
				ripple.rippleExposure = Integer.parseInt(rippleJson.get(
						"rippleExposure").toString());
			} else {
				ripple.rippleExposure = 0;
			}
			// The comment count is the length of commentIds. For example, three ids give
			// numberComments = 3.
			if (rippleJson.get("commentIds") != null) {
				ripple.commentIds = (ArrayList<String>) rippleJson
						.get("commentIds");
				ripple.numberComments = ripple.commentIds.size();

			} else {
				ripple.numberComments = 0;

			}
			if (rippleJson.get("city") != null) {
				ripple.city = rippleJson.get("city").toString();

			}

			if (rippleJson.get("country") != null) {
				ripple.country = rippleJson.get("country").toString();

			}
			// A present but non-numeric isActedUpon or isFollowing throws, and the whole ripple
			// becomes null.
			if (rippleJson.get("isActedUpon") != null) {
				ripple.actedUponState = Integer.parseInt(rippleJson.get(
						"isActedUpon").toString());
			}
			if (rippleJson.get("isFollowing") != null) {
				// "1" gives true and any other number gives false. When the key is absent, the
				// model's default is kept.
				if (Integer.parseInt(rippleJson.get("isFollowing").toString()) == 1) {
					ripple.isFollowing = true;
				} else {
					ripple.isFollowing = false;
				}
			}
		} catch (Exception e) {// Nullpointer...parsing
			ripple = null;
		}

		return ripple;

	}

	// get ripple levels
	public static ArrayList<RippleLevel> getRippleLevels() {

		// Levels come back in ascending minScore order. A query failure gives an empty list.
		ParseQuery<ParseObject> rippleLevelQuery = ParseQuery
				.getQuery("Level");
		rippleLevelQuery.orderByAscending("minScore");
		// 24 × 60 × 60 × 1000 × 2 = 172,800,000, which still fits in an int. CACHE_ELSE_NETWORK
		// uses a cached result when one exists and otherwise goes to the network.
		rippleLevelQuery.setMaxCacheAge(24 * 60 * 60 * 1000 * 2); // cache for 48 hours
		rippleLevelQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);

		List<ParseObject> rippleLevelObjects = new ArrayList<ParseObject>();
		try {
			rippleLevelObjects = rippleLevelQuery.find();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		ArrayList<RippleLevel> rippleLevels = new ArrayList<RippleLevel>();
		for (ParseObject rippleLevelObject : rippleLevelObjects) {
			RippleLevel level = new RippleLevel();
			level.name = rippleLevelObject.getString("name");
			level.minScore = rippleLevelObject.getInt("minScore");
			level.reach = rippleLevelObject.getInt("reach");
			rippleLevels.add(level);

		}
		return rippleLevels;
	}

	// get ripple points
	public static ArrayList<RipplePoint> getRipplePoints() {
		// Same caching as getRippleLevels; rows are ordered ascending by points.
		ParseQuery<ParseObject> ripplePointsQuery = ParseQuery
				.getQuery("Point");
		ripplePointsQuery.orderByAscending("points");
		ripplePointsQuery.setMaxCacheAge(24 * 60 * 60 * 1000 * 2); // cache for 48 hours
		ripplePointsQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);


		List<ParseObject> ripplePointObjects = new ArrayList<ParseObject>();
		try {
			ripplePointObjects = ripplePointsQuery.find();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		ArrayList<RipplePoint> ripplePoints = new ArrayList<RipplePoint>();
		for (ParseObject ripplePointObject : ripplePointObjects) {
			RipplePoint point = new RipplePoint();
			// Builds the display text from the row's spread count. A spread of 10, for example,
			// gives "A ripple of yours spread 10 times".
			point.event = String.format("A ripple of yours spread %d times",
					ripplePointObject.getInt("spread"));
			point.points = ripplePointObject.getInt("points");
			ripplePoints.add(point);

		}

		return ripplePoints;

	}

	/**
	 * Creates a new Flag row on every call. The ripple is referenced by id alone, without fetching
	 * it. Incrementing a field on a new object starts from 0, so each row is saved with numFlagged
	 * 1.
	 */
	public static void flagRipple(String rippleId) {
		ParseObject flag = new ParseObject("Flag");
		ParseObject ripple = new ParseObject("Ripple");
		ripple.setObjectId(rippleId);
		flag.put("ripple", ripple);
		flag.increment("numFlagged");
		flag.saveInBackground();

	}

	/**
	 * Returns false only when the last sync was less than 24 hours ago. Otherwise it returns true,
	 * including when no user is logged in and nothing is fetched. When a user is logged in and the
	 * sync is due, the config fetch runs in the background, so the stored values change after this
	 * method returns.
	 */
	public static boolean getSettings(final Context context) {

		if (RippleUtil.isInternetAvailable(context)) {
		}

		final RipplePref pref = new RipplePref();
		if (ParseUser.getCurrentUser() != null) {
			// check if cache is too old.
			LAST_SYNC_TIME = RipplePref.getLastDataChached(context);
			// Zero or less means there is no recorded sync, so the fetch goes ahead. Example: a
			// sync 10 hours ago gives elapsed 36,000,000, which is below 86,400,000, so the method
			// returns false.
			if (LAST_SYNC_TIME > 0) {
				long elapsed = System.currentTimeMillis() - LAST_SYNC_TIME;
				if (elapsed < SYNC_TIME) {
					return false;
				}
			}

			ParseConfig.getInBackground(new ConfigCallback() {

				@Override
				public void done(ParseConfig config, ParseException e) {
					if (e == null) {
						System.out
								.println("@@@Yay! Config was fetched from the server.");
					} else {
						System.out
								.println("@@@Failed to fetch. Using Cached Config.");
						// Falls back to the last cached config. Stored strings and the sync time
						// are still updated below, so a failed fetch also restarts the 24-hour
						// wait.
						config = ParseConfig.getCurrentConfig();
					}

					// Get data
					config.getString("welcomeMessage", "Welcome!");

					pref.setdefaultNoPendingRippleString(context, config
							.getString("defaultNoPendingRipplesString", ""));
					pref.setdefaultRippleString(context,
							config.getString("defaultRippleString", ""));
					pref.setshareRippleText(context,
							config.getString("shareRippleText", ""));
					// The server's updateInterval is only saved to preferences. The check above
					// still uses SYNC_TIME.
					pref.setUpdateInterval(context,
							config.getNumber("updateInterval", SYNC_TIME).toString());

					// store the new cutoff time after data is synced
					RipplePref.setLastDataChached(context,
							System.currentTimeMillis());

				}
			});
		}
		return true;

	}

	/**
	 * Returns the raw map from getRippleForPush, or null when the call fails, rather than a
	 * converted Ripple.
	 */
	public static HashMap<String, Object> rippleForPushWithId(String rippleId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("rippleId",rippleId);
		HashMap<String, Object> rippleJson = null;
		try {
			rippleJson = (HashMap<String, Object>) ParseCloud
					.callFunction("getRippleForPush", params);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		ArrayList<Ripple> rippleArray = new ArrayList<Ripple>();
		Ripple ripple = rippleJsonToRipple(rippleJson);
		if (ripple != null) {

			rippleArray.add(ripple);
		}
		return rippleJson;
	}

	/**
	 * Blocking load of the current user's 25 newest notifications, newest first. A query failure
	 * gives an empty list.
	 */
	public static ArrayList<Notification> getNotifications() {
		ParseQuery<ParseObject> notificationQuery = ParseQuery
				.getQuery("Notification");
		ParseUser currentUser = ParseUser.getCurrentUser();
		notificationQuery.whereEqualTo("user", currentUser);
		notificationQuery.setLimit(25);
		notificationQuery.orderByDescending("createdAt");
		List<ParseObject> notificationObjects = new ArrayList<ParseObject>();
		try {
			notificationObjects = notificationQuery.find();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayList<Notification> notifications = new ArrayList<Notification>();
		for (ParseObject notificationObject : notificationObjects) {
			Notification notification = new Notification();
			notification.text = (String) notificationObject.get("text");
			notification.createdAt = notificationObject.getCreatedAt();
			notification.notificationId = notificationObject.getObjectId();
			notification.isRead = (Boolean) notificationObject.get("isRead");
			notification.type = (String) notificationObject.get("type");

			// rippleId is read only for Ripple and Comment notifications; for other types it stays
			// unset.
			if (notification.type.equals("Ripple")
					|| notification.type.equals("Comment")) {
				notification.rippleId = (String) notificationObject
						.get("rippleId");
			}
			notifications.add(notification);
		}
		return notifications;
	}

	/**
	 * Counts notifications whose isSeen is false. That is a different flag from isRead, which
	 * completeNotification sets. Returns 0 when no user is logged in or the count fails.
	 */
	public static int getNotificationBadgeNumber() {
		ParseQuery<ParseObject> notificationQuery = ParseQuery
				.getQuery("Notification");
		int numberUnread = 0;
		if (ParseUser.getCurrentUser() != null) {
			ParseUser currentUser = ParseUser.getCurrentUser();
			notificationQuery.whereEqualTo("user", currentUser);
			notificationQuery.whereEqualTo("isSeen", false);

			notificationQuery.setLimit(25);
			try {
				numberUnread = notificationQuery.count();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return numberUnread;
	}

	/**
	 * Marks every unseen notification of the user as seen, then writes them all back in one
	 * blocking saveAll. This clears the badge count without touching isRead.
	 */
	public static void sawAllNotifications() {
		ParseQuery<ParseObject> notificationQuery = ParseQuery
				.getQuery("Notification");
		ParseUser currentUser = ParseUser.getCurrentUser();
		notificationQuery.whereEqualTo("user", currentUser);
		notificationQuery.whereEqualTo("isSeen", false);
		List<ParseObject> notificationObjects = new ArrayList<ParseObject>();
		try {
			notificationObjects = notificationQuery.find();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (ParseObject notificationObject : notificationObjects) {
			notificationObject.put("isSeen", true);
		}
		try {
			ParseObject.saveAll(notificationObjects);
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uses the same cloud function as rippleForPushWithId, but converts the result. Failed
	 * conversion gives null. A ParseException leaves the blank Ripple made above, so callers can
	 * get an empty model instead of null.
	 */
	public static Ripple getRipple(String rippleId) {
		HashMap<String, Object> rippleJson;
		Ripple ripple = new Ripple();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("rippleId", rippleId);

		try {
			rippleJson = (HashMap<String, Object>) ParseCloud.callFunction("getRippleForPush", params);
			ripple = rippleJsonToRipple(rippleJson); 
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return ripple;
	}

	/**
	 * Sets isRead, not isSeen. The fetch and the save both run in the background, and there is no
	 * result for the caller.
	 */
	public static void completeNotification(String notificationId) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Notification");
		query.getInBackground(notificationId,
				new GetCallback<ParseObject>() {
					@Override
					public void done(ParseObject notification, ParseException e) {
						if (e == null) {
							notification.put("isRead", true);
							notification.saveInBackground();
							System.out.println("notification was read");
						} else {
							e.printStackTrace();
						}
					}
				});

	}

	// returns the scoreIncrease value from the referral response
	public static int acceptReferral(String token) {
		HashMap<String, Object> returnValue = new HashMap<String, Object>();
		int scoreIncrease = 0;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", token);
			returnValue = (HashMap<String, Object>) ParseCloud
					.callFunction("acceptReferral", params);
			scoreIncrease = (Integer) returnValue.get("scoreIncrease");
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		return scoreIncrease;
	}

	/**
	 * A user with no stored map is seeded with empty Instagram, Twitter and Website entries before
	 * accountType is written. Example: a first call with ("Twitter", "abc") stores {Instagram: "",
	 * Twitter: "abc", Website: ""}. Any other accountType is added as a new key.
	 */
	public static void saveSocialMediaAccounts(String accountType, String userName) {
		HashMap<String, String> accessibleProfiles = (HashMap<String, String>) ParseUser.getCurrentUser().<String>getMap("accessibleProfiles");
		if(accessibleProfiles==null){
			ArrayList<String> socialMediaAccountArray = new ArrayList<String>();
			socialMediaAccountArray.add("Instagram");
			socialMediaAccountArray.add("Twitter");
			socialMediaAccountArray.add("Website");
			accessibleProfiles = new HashMap<String, String>();
			for(String account:socialMediaAccountArray){
				accessibleProfiles.put(account, "");
			}
			
		}
		accessibleProfiles.put(accountType, userName);
		ParseUser.getCurrentUser().put("accessibleProfiles", accessibleProfiles);
		ParseUser.getCurrentUser().saveInBackground();
	}

	/**
	 * Fire-and-forget, with no callback. The follow count changes only on the server.
	 */
	public static void addToFollowingNumber(String userObjectId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userId", userObjectId.toString());
		ParseCloud.callFunctionInBackground("addToFollowingNumber", params, null);
	}

	public static void removeFromFollowingNumber(String userObjectId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userId",userObjectId.toString());
		ParseCloud.callFunctionInBackground("removeFromFollowingNumber", params, null);

	}

	/**
	 * Sends no parameters. Users are converted in the server's order, and a failed call gives an
	 * empty list.
	 */
	public static ArrayList<User> getFollowingUsers() {
		HashMap<String, String> params = new HashMap<String, String>();
		ArrayList<User> users = new ArrayList<User>();
		ArrayList<HashMap<String, Object>> userJsonObjects = new ArrayList<HashMap<String, Object>>();
		try {
			userJsonObjects = (ArrayList<HashMap<String, Object>>) ParseCloud
					.callFunction("getFollowingUsers", params);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		for (HashMap<String, Object> user : userJsonObjects) {
			User userObject = new User();
			userObject.id = (String) user.get("objectId");
			userObject.username = (String) user.get("username");
			userObject.level = (String) user.get("level");
			userObject.isFollowing = (Boolean) user.get("isFollowing");
			users.add(userObject);

		}
		return users;
	}

	/**
	 * Same user conversion as getFollowingUsers. The search term is sent exactly as given.
	 */
	public static ArrayList<User> getSearchResults(String searchTerm) {
		ArrayList<User> users = new ArrayList<User>();
		ArrayList<HashMap<String, Object>> userJsonObjects = new ArrayList<HashMap<String, Object>>();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("searchTerm", searchTerm.toString());

		try {
			userJsonObjects = (ArrayList<HashMap<String, Object>>) ParseCloud
					.callFunction("getUserSearchResults", params);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		for (HashMap<String, Object> user : userJsonObjects) {
			User userObject = new User();
			userObject.id = (String) user.get("objectId");
			userObject.username = (String) user.get("username");
			userObject.level = (String) user.get("level");
			userObject.isFollowing = (Boolean) user.get("isFollowing");
			users.add(userObject);
		}

		return users;
	}

	/**
	 * Returns the server's "check" integer. It is 0 when the call fails, and that is
	 * indistinguishable from a server answer of 0.
	 */
	public static int checkUsername(String username) {
		HashMap<String, Object> returnValue = new HashMap<String, Object>();
		int checkValue = 0;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", username);
			returnValue = (HashMap<String, Object>) ParseCloud
					.callFunction("checkUsername", params);
			checkValue = (Integer) returnValue.get("check");
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		return checkValue;
	}
}
