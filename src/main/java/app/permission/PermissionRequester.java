/*
 * Requests Android runtime permissions through a headless PermissionFragment and exposes the
 * answers as RxJava streams. Every public entry point ends in requestImplementation, which turns
 * each trigger emission into a call to buildRequestResults. That method answers already granted or
 * revoked permissions at once. For the rest it reuses or registers a PublishSubject in the
 * fragment, and asks the fragment to request only the permissions that had none. The fragment is
 * found or added by tag on first access and then cached by the provider, so the constructors never
 * run a fragment transaction.
 */
package app.permission;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequester {
	final static String FRAGMENT_TAG = "b";
	/**
	 * Marker emitted only to start a request; its value is never read.
	 */
	final static Object TRIGGER = new Object();

	/**
	 * Shared by every method that touches the fragment; its first get() commits the fragment
	 * synchronously.
	 */
	Provider<PermissionFragment> fragmentProvider;

	public @FunctionalInterface
	interface Provider<V> {
		V get();
	}

	public PermissionRequester(Fragment fragment) {
		fragmentProvider = lazyPermissionFragment(fragment.getChildFragmentManager());
	}

	public PermissionRequester(FragmentActivity activity) {
		fragmentProvider = lazyPermissionFragment(activity.getSupportFragmentManager());
	}

	/**
	 * Merges the caller's stream with check, which emits once when every permission already has a
	 * request pending in the fragment and otherwise completes empty; with a null trigger there is
	 * exactly one emission.
	 */
	private Observable<?> combineTriggers(Observable<?> trigger, Observable<?> check) {
		if (trigger == null) {
			return Observable.just(TRIGGER);
		}
		return Observable.merge(trigger, check);
	}

	private Observable<Permission> requestImplementation(Observable<?> trigger, final String... permissions) {
		// ensure buffers results by permissions.length, so an empty array is rejected here before
		// any stream is built.
		if (permissions == null || permissions.length == 0) {
			throw new IllegalArgumentException("RxPermissions.request/requestEach requires at least one input permission");
		}
		// pendingTrigger runs now, when the stream is assembled, not at subscription; every merged
		// emission produces a fresh set of results.
		return combineTriggers(trigger, pendingTrigger(permissions))
				.flatMap(new Function<Object, Observable<Permission>>() {
					@Override
					public Observable<Permission> apply(Object o) {
						return buildRequestResults(permissions);
					}
				});
	}

	private Provider<PermissionFragment> lazyPermissionFragment(final FragmentManager fragmentManager) {
		return new Provider<PermissionFragment>() {
			private PermissionFragment fragment;
			@Override
			public synchronized PermissionFragment get() {
				if (fragment == null) {
					fragment = getOrCreateFragment(fragmentManager);
				}
				return fragment;
			}
		};
	}

	private PermissionFragment getOrCreateFragment(FragmentManager fragmentManager) {
		PermissionFragment fragment = findPermissionFragment(fragmentManager);
		boolean isNewInstance = fragment == null;
		if (isNewInstance) {
			fragment = new PermissionFragment();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(fragment, FRAGMENT_TAG);
			// commitNow attaches the fragment before returning, so a later findFragmentByTag on
			// the same manager finds it instead of adding a second one.
			transaction.commitNow();
		}

		return fragment;
	}

	private PermissionFragment findPermissionFragment(FragmentManager fragmentManager) {
		return (PermissionFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
	}

	private Observable<?> pendingTrigger(String... permissions) {
		for (String p : permissions) {
			if (! fragmentProvider.get().hasPendingRequest(p)) {
				return Observable.empty();
			}
		}
		return Observable.just(TRIGGER);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private Observable<Permission> buildRequestResults(String... permissions) {
		List<Observable<Permission>> results = new ArrayList<>(permissions.length);
		List<String> unrequestedPermissions = new ArrayList<>();

		for (String permission : permissions) {
			fragmentProvider.get().log("Requesting permission " + permission);
			Permission permissionResult;
			if (isGranted(permission)) {
				permissionResult = new Permission(permission, true, false);
				results.add(Observable.just(permissionResult));
			} else if (isRevoked(permission)) {
				permissionResult = new Permission(permission, false, false);
				results.add(Observable.just(permissionResult));
			} else {
				PublishSubject<Permission> dispatcher = fragmentProvider.get().getPendingRequest(permission);

				// An existing subject means the system is already being asked for this permission,
				// so the caller joins that answer instead of requesting again.
				if (dispatcher == null) {
					unrequestedPermissions.add(permission);
					dispatcher = PublishSubject.create();
					fragmentProvider.get().putPendingRequest(permission, dispatcher);
				}
				results.add(dispatcher);
			}
		}

		if (! unrequestedPermissions.isEmpty()) {
			String[] unrequestedPermissionsArray = unrequestedPermissions.toArray(new String[unrequestedPermissions.size()]);
			requestFromFragment(unrequestedPermissionsArray);
		}
		// concat subscribes to each result in turn, so output stays in input order even when a
		// later permission answers first.
		return Observable.concat(Observable.fromIterable(results));
	}

	public <T> ObservableTransformer<T, Boolean> ensure(final String... permissions) {
		return new ObservableTransformer<T, Boolean>() {
			@Override
			public ObservableSource<Boolean> apply(Observable<T> o) {
				// Each trigger yields one list of permissions.length results; a single denial
				// gives false, e.g. two permissions, granted plus denied, give false.
				return requestImplementation(o, permissions)
						.buffer(permissions.length)
						.flatMap(new Function<List<Permission>, ObservableSource<Boolean>>() {
							@Override
							public ObservableSource<Boolean> apply(List<Permission> permissions) {
								if (permissions.isEmpty()) {
									return Observable.empty();
								}
								for (Permission p: permissions) {
									if (! p.granted) {
										return Observable.just(false);
									}
								}
								return Observable.just(true);
							}
						});
			}
		};
	}

	boolean isMarshmallowOrLater() {
		// Below Marshmallow, isGranted always returns true and isRevoked always returns false, so
		// no runtime request is made.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public boolean isGranted(String permission) {
		return !isMarshmallowOrLater() || fragmentProvider.get().isGranted(permission);
	}

	public <T> ObservableTransformer<T, Permission> ensureEach(final String... permissions) {
		return new ObservableTransformer<T, Permission>() {
			@Override
			public ObservableSource<Permission> apply(Observable<T> o) {
				return requestImplementation(o, permissions);
			}
		};
	}

	public boolean isRevoked(String permission) {
		return isMarshmallowOrLater() && fragmentProvider.get().isRevoked(permission);
	}

	public Observable<Boolean> request(final String... permissions) {
		// Emits one Boolean for the whole set.
		return Observable.just(TRIGGER).compose(ensure(permissions));
	}

	public Observable<Permission> requestEach(final String... permissions) {
		return Observable.just(TRIGGER).compose(ensureEach(permissions));
	}

	@TargetApi(Build.VERSION_CODES.M)
	void requestFromFragment(String[] permissions) {
		fragmentProvider.get().log("requestPermissionsFromFragment " + TextUtils.join(", ", permissions));
		fragmentProvider.get().requestPermissions(permissions);
	}
}
