package de.ralvito.klaros.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ListUtil {

	private ListUtil() {
	}

	/**
	 * @return A new modifiable list holding the given elements in order.
	 */
	@SafeVarargs
	public static <T> List<T> getList(T... elements) {
		return new ArrayList<>(Arrays.asList(elements));
	}
}
