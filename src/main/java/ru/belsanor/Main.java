/*
 * Scans ru.belsanor for components, fills their marked fields, hands beans their names, then
 * prints the promotions service held by the product bean and that name.
 */
package ru.belsanor;

import org.springframework.beans.factory.BeanFactory;

public class Main {

	public static void main(String[] args) {
		BeanFactory beanFactory = new BeanFactory();
		beanFactory.instantinate("ru.belsanor");
		beanFactory.populateProperties();
		beanFactory.injectBeanNames();
		
		ProductService productService = (ProductService) beanFactory.getBean("productService");
		System.out.println(productService.getPromotionsService());
		System.out.println(productService.getPromotionsService().getBeanName());
	}
}
