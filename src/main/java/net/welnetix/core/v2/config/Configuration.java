/*
 * Holds the app configuration, whose fields are assigned once from a Builder. Each Builder setter
 * that takes an object ignores null, so a value absent from the JSON keeps the Builder's default.
 * After copying the Builder's values, the constructor walks the category tree below the root. It
 * fills categoryMapById with every node, and categoryIdMapFromPushId with the push and calendar
 * nodes. catTree and pushIdCategoriesToList are the Builder's own objects, not copies.
 */
package net.welnetix.core.v2.config;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.welnetix.core.v1.commons.streaming.StreamStation;
import net.welnetix.core.v2.model.Categoria;
import net.welnetix.core.v2.util.menu.base.Tree;

/**
 * Configuracion de la aplicacion (aspecto, datos del anunciante y arbol de categorias), construida
 * por Util.getCfg desde el JSON de configuracion. Un valor que falta en el JSON (null en el
 * Builder) deja el valor por defecto, de modo que sin configuracion no hay textos ni colores nulos.
 */
public class Configuration {
	// config
	public final String caption;
	public final int idAdvertiser;
	public final String bundleName;
	public final String marketName;
	public final String xtifyKey;
	public final String version;
	public final boolean registerWizard;
	/** Segundos */
	public final int expirationDate;
	/** El "projectType" (1..4): estilo del menu, de las listas y del detalle. */
	public final int tipoInterfaz;
	public final int tipoMenuPrincipal;
	public final int tipoListaNotificaciones;
	public final int tipoItemListaNotificaciones;
	public final int tipoDetalleNotificaciones;
	public final int idBannerCategory;
	public final boolean showMainBanner;
	public final boolean geoAlerts;
	public final boolean loyalty;
	
	// style: "#RRGGBB"
	public final String mainColorHEX;
	public final String hoverColorHEX;
	public final String foregroundHEX;
	
	// info
	public final String title;
	public final String description;
	public final String phone;
	public final String locationLatitude;
	public final String locationLongitude;
	public final String address;
	public final String email;
	public final String webpage;
	public final String facebook;
	public final String twitter;
	
	// categorias
	public final Tree<Categoria> catTree;
	/** idCategory (push) de las categorias push y calendario no protegidas, en el orden del menu. */
	public final Set<String> pushIdCategoriesToList;
	/** Todas las categorias del arbol por su id, salvo la raiz. */
	public final Map<Integer, Categoria> categoryMapById;
	/** idCategory (push) de las categorias push y calendario -> id de la categoria. */
	public final Map<Integer, Integer> categoryIdMapFromPushId;
	/** La ultima categoria de audio. */
	public final StreamStation onlyOneStreamStation;
	
	private Configuration(Builder builder) {
		caption = builder.caption;
		idAdvertiser = builder.idAdvertiser;
		bundleName = builder.bundleName;
		marketName = builder.marketName;
		xtifyKey = builder.xtifyKey;
		version = builder.version;
		registerWizard = builder.registerWizard;
		expirationDate = builder.expirationDate;
		tipoInterfaz = builder.tipoInterfaz;
		// tipoMenuPrincipal, tipoListaNotificaciones, tipoItemListaNotificaciones and
		// tipoDetalleNotificaciones all take tipoInterfaz; the Builder has no separate value for
		// any of them.
		tipoMenuPrincipal = builder.tipoInterfaz;
		tipoListaNotificaciones = builder.tipoInterfaz;
		tipoItemListaNotificaciones = builder.tipoInterfaz;
		tipoDetalleNotificaciones = builder.tipoInterfaz;
		idBannerCategory = builder.idBannerCategory;
		showMainBanner = builder.showMainBanner;
		geoAlerts = builder.geoAlerts;
		loyalty = builder.loyalty;
		
		mainColorHEX = builder.mainColorHEX;
		hoverColorHEX = builder.hoverColorHEX;
		foregroundHEX = builder.foregroundHEX;
		
		title = builder.title;
		description = builder.description;
		phone = builder.phone;
		locationLatitude = builder.locationLatitude;
		locationLongitude = builder.locationLongitude;
		address = builder.address;
		email = builder.email;
		webpage = builder.webpage;
		facebook = builder.facebook;
		twitter = builder.twitter;
		
		catTree = builder.catTree;
		// This is the Builder's set itself, so an addToPushIdCategoriesToList call after build
		// also changes this configuration.
		pushIdCategoriesToList = builder.pushIdCategoriesToList;
		onlyOneStreamStation = builder.onlyOneStreamStation;
		
		// The walk starts at the root's children, so ROOT never enters the maps. Example: ROOT → A
		// (id 3, push, idCategory 12) → B (id 7, calendar, idCategory 15) gives categoryMapById
		// {3: A, 7: B} and categoryIdMapFromPushId {12: 3, 15: 7}.
		categoryMapById = new HashMap<Integer, Categoria>();
		categoryIdMapFromPushId = new HashMap<Integer, Integer>();
		for (Tree.Node<Categoria> child : catTree.getRoot().getChildren()) {
			mapCategories(child);
		}
	}
	
