/* Stand-in for xUtils 2's ViewUtils: binds @ViewInject fields and @OnClick methods of an Activity by reflection. */
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

	/**
	 * Sets every @ViewInject field to the view of its id and makes every @OnClick method the
	 * click listener of those of its views that exist, in the activity's class and its
	 * superclasses up to Activity. Superclasses go first, so a subclass's binding wins.
	 */
	public static void inject(Activity activity) {
		inject(activity, activity.getClass());
	}

	/**
	 * Only an Activity is bound here; xUtils 2's ViewUtils.inject also takes a View and other
	 * holders.
	 */
	private static void inject(final Activity activity, Class<?> c) {
		if (c == Activity.class) {
			return;
		}
		inject(activity, c.getSuperclass());
		try {
			for (Field field : c.getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject != null) {
					field.setAccessible(true);
					field.set(activity, activity.findViewById(viewInject.value()));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		for (final Method method : c.getDeclaredMethods()) {
			OnClick onClick = method.getAnnotation(OnClick.class);
			if (onClick == null) {
				continue;
			}
			method.setAccessible(true);
			for (int id : onClick.value()) {
				View view = activity.findViewById(id);
				if (view != null) {
					view.setOnClickListener(v -> {
						try {
							method.invoke(activity, v);
						} catch (IllegalAccessException e) {
							throw new IllegalStateException(e);
						} catch (InvocationTargetException e) {
							throw new RuntimeException(e.getCause());
						}
					});
				}
			}
		}
	}
}
