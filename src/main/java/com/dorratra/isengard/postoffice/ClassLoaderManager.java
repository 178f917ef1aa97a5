/*
 * Keeps a two-way registry between class loaders and string names, so a class can be tagged with a
 * loader key and later resolved from that key plus its class name. The constructor registers the
 * given default loader and the bootstrap loader (null) under the empty name, and other loaders are
 * added through registerClassLoader. Pluggable IKeyedClassLoader instances are asked before the
 * registry in both directions. Register, unregister, add and remove all clear the inner loader's
 * per-class key cache.
 */
package com.dorratra.isengard.postoffice;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;
import com.dorratra.util.adt.DefaultedMap;
import com.dorratra.util.io.IKeyedClassLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ClassLoaderManager {
	   /**
	    * Default blank classloader name
	    */
	   public static final String kDefaultClassLoaderName = "";

	   /**
	    * Class loader names, keyed by their class loaders.
	    */
	   private final Map fRegisteredClassLoaders;
	   /**
	    * Reverse of fRegisteredClassLoaders, mapping name to loader; forName reads it, so each
	    * registration writes both maps.
	    */
	   private final Map fRegisteredClassLoadersByClassName;
	   private final ClassLoader fDefaultClassLoader;
	   private final KeyedClassLoader fKeyedClassLoader;

	   /**
	    * Copy-on-write: add and remove build a new array and swap the reference, so a lookup
	    * iterating the old array is not disturbed by a change.
	    */
	   private IKeyedClassLoader[] fKeyedClassLoaders = new
	         IKeyedClassLoader[0];

	   public ClassLoaderManager(ClassLoader defaultClassLoader) {
	      fKeyedClassLoader = new KeyedClassLoader();
	      fRegisteredClassLoaders = Collections.synchronizedMap(
	            DefaultedMap.decorate(new HashMap(), kDefaultClassLoaderName));
	      fRegisteredClassLoadersByClassName = Collections.synchronizedMap(new HashMap());
	      fDefaultClassLoader = defaultClassLoader;
	      // Registering the default loader first means the empty name maps back to it, so forName
	      // with key "" loads through the default loader.
	      registerDefaultClassLoader(fDefaultClassLoader);
	      // A class whose getClassLoader() returns null came from the bootstrap loader; the null
	      // key gives such classes, e.g. java.lang.String, the empty name too.
	      registerBootstrapClassLoader();
	   }

	   public ClassLoader getDefaultClassLoader() {
	     return fDefaultClassLoader;
	   }

	   public Map getRegisteredClassLoaders() {
	      return Collections.unmodifiableMap(fRegisteredClassLoaders);
	   }

	   public Map getRegisteredClassLoadersByClassName() {
	      return Collections.unmodifiableMap(
	         fRegisteredClassLoadersByClassName);
	   }

	   public IKeyedClassLoader getKeyedClassLoader() {
	      return fKeyedClassLoader;
	   }

	   public void addKeyedClassLoader(IKeyedClassLoader clMap) {
	      ArrayList newList = new ArrayList(
	         Arrays.asList(fKeyedClassLoaders));
	      newList.add(clMap);
	      fKeyedClassLoaders = (IKeyedClassLoader[]) newList.toArray(
	         new IKeyedClassLoader[0]);
	      // Cached keys may have come from an earlier list of keyed loaders, so the cache is
	      // emptied whenever the list changes.
	      fKeyedClassLoader.fClassCache.clear();
	   }

	   public void removeKeyedClassLoader(IKeyedClassLoader clMap) {
	      ArrayList newList = new ArrayList(
	         Arrays.asList(fKeyedClassLoaders));
	      newList.remove(clMap);
	      fKeyedClassLoaders = (IKeyedClassLoader[]) newList.toArray(
	         new IKeyedClassLoader[0]);
	      fKeyedClassLoader.fClassCache.clear();
	   }

	   /**
	    * Register a class loader, along with an associated name. Any classes
	    * serialized by the class loader are assumed to use this name as an
	    * indicator.
	    *
	    * <p>Note that the default class loader cannot be registered
	    * using this method.
	    *
	    * @param cl
	    * @param clName
	    */
	   public void registerClassLoader(ClassLoader cl, String clName) {
	      // Checks run in order: the reserved empty name, then the default loader, then null; each
	      // rejection throws IllegalArgumentException and leaves both maps unchanged.
	      if (kDefaultClassLoaderName.equals(clName)) {
	         throw new IllegalArgumentException("The classloader name: " +
	            clName + " is reserved for the default classloader.");
	      } else if ((fDefaultClassLoader != null) &&
	            fDefaultClassLoader.equals(cl)) {
	         throw new IllegalArgumentException(
	            "The default classloader cannot be registered externally.");
	      } else if (cl == null) {
	         throw new IllegalArgumentException(
	            "The bootstrap classloader cannot be registered externally.");
	      } else {
	         doUncheckedRegisterClassLoader(cl, clName);
	      }
	   }

	   public void unregisterClassLoader(ClassLoader cl, String clName) {
	      // The null test comes first because the next branch calls cl.equals.
	      if (cl == null) {
	         throw new IllegalArgumentException(
	            "The bootstrap classloader cannot be unregistered externally.");
	      } else if (cl.equals(fDefaultClassLoader) ||
	            kDefaultClassLoaderName.equals(clName)) {
	         throw new IllegalArgumentException(
	            "The default classloader cannot be unregistered externally.");
	      } else {
	         // The two removals are independent: the loader key and the name key are removed as
	         // given, whether or not they were registered together.
	         fRegisteredClassLoaders.remove(cl);
	         fRegisteredClassLoadersByClassName.remove(clName);
	         fKeyedClassLoader.fClassCache.clear();
	      }
	   }

	   private void registerDefaultClassLoader(ClassLoader cl) {
	      doUncheckedRegisterClassLoader(cl, kDefaultClassLoaderName);
	   }

	   private void registerBootstrapClassLoader() {
	      fRegisteredClassLoaders.put(null, kDefaultClassLoaderName);
	   }

	   private void doUncheckedRegisterClassLoader(ClassLoader cl,
	         String clName) {
	      fRegisteredClassLoaders.put(cl, clName);
	      fRegisteredClassLoadersByClassName.put(clName, cl);
	      fKeyedClassLoader.fClassCache.clear();
	   }

	   /**
	    * Private keyed implementation.
	    */
	   private class KeyedClassLoader implements IKeyedClassLoader {
	      private ConcurrentReaderHashMap fClassCache = new ConcurrentReaderHashMap();
	      
	      public KeyedClassLoader() {
	      }

	      public String getClassLoaderKey(Class clazz) {
	         // A cache hit skips walking the keyed loaders; only a non-null key counts as a hit.
	         String key = (String) fClassCache.get(clazz);
	         
	         if (key != null) return key;
	         
	         IKeyedClassLoader[] maps = getClassLoaderMaps();

	         // Keyed loaders are asked in the order they were added; the first non-null key wins
	         // and is cached.
	         for (int i = 0; i < maps.length; i++) {
	            key = maps[i].getClassLoaderKey(clazz);
	            
	            if (key != null) {
	            	fClassCache.put(clazz, key);
	            	return key;
	            }
	         }

	         // Fallback is the name registered for the class's own loader, e.g. a class from a
	         // loader registered as "plugin" yields "plugin".
	         ClassLoader cl = clazz.getClassLoader();
	         key = (String) fRegisteredClassLoaders.get(cl);
	         fClassCache.put(clazz,key);
	         return key;
	      }

	      private IKeyedClassLoader[] getClassLoaderMaps() {
	         return fKeyedClassLoaders;
	      }

	      public Class forName(String classLoaderKey, String className)
	         throws ClassNotFoundException {
	         IKeyedClassLoader[] maps = getClassLoaderMaps();

	         for (int i = 0; i < maps.length; i++) {
	            Class clazz = maps[i].forName(classLoaderKey, className);
	            if (clazz != null) return clazz;
	         }

	         ClassLoader cl = (ClassLoader) fRegisteredClassLoadersByClassName
	            .get(classLoaderKey);

	         // An unregistered key finds no loader and falls back to the default loader;
	         // initialize is true, so static initializers run on first load.
	         if (cl == null) {
	            return Class.forName(className, true, fDefaultClassLoader);
	         } else {
	            return Class.forName(className, true, cl);
	         }
	      }
	   }
}
