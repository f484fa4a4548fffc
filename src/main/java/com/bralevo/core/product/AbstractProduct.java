package com.bralevo.core.product;

public abstract class AbstractProduct {

	/**
	 * Short name that Product.get() uses when the bralevo.product.name system property is unset.
	 */
	protected static String DEFAULT_PRODUCT_NAME = "vodjdo";

}
