/*
 * Posts a status update to the Twitter API from a background thread, optionally with one picture.
 * When a file path is given, getMediaId first uploads the file and its id is appended to the
 * status URL. Each request is signed with the Twitter session held by ParseTwitterUtils. Failures
 * are printed and swallowed, so the caller gets no result either way.
 */
package com.LantaVex.Ripple.task;

import android.os.AsyncTask;

import com.parse.ParseTwitterUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetTask extends AsyncTask<Void, Void, Void> {
	
	String text, filePath;	

	public TweetTask(String text, String filePath) {
		// The stored text ends up as the URL-encoded form of the argument, so it can go straight
		// into the query string; for example "hi there" becomes "hi+there".
		this.text = text.replaceAll(" ", "%20");
		try {
			this.text = URLEncoder.encode(text, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		this.filePath = filePath;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The status travels as a query parameter, not in the POST body.
		String url = "https://api.twitter.com/1.1/statuses/update.json?status="
				+ text;
		HttpClient client = new DefaultHttpClient();
		// The media upload runs first on the same thread so its id can be appended to the status
		// URL; without an id the status goes out without the picture.
		String mediaId = filePath != null ? getMediaId() : "";
		if(mediaId.length() > 0) {
			// Example: media id 123 gives "...update.json?status=hi+there&media_ids=123".
			url = url + "&media_ids=" +  mediaId;
		}
		System.out.println("url => " + url);
		HttpPost statusPost = new HttpPost(url);
		// Signing comes after the URL is final, because the OAuth signature covers its query
		// parameters.
		ParseTwitterUtils.getTwitter().signRequest(statusPost);

		try {
			HttpResponse response = client.execute(statusPost);
			// Only the status line is printed; the response body is never read.
			System.out.println("status update response => " + response.getStatusLine());
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return null;
	}

	/**
	 * Uploads the file at filePath to the media endpoint as the multipart "media" part and returns
	 * the media_id from the JSON reply, or an empty string on any failure.
	 */
	private String getMediaId() {
		String ID = "";
		String tweetMediaUrl = "https://upload.twitter.com/1.1/media/upload.json";

		HttpClient client = new DefaultHttpClient();
		HttpPost mediaPost = new HttpPost(tweetMediaUrl);
		// The file goes up as the multipart part named "media" and is read from disk when the
		// request is sent.
		mediaPost.setEntity(MultipartEntityBuilder.create().addBinaryBody("media", new File(filePath)).build());
		ParseTwitterUtils.getTwitter().signRequest(mediaPost);

		StringBuilder builder = new StringBuilder();

		try {
			HttpResponse response = client.execute(mediaPost);
			StatusLine statusLine = response.getStatusLine();
			System.out.println("media_id => " + statusLine);
			// Any reply other than 200 leaves the builder empty.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				try (BufferedReader re = new BufferedReader(new InputStreamReader(
						content))) {
					String s;
					while ((s = re.readLine()) != null) {
						builder.append(s);
					}
				}
			}
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		try {
			// An empty builder makes the JSON parse throw, so ID stays "" and the status is then
			// sent without media.
			ID = new JSONObject(builder.toString()).getString("media_id");
		} catch (JSONException e) {

			e.printStackTrace();
		}

		System.out.println("media_id => " + ID);

		return ID;

	}

}
