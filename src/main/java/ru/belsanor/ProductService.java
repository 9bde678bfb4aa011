/*
 * Component bean whose promotionsService field is filled by the factory's populateProperties
 * through setPromotionsService, the setter name derived from the field.
 */
package ru.belsanor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.stereotype.Component;

@Component
public class ProductService {
	
	@Autowired
	private PromotionsService promotionsService;

	public void setPromotionsService(PromotionsService promotionsService) {
		this.promotionsService = promotionsService;
	}
	
	public PromotionsService getPromotionsService() {
		return promotionsService;
	}
}
