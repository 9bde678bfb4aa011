/*
 * A component that keeps the name the factory hands it, so it can report its own bean name.
 */
package ru.belsanor;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.stereotype.Component;

@Component
public class PromotionsService implements BeanNameAware {
	
	private String beanName;

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}
	
	public String getBeanName() {
		return beanName;
	}
}
