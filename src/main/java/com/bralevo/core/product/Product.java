package com.bralevo.core.product;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves one product descriptor by reflection. Each subclass must live at <this
 * package>.<shortname lower>.<SHORTNAME upper>Product to be found.
 */
public abstract class Product extends AbstractProduct {

	private static Map products = new HashMap(5);
	private static Product product;

	static {
		// Classes not on the classpath are skipped, so the map ends up with zero, one or two
		// entries.
		addProductIfPresent("vodjdo");
		addProductIfPresent("versantoa");
	}

	private static String getProductClassName(String shortName) {
		String name_space = "";
		String classname = Product.class.getName();
		int pos = classname.lastIndexOf('.');
		if (pos > -1) {
			name_space = classname.substring(0, pos + 1);
		}
		// For "vodjdo" this gives com.bralevo.core.product.vodjdo.VODJDOProduct.
		return name_space + shortName.toLowerCase() + "." + shortName.toUpperCase() + "Product";
	}

	private static final void addProductIfPresent(String shortName) throws DetermineException {
		String productClassName = getProductClassName(shortName);
		try {
			// Only a missing class is tolerated. Any other failure becomes a DetermineException,
			// which escapes the static initializer and makes loading Product fail.
			Class c = Class.forName(productClassName);
			// The product class needs an accessible no-argument constructor.
			Product p = (Product) c.newInstance();
			products.put(shortName, p);
		} catch (ClassNotFoundException e) {
			//ok, just not defined and included in the current CLASSPATH
		} catch (IllegalAccessException exc) {
			throw new DetermineException("Could not instantiate Product: " + exc.getMessage());
		} catch (InstantiationException exc) {
			throw new DetermineException("Could not instantiate Product: " + exc.getMessage());
		} catch (Throwable t) {
			throw new DetermineException(t.getMessage());
		}
	}

	/**
	 * The first resolved product is cached, so later changes to bralevo.product.name have no
	 * effect.
	 */
	public static final Product get() {
		if (product == null) {
			String productName = System.getProperty("bralevo.product.name", DEFAULT_PRODUCT_NAME);
			if (productName != null) {
				// The named product must have been registered when Product was loaded.
				if (!products.containsKey(productName)) {
					throw new DetermineException("Product Information for Product '" + productName
							+ "' not found in CLASSPATH");
				} else {
					//the requested Product Name is available
					product = (Product) products.get(productName);
				}
			} else {
				//bralevo.product.name is not passed as System property --> determine Product included in CLASSPATH
				if (products.size() != 1) {
					if (products.size() == 0) {
						throw new DetermineException("No Product Information found in CLASSPATH");
					} else {
						throw new DetermineException("More than one Product Information found in CLASSPATH");
					}
				} else {
					// With no name given, exactly one registered product is required, and it is
					// used.
					product = (Product) products.values().iterator().next();
				}
			}
		}
		return product;
	}

	public abstract String getName();

	public abstract String getVendor();

	public abstract String getShortName();

	public abstract boolean hasRDBMSBackendSupport();

	public abstract boolean hasODBMSBackendSupport();

	public abstract String getHomeDirectory();

	public abstract String getTemplateDirectoryPrefix();

	public abstract String getProductForumURL();

	public abstract String getEclipsePluginIdPrefix();

	public abstract String getDocIndexHTML();

	public abstract String getLicKey();

	/**
	 * Thrown when a Product needs to be determined but this is not possible or ambiguous
	 */
	public static class DetermineException extends RuntimeException {
		private static final long serialVersionUID = 3412152678727716146L;
		public DetermineException(String msg) {
			super(msg);
		}
	}

}
