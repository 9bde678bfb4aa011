package org.springframework.beans.factory;

/**
 * A bean that BeanFactory.injectBeanNames() hands its bean name.
 */
public interface BeanNameAware {
	void setBeanName(String name);
}
