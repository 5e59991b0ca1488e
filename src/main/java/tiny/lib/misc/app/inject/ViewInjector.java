/*
 * Resolves resource names to numeric ids through LicenseHelper.resolveResources and uses them to
 * fill activity fields by reflection. Names are looked up in a static cache first, only misses go
 * to the resolver in one batch, and its results then join the cache. inject walks the activity's
 * class hierarchy collecting annotated fields, resolves their names, finds each view under an
 * origin view or the activity, attaches the activity as click listener where required and recurses
 * into views that expose children. applyContentLayout calls setContentView for every
 * ContentView-annotated class from the base class down. The id cache and the newId counter are
 * static and shared by every caller.
 */
package tiny.lib.misc.app.inject;

import android.app.Activity;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import tiny.lib.kt.ext.app.AppContextHolder;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.annotations.InjectSpecial;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.annotations.PreferenceResource;
import tiny.lib.misc.app.ChildViewProvider;
import tiny.lib.misc.licensing.LicenseHelper;
import tiny.lib.misc.util.NativeLibrary;
import tiny.lib.misc.util.NativeLoader;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.misc.widget.ExActionBar;

public class ViewInjector {
    /**
     * Counter behind newId; the first id handed out is 1.
     */
    private static int nextId = 1;
    @NonNull
    private static HashMap<String, Integer> resourceIds = new HashMap<>();

    static void resolveIds(@NonNull final Map<String, Integer> ids) {
        //noinspection ConstantConditions
        resolveIds(ids, true);
    }

    /**
     *  Resolves the map's keys to resource ids and stores them as its values.
     *  When cacheResults is set, ids already known are taken from the cache.
     */
    static void resolveIds(@NonNull final Map<String, Integer> ids, final boolean cacheResults) {
        NativeLoader.load(NativeLibrary.class);
        final ArrayList<String> missedIds = new ArrayList<>();

        // Example: keys a and b with a cached as 5 set a to 5 at once and send only b on; if the
        // resolver yields 7 for b, b is cached and set to 7.
        if (cacheResults) {
            Integer i;
            for (final String key : ids.keySet()) {
                // Empty names are rejected before the cache is consulted.
                if (StringUtils.isEmpty(key)) {
                    throw new RuntimeException("Can't resolve resource " + key);
                }
                i = resourceIds.get(key);
                if (i != null) {
                    ids.put(key, i);
                } else {
                    missedIds.add(key);
                }
            }
        } else {
            // Without caching every key is resolved again, though the results still refresh the
            // cache.
            missedIds.addAll(ids.keySet());
        }

        if (missedIds.size() > 0) {
            // results is filled position by position to match resolved; a false return aborts the
            // whole batch.
            final String[] resolved = missedIds.toArray(new String[missedIds.size()]);
            final int[] results     = new int[resolved.length];

            if (!LicenseHelper.resolveResources(AppContextHolder.context, resolved, results)) {
                throw new RuntimeException("General error in resources!");
            }

            for (int i = 0, max = resolved.length; i < max; ++i) {
                // A zero id means the name was not found; names earlier in this batch are already
                // cached when this throws.
                if (results[i] == 0) {
                    throw new Resources.NotFoundException(resolved[i]);
                }
                resourceIds.put(resolved[i], results[i]);
                ids.put(resolved[i], results[i]);
            }
        }
    }

    /**
     * Overload that consults the cache before resolving.
     */
    @NonNull
    static BiMap<String, Integer> resolveIdMap(@NonNull final Collection<String> names) {
        //noinspection ConstantConditions
        return resolveIdMap(names, true);
    }

