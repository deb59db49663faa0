package org.eclipse.ui.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.junit.Test;

import sun.misc.Unsafe;

public class ViewSiteTest {

	/**
	 * Loads the workbench's internal package unsigned beside the project's own ViewSite; the
	 * signed workbench jar refuses to share the package with it on a plain class path.
	 */
	private static final ClassLoader LOADER = new ClassLoader(ViewSiteTest.class.getClassLoader()) {
		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.startsWith("org.eclipse.ui.internal.")) {
				return super.loadClass(name, resolve);
			}
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				if (loaded != null) {
					return loaded;
				}
				try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
					byte[] bytes = in.readAllBytes();
					return defineClass(name, bytes, 0, bytes.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		}
	};

	@Test
	public void secondaryIdComesFromTheFirstSecondaryTag() throws Exception {
		// Only a running workbench constructs a site, so the site is allocated bare and given its
		// part model, which is all that getSecondaryId reads.
		Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		Class<?> viewSite = LOADER.loadClass("org.eclipse.ui.internal.ViewSite");
		Object site = ((Unsafe) unsafe.get(null)).allocateInstance(viewSite);
		MPart part = MBasicFactory.INSTANCE.createPart();
		Field model = viewSite.getSuperclass().getDeclaredField("model");
		model.setAccessible(true);
		model.set(site, part);
		Method getSecondaryId = viewSite.getMethod("getSecondaryId");
		assertNull(getSecondaryId.invoke(site));

		part.getTags().add("View");
		part.getTags().add("3x-secondary:abc");
		part.getTags().add("3x-secondary:def");
		assertEquals("abc", getSecondaryId.invoke(site));
	}
}
