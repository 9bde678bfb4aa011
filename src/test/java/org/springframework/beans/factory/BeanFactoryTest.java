/*
 * Checks how the factory turns classes into beans: from one class, a named package, a given class
 * loader over a folder or a jar, and the whole class path. Each test builds a fresh factory and
 * reads results through getBean by name or by type, where an absent bean comes back as null.
 */
package org.springframework.beans.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.stereotype.Component;

import ru.belsanor.ProductService;
import ru.belsanor.PromotionsService;

public class BeanFactoryTest {
	
	/**
	 * Gives each test its own temporary directory, removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * Has only a constructor taking an argument, so the factory must register no bean for it.
	 */
	@Component
	public static class NoDefaultConstructor {
		public NoDefaultConstructor(int value) {
		}
	}

	@Test
	public void instantinateClassRegistersComponentsOnly() {
		BeanFactory factory = new BeanFactory();
		factory.instantinate(PromotionsService.class);
		Object bean = factory.getBean("promotionsService");
		assertTrue(bean instanceof PromotionsService);
		assertSame(bean, factory.getBean(PromotionsService.class));
		
		// Null, a class without the annotation and one without a no-argument constructor must each
		// leave no bean instead of throwing.
		factory.instantinate((Class<?>) null);
		factory.instantinate(String.class);
		factory.instantinate(NoDefaultConstructor.class);
		assertNull(factory.getBean("string"));
		assertNull(factory.getBean(String.class));
		assertNull(factory.getBean("noDefaultConstructor"));
		assertNull(factory.getBean(NoDefaultConstructor.class));
	}
	
	@Test
	public void instantinatePackageWiresProgram() {
		BeanFactory factory = new BeanFactory();
		// An unknown package yields no beans rather than an error.
		factory.instantinate("no.such.pkg");
		assertNull(factory.getBean("productService"));
		
		factory.instantinate("ru.belsanor");
		factory.populateProperties();
		factory.injectBeanNames();
		ProductService product = (ProductService) factory.getBean("productService");
		PromotionsService promotions = (PromotionsService) factory.getBean("promotionsService");
		assertSame(promotions, product.getPromotionsService());
		// The bean name is the simple class name with a lowercase first letter.
		assertEquals("promotionsService", promotions.getBeanName());
	}
	
	@Test
	public void instantinateAllScansFolderAndJar() throws Exception {
		File classes = new File("target/classes");
		// a.Orphan is scanned first, and its superclass a.Base is on no class path.
		File orphan = folder.newFolder("orphan");
		File source = folder.newFile("Orphan.java");
		Files.write(source.toPath(), "package a; public class Orphan extends Base {} class Base {}".getBytes());
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", orphan.getPath(), source.getPath());
		// Deleting Base leaves Orphan unloadable, since its superclass can no longer be found, yet
		// scanning must still reach the program's classes.
		new File(orphan, "a/Base.class").delete();
		File jar = folder.newFile("program.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("a/Orphan.class"));
			out.write(Files.readAllBytes(new File(orphan, "a/Orphan.class").toPath()));
			// Copies the compiled program classes into the jar next to Orphan.
			for (File file : new File(classes, "ru/belsanor").listFiles()) {
				out.putNextEntry(new JarEntry("ru/belsanor/" + file.getName()));
				out.write(Files.readAllBytes(file.toPath()));
			}
		}
		// First a loader over the folder pair, then one over the jar alone; both must yield the
		// program's beans.
		for (URL[] urls : new URL[][] { { orphan.toURI().toURL(), classes.toURI().toURL() }, { jar.toURI().toURL() } }) {
			BeanFactory factory = new BeanFactory();
			factory.instantinateAll(new URLClassLoader(urls));
			assertNotNull(factory.getBean("productService"));
			assertNotNull(factory.getBean("promotionsService"));
		}
	}
	
	@Test
	public void instantinateAllScansClassPath() {
		BeanFactory factory = new BeanFactory();
		// Uses the default class path, which during the tests holds the compiled program classes.
		factory.instantinateAll();
		assertNotNull(factory.getBean("productService"));
		assertNotNull(factory.getBean("promotionsService"));
		assertNotNull(factory.getBean(ProductService.class));
	}
}
