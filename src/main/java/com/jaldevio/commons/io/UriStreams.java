package com.jaldevio.commons.io;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

/**
 * Opens streams for resource URIs by scheme. The caller owns each returned stream and must close
 * it.
 */
public class UriStreams {

	private static final String ASSETS_PREFIX = "file:///android_asset/";
	private static final String ASSET_PREFIX = "asset://";
	private static final String RAW_PREFIX = "raw://";
	private static final String DRAW_PREFIX = "drawable://";
	private static final int MAX_REDIRECT_COUNT = 5;
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Opens an {@link InputStream} for the given URI, choosing the source by
	 * its scheme (http, https, file, content, asset, raw or drawable).
	 * 
	 * 
	 * @return {@link InputStream} of the resource
	 * 
	 * @throws IOException
	 *             if some I/O error occurs during network request or if no
	 *             InputStream could be created for URL.
	 * @throws UnsupportedOperationException
	 *             if the scheme is not supported
	 */
	public static InputStream open(Context context, String uri)
			throws IOException {
		InputStream imageStream = null;
		Uri imageUri = Uri.parse(uri);
		String scheme = imageUri.getScheme();

		if ("http".equals(scheme) || "https".equals(scheme)) {
			imageStream = openHttp(context, uri);
		} else if ("file".equals(scheme)) {
				if (uri.startsWith(ASSETS_PREFIX))
					imageStream = openAsset(context, uri
							.substring(ASSETS_PREFIX.length()));
				else
					imageStream = openFile(context, imageUri.getPath());
		} else if ("content".equals(scheme)) {
			imageStream = openContent(context, uri);
		} else if ("asset".equals(scheme)) {
			imageStream = openAsset(context, uri.substring(ASSET_PREFIX
					.length()));
		} else if ("raw".equals(scheme)) {
			imageStream = openRaw(context, uri.substring(RAW_PREFIX.length()));
		} else if ("drawable".equals(scheme)) {
			imageStream = openDrawable(context, uri
					.substring(DRAW_PREFIX.length()));
		} else {
			throw new UnsupportedOperationException(
					"input uri is not supported: " + scheme);
		}

		return imageStream;

	}

	private static InputStream openHttp(Context context, String uri)
			throws IOException {
		HttpURLConnection conn = openConnection(uri);
		int redirectCount = 0;
		// getResponseCode sends the request. At most MAX_REDIRECT_COUNT 3xx responses are
		// followed. After the fifth, the last connection's stream is returned whatever its status.
		while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
			conn = openConnection(conn.getHeaderField("Location"));
			redirectCount++;
		}

		return conn.getInputStream();
	}

	private static HttpURLConnection openConnection(String url)
			throws IOException {
		// Characters in the allow list stay as they are, so separators and existing %-escapes
		// survive. Others are percent-encoded; a space becomes %20.
		String encodedUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
		HttpURLConnection conn = (HttpURLConnection) new URL(encodedUrl)
				.openConnection();
		// Applies to every connection, each redirect included: 5 s to connect, 20 s per read.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(20000);
		return conn;
	}

	/**
	 * Retrieves {@link InputStream} of image by URI (image is located on the
	 * local file system or SD card).
	 * 
	 * @return {@link InputStream} of image
	 * @throws FileNotFoundException
	 *             if the provided URI could not be opened
	 */
	private static InputStream openFile(Context context, String imageUri)
			throws FileNotFoundException {

		return new BufferedInputStream(
				new FileInputStream(imageUri), BUFFER_SIZE);
	}

	/**
	 * Retrieves {@link InputStream} of image by URI (image is accessed using
	 * {@link ContentResolver}).
	 * 
	 * @return {@link InputStream} of image
	 * @throws FileNotFoundException
	 *             if the provided URI could not be opened
	 */
	private static InputStream openContent(Context context, String imageUri)
			throws FileNotFoundException {
		ContentResolver res = context.getContentResolver();

		return res.openInputStream(Uri.parse(imageUri
				.toString()));
	}

	/**
	 * Retrieves {@link InputStream} of image by URI (image is located in assets
	 * of application).
	 * 
	 * @return {@link InputStream} of image
	 * @throws IOException
	 *             if some I/O error occurs file reading
	 */
	private static InputStream openAsset(Context context, String imageUri)
			throws IOException {
		return context.getAssets().open(imageUri);
	}

	/**
	 * Retrieves {@link InputStream} of image by URI (image is located in raw of
	 * application).
	 * 
	 * @return {@link InputStream} of image
	 */
	private static InputStream openRaw(Context context, String imageUri) {
		// getIdentifier returns 0 for an unknown name, and openRawResource then throws
		// Resources.NotFoundException.
		int imageIdentifier = context.getResources().getIdentifier(imageUri,
				"raw", context.getPackageName());
		return context.getResources().openRawResource(
				imageIdentifier);
	}

	/**
	 * Retrieves {@link InputStream} of image by URI (image is located in
	 * drawable of application).
	 * 
	 * @return {@link InputStream} of image
	 */
	private static InputStream openDrawable(Context context, String imageUri) {
		int imageIdentifier = context.getResources().getIdentifier(imageUri,
				"drawable", context.getPackageName());
		// Returns the drawable file's bytes undecoded.
		return context.getResources().openRawResource(
				imageIdentifier);
	}
	
	/**
	 * Copies an asset of the application to the given file path.
	 */
	@SneakyThrows
	public static void copyAsset(AssetManager am, String fileName, String dist) {
		InputStream stream = null;
		try {
			
			// @SneakyThrows lets the IOException escape undeclared. The stream is closed in
			// finally, and a failing close is ignored.
			stream = am.open(fileName);
			
			FileUtils.copyInputStreamToFile(stream, new File(dist));
		} catch (IOException e) {
			throw e;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