	/**
	 * Depth-first and parent before children, one stack frame per tree level. If two nodes share
	 * an id, the later one visited replaces the earlier in categoryMapById.
	 */
	private void mapCategories(Tree.Node<Categoria> node) {
		Categoria cat = node.getData();
		categoryMapById.put(cat.id, cat);
		// Writing the literal first keeps a null type from throwing; that node just stays out of
		// the push map.
		if ("push".equals(cat.type) || "calendar".equals(cat.type)) {
			// extraData's "idCategory" value must be an Integer or the cast throws
			// ClassCastException. If it is absent, the key stored is null, which HashMap accepts.
			categoryIdMapFromPushId.put((Integer) cat.extraData.get("idCategory"), cat.id);
		}
		for (Tree.Node<Categoria> child : node.getChildren()) {
			mapCategories(child);
		}
	}
	
	/**
	 * Starts from defaults that avoid nulls in text and colour, and lets setters be chained.
	 * Setters taking wrapper types let a missing JSON number or flag arrive as null rather than 0
	 * or false.
	 */
	public static class Builder {
		private String caption = "";
		private int idAdvertiser = 0;
		private String bundleName = "";
		private String marketName = "";
		private String xtifyKey = "";
		private String version = "";
		private boolean registerWizard = false;
		private int expirationDate = 0;
		/**
		 * Interface style 1 unless the configuration gives one.
		 */
		private int tipoInterfaz = 1;
		// Ninguna categoria de banner
		private int idBannerCategory = -1;
		private boolean showMainBanner = false;
		private boolean geoAlerts = false;
		private boolean loyalty = false;
		
		/**
		 * Fallback colours in the "#RRGGBB" form that Color.parseColor reads, as
		 * ImageGalleryActivity does with mainColorHEX.
		 */
		private String mainColorHEX = "#2B2B2B";
		private String hoverColorHEX = "#5A5A5A";
		private String foregroundHEX = "#FFFFFF";
		
		private String title = "";
		private String description = "";
		private String phone = "";
		private String locationLatitude = "";
		private String locationLongitude = "";
		private String address = "";
		private String email = "";
		private String webpage = "";
		private String facebook = "";
		private String twitter = "";
		
		/**
		 * Without a categoryTree call the tree is just ROOT with id 0, so both maps built by the
		 * constructor end up empty.
		 */
		private Tree<Categoria> catTree = new Tree<Categoria>(new Categoria(0, false, "none", "ROOT", "", ""));
		/**
		 * LinkedHashSet keeps insertion order and drops repeats: adding "5", "9", "5" leaves "5",
		 * "9".
		 */
		private final Set<String> pushIdCategoriesToList = new LinkedHashSet<String>();
		private StreamStation onlyOneStreamStation;
		
		public Builder caption(String caption) {
			if (caption != null) this.caption = caption;
			return this;
		}
		
		public Builder idAdvertiser(Integer idAdvertiser) {
			// Unboxing happens only after the null check, so a null argument neither throws nor
			// changes the default.
			if (idAdvertiser != null) this.idAdvertiser = idAdvertiser;
			return this;
		}
		
