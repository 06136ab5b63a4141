/*
 * Resolves mission and gift icons to bitmaps by checking, in turn, an in-memory map of decoded
 * bitmaps, images bundled in the app assets under "icons/", and PNG files in the app's private
 * storage such as those written by writeIcon. Lookups that open a bitmap store it in the map, and
 * a lookup that finds nothing falls back to the bundled unavailable image. Downloads are handed to
 * IconRequest, which is given the context, id and type before being scheduled. All state is static
 * and shared by every caller.
 */
package com.purplebrain.giftiz.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.purplebrain.giftiz.network.requests.IconRequest;
import com.purplebrain.giftiz.util.StreamUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class IconProxy {
	/**
	 * Decoded bitmaps keyed as "MISSION_42" for typed icons or by bare file name for special
	 * icons; emptied only by clearCache.
	 */
	private static HashMap<String, Bitmap> iconCache = new HashMap<String, Bitmap>();
	/**
	 * Asset folder listing per icon type, filled on the first successful listing and not emptied
	 * by clearCache.
	 */
	private static HashMap<IconType, String[]> assetIconCache = new HashMap<IconType, String[]>();

	/**
	 * The first constructor argument is the asset folder and the second is the word used in stored
	 * file names, so GIFT maps to "icons/gifts/" and "icon_gift_<id>.png".
	 */
	public enum IconType {
		MISSION("missions", "mission"), GIFT("gifts", "gift");

		private String type;
		private String folder;

		private IconType(String folder, String type) {
			this.folder = folder;
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}

	public static final String GIFTIZ_SECONDARY_MISSION_ICON_NAME = "giftiz.png";
	public static final String SPONSOR_PAY_ICON_NAME = "sponsorpay.png";
	public static final String AARKI_ICON_NAME = "aarki.png";
	public static final String UNAVAILABLE_ICON_NAME = "unavailable.png";

	/**
	 * Checks the cheapest source first and stops at the first hit; a true result says a source
	 * holds the icon, not that it will decode.
	 */
	public static boolean iconExists(Context ctx, IconType type, long idIcon) {
		return iconExistsInCache(type, idIcon) || iconExistsInAsset(ctx, type, idIcon) || iconExistsInFileSystem(ctx, type, idIcon);
	}

	private static boolean iconExistsInCache(IconType type, long idIcon) {
		return iconCache.containsKey(buildCacheKey(type, idIcon));
	}

	private static boolean iconExistsInAsset(Context ctx, IconType type, long idIcon) {
		boolean exists = false;

		String[] assetIcons = getAssetCache(ctx, type);
		if (assetIcons != null) {
			for (String assetIcon : assetIcons) {
				// Asset listings hold bare names, so id 42 is matched against "42.png" rather than
				// the full asset path.
				if (assetIcon.equals(buildFileName(idIcon))) {
					exists = true;
					break;
				}
			}
		}

		return exists;
	}

	private static String[] getAssetCache(Context ctx, IconType type) {
		// A failed listing stores nothing, so the next call tries again; the result may then be
		// null, which iconExistsInAsset treats as absent.
		if (assetIconCache.get(type) == null) {
			try {
				String[] assetIcons = ctx.getResources().getAssets().list("icons/" + type.folder);
				assetIconCache.put(type, assetIcons);
			} catch (IOException ex) {
				// no file found
			}
		}
		return assetIconCache.get(type);
	}

	private static boolean iconExistsInFileSystem(Context ctx, IconType type, long idIcon) {
		boolean exists = false;

		// Private storage files are compared to names such as "icon_mission_42.png".
		String[] fileList = ctx.fileList();
		for (String file : fileList) {
			if (file.equals(buildFileSystemPath(type, idIcon))) {
				exists = true;
				break;
			}
		}

		return exists;
	}

	/**
	 * Schedules a download with no callback; the caller learns nothing of its outcome.
	 */
	public static void requestIcon(Context ctx, IconType type, long idIcon) {
		IconRequest iconRequest = new IconRequest();
		iconRequest.setContext(ctx);
		iconRequest.setIdIcon(idIcon);
		iconRequest.setIconType(type);
		iconRequest.schedule();
	}

	public static void requestIconWithDelegate(Context ctx, IconType type, long idIcon, IconRequest.IconRequestDelegate delegate) {
		IconRequest iconRequest = new IconRequest();
		iconRequest.setContext(ctx);
		iconRequest.setIdIcon(idIcon);
		iconRequest.setIconType(type);
		iconRequest.setDelegate(delegate);
		iconRequest.schedule();
	}

	/**
	 * Order is memory, then assets, then private storage, then the unavailable image; for example
	 * an uncached mission 42 bundled as "icons/missions/42.png" is decoded, cached as "MISSION_42"
	 * and returned.
	 */
	public static Bitmap getIcon(Context ctx, IconType type, long idIcon) {
		Bitmap bmp;

		String cacheKey = buildCacheKey(type, idIcon);
		if (iconCache.containsKey(cacheKey)) {
			bmp = iconCache.get(cacheKey);
		} else {
			bmp = getIconFromAsset(ctx, type, idIcon);
			if (bmp == null) {
				bmp = getIconFromFileSystem(ctx, type, idIcon);
				if (bmp == null) {
					bmp = getUnavailableIconBitmap(ctx);
				}
			}
		}
		return bmp;
	}

	/**
	 * Special icons are looked up only directly under "icons/" in the assets, with no
	 * private-storage step.
	 */
	public static Bitmap getSpecialIcon(Context ctx, String fileName) {
		Bitmap bmp;

		String cacheKey = buildCacheKey(fileName);
		if (iconCache.containsKey(cacheKey)) {
			bmp = iconCache.get(cacheKey);
		} else {
			bmp = getSpecialIconFromAsset(ctx, fileName);
			if (bmp == null) {
				bmp = getUnavailableIconBitmap(ctx);
			}
		}
		return bmp;
	}

	private static Bitmap getIconFromAsset(Context ctx, IconType type, long idIcon) {
		Bitmap bmp = null;
		InputStream inputStream = null;

		try {
			inputStream = ctx.getResources().getAssets().open(buildAssetPath(type, idIcon));
			bmp = BitmapFactory.decodeStream(inputStream);
			// Caching here lets later getIcon and iconExists calls for the same key skip asset
			// access.
			iconCache.put(buildCacheKey(type, idIcon), bmp);
		} catch (IOException e) {
			// no icon found for the moment
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// ignore error
				}
			}
		}

		return bmp;
	}

	private static Bitmap getSpecialIconFromAsset(Context ctx, String fileName) {
		Bitmap bmp = null;
		InputStream inputStream = null;

		try {
			inputStream = ctx.getResources().getAssets().open(buildAssetPath(fileName));
			bmp = BitmapFactory.decodeStream(inputStream);
			iconCache.put(buildCacheKey(fileName), bmp);
		} catch (IOException e) {
			// no icon found for the moment
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// ignore error
				}
			}
		}

		return bmp;
	}

	private static Bitmap getIconFromFileSystem(Context ctx, IconType type, long idIcon) {
		Bitmap bmp = null;
		FileInputStream inputStream = null;

		try {
			// A missing file raises FileNotFoundException, which leaves bmp null so getIcon moves
			// on to the unavailable image.
			inputStream = ctx.openFileInput(buildFileSystemPath(type, idIcon));
			bmp = BitmapFactory.decodeStream(inputStream);
			iconCache.put(buildCacheKey(type, idIcon), bmp);
		} catch (FileNotFoundException e) {
			// no icon found for the moment
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// ignore error
				}
			}
		}

		return bmp;
	}

	/**
	 * The unavailable image is itself a special icon, loaded once from assets and then served from
	 * memory under its file name.
	 */
	private static Bitmap getUnavailableIconBitmap(Context ctx) {
		Bitmap bmp;
		String cacheKey = buildCacheKey(UNAVAILABLE_ICON_NAME);
		if (iconCache.containsKey(cacheKey)) {
			bmp = iconCache.get(cacheKey);
		} else {
			bmp = getSpecialIconFromAsset(ctx, UNAVAILABLE_ICON_NAME);
			iconCache.put(cacheKey, bmp);
		}
		return bmp;
	}

	public static void writeIcon(Context ctx, InputStream inputStream, IconType type, long idIcon) throws IOException {
		// MODE_PRIVATE replaces any existing file of the same name.
		OutputStream outputStream = ctx.openFileOutput(buildFileSystemPath(type, idIcon), Context.MODE_PRIVATE);
		try {
			StreamUtil.copyStream(inputStream, outputStream);
			outputStream.flush();
		} catch (IOException e) {
			// A partial icon would be taken for a whole one and never asked for again.
			ctx.deleteFile(buildFileSystemPath(type, idIcon));
			throw e;
		} finally {
			// The stream is closed whether the copy succeeded or failed, and a failure is rethrown
			// after the partial file is deleted.
			outputStream.close();
		}
	}

	private static String buildAssetPath(IconType type, long idIcon) {
		return "icons/" + type.folder + "/" + buildFileName(idIcon);
	}

	private static String buildAssetPath(String fileName) {
		return "icons/" + fileName;
	}

	/**
	 * Uses the type word, not the folder, so MISSION with id 42 gives "icon_mission_42.png".
	 */
	private static String buildFileSystemPath(IconType type, long idIcon) {
		return "icon_" + type.type + "_" + idIcon + ".png";
	}

	private static String buildFileName(long idIcon) {
		return idIcon + ".png";
	}

	/**
	 * Uses the enum constant name, so a mission and a gift sharing id 7 get distinct keys
	 * "MISSION_7" and "GIFT_7".
	 */
	private static String buildCacheKey(IconType type, long idIcon) {
		return type.name() + "_" + idIcon;
	}

	private static String buildCacheKey(String fileName) {
		return fileName;
	}

	/**
	 * After this, the next getIcon reads from assets or private storage again.
	 */
	public static void clearCache() {
		iconCache.clear();
	}
}
