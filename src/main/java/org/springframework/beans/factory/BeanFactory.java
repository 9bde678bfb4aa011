/*
 * Creates one instance of each class annotated with Component and stores it under two keys: a name
 * made from the simple class name, and the class itself. Classes are found either in one package,
 * through the system class loader's first resource for that package path, or across every
 * class-path entry, walking jar entries or directory trees. After scanning, populateProperties
 * fills Autowired fields through their setters from the class-keyed map, and injectBeanNames gives
 * BeanNameAware beans their name key. Both act only on beans already created, so they must run
 * after a scan. Load and creation failures are printed and skipped rather than thrown.
 */
package org.springframework.beans.factory;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.stereotype.Component;

public class BeanFactory {
	private Map<String, Object> singletons = new HashMap<>();
	private Map<Class<?>, Object> classes = new HashMap<>();
	
	private static final Pattern JAR_PATTERN_1 = Pattern.compile("file:(.*\\.jar)" + Pattern.quote("!/"));
	private static final Pattern JAR_PATTERN_2 = Pattern.compile("jar:file:(.*\\.jar)" + Pattern.quote("!/"));

	public void instantinate(Class<?> clazz) {
		if (clazz == null || !clazz.isAnnotationPresent(Component.class)) {
			return;
		}
		try {
			// Needs an accessible no-argument constructor; otherwise the exception is printed and
			// neither map gets an entry.
			Object obj = clazz.newInstance();
			
			String varName = clazz.getSimpleName();
			
			// bean name is the simple class name with a lower-case first letter
			singletons.put(
					varName.substring(0, 1).toLowerCase() + varName.substring(1),
					obj);
			// Keyed by the exact class, so getBean(Class) and populateProperties find a bean only
			// by its concrete type, never by a supertype or interface. Two classes with the same
			// simple name in different packages share one name key, and the later one overwrites
			// it, while both stay in this map.
			classes.put(clazz, obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void instantinate(String basePackage) {
		try {
			String path = basePackage.replace('.', '/');
			
			// Only the first resource found for the path decides between jar and directory
			// scanning; if none exists, nextElement throws and the exception is printed.
			URL url = ClassLoader.getSystemClassLoader().getResources(path).nextElement();
			String jarArch = fromJar(url.toString());
			
			List<Class<?>> list;
			
			if (jarArch != null) {
				list = getClassesListFromJar(jarArch, path);
			} else {
				list = getClassesListFromDir(path);
			}
			
			for (Class<?> clazz : list) {
				if (clazz != null && clazz.isAnnotationPresent(Component.class)) {
					instantinate(clazz);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void instantinateAll() {
		try {
			// Each class-path entry becomes a URL so instantinateAll(ClassLoader) can walk the
			// entries through a URLClassLoader.
			String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
			URL[] urls = new URL[paths.length];
			for (int i = 0; i < paths.length; i++) {
				urls[i] = new File(paths[i]).toURI().toURL();
			}
			instantinateAll(new URLClassLoader(urls));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void instantinateAll(ClassLoader classLoader) {
		// Only a URLClassLoader exposes its URLs. The Java 9+ application class loader is not one,
		// so instantinateAll() hands in a URLClassLoader made of the java.class.path entries.
		if (!(classLoader instanceof URLClassLoader)) {
			return;
		}
		URLClassLoader urlClassLoader = (URLClassLoader) classLoader;
		for (URL url : urlClassLoader.getURLs()) {
			File file = new File(url.getFile());
			System.out.println(file);
			
			// Class-path entries that do not exist on disk are skipped.
			if (file.exists()) {
				String jarArch = fromJar(url.toString());
				
				if (jarArch != null) {
					processClassesFromJar(jarArch, urlClassLoader);
				} else if (file.getPath().endsWith(".jar")) {
					processClassesFromJar(file.getPath(), urlClassLoader);
				} else {
					// A directory entry is passed as its own root, so class names are computed
					// relative to it.
					processClassesFromDir(file.getPath(), file, urlClassLoader);
				}
			}
		}
	}
	
	// extracts the jar file path from a "file:...jar!/" or "jar:file:...jar!/" URL, or null
	private String fromJar(String path) {
		// For "jar:file:/libs/app.jar!/org/x", both patterns find "/libs/app.jar", because find
		// also matches the file: part inside a jar: URL; a plain directory URL matches neither.
		Matcher m1 = JAR_PATTERN_1.matcher(path);
		Matcher m2 = JAR_PATTERN_2.matcher(path);
		
		if (m1.find()) {
			return m1.group(1);
		}
		
		if (m2.find()) {
			return m2.group(1);
		}
		
		return null;
	}
	
    private List<Class<?>> getClassesListFromDir(String packagePath) {
        List<Class<?>> list = new ArrayList<>();
        try {
        	Enumeration<URL> urls = ClassLoader.getSystemClassLoader().getResources(packagePath);
        	while (urls.hasMoreElements()){
                URL url = urls.nextElement();
                File dir = new File(url.getFile());
                String fileName = "", className = "";
                String pkgName = packagePath.replace('/', '.');
                
                // Only direct children are listed, so classes in subpackages are not collected
                // here. listFiles returns null when the URL's file is not a directory, and the
                // outer catch reports that.
                for (File file : dir.listFiles()){
                    fileName = file.getName();
                    if (fileName.endsWith(".class") && !file.isDirectory()){
                        className = fileName.substring(0, fileName.lastIndexOf('.'));
                        try {
                            // Class.forName uses the loader that loaded BeanFactory, not a loader
                            // built from the scanned URL.
                            list.add(Class.forName(pkgName + '.' + className));
                        } catch (ClassNotFoundException | LinkageError e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        return list;
    }
    
    private void processClassesFromJar(String jarPath, URLClassLoader urlClassLoader) {
        if (urlClassLoader == null || jarPath == null) {
        	return;
        }
        
        try (JarFile jarFile = new JarFile(jarPath)) {

        	Enumeration<JarEntry> enumeration = jarFile.entries();
        	
        	while (enumeration.hasMoreElements()) {
        		String entryName = enumeration.nextElement().getName();
        		String className = "";
        		
        		if (entryName.endsWith(".class")) {
        			// "ru/belsanor/ProductService.class" becomes "ru.belsanor.ProductService"
        			// after the separator swap and the suffix cut.
        			className = entryName.replace('/', '.');
        			className = className.substring(0, className.lastIndexOf('.'));
        			
        			try {
        				// A missing class, or one whose superclass or dependency is missing, is skipped
        				// so the rest of the scan continues.
        				Class<?> clazz = urlClassLoader.loadClass(className);
        				// Every class in the jar is loaded, whatever its package; instantinate
        				// keeps only the Component classes.
        				instantinate(clazz);
        				
        			} catch (ClassNotFoundException | NoClassDefFoundError cnfe) {
        			}
        		}
        	}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void processClassesFromDir(String root, File dir, URLClassLoader urlClassLoader) {
    	if (urlClassLoader == null || dir == null) {
        	return;
        }
    	
    	try {
    		File[] files = dir.listFiles();
    		for (File child : files) {
    			if (child != null) {
    				if (child.isDirectory()) {
    					processClassesFromDir(root, child, urlClassLoader);
    				}
    				else if (child.getPath().endsWith(".class")) {
    					
    					// With root "/proj/classes", the file "/proj/classes/ru/belsanor/A.class"
    					// gives "/ru/belsanor/A.class", then "ru/belsanor/A", then
    					// "ru.belsanor.A".
    					String className = child.getPath().substring(root.length());
    					
    					if (className.startsWith("/")) {
    						className = className.substring(1);
    					}
    					
    					className = className.substring(0, className.lastIndexOf('.'));
    					className = className.replace('/', '.');
    					
    					try {
    						Class<?> clazz = urlClassLoader.loadClass(className);
    						this.instantinate(clazz);
    						
    					} catch (ClassNotFoundException | NoClassDefFoundError cnfe) {
    					}
    				}
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private List<Class<?>> getClassesListFromJar(String jarPath, String packagePath) {
        List<Class<?>> list = new ArrayList<>();
        try (JarFile jarFile = new JarFile(jarPath)) {

            Enumeration<JarEntry> enumeration = jarFile.entries();
            while (enumeration.hasMoreElements()) {
            	String entryName = enumeration.nextElement().getName();
            	String className = "";
                // The trailing slash stops org/app from matching org/application. Subpackages
                // still match, because the prefix test is not limited to one level.
                if (entryName.startsWith(packagePath + "/") && entryName.endsWith(".class")) {
                	className = entryName.replace('/', '.');
                    className = className.substring(0, className.lastIndexOf('.'));
                    try {
                        list.add(Class.forName(className));
                    } catch (ClassNotFoundException | LinkageError e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }
    
	public Object getBean(String beanName) {
		return singletons.get(beanName);
	}
	
	public Object getBean(Class<?> clazz) {
		return classes.get(clazz);
	}

	public void populateProperties() {
		for (Object object : singletons.values()) {
			for (Field field : object.getClass().getDeclaredFields()) {
				if (field.isAnnotationPresent(Autowired.class)) {
					// Only fields whose declared type is exactly a created bean's class are
					// filled; other Autowired fields are left as they are.
					if (classes.containsKey(field.getType())) {
						try {
							String name = field.getName();
							// A field named promotionsService yields setPromotionsService, and
							// that setter is looked up with the field's type as its parameter.
							String setterName = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
							// getDeclaredMethod searches only the bean's own class. A missing
							// setter throws, the exception is printed, and the field stays unset.
							Method m = object.getClass().getDeclaredMethod(setterName, field.getType());
							m.invoke(object, classes.get(field.getType()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	public void injectBeanNames() {
		for (String beanName : singletons.keySet()) {
			Object bean = singletons.get(beanName);
			
			// Each bean receives the exact map key it is stored under, e.g. "productService".
			if (bean instanceof BeanNameAware) {
				((BeanNameAware)bean).setBeanName(beanName);
			}
		}
	}

}