		public Builder bundleName(String bundleName) {
			if (bundleName != null) this.bundleName = bundleName;
			return this;
		}
		
		public Builder marketName(String marketName) {
			if (marketName != null) this.marketName = marketName;
			return this;
		}
		
		public Builder xtifyKey(String xtifyKey) {
			if (xtifyKey != null) this.xtifyKey = xtifyKey;
			return this;
		}
		
		public Builder version(String version) {
			if (version != null) this.version = version;
			return this;
		}
		
		public Builder registerWizard(Boolean registerWizard) {
			if (registerWizard != null) this.registerWizard = registerWizard;
			return this;
		}
		
		public Builder expirationDate(Integer expirationDate) {
			if (expirationDate != null) this.expirationDate = expirationDate;
			return this;
		}
		
		public Builder tipoInterfaz(Integer tipoInterfaz) {
			if (tipoInterfaz != null) this.tipoInterfaz = tipoInterfaz;
			return this;
		}
		
		public Builder idBannerCategory(Integer idBannerCategory) {
			if (idBannerCategory != null) this.idBannerCategory = idBannerCategory;
			return this;
		}
		
		public Builder showMainBanner(Boolean showMainBanner) {
			if (showMainBanner != null) this.showMainBanner = showMainBanner;
			return this;
		}
		
		public Builder geoAlerts(Boolean geoAlerts) {
			if (geoAlerts != null) this.geoAlerts = geoAlerts;
			return this;
		}
		
		public Builder loyalty(Boolean loyalty) {
			if (loyalty != null) this.loyalty = loyalty;
			return this;
		}
		
		public Builder mainColorHEX(String mainColorHEX) {
			if (mainColorHEX != null) this.mainColorHEX = mainColorHEX;
			return this;
		}
		
		public Builder hoverColorHEX(String hoverColorHEX) {
			if (hoverColorHEX != null) this.hoverColorHEX = hoverColorHEX;
			return this;
		}
		
		public Builder foregroundHEX(String foregroundHEX) {
			if (foregroundHEX != null) this.foregroundHEX = foregroundHEX;
			return this;
		}
		
		public Builder title(String title) {
			if (title != null) this.title = title;
			return this;
		}
		
		public Builder description(String description) {
			if (description != null) this.description = description;
			return this;
		}
		
		public Builder phone(String phone) {
			if (phone != null) this.phone = phone;
			return this;
		}
		
		public Builder locationLatitude(String locationLatitude) {
			if (locationLatitude != null) this.locationLatitude = locationLatitude;
			return this;
		}
		
		public Builder locationLongitude(String locationLongitude) {
			if (locationLongitude != null) this.locationLongitude = locationLongitude;
			return this;
		}
		
		public Builder address(String address) {
			if (address != null) this.address = address;
			return this;
		}
		
		public Builder email(String email) {
			if (email != null) this.email = email;
			return this;
		}
		
		public Builder webpage(String webpage) {
			if (webpage != null) this.webpage = webpage;
			return this;
		}
		
		public Builder facebook(String facebook) {
			if (facebook != null) this.facebook = facebook;
			return this;
		}
		
		public Builder twitter(String twitter) {
			if (twitter != null) this.twitter = twitter;
			return this;
		}
		
		public Builder categoryTree(Tree<Categoria> catTree) {
			if (catTree != null) this.catTree = catTree;
			return this;
		}
		
		public Builder addToPushIdCategoriesToList(String pushIdCategory) {
			// The value is added as given, null included, and the order of calls is the order
			// kept.
			pushIdCategoriesToList.add(pushIdCategory);
			return this;
		}
		
		public Builder onlyOneStreamStation(StreamStation streamStation) {
			// null is stored as given. A later call replaces an earlier one, which is how the last
			// audio category wins.
			this.onlyOneStreamStation = streamStation;
			return this;
		}
		
		public Configuration build() {
			// Each build creates a new Configuration, but it shares the tree and the push-id set
			// with this Builder.
			return new Configuration(this);
		}
	}
}
