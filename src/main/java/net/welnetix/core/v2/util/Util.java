/*
 * Builds an app-wide Configuration from a JSON document kept in the default shared preferences,
 * caches it, and picks layouts, activity classes and drawables from it, alongside small string,
 * colour, hashing and stream helpers. readNewJson stores an incoming JSON when its "update" field
 * is "yes" and clears the cached config. The next getCfg then parses that stored JSON into a
 * Configuration.Builder: config fields, style colours, info texts with per-language overrides, and
 * a category tree built recursively by procesaSubCategorias. Most of the layout and activity-class
 * getters call getCfg and map a type number from 1 to 4 to a variant, falling back to the first
 * one. The configuration and the two fonts live in static fields that are created lazily and
 * shared by every caller.
 */
package net.welnetix.core.v2.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.streaming.StreamStation;
import net.welnetix.core.v1.commons.util.SharedPreferencesCompat;
import net.welnetix.core.v1.m1.ui.DetailFidelizacionNotificationActivity;
import net.welnetix.core.v1.m1.ui.DetailNotificationActivity;
import net.welnetix.core.v2.config.Configuration;
import net.welnetix.core.v2.model.Categoria;
import net.welnetix.core.v2.util.menu.base.CategoryJsonComparatorById;
import net.welnetix.core.v2.util.menu.base.Tree;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	/**
	 * Null until the first getCfg call, and set back to null by readNewJson so that the next
	 * getCfg rebuilds it from the stored JSON.
	 */
	private static Configuration config;

	/**
	 * Log tag shared by the JSON field helpers for their missing-field and parse warnings.
	 */
	private static final String CFG_JSON = "CFG_JSON";

	private static final String FONTS_PATH = "fonts/";
	private static final String CATEGORIAS_FONT = "welnetix-categorias.ttf";
	private static final String TOOLBAR_FONT = "welnetix-toolbar.ttf";
	
	/**
	 * Created on first request from the app assets, then reused by every later caller.
	 */
	private static Typeface categoriasFont;
	private static Typeface toolbarFont;
	
	/**
	 * Loads the categories font from the assets fonts folder on the first call and returns that
	 * same Typeface afterwards, so the context only matters on that first call.
	 */
	public static Typeface getCategoriasFont(Context context) {
		if(categoriasFont == null) {
			categoriasFont = Typeface.createFromAsset(context.getAssets(), FONTS_PATH + CATEGORIAS_FONT);
		}
		return categoriasFont;
	}
	
	public static Typeface getToolbarFont(Context context) {
		if(toolbarFont == null) {
			toolbarFont = Typeface.createFromAsset(context.getAssets(), FONTS_PATH + TOOLBAR_FONT);
		}
		return toolbarFont;
	}
	
	/**
	 * Returns the cached configuration, or builds it from preferences when none is cached yet. If
	 * the stored JSON is missing or cannot be parsed, the builder is built with no values applied.
	 */
	public static Configuration getCfg(Context context) {
		if (config == null) {
			initializeConfiguration(context);
		}
		
		return config;
	}
	
	private static void initializeConfiguration(Context context) {
		Configuration.Builder builder = new Configuration.Builder();
		
		// All values must be applied to the builder before build() is called, because the built
		// Configuration is what stays cached.
		applySharedPrefJsonToConfigBuilder(context, builder);
		
		config = builder.build();
	}
	
	
	/**
	 * Reads the JSON saved under "fullNewJsonConfig". The empty default makes the JSONObject
	 * constructor throw, and the catch below then leaves the builder untouched, with no category
	 * tree. The field helpers catch their own errors, so only the constructor and the
	 * getJSONObject/getJSONArray calls here can throw. Any such throw skips every section after
	 * it; for example, a "config" value that is not an object also drops style, info and
	 * categories.
	 */
	private static void applySharedPrefJsonToConfigBuilder(Context context, Configuration.Builder builder) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String newJson = pref.getString("fullNewJsonConfig", "");
		
		try {
			JSONObject obj = new JSONObject(newJson);
			
			// Holds the sub-object of "locale" keyed by the device language. It carries an "info"
			// override and per-category overrides keyed by category id text. It stays null when
			// there is no match, and then only base values are used.
			JSONObject myLocale = null;
			if (obj.has("locale")) {
				JSONObject objLocale = obj.getJSONObject("locale");
				
				// getLanguage gives a lowercase code such as "es", and only an exact key match in
				// "locale" selects an override.
				String language = context.getResources().getConfiguration().locale.getLanguage();
				
				if (language != null && !TextUtils.isEmpty(language) && objLocale.has(language)) {
					myLocale = objLocale.getJSONObject(language);
				}
			}
			
			if (obj.has("config")) {
				JSONObject objConfig = obj.getJSONObject("config");
				
				// Each of these logs a warning when the key is absent and passes null to the
				// builder in that case.
				builder.caption(getJsonString(objConfig, "caption", true));
				builder.idAdvertiser(parseJsonInteger(objConfig, "idAdvertiser", true));
				builder.bundleName(getJsonString(objConfig, "bundleName", true));
				builder.marketName(getJsonString(objConfig, "marketName", true));
				builder.xtifyKey(getJsonString(objConfig, "xtifyKey", true));
				builder.version(getJsonString(objConfig, "version", true));
				// Booleans follow parseJsonBoolean: "0" gives false, and any other non-empty text,
				// such as "1", gives true.
				builder.registerWizard(parseJsonBoolean(objConfig, "registerWizard", true));
				builder.expirationDate(parseJsonInteger(objConfig, "expirationDate", true));
				// The JSON key "projectType" fills tipoInterfaz, which the gallery, info, web,
				// rss, maps, quality, survey, loyalty and alert layout getters below switch on.
				builder.tipoInterfaz(parseJsonInteger(objConfig, "projectType", true));
				builder.idBannerCategory(parseJsonInteger(objConfig, "idBannerCategory", true));
				builder.showMainBanner(parseJsonBoolean(objConfig, "showMainBanner", true));
				builder.geoAlerts(parseJsonBoolean(objConfig, "geoAlerts", true));
				builder.loyalty(parseJsonBoolean(objConfig, "loyalty", true));
			}
			if (obj.has("style")) {
				JSONObject objStyle = obj.getJSONObject("style");
				
				builder.mainColorHEX(getJsonString(objStyle, "mainColorHEX", true));
				builder.hoverColorHEX(getJsonString(objStyle, "hoverColorHEX", true));
				builder.foregroundHEX(getJsonString(objStyle, "foregroundHEX", true));
			}
			if (obj.has("info")) {
				JSONObject objInfo = obj.getJSONObject("info");
				
				// Each info field is looked up in the language override first and in the base
				// "info" object second, as getLocatedJsonString does.
				JSONObject locatedInfo = null;
				if (myLocale != null && myLocale.has("info")) {
					locatedInfo = myLocale.getJSONObject("info");
				}
				
				builder.title(getLocatedJsonString(locatedInfo, objInfo, "title"));
				builder.description(getLocatedJsonString(locatedInfo, objInfo, "description"));
				builder.phone(getLocatedJsonString(locatedInfo, objInfo, "phone"));
				builder.locationLatitude(getLocatedJsonString(locatedInfo, objInfo, "locationLatitude"));
				builder.locationLongitude(getLocatedJsonString(locatedInfo, objInfo, "locationLongitude"));
				builder.address(getLocatedJsonString(locatedInfo, objInfo, "address"));
				builder.email(getLocatedJsonString(locatedInfo, objInfo, "email"));
				builder.webpage(getLocatedJsonString(locatedInfo, objInfo, "webpage"));
				builder.facebook(getLocatedJsonString(locatedInfo, objInfo, "facebook"));
				builder.twitter(getLocatedJsonString(locatedInfo, objInfo, "twitter"));
			}
			
			Map<String, Tree.Node<Categoria>> nodeMap = new HashMap<String, Tree.Node<Categoria>>();
			
			// Synthetic root with id 0 and type "none". It is never shown as a category, which is
			// why calculeNodeLevel subtracts one level for it.
			Tree<Categoria> catTree = new Tree<Categoria>(new Categoria(0, false, "none", "ROOT", "", ""));
			Tree.Node<Categoria> rootNode = catTree.getRoot();
			nodeMap.put("0", rootNode);
			
			if (obj.has("categoriesNew")) {
				JSONArray categoriesNew = obj.getJSONArray("categoriesNew");
				
				// Top-level categories become children of the root; deeper levels are added by
				// recursion inside procesaSubCategorias.
				procesaSubCategorias(myLocale, categoriesNew, rootNode, builder);
			}
			
			// Set even when "categoriesNew" is absent, so the configuration then gets a tree
			// holding only the root.
			builder.categoryTree(catTree);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tries the localized object silently first, then the base object with logging. Example:
	 * located {"title":"Hola"} and base {"title":"Hello"} give "Hola"; a null located object or
	 * one without "title" gives "Hello". A localized empty string is not null, so it still wins
	 * over the base value.
	 */
	private static String getLocatedJsonString(JSONObject locatedJsonObj, JSONObject jsonObj, String name) {
		String res = getJsonString(locatedJsonObj, name, false);
		if (res == null)
			res = getJsonString(jsonObj, name, true);
		return res;
	}
	
	/**
	 * Returns null when the object is null, the key is absent or getString throws; logErrors only
	 * controls whether that is logged.
	 */
	private static String getJsonString(JSONObject jsonObj, String name, boolean logErrors) {
		String res = null;

		if (jsonObj != null) {
			if (jsonObj.has(name)) {
				try {
					res = jsonObj.getString(name);
				} catch (JSONException e) {
					if (logErrors)
						Log.w(CFG_JSON, "Error en el campo: " + name);
				}
			} else {
				if (logErrors)
					Log.w(CFG_JSON, "No existe el campo: " + name);
			}
		}

		return res;
	}
	
	/**
	 * Same localized-then-base fallback as getLocatedJsonString, applied to string arrays.
	 */
	private static List<String> getLocatedJsonStringList(JSONObject locatedJsonObj, JSONObject jsonObj, String name) {
		List<String> res = getJsonStringList(locatedJsonObj, name, false);
		if (res == null)
			res = getJsonStringList(jsonObj, name, true);
		return res;
	}
	
	/**
	 * The list is created before the array is read. A present but malformed field therefore
	 * returns an empty or partly filled list rather than null, and the located variant then does
	 * not fall back to the base object.
	 */
	private static List<String> getJsonStringList(JSONObject jsonObj, String name, boolean logErrors) {
		List<String> res = null;

		if (jsonObj != null) {
			if (jsonObj.has(name)) {
				try {
					res = new ArrayList<String>();
					JSONArray jsonArray = jsonObj.getJSONArray(name);
					for (int i=0; i<jsonArray.length(); i++) {
						res.add(jsonArray.getString(i));
					}
				} catch (JSONException e) {
					if (logErrors)
						Log.w(CFG_JSON, "Error en el campo: " + name);
				}
			} else {
				if (logErrors)
					Log.w(CFG_JSON, "No existe el campo: " + name);
			}
		}

		return res;
	}
	
	/**
	 * Localized-then-base fallback for integers; only the base lookup logs.
	 */
	private static Integer parseLocatedJsonInteger(JSONObject locatedJsonObj, JSONObject jsonObj, String name) {
		Integer res = parseJsonInteger(locatedJsonObj, name, false);
		if (res == null) {
			res = parseJsonInteger(jsonObj, name, true);
		}
		return res;
	}

	/**
	 * Reads the value as text and parses it. For example "12" gives 12, while "" gives null with a
	 * warning. "12a" or an out-of-range "3000000000" makes parseInt throw, and that also gives
	 * null.
	 */
	private static Integer parseJsonInteger(JSONObject jsonObj, String name, boolean logErrors) {
		Integer res = null;

		if (jsonObj != null) {
			if (jsonObj.has(name)) {
				try {
					String intStr = jsonObj.getString(name);
					if (!TextUtils.isEmpty(intStr))
						res = Integer.parseInt(intStr);
					else {
						if (logErrors)
							Log.w(CFG_JSON, "Campo vacío: " + name);
					}
				} catch (JSONException e) {
					if (logErrors)
						Log.e(CFG_JSON, "Error en el campo: " + name);
				} catch (NumberFormatException e) {
					if (logErrors)
						Log.e(CFG_JSON, "Error parseando a entero: " + name);
				}
			} else {
				if (logErrors)
					Log.w(CFG_JSON, "No existe el campo: " + name);
			}
		}

		return res;
	}
	
	private static Boolean parseLocatedJsonBoolean(JSONObject locatedJsonObj, JSONObject jsonObj, String name) {
		Boolean res = parseJsonBoolean(locatedJsonObj, name, false);
		if (res == null) {
			res = parseJsonBoolean(jsonObj, name, true);
		}
		return res;
	}

	/**
	 * Reads the value as text. "0" gives false and any other non-empty text gives true; empty
	 * text, an absent key or a null object give null.
	 */
	private static Boolean parseJsonBoolean(JSONObject jsonObj, String name, boolean logErrors) {
		Boolean res = null;

		if (jsonObj != null) {
			if (jsonObj.has(name)) {
				try {
					String valStr = jsonObj.getString(name);
					if (!TextUtils.isEmpty(valStr))
						res = !"0".equals(valStr);
					else {
						if (logErrors)
							Log.w(CFG_JSON, "Campo vacío: " + name);
					}
				} catch (JSONException e) {
					if (logErrors)
						Log.e(CFG_JSON, "Error en el campo: " + name);
				}
			} else {
				if (logErrors)
					Log.w(CFG_JSON, "No existe el campo: " + name);
			}
		}

		return res;
	}
	
	/**
	 * Converts one JSON array level into child nodes of parentNode, depth first. Entries are
	 * sorted with CategoryJsonComparatorById before any node is made, so children are appended in
	 * that order. Only type "none" recurses into a "subcategories" array; types not listed below
	 * still become plain nodes with no extraData. Push and calendar categories also feed
	 * idCategory values into the builder.
	 */
	private static void procesaSubCategorias(
			JSONObject myLocale, 
			JSONArray subcategories,
			Tree.Node<Categoria> parentNode, 
			Configuration.Builder builder) {
		List<JSONObject> sortedCatJsonObjects = new ArrayList<JSONObject>();

		// Entries that are not JSON objects are logged and dropped, so they never reach sorting or
		// the tree.
		for(int i=0; i<subcategories.length(); i++) {
			try {
				JSONObject category = subcategories.getJSONObject(i);
				
				sortedCatJsonObjects.add(category);
			} catch (JSONException e) {
				Log.e(CFG_JSON, "Error", e);
			}
		}
		Collections.sort(sortedCatJsonObjects, new CategoryJsonComparatorById());
		
		for(JSONObject catJsonObject : sortedCatJsonObjects) {
			// Defaults for a category whose fields are missing: id 0, no banner, type "none" and
			// empty strings.
			int id = 0;
			boolean hasBanner = false;
			String type = "none";
			String title = "";
			String protectedStr = "";
			String icon = "";
			
			// The id is read only from the base object because it is the key used to find the
			// localized override; for example, id 7 looks up myLocale["7"].
			Integer parsedId = parseJsonInteger(catJsonObject, "id", true);
			if (parsedId != null)
				id = parsedId;
			
			JSONObject locatedCatJsonObject = null;
			if (myLocale != null && myLocale.has(String.valueOf(id))) {
				try {
					locatedCatJsonObject = myLocale.getJSONObject(String.valueOf(id));
				} catch (JSONException e) {}
			}
			
			Boolean parsedHasBanner = parseLocatedJsonBoolean(locatedCatJsonObject, catJsonObject, "banner");
			if (parsedHasBanner != null)
				hasBanner = parsedHasBanner;
			
			String readedType = getLocatedJsonString(locatedCatJsonObject, catJsonObject, "type");
			if (readedType != null && !TextUtils.isEmpty(readedType))
				type = readedType;
			
			String readedTitle = getLocatedJsonString(locatedCatJsonObject, catJsonObject, "title");
			if (readedTitle != null && !TextUtils.isEmpty(readedTitle))
				title = readedTitle;
			
			// A missing value or "0" leaves protectedStr empty. Any other value, even an empty
			// one, is stored as read.
			String parsedProtectedStr = getLocatedJsonString(locatedCatJsonObject, catJsonObject, "protected");
			if (parsedProtectedStr != null && !"0".equals(parsedProtectedStr))
				protectedStr = parsedProtectedStr;
			
			String readedIcon = getLocatedJsonString(locatedCatJsonObject, catJsonObject, "icon");
			if (readedIcon != null && !TextUtils.isEmpty(readedIcon))
				icon = readedIcon;
			
			Categoria cat = new Categoria(id, hasBanner, type, title, protectedStr, icon);
			Tree.Node<Categoria> catNode = new Tree.Node<Categoria>(cat);
			
			// A "subcategories" array is read only for type "none"; categories of every other type
			// ignore it.
			if (type.equals("none")) {
				if (catJsonObject.has("subcategories")) {
					try {
						JSONArray subCatJsonArray = catJsonObject.getJSONArray("subcategories");
						
						procesaSubCategorias(myLocale, subCatJsonArray, catNode, builder);
					} catch (JSONException e) {
						Log.e(CFG_JSON, "Error", e);
					}
				}
			} else if (type.equals("static")) {
				String staticTitle = "";
				String staticDescription = "";
				
				String readedStaticTitle = getLocatedJsonString(locatedCatJsonObject, catJsonObject, "staticTitle");
				if (readedStaticTitle != null && !TextUtils.isEmpty(readedStaticTitle))
					staticTitle = readedStaticTitle;
				
				String readedStaticDescription = getLocatedJsonString(locatedCatJsonObject, catJsonObject, "staticDescription");
				if (readedStaticDescription != null && !TextUtils.isEmpty(readedStaticDescription))
					staticDescription = readedStaticDescription;
				
				// Empty strings are stored when the fields are missing, so readers of extraData
				// always find both keys for static categories.
				cat.extraData.put("staticTitle", staticTitle);
				cat.extraData.put("staticDescription", staticDescription);
			} else if (type.equals("push")) {
				Integer idCategory = 0;
				Boolean loyalty = Boolean.FALSE;
				Boolean comments = Boolean.FALSE;
				
				Integer readedIdCategory = parseLocatedJsonInteger(locatedCatJsonObject, catJsonObject, "idCategory");
				if (readedIdCategory != null)
					idCategory = readedIdCategory;
				
				Boolean parsedLoyalty = parseLocatedJsonBoolean(locatedCatJsonObject, catJsonObject, "loyalty");
				if (parsedLoyalty != null)
					loyalty = parsedLoyalty;
				
				Boolean parsedComment = parseLocatedJsonBoolean(locatedCatJsonObject, catJsonObject, "comments");
				if (parsedComment != null)
					comments = parsedComment;
				
				cat.extraData.put("idCategory", idCategory);
				cat.extraData.put("loyalty", loyalty);
				cat.extraData.put("comments", comments);
				
				// Unless the category is protected, its idCategory is registered in the builder's
				// push list. The default 0 is registered as "0".
				if(!cat.isPasswordProtected()) {
					builder.addToPushIdCategoriesToList(String.valueOf(idCategory));
				}
			} else if (type.equals("youtube")) {
				String user = "";
				String readedUrl = getLocatedJsonString(locatedCatJsonObject, catJsonObject, "user");
				if (readedUrl != null && !TextUtils.isEmpty(readedUrl))
					user = readedUrl;
				
				cat.extraData.put("user", user);
				
			} else if (type.equals("quality")) {
				String qaId = "";
				List<String> questions = new ArrayList<String>();
				
				String readedQaId = getLocatedJsonString(locatedCatJsonObject, catJsonObject, "qaId");
				if (readedQaId != null && !TextUtils.isEmpty(readedQaId))
					qaId = readedQaId;
				
				List<String> readedQuestions = getLocatedJsonStringList(locatedCatJsonObject, catJsonObject, "questions");
				if (readedQuestions != null)
					questions = readedQuestions;
				
				cat.extraData.put("qaId", qaId);
				cat.extraData.put("questions", questions);
			} else if (type.equals("audio")) {
				String url = "";
				String readedUrl = getLocatedJsonString(locatedCatJsonObject, catJsonObject, "url");
				if (readedUrl != null && !TextUtils.isEmpty(readedUrl))
					url = readedUrl;
				
				cat.extraData.put("url", url);
				// Called once per audio category, in tree-walk order, with the category title and
				// its url.
				builder.onlyOneStreamStation(new StreamStation(cat.title, url));
			} else if (type.equals("video")) {
				String url = "";
				String readedUrl = getLocatedJsonString(locatedCatJsonObject, catJsonObject, "url");
				if (readedUrl != null && !TextUtils.isEmpty(readedUrl))
					url = readedUrl;
				
				cat.extraData.put("url", url);
			} else if (type.equals("rss")) {
				String url = "";
				String readedUrl = getLocatedJsonString(locatedCatJsonObject, catJsonObject, "url");
				if (readedUrl != null && !TextUtils.isEmpty(readedUrl))
					url = readedUrl;
				
				cat.extraData.put("url", url);
			} else if (type.equals("web")) {
				String url = "";
				String readedUrl = getLocatedJsonString(locatedCatJsonObject, catJsonObject, "url");
				if (readedUrl != null && !TextUtils.isEmpty(readedUrl))
					url = readedUrl;
				
				cat.extraData.put("url", url);
			} else if (type.equals("map")) {
				String mapId = "";
				String readedMapId = getLocatedJsonString(locatedCatJsonObject, catJsonObject, "mapId");
				if (readedMapId != null && !TextUtils.isEmpty(readedMapId))
					mapId = readedMapId;
				
				cat.extraData.put("mapId", mapId);
			} else if (type.equals("calendar")) {
				Integer idCategory = 0;
				Boolean loyalty = Boolean.FALSE;
				Boolean comments = Boolean.FALSE;
				
				Integer readedIdCategory = parseLocatedJsonInteger(locatedCatJsonObject, catJsonObject, "idCategory");
				if (readedIdCategory != null)
					idCategory = readedIdCategory;
				
				Boolean parsedLoyalty = parseLocatedJsonBoolean(locatedCatJsonObject, catJsonObject, "loyalty");
				if (parsedLoyalty != null)
					loyalty = parsedLoyalty;
				
				Boolean parsedComment = parseLocatedJsonBoolean(locatedCatJsonObject, catJsonObject, "comments");
				if (parsedComment != null)
					comments = parsedComment;
				
				cat.extraData.put("idCategory", idCategory);
				cat.extraData.put("loyalty", loyalty);
				cat.extraData.put("comments", comments);
				
				if(!cat.isPasswordProtected()) {
					builder.addToPushIdCategoriesToList(String.valueOf(idCategory));
				}
			}
			
			// The node is attached only after its extraData and, for type "none", its whole
			// subtree are filled.
			parentNode.addChild(catNode);
		}
	}
	
	/**
	 * Values of tipoMenuPrincipal outside 1 to 4 fall back to the m1 layout. Each branch calls
	 * getCfg again, which returns the cached configuration after the first call.
	 */
	public static int getMainActivityLayoutResId(Context context) {
		int resId = R.layout.principal_m1;
		
		if (getCfg(context).tipoMenuPrincipal == 1) {
			resId = R.layout.principal_m1;
			
		} else if (getCfg(context).tipoMenuPrincipal == 2) {
			resId = R.layout.principal_m2;
			
		} else if (getCfg(context).tipoMenuPrincipal == 3) {
			resId = R.layout.principal_m3;
			
		} else if (getCfg(context).tipoMenuPrincipal == 4) {
			resId = R.layout.principal_m4;
		}
		
		return resId;
	}
	
	/**
	 * Chooses from tipoListaNotificaciones; unknown values give the m1 list layout.
	 */
	public static int getNotificationsListActivityLayoutResId(Context context) {
		int resId = R.layout.activity_notification_list_m1;
		
		if (getCfg(context).tipoListaNotificaciones == 1) {
			resId = R.layout.activity_notification_list_m1;
			
		} else if (getCfg(context).tipoListaNotificaciones == 2) {
			resId = R.layout.activity_notification_list_m2;
			
		} else if (getCfg(context).tipoListaNotificaciones == 3) {
			resId = R.layout.activity_notification_list_m3;
			
		} else if (getCfg(context).tipoListaNotificaciones == 4) {
			resId = R.layout.activity_notification_list_m4;
		}
		
		return resId;
	}
	
	/**
	 * Shares the tipoListaNotificaciones setting with the notification list, so both always use
	 * the same variant number.
	 */
	public static int getCalendarioNotificationsListFragmentLayoutResId(Context context) {
		int resId = R.layout.activity_calendario_notification_list_m1;
		
		if (getCfg(context).tipoListaNotificaciones == 1) {
			resId = R.layout.activity_calendario_notification_list_m1;
			
		} else if (getCfg(context).tipoListaNotificaciones == 2) {
			resId = R.layout.activity_calendario_notification_list_m2;
			
		} else if (getCfg(context).tipoListaNotificaciones == 3) {
			resId = R.layout.activity_calendario_notification_list_m3;
			
		} else if (getCfg(context).tipoListaNotificaciones == 4) {
			resId = R.layout.activity_calendario_notification_list_m4;
		}
		
		return resId;
	}
	
	/**
	 * Uses its own setting, tipoItemListaNotificaciones, so list rows can differ in variant from
	 * the list screen.
	 */
	public static int getNotificationHolderLayoutResId(Context context) {
		int resId = R.layout.notification_list_item_m1;
		
		if (getCfg(context).tipoItemListaNotificaciones == 1) {
			resId = R.layout.notification_list_item_m1;
			
		} else if (getCfg(context).tipoItemListaNotificaciones == 2) {
			resId = R.layout.notification_list_item_m2;
			
		} else if (getCfg(context).tipoItemListaNotificaciones == 3) {
			resId = R.layout.notification_list_item_m3;
			
		} else if (getCfg(context).tipoItemListaNotificaciones == 4) {
			resId = R.layout.notification_list_item_m4;
		}
		
		return resId;
	}
	
	/**
	 * Returns the activity class from the m1, m2, m3 or m4 package according to
	 * tipoDetalleNotificaciones; other values give the imported m1 class.
	 */
	public static Class<?> getDetailNotificationActivityClass(Context context) {
		Class<?> res = DetailNotificationActivity.class;
		
		if (getCfg(context).tipoDetalleNotificaciones == 1) {
			res = DetailNotificationActivity.class;
			
		} else if (getCfg(context).tipoDetalleNotificaciones == 2) {
			res = net.welnetix.core.v1.m2.ui.DetailNotificationActivity.class;
			
		} else if (getCfg(context).tipoDetalleNotificaciones == 3) {
			res = net.welnetix.core.v1.m3.ui.DetailNotificationActivity.class;
			
		} else if (getCfg(context).tipoDetalleNotificaciones == 4) {
			res = net.welnetix.core.v1.m4.ui.DetailNotificationActivity.class;
		}
		
		return res;
	}
	
	/**
	 * Keyed on tipoDetalleNotificaciones like getDetailNotificationActivityClass, so both detail
	 * screens always come from the same variant package.
	 */
	public static Class<?> getDetailFidelizacionNotificationActivityClass(Context context) {
		Class<?> res = DetailFidelizacionNotificationActivity.class;
		
		if (getCfg(context).tipoDetalleNotificaciones == 1) {
			res = DetailFidelizacionNotificationActivity.class;
			
		} else if (getCfg(context).tipoDetalleNotificaciones == 2) {
			res = net.welnetix.core.v1.m2.ui.DetailFidelizacionNotificationActivity.class;
			
		} else if (getCfg(context).tipoDetalleNotificaciones == 3) {
			res = net.welnetix.core.v1.m3.ui.DetailFidelizacionNotificationActivity.class;
			
		} else if (getCfg(context).tipoDetalleNotificaciones == 4) {
			res = net.welnetix.core.v1.m4.ui.DetailFidelizacionNotificationActivity.class;
		}
		
		return res;
	}
	
	/**
	 * This getter and the ones following it that switch on tipoInterfaz take that value from the
	 * JSON "projectType" key. They map 1 to 4 to the matching layout and anything else to the m1
	 * layout.
	 */
	public static int getImageGalleryActivityLayoutResId(Context context) {
		int resId = R.layout.activity_gallery_m1;
		
		if (getCfg(context).tipoInterfaz == 1) {
			resId = R.layout.activity_gallery_m1;
			
		} else if (getCfg(context).tipoInterfaz == 2) {
			resId = R.layout.activity_gallery_m2;
			
		} else if (getCfg(context).tipoInterfaz == 3) {
			resId = R.layout.activity_gallery_m3;
			
		} else if (getCfg(context).tipoInterfaz == 4) {
			resId = R.layout.activity_gallery_m4;
		}
		
		return resId;
	}
	
	public static int getInfoActivityLayoutResId(Context context) {
		int resId = R.layout.activity_info_m1;
		
		if (getCfg(context).tipoInterfaz == 1) {
			resId = R.layout.activity_info_m1;
			
		} else if (getCfg(context).tipoInterfaz == 2) {
			resId = R.layout.activity_info_m2;
			
		} else if (getCfg(context).tipoInterfaz == 3) {
			resId = R.layout.activity_info_m3;
			
		} else if (getCfg(context).tipoInterfaz == 4) {
			resId = R.layout.activity_info_m4;
		}
		
		return resId;
	}
	
	public static int getWebActivityLayoutResId(Context context) {
		int resId = R.layout.activity_web_m1;
		
		if (getCfg(context).tipoInterfaz == 1) {
			resId = R.layout.activity_web_m1;
			
		} else if (getCfg(context).tipoInterfaz == 2) {
			resId = R.layout.activity_web_m2;
			
		} else if (getCfg(context).tipoInterfaz == 3) {
			resId = R.layout.activity_web_m3;
			
		} else if (getCfg(context).tipoInterfaz == 4) {
			resId = R.layout.activity_web_m4;
		}
		
		return resId;
	}
	
	public static int getRssActivityLayoutResId(Context context) {
		int resId = R.layout.activity_rss_m1;
		
		if (getCfg(context).tipoInterfaz == 1) {
			resId = R.layout.activity_rss_m1;
			
		} else if (getCfg(context).tipoInterfaz == 2) {
			resId = R.layout.activity_rss_m2;
			
		} else if (getCfg(context).tipoInterfaz == 3) {
			resId = R.layout.activity_rss_m3;
			
		} else if (getCfg(context).tipoInterfaz == 4) {
			resId = R.layout.activity_rss_m4;
		}
		
		return resId;
	}
	
	public static int getMapsActivityLayoutResId(Context context) {
		int resId = R.layout.activity_maps_m1;
		
		if (getCfg(context).tipoInterfaz == 1) {
			resId = R.layout.activity_maps_m1;
			
		} else if (getCfg(context).tipoInterfaz == 2) {
			resId = R.layout.activity_maps_m2;
			
		} else if (getCfg(context).tipoInterfaz == 3) {
			resId = R.layout.activity_maps_m3;
			
		} else if (getCfg(context).tipoInterfaz == 4) {
			resId = R.layout.activity_maps_m4;
		}
		
		return resId;
	}
	
	public static int getCalidadActivityLayoutResId(Context context) {
		int resId = R.layout.activity_quality_m1;
		
		if (getCfg(context).tipoInterfaz == 1) {
			resId = R.layout.activity_quality_m1;
			
		} else if (getCfg(context).tipoInterfaz == 2) {
			resId = R.layout.activity_quality_m2;
			
		} else if (getCfg(context).tipoInterfaz == 3) {
			resId = R.layout.activity_quality_m3;
			
		} else if (getCfg(context).tipoInterfaz == 4) {
			resId = R.layout.activity_quality_m4;
		}
		
		return resId;
	}
	
	public static int getListEncuestasActivityLayoutResId(Context context) {
		int resId = R.layout.activity_list_survey_m1;
		
		if (getCfg(context).tipoInterfaz == 1) {
			resId = R.layout.activity_list_survey_m1;
			
		} else if (getCfg(context).tipoInterfaz == 2) {
			resId = R.layout.activity_list_survey_m2;
			
		} else if (getCfg(context).tipoInterfaz == 3) {
			resId = R.layout.activity_list_survey_m3;
			
		} else if (getCfg(context).tipoInterfaz == 4) {
			resId = R.layout.activity_list_survey_m4;
		}
		
		return resId;
	}
	
	public static int getEncuestasActivityLayoutResId(Context context) {
		int resId = R.layout.activity_survey_m1;
		
		if (getCfg(context).tipoInterfaz == 1) {
			resId = R.layout.activity_survey_m1;
			
		} else if (getCfg(context).tipoInterfaz == 2) {
			resId = R.layout.activity_survey_m2;
			
		} else if (getCfg(context).tipoInterfaz == 3) {
			resId = R.layout.activity_survey_m3;
			
		} else if (getCfg(context).tipoInterfaz == 4) {
			resId = R.layout.activity_survey_m4;
		}
		
		return resId;
	}
	
	public static int getFidelizacionActivityLayoutResId(Context context) {
		int resId = R.layout.activity_fidelizacion_m1;
		
		if (getCfg(context).tipoInterfaz == 1) {
			resId = R.layout.activity_fidelizacion_m1;
			
		} else if (getCfg(context).tipoInterfaz == 2) {
			resId = R.layout.activity_fidelizacion_m2;
			
		} else if (getCfg(context).tipoInterfaz == 3) {
			resId = R.layout.activity_fidelizacion_m3;
			
		} else if (getCfg(context).tipoInterfaz == 4) {
			resId = R.layout.activity_fidelizacion_m4;
		}
		
		return resId;
	}
	
	/**
	 * Always returns a single layout without reading the configuration, so the context is not
	 * used.
	 */
	public static int getCalendarioActivityLayoutResId(Context context) {
		int resId = R.layout.activity_calendar;
		
		return resId;
	}
	
	public static int getAlertasActivityLayoutResId(Context context) {
		int resId = R.layout.activity_alertas_m1;
		
		if (getCfg(context).tipoInterfaz == 1) {
			resId = R.layout.activity_alertas_m1;
			
		} else if (getCfg(context).tipoInterfaz == 2) {
			resId = R.layout.activity_alertas_m2;
			
		} else if (getCfg(context).tipoInterfaz == 3) {
			resId = R.layout.activity_alertas_m3;
			
		} else if (getCfg(context).tipoInterfaz == 4) {
			resId = R.layout.activity_alertas_m4;
		}
		
		return resId;
	}
	
	/**
	 * A StateListDrawable uses the first entry whose states match, so pressed is checked before
	 * focused. The empty state set must come last, because it matches anything and would hide the
	 * other two if added first.
	 */
	public static StateListDrawable createM4ButtonStateListDrawable(Drawable normalDrawable, Drawable pressedOrFocusedDrawable) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, pressedOrFocusedDrawable);
		states.addState(new int[] { android.R.attr.state_focused }, pressedOrFocusedDrawable);
		states.addState(new int[] { }, normalDrawable);
		return states;
	}

	/**
	 * Sizes are converted from dp and then truncated by the int cast; at density 3.0 the stroke is
	 * 2 px (from 2.7) and the radius is 21 px. Color.parseColor accepts "#RRGGBB" or "#AARRGGBB"
	 * and throws IllegalArgumentException for other text.
	 */
	public static GradientDrawable createRoundedStrokeGradientDrawable(Context context, String hexFillColor, String hexStrokeColor) {
		int strokeWidth = (int) dipToPixels(context, 0.9f);
		int roundRadius = (int) dipToPixels(context, 7);
		int strokeColor = Color.parseColor(hexStrokeColor);
		int fillColor = Color.parseColor(hexFillColor);
		
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(fillColor);
		gd.setCornerRadius(roundRadius);
		gd.setStroke(strokeWidth, strokeColor);
	    
		return gd;
	}
	
	/**
	 * Same as createRoundedStrokeGradientDrawable but with a 14 dp corner radius.
	 */
	public static GradientDrawable createRoundedStrokeGradientDrawable2(Context context, String hexFillColor, String hexStrokeColor) {
		int strokeWidth = (int) dipToPixels(context, 0.9f);
		int roundRadius = (int) dipToPixels(context, 14);
		int strokeColor = Color.parseColor(hexStrokeColor);
		int fillColor = Color.parseColor(hexFillColor);
		
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(fillColor);
		gd.setCornerRadius(roundRadius);
		gd.setStroke(strokeWidth, strokeColor);
	    
		return gd;
	}
	
	/**
	 * Same as createRoundedStrokeGradientDrawable but with a 2 dp corner radius.
	 */
	public static GradientDrawable createRoundedStrokeGradientDrawable3(Context context, String hexFillColor, String hexStrokeColor) {
		int strokeWidth = (int) dipToPixels(context, 0.9f);
		int roundRadius = (int) dipToPixels(context, 2);
		int strokeColor = Color.parseColor(hexStrokeColor);
		int fillColor = Color.parseColor(hexFillColor);
		
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(fillColor);
		gd.setCornerRadius(roundRadius);
		gd.setStroke(strokeWidth, strokeColor);
	    
		return gd;
	}
	
	/**
	 * Multiplies the dp value by the display density; for example 7 dp at density 2.0 gives 14.0
	 * px.
	 */
	public static float dipToPixels(Context context, float dipValue) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}
	
	/**
	 * Returns black for light text and white for dark text, so that a shadow stays visible.
	 * "#FFFFFF" scores about 1.0 and gets black, "#000000" scores 0 and gets white, and "#808080"
	 * scores about 0.22, which is above 0.18, so it gets black.
	 */
	public static int getColorToShadowTextContrast(String textColorHEX) {
		int res = Color.WHITE;
		
		int parsedTextColor = Color.parseColor(textColorHEX);
		
		if (getGrayScaleContrastCoeficient(parsedTextColor) > 0.18d) {
			res = Color.BLACK;
		}
		
		return res;
	}
	
	/**
	 * Each channel is scaled to 0..1, raised to the power 2.2 and weighted 0.2126, 0.7151 and
	 * 0.0721, so the result runs from 0 for black to about 1 for white.
	 */
	private static double getGrayScaleContrastCoeficient(int parsedColor) {
		int[] rgb = calculeRGBFromColor(parsedColor);
		
		double coef = 0.2126 * Math.pow(rgb[0] / 255.0, 2.2) + 0.7151 * Math.pow(rgb[1] / 255.0, 2.2) + 0.0721 * Math.pow(rgb[2] / 255.0, 2.2);
		
		return coef;
	}
	
	/**
	 * Takes red, green and blue from bits 16-23, 8-15 and 0-7 and ignores alpha; 0xFF3366CC gives
	 * 51, 102 and 204.
	 */
	private static int[] calculeRGBFromColor(int parsedColor) {
		int[] rgb = { 
				(parsedColor>>16)&0xFF, 
				(parsedColor>>8)&0xFF, 
				(parsedColor>>0)&0xFF, 
				};
		
		return rgb;
	}
	
	/**
	 * Counts the steps up to the root, then subtracts one for the synthetic root. The root and its
	 * direct children both get 0, and a grandchild of the root gets 1.
	 */
	public static int calculeNodeLevel(Tree.Node<Categoria> node) {
		int contador = 0;
		Tree.Node<Categoria> tmpNode = node;
		while(tmpNode.getParent() != null) {
			contador++;
			tmpNode = tmpNode.getParent();
		}
		
		if (contador > 0)
			contador--;
		
		return contador;
	}
	
	/**
	 * When "update" is "yes", saves the whole JSON for getCfg and copies selected config fields
	 * under short keys. If "config" is missing, the throw comes after the full JSON was put in the
	 * editor, so that JSON is still saved but is_app_configured is not set. A missing "update" key
	 * throws before anything is put in the editor.
	 */
	public static void readNewJson(Context context, String json) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		try {
		    JSONObject obj = new JSONObject(json);
		    
		    // Only the exact text "yes" stores anything; any other value leaves preferences as
		    // they were, although config is still cleared below.
		    String updateResp = obj.getString("update");
		    if (updateResp.equals("yes")) {
		    	editor.putString("fullNewJsonConfig", json);
		    	
		    	JSONObject objConfig = obj.getJSONObject("config");
		    	
		    	putStringJSONFieldToSharedPreferences(editor, objConfig, "idAdvertiser", "id");
		    	putStringJSONFieldToSharedPreferences(editor, objConfig, "xtifyKey", "xtify");
		    	// The returned bundleName value is also used to build the store-page entry saved
		    	// under "market".
		    	String appName = putStringJSONFieldToSharedPreferences(editor, objConfig, "bundleName", "bundle");
		    	editor.putString("market", "http://play.google.com/store/apps/details?id=net.welnetix." + appName);
		    	
		    	putStringJSONFieldToSharedPreferences(editor, objConfig, "version", "version");
		    	putStringJSONFieldToSharedPreferences(editor, objConfig, "registerWizard", "need_register");
		    	putStringJSONFieldToSharedPreferences(editor, objConfig, "expirationDate", "exp_date");
		    	
		    	// Reached only when every getString above succeeded, so this flag marks a complete
		    	// import.
		    	editor.putBoolean("is_app_configured", true);
		    }
		    
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		
		// Runs after the catch, so edits put in the editor before an exception are still written.
		SharedPreferencesCompat.apply(editor);
		// the cached configuration is rebuilt from the new JSON on the next getCfg
		config = null;
	}
	
	/**
	 * Copies one field as text under another preference key and returns it. An absent field is
	 * logged, nothing is put, and null is returned. A null sharedPrefKey only reads the value. A
	 * getString failure propagates to readNewJson.
	 */
	private static String putStringJSONFieldToSharedPreferences(SharedPreferences.Editor sharedPreferencesEditor, JSONObject objJSON, String jsonFieldName, String sharedPrefKey) throws JSONException {
		String field = null;
		if (objJSON.has(jsonFieldName)) {
	    	field = objJSON.getString(jsonFieldName);
	    	if (sharedPrefKey != null)
	    		sharedPreferencesEditor.putString(sharedPrefKey, field);
		} else {
			Log.e("Util", "No se encuentra el campo: " + jsonFieldName);
		}
		return field;
	}
	
	/**
	 * overridePendingTransition has to follow startActivity directly for the animation pair to
	 * apply to this launch; a 30 ms vibration follows as touch feedback.
	 */
	public static void startActivityWithTransition(Activity act, Intent intent) {
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
		vibrate(act);
	}
	
	/**
	 * Vibrates for 30 ms; the app needs the VIBRATE permission, otherwise the system throws a
	 * SecurityException.
	 */
	public static void vibrate(Context context) {
		((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
	}
	
	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Builds a parenthesised list of ? placeholders for bound parameters, such as an SQL IN
	 * clause. Size 3 gives "(?, ?, ?)", size 1 gives "(?)", and zero or a negative size gives
	 * "()".
	 */
	public static String generaCadenaInterrogantes(int size) {
		String res = "()";
		
		if(size < 1) {
			res = "()";
		} else if (size == 1) {
			res = "(?)";
		} else {
			StringBuilder sb = new StringBuilder();
			
			sb.append("(?");
			for(int i = 1; i < size; i++) {
				sb.append(", ?");
			}
			sb.append(")");
			res = sb.toString();
		}
		
		return res;
	}
	
	/**
	 * Returns the MD5 digest as 32 lowercase hex characters, or an empty string if MD5 is
	 * unavailable.
	 */
	public final static String md5(final String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest) {
	            // Masking with 0xFF turns the signed byte into 0..255, so -1 becomes "ff"; the
	            // loop below pads one-digit values, turning 10 into "0a".
	            String h = Integer.toHexString(0xFF & aMessageDigest);
	            while (h.length() < 2) h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	// Compares the stored hash with the MD5 of the entered password plus the salt
	public static boolean isValidPassword(String targetPassword, String enteredPassword) {
		boolean res = false;

		// targetPassword must be in the same lowercase hex form md5 returns, because the
		// comparison is plain string equality.
		String md5 = Util.md5(enteredPassword + "PASSWORD_SALT_PLACEHOLDER");

		if (targetPassword.equals(md5))
			res = true;

		return res;
	}
	
	/**
	 * Reads the whole stream as UTF-8 in chunks of bufferSize characters until read returns -1.
	 * bufferSize must be positive: with 0 every read returns 0 and the end is never reached. I/O
	 * errors are swallowed, and the text read so far is returned.
	 */
	public static String getStringFromInputS(InputStream is, int bufferSize) {
		final char[] buffer = new char[bufferSize];
		final StringBuilder out = new StringBuilder();
		try {
			final Reader in = new InputStreamReader(is, "utf8");
			try {
				for (;;) {
					int rsz = in.read(buffer, 0, buffer.length);
					if (rsz < 0)
						break;
					out.append(buffer, 0, rsz);
				}
			} finally {
				// Closing in finally releases the reader and the underlying stream even when a
				// read throws.
				in.close();
			}
		} catch (UnsupportedEncodingException ex) {
		} catch (IOException ex) {
		}
		return out.toString();
	}
	
	/**
	 * Reads line by line with the platform default charset. Line terminators are dropped, so
	 * "a\nb" comes back as "ab". Errors are printed and the text read so far is returned.
	 */
	public static String getStringFromInputStream(InputStream is) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// br is still null if creating the reader failed, so close is skipped in that case.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();
	}
}