    /**
     * Given a collection of names, resolves them to resource ids.
     * When cacheResults is set, ids already known are taken from the cache.
     */
    @NonNull
    static BiMap<String, Integer> resolveIdMap(
            @NonNull final Collection<String> names,
                         final boolean cacheResults) {
        NativeLoader.load(NativeLibrary.class);
        // A BiMap lets injectChildren turn a child's id back into its name.
        final BiMap<String, Integer> result = new BiMap<>();
        final ArrayList<String> missedIds = new ArrayList<>();

        if (cacheResults) {
            Integer i;
            for (final String key : names) {
                if (StringUtils.isEmpty(key)) {
                    throw new RuntimeException("Can't resolve resource " + key);
                }
                i = resourceIds.get(key);
                if (i != null) {
                    result.put(key, i);
                } else {
                    missedIds.add(key);
                }
            }
        } else {
            // Every name goes to the resolver again, and the results still overwrite the cache.
            missedIds.addAll(names);
        }

        if (missedIds.size() > 0) {
            final String[] resolved = missedIds.toArray(new String[missedIds.size()]);
            final int[] results     = new int[resolved.length];

            if (!LicenseHelper.resolveResources(AppContextHolder.context, resolved, results)) {
                throw new RuntimeException("General error in resources!");
            }

            for (int i = 0, max = resolved.length; i < max; ++i) {
                // Same zero check as resolveIds; on success each name lands in both the cache and
                // the returned map.
                if (results[i] == 0) {
                    throw new Resources.NotFoundException(resolved[i]);
                }
                resourceIds.put(resolved[i], results[i]);
                result.put(resolved[i], results[i]);
            }
        }

        return result;
    }

    /**
     * A cache hit skips the resolver; a miss is resolved alone with caching off, and since
     * resolveIds throws on failure or a zero id, the value read back is a real id.
     */
    static int resolveId(final String name) {
        if (StringUtils.isEmpty(name)) {
            throw new RuntimeException("Can't resolve resource " + name);
        }
        final Integer id = resourceIds.get(name);
        if (id != null) {
            return id;
        }

        final HashMap<String, Integer> map = new HashMap<>();
        map.put(name, null);
        resolveIds(map, false);

        return map.get(name);
    }

