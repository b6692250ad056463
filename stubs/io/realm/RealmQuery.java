// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Conditions evaluated by reflection on the objects' Java fields ("a.b" follows links; through a
 * list, any element may match). Strings sort case-insensitively first; nulls sort first ascending.
 */
public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Supplier<List<E>> source;
    private final ArrayDeque<Group> groups = new ArrayDeque<>();
    private final List<Comparator<Object>> sorts = new ArrayList<>();

    private static final class Group {
        final List<List<Predicate<Object>>> clauses = new ArrayList<>();
        boolean not;

        Group() { clauses.add(new ArrayList<>()); }

        Predicate<Object> compile() {
            List<List<Predicate<Object>>> cs = new ArrayList<>();
            for (List<Predicate<Object>> c : clauses) cs.add(new ArrayList<>(c));
            return o -> cs.stream().anyMatch(c -> c.stream().allMatch(p -> p.test(o)));
        }
    }

    RealmQuery(Realm realm, Class<E> clazz, Supplier<List<E>> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
        groups.push(new Group());
    }

    // ---- building

    private RealmQuery<E> add(Predicate<Object> p) {
        Group g = groups.peek();
        if (g.not) {
            p = p.negate();
            g.not = false;
        }
        g.clauses.get(g.clauses.size() - 1).add(p);
        return this;
    }

    /**
     * Realm also rejects a condition whose value type does not match the field when the condition
     * is added. Here only the path is checked, so a mismatch shows up only when the results are
     * evaluated: an equality test never matches, and a comparison of a string field with a number
     * throws ClassCastException.
     */
    private RealmQuery<E> test(String path, Predicate<Object> valueTest) {
        String[] segments = checkPath(path);
        return add(o -> matches(o, segments, 0, valueTest));
    }

    /** Fails as Realm does on a field the model class does not have. */
    private String[] checkPath(String path) {
        String[] segments = path.split("\\.");
        if (clazz != null) {
            Class<?> c = clazz;
            for (String s : segments) {
                Field f = RealmStore.field(c, s);
                c = RealmList.class.isAssignableFrom(f.getType()) && f.getGenericType() instanceof ParameterizedType
                    ? (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0] : f.getType();
            }
        }
        return segments;
    }

    private static boolean matches(Object o, String[] segments, int i, Predicate<Object> valueTest) {
        Object v = RealmStore.read(o, segments[i]);
        if (i == segments.length - 1 || v == null) return valueTest.test(v);
        if (v instanceof List) {
            for (Object e : (List<?>) v) if (e != null && matches(e, segments, i + 1, valueTest)) return true;
            return false;
        }
        return matches(v, segments, i + 1, valueTest);
    }

    private static Object value(Object o, String[] segments) {
        for (String s : segments) o = o == null ? null : RealmStore.read(o, s);
        return o;
    }

    static boolean eq(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a.equals(b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof String && b instanceof String) {
            int c = ((String) a).compareToIgnoreCase((String) b);
            return c != 0 ? c : ((String) a).compareTo((String) b);
        }
        return a instanceof Comparable ? ((Comparable) a).compareTo(b) : 0;
    }

    private static String fold(Object s, Case c) { return c == Case.INSENSITIVE ? s.toString().toLowerCase(Locale.ROOT) : s.toString(); }

    private RealmQuery<E> text(String field, String value, Case c, java.util.function.BiPredicate<String, String> match) {
        return test(field, x -> x != null && value != null && match.test(fold(x, c), fold(value, c)));
    }

    private RealmQuery<E> compared(String field, Object value, Predicate<Integer> match) {
        return test(field, x -> x != null && match.test(compare(x, value)));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) { return test(fieldName, x -> eq(x, value)); }
    public RealmQuery<E> equalTo(String fieldName, Integer value) { return test(fieldName, x -> eq(x, value)); }
    public RealmQuery<E> equalTo(String fieldName, Long value) { return test(fieldName, x -> eq(x, value)); }
    public RealmQuery<E> equalTo(String fieldName, Boolean value) { return test(fieldName, x -> eq(x, value)); }
    public RealmQuery<E> notEqualTo(String fieldName, String value) { return not().equalTo(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Long value) { return not().equalTo(fieldName, value); }
    public RealmQuery<E> in(String fieldName, String[] values) { return test(fieldName, x -> Arrays.stream(values).anyMatch(v -> eq(x, v))); }
    public RealmQuery<E> in(String fieldName, Long[] values) { return test(fieldName, x -> Arrays.stream(values).anyMatch(v -> eq(x, v))); }
    public RealmQuery<E> greaterThan(String fieldName, int value) { return compared(fieldName, value, c -> c > 0); }
    public RealmQuery<E> greaterThan(String fieldName, long value) { return compared(fieldName, value, c -> c > 0); }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) { return text(fieldName, value, casing, String::contains); }

    /** Whole-value match where * matches any characters and ? one character. */
    public RealmQuery<E> like(String fieldName, String value, Case casing) {
        StringBuilder re = new StringBuilder();
        for (String part : value.split("(?<=[*?])|(?=[*?])")) {
            re.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
        }
        Pattern p = Pattern.compile(re.toString(), Pattern.DOTALL | (casing == Case.INSENSITIVE ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
        return test(fieldName, x -> x != null && p.matcher(x.toString()).matches());
    }

    public RealmQuery<E> isNotNull(String fieldName) { return test(fieldName, x -> x != null); }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) throw new UnsupportedOperationException("endGroup() without a beginGroup()");
        return add(groups.pop().compile());
    }

    public RealmQuery<E> or() {
        Group g = groups.peek();
        if (g.clauses.get(g.clauses.size() - 1).isEmpty()) throw new UnsupportedOperationException("Missing left-hand side of OR");
        g.clauses.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> not() {
        groups.peek().not = true;
        return this;
    }

    // ---- sorting

    public RealmQuery<E> sort(String fieldName) { return sort(fieldName, Sort.ASCENDING); }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        String[] segments = checkPath(fieldName);
        Comparator<Object> one = (a, b) -> compare(value(a, segments), value(b, segments));
        sorts.add(sortOrder == Sort.DESCENDING ? one.reversed() : one);
        return this;
    }

    // ---- running

    /** The query as it stands now, run each time the results are evaluated. */
    private Supplier<List<E>> compile() {
        if (groups.size() != 1) throw new UnsupportedOperationException("Missing an endGroup()");
        Predicate<Object> p = groups.peek().compile();
        List<Comparator<Object>> order = new ArrayList<>(sorts);
        return () -> {
            List<E> out = new ArrayList<>();
            for (E e : source.get()) if (p.test(e)) out.add(e);
            for (Comparator<Object> c : order) out.sort(c);
            return out;
        };
    }

    /**
     * Unlike Realm, which throws IllegalStateException when the Realm is closed or used from
     * another thread, findAll, findFirst and count here check neither.
     */
    public RealmResults<E> findAll() { return new RealmResults<>(realm, compile(), false); }
    public RealmResults<E> findAllAsync() { return new RealmResults<>(realm, compile(), true); }

    public E findFirst() {
        List<E> r = compile().get();
        if (r.isEmpty()) return null;
        if (r.get(0) instanceof RealmObject) ((RealmObject) r.get(0)).realm = realm;
        return r.get(0);
    }

    /** A placeholder object, loaded (isLoaded) on this thread's Looper; its listeners are then called. */
    public E findFirstAsync() {
        return realm.placeholder(clazz, compile());
    }

    public long count() { return compile().get().size(); }
}
