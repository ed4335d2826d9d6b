package com.caltavex.obj;

import com.caltavex.obj.product.IProduct;
import com.caltavex.obj.product.MOfree;

public class ProductFactory {
	public enum ProductType {
		taiwan, japan
	}

	private static ProductFactory instance = null;

	public static ProductFactory getInstance() {
		if (instance == null) {
			instance = new ProductFactory();
		}
		return instance;
	}

	// MOfree is the product of both markets; CaltaVexService picks the market from the SIM.
	public IProduct getProdurct(ProductType type) {
		return new MOfree();
	}
}