    /**
     * Reads annotations on field(s) in an activity and injects them
     * @param activity The activity
     * @param origin The view from which to derive injected view locations, can be null (will find views by Activity.findViewById otherwise)
     * @param topClass The highest class whose fields are injected; its superclasses are skipped. If null, all classes below Activity are injected
     */
    public static void inject(@NonNull final Activity activity, final @Nullable View origin, @Nullable final Class<?> topClass) {
        Class<?> clazz = activity.getClass();

        // topClass itself is scanned, so the stop point is its superclass; without it the walk
        // stops before Activity, whose own fields are never scanned.
        final Class<?> endClass = topClass == null ? Activity.class : topClass.getSuperclass();
        ArrayList<String> ids = new ArrayList<>();
        InjectView annot;
        InjectSpecial special;

        // First child of the content frame, or null when no layout has been set yet.
        final View baseView = findContentView(activity);
        ExActionBar actionBar = null;
        boolean hadActionBar = false;

        try {
            // One binding per name: the walk goes from subclass upward, so a superclass field with
            // a name already used replaces the subclass field.
            final HashMap<String, FieldBinding<Field, InjectView>> bindings = new HashMap<>();

            while (clazz != null && !clazz.equals(endClass)) {
                for (final Field field : clazz.getDeclaredFields()) {
                    if ((annot = field.getAnnotation(InjectView.class)) != null) {
                        // setAccessible lets private fields be written from here.
                        field.setAccessible(true);
                        ids.add(annot.value());
                        bindings.put(annot.value(), new FieldBinding<>(field, annot));
                    } else if ((special = field.getAnnotation(InjectSpecial.class)) != null) {
                        field.setAccessible(true);

                        switch (special.value()) {
                            case ContentView:
                                field.set(activity, baseView);
                                break;

                            case ExActionBar:
                                // The action bar search runs once however many fields ask for it,
                                // and they all get the same result, possibly null.
                                if (!hadActionBar) {
                                    actionBar = findActionBar(baseView);
                                    hadActionBar = true;
                                }
                                field.set(activity, actionBar);
                                break;
                        }
                    }
                }

                clazz = clazz.getSuperclass();
            }

            if (ids.size() > 0) {
                // All names go through the shared cache in a single batch.
                final BiMap<String, Integer> resolved = resolveIdMap(ids);
                View resolvedView;
                Integer resolvedId;
                Class<?> viewType;

                for (final FieldBinding<Field, InjectView> binding : bindings.values()) {
                    resolvedId = resolved.get(binding.annotation.value());
                    if (resolvedId == null) {
                        throw new NullPointerException("Can't resolve resource " + binding.annotation.value());
                    }
                    // With an origin, lookup is limited to its subtree; otherwise the activity's
                    // window is searched.
                    resolvedView = origin == null ?
                            activity.findViewById(resolvedId) :
                            origin.findViewById(resolvedId);

                    if (resolvedView == null) {
                        // the view may be absent from the layout
                        continue;
                    }
                    viewType = resolvedView.getClass();
                    // ImageButton is not a Button subclass, so it is matched by exact class and
                    // its subclasses get a listener only through clickListener; the cast throws
                    // ClassCastException when the activity lacks the interface.
                    if (binding.annotation.clickListener() ||
                            Button.class         == viewType ||
                                    ImageButton.class    == viewType ||
                                    Button.class.isAssignableFrom(viewType)) {
                        // activity should implement View.OnClickListener
                        //noinspection ConstantConditions
                        resolvedView.setOnClickListener(((View.OnClickListener) activity));
                    }

                    binding.field.set(activity, resolvedView);

                    // Views that expose children get those children bound as well, by mapping
                    // their ids back to names.
                    if (resolvedView instanceof ChildViewProvider) {
                        injectChildren((ChildViewProvider) resolvedView, activity, bindings, resolved);
                    }
                }
            }
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged, and checked reflection errors such as
            // IllegalAccessException are wrapped.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }

        // Reached only when an ExActionBar field was declared and a bar was found, after every
        // field is bound.
        if (actionBar != null) {
            actionBar.setTitle(activity.getTitle());
            actionBar.setHomeEnabled(false);
            actionBar.setProgressVisible(false);
        }
    }

    /**
     * Children whose id was not among the resolved names, or whose name has no binding, are
     * skipped and not searched deeper; a match overwrites whatever the field held, and matched
     * children that expose children are walked recursively.
     */
    static void injectChildren(
            @NonNull final ChildViewProvider view,
            final Object activity,
            @NonNull final Map<String, FieldBinding<Field, InjectView>> bindings,
            @NonNull final BiMap<String, Integer> resourceIds) throws IllegalAccessException {
        final List<View> children = view.getChildViews();
        FieldBinding<Field, InjectView> binding;
        String key;

        for (final View child : children) {
            key = resourceIds.getKey(child.getId());
            if (key != null) {
                if ((binding = bindings.get(key)) != null) {
                    binding.field.set(activity, child);
                    if (child instanceof ChildViewProvider) {
                        injectChildren((ChildViewProvider) child, activity, bindings, resourceIds);
                    }
                }
            }
        }
    }

    /**
     * Relies on setContentView placing the layout as the sole child of the android.R.id.content
     * frame.
     */
    @Nullable
    private static View findContentView(@NonNull final Activity activity) {
        View result = activity.findViewById(android.R.id.content);
        if (result != null && result instanceof ViewGroup) {
            final ViewGroup vp = (ViewGroup) result;
            if (vp.getChildCount() > 0) {
                return vp.getChildAt(0);
            }
        }
        return null;
    }

    /**
     * Depth-first, pre-order search that returns the first ExActionBar; the loop stops as soon as
     * one child subtree yields a bar.
     */
    @Nullable
    private static ExActionBar findActionBar(@Nullable final View root) {
        if (root == null) {
            return null;
        } else if (root instanceof ExActionBar) {
            return (ExActionBar) root;
        }

        if (root instanceof ViewGroup) {
            final ViewGroup vp = (ViewGroup) root;
            final int max = vp.getChildCount();

            ExActionBar result = null;
            for (int i = 0; result == null && i < max; ++i) {
                result = findActionBar(vp.getChildAt(i));
            }
            return result;
        }
        return null;
    }

    public static void applyContentLayout(@NonNull final Activity activity) {
        Class<?> cl = activity.getClass();
        final Stack<ContentViewInfo> layouts = new Stack<>();

        // Classes are pushed from the activity's class upward, stopping before Activity, so
        // popping applies base-class layouts first and the most derived annotated class sets the
        // final content view.
        while (cl != null && !cl.equals(Activity.class)) {
            layouts.push(new ContentViewInfo(cl));
            cl = cl.getSuperclass();
        }

        try {
            while (!layouts.empty()) {
                final ContentViewInfo info = layouts.pop();

                // Unannotated classes have no method to call and are passed over.
                if (info.annotation == null) {
                    continue;
                }
                // resolveId throws for an unknown layout name, ending the loop with the error
                // rethrown below.
                info.setContentViewMethod.invoke(activity, resolveId(layoutName(info.annotation)));
            }
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException("Applying ContentLayout failed", e);
        }
    }

    /**
     * The layout id named by the ContentView annotation of the class or of its nearest annotated
     * superclass, or 0 when there is none.
     */
    public static int contentLayoutId(@NonNull final Class<?> clazz) {
        // Unlike applyContentLayout this walk does not stop at Activity; the first annotated class
        // going upward decides.
        for (Class<?> cl = clazz; cl != null; cl = cl.getSuperclass()) {
            final ContentView annotation = cl.getAnnotation(ContentView.class);
            if (annotation != null) {
                return resolveId(layoutName(annotation));
            }
        }
        return 0;
    }

    /** The layout name, given either as value or as layout. */
    static String layoutName(@NonNull final ContentView annotation) {
        // Example: an empty value with layout set gives layout, and when both are set value wins.
        return annotation.value().isEmpty() ? annotation.layout() : annotation.value();
    }

    /**
     * Post-increment: the first call returns 1 and the next 2.
     */
    public static int newId() {
        return nextId++;
    }

    /**
     * Keeps contentView + class info for activities; this allows ContentViews to be inherited.
     */
    static class ContentViewInfo {
        final ContentView annotation;
        @Nullable
        final Method setContentViewMethod;
        @NonNull
        final Class<?> clazz;

        /**
         * getMethod finds a public setContentView(int), inherited ones included; the method stays
         * null for unannotated classes, and applyContentLayout skips those.
         */
        ContentViewInfo(@NonNull final Class<?> clazz) {
            this.clazz = clazz;
            this.annotation = clazz.getAnnotation(ContentView.class);
            Method method = null;

            if (this.annotation != null) {
                try {
                    method = clazz.getMethod("setContentView", int.class);
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException("Can't find setContentView from " + clazz.getName());
                }
                method.setAccessible(true);
            }
            this.setContentViewMethod = method;
        }
    }

    /**
     * Pairs a reflected field with its annotation so inject can set the field and read options
     * such as clickListener.
     */
    static class FieldBinding<T, A extends Annotation> {
        public final T field;
        public final A annotation;
        public FieldBinding<T, A> next;

        public FieldBinding(final T field, final A annotation) {
            this.field = field;
            this.annotation = annotation;
        }
    }

    /**
     * Looks up addPreferencesFromResource for a class carrying a PreferenceLayout annotation.
     */
    static class PreferenceScreenInfo {
        final PreferenceResource annotation;
        @Nullable
        final Method addPreferencesMethod;
        @NonNull
        final Class<?> clazz;

        /**
         * Same lookup as ContentViewInfo but for addPreferencesFromResource(int), driven by the
         * PreferenceResource annotation; without it the method stays null.
         */
        PreferenceScreenInfo(@NonNull final Class<?> clazz) {
            this.clazz = clazz;
            this.annotation = clazz.getAnnotation(PreferenceResource.class);
            Method method = null;

            if (this.annotation != null) {
                try {
                    method = clazz.getMethod("addPreferencesFromResource", int.class);
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException("Can't find addPreferencesFromResource form " + clazz.getName());
                }
                method.setAccessible(true);
            }
            this.addPreferencesMethod = method;
        }
    }

    /**
     * Forward and reverse map; if several keys share a value,
     * the reverse lookup gives the key put last.
     */
    protected static class BiMap<K, V> {
        private final HashMap<K, V> forward;
        private final HashMap<V, K> backward;

        public BiMap() {
            this.forward = new HashMap<K, V>();
            this.backward = new HashMap<V, K>();
        }

        public V get(final K key) {
            return this.forward.get(key);
        }

        /**
         * Null for a value never put, which injectChildren uses to skip children with unresolved
         * ids.
         */
        public K getKey(final V value) {
            return this.backward.get(value);
        }

        /**
         * Returns the key's previous forward value, or null when the key is new.
         */
        public V put(final K key, final V value) {
            this.backward.put(value, key);
            return this.forward.put(key, value);
        }
    }
}
