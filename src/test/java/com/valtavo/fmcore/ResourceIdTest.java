/*
 * Checks by reflection that every int id in this module's generated R equals the id with the same
 * type and name in one of two other R classes. When both hold the name, the first class wins.
 * Names found in neither are skipped, and so is the styleable class. The final count makes sure
 * the check matched a real number of ids rather than passing on nothing.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The R that aapt generates keeps every id that the given R classes hold. */
public class ResourceIdTest {

	/**
	 * Returns null both when no nested class has that simple name and when the field is missing or
	 * can't be read, so the caller can't tell those cases apart.
	 */
	private static Integer given(Class<?> r, String type, String name) {
		for (Class<?> c : r.getClasses()) {
			if (!c.getSimpleName().equals(type)) continue;
			try {
				return c.getField(name).getInt(null);
			} catch (ReflectiveOperationException e) {
				return null;
			}
		}
		return null;
	}

	@Test
	public void generatedIdsAreTheGivenOnes() throws Exception {
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			if (type.getSimpleName().equals("styleable")) continue;
			for (Field f : type.getFields()) {
				if (f.getType() != int.class) continue;
				Integer a = given(com.valtavo.fantasymanager.fcbarcelona.R.class, type.getSimpleName(), f.getName());
				Integer b = given(de.lanrovo.android.sdk.R.class, type.getSimpleName(), f.getName());
				Integer want = a != null ? a : b;
				if (want == null) continue;
				assertEquals(type.getSimpleName() + "." + f.getName(), (int) want, f.getInt(null));
				checked++;
			}
		}
		// Guards against a run in which the lookups silently matched almost nothing.
		assertTrue(checked > 1000);
	}
}
