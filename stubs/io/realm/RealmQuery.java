// Stand-in for Realm (io.realm, realm-android 5.x-10.x API), whose native core cannot load on this host.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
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
        if (a instanceof byte[] && b instanceof byte[]) return Arrays.equals((byte[]) a, (byte[]) b);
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

    private RealmQuery<E> text(String field, String value, Case c, java.util.function.BiPredicate<String, String> test) {
        return test(field, x -> x != null && value != null && test.test(fold(x, c), fold(value, c)));
    }

    private RealmQuery<E> order(String field, Object value, Predicate<Integer> test) {
        return test(field, x -> x != null && test.test(compare(x, value)));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) { return equalTo(fieldName, value, Case.SENSITIVE); }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return test(fieldName, x -> x == null || value == null ? x == value : fold(x, casing).equals(fold(value, casing)));
    }

    public RealmQuery<E> equalTo(String fieldName, Byte value) { return test(fieldName, x -> eq(x, value)); }
    public RealmQuery<E> equalTo(String fieldName, Short value) { return test(fieldName, x -> eq(x, value)); }
    public RealmQuery<E> equalTo(String fieldName, Integer value) { return test(fieldName, x -> eq(x, value)); }
    public RealmQuery<E> equalTo(String fieldName, Long value) { return test(fieldName, x -> eq(x, value)); }
    public RealmQuery<E> equalTo(String fieldName, Double value) { return test(fieldName, x -> eq(x, value)); }
    public RealmQuery<E> equalTo(String fieldName, Float value) { return test(fieldName, x -> eq(x, value)); }
    public RealmQuery<E> equalTo(String fieldName, Boolean value) { return test(fieldName, x -> eq(x, value)); }
    public RealmQuery<E> equalTo(String fieldName, Date value) { return test(fieldName, x -> eq(x, value)); }
    public RealmQuery<E> equalTo(String fieldName, byte[] value) { return test(fieldName, x -> eq(x, value)); }
    public RealmQuery<E> notEqualTo(String fieldName, String value) { return not().equalTo(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, String value, Case casing) { return not().equalTo(fieldName, value, casing); }
    public RealmQuery<E> notEqualTo(String fieldName, Byte value) { return not().equalTo(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Short value) { return not().equalTo(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Integer value) { return not().equalTo(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Long value) { return not().equalTo(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Double value) { return not().equalTo(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Float value) { return not().equalTo(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) { return not().equalTo(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Date value) { return not().equalTo(fieldName, value); }
    public RealmQuery<E> in(String fieldName, String[] values) { return in(fieldName, values, Case.SENSITIVE); }

    public RealmQuery<E> in(String fieldName, String[] values, Case casing) {
        return test(fieldName, x -> Arrays.stream(values).anyMatch(v -> x == null || v == null ? x == v : fold(x, casing).equals(fold(v, casing))));
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) { return test(fieldName, x -> Arrays.stream(values).anyMatch(v -> eq(x, v))); }
    public RealmQuery<E> in(String fieldName, Long[] values) { return test(fieldName, x -> Arrays.stream(values).anyMatch(v -> eq(x, v))); }
    public RealmQuery<E> in(String fieldName, Boolean[] values) { return test(fieldName, x -> Arrays.stream(values).anyMatch(v -> eq(x, v))); }
    public RealmQuery<E> greaterThan(String fieldName, int value) { return order(fieldName, value, c -> c > 0); }
    public RealmQuery<E> greaterThan(String fieldName, long value) { return order(fieldName, value, c -> c > 0); }
    public RealmQuery<E> greaterThan(String fieldName, double value) { return order(fieldName, value, c -> c > 0); }
    public RealmQuery<E> greaterThan(String fieldName, float value) { return order(fieldName, value, c -> c > 0); }
    public RealmQuery<E> greaterThan(String fieldName, Date value) { return order(fieldName, value, c -> c > 0); }
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) { return order(fieldName, value, c -> c >= 0); }
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) { return order(fieldName, value, c -> c >= 0); }
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, double value) { return order(fieldName, value, c -> c >= 0); }
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, float value) { return order(fieldName, value, c -> c >= 0); }
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) { return order(fieldName, value, c -> c >= 0); }
    public RealmQuery<E> lessThan(String fieldName, int value) { return order(fieldName, value, c -> c < 0); }
    public RealmQuery<E> lessThan(String fieldName, long value) { return order(fieldName, value, c -> c < 0); }
    public RealmQuery<E> lessThan(String fieldName, double value) { return order(fieldName, value, c -> c < 0); }
    public RealmQuery<E> lessThan(String fieldName, float value) { return order(fieldName, value, c -> c < 0); }
    public RealmQuery<E> lessThan(String fieldName, Date value) { return order(fieldName, value, c -> c < 0); }
    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) { return order(fieldName, value, c -> c <= 0); }
    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) { return order(fieldName, value, c -> c <= 0); }
    public RealmQuery<E> lessThanOrEqualTo(String fieldName, double value) { return order(fieldName, value, c -> c <= 0); }
    public RealmQuery<E> lessThanOrEqualTo(String fieldName, float value) { return order(fieldName, value, c -> c <= 0); }
    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) { return order(fieldName, value, c -> c <= 0); }
    public RealmQuery<E> between(String fieldName, int from, int to) { return between(fieldName, (Object) from, to); }
    public RealmQuery<E> between(String fieldName, long from, long to) { return between(fieldName, (Object) from, to); }
    public RealmQuery<E> between(String fieldName, double from, double to) { return between(fieldName, (Object) from, to); }
    public RealmQuery<E> between(String fieldName, Date from, Date to) { return between(fieldName, (Object) from, to); }

    private RealmQuery<E> between(String fieldName, Object from, Object to) {
        return test(fieldName, x -> x != null && compare(x, from) >= 0 && compare(x, to) <= 0);
    }

    public RealmQuery<E> contains(String fieldName, String value) { return contains(fieldName, value, Case.SENSITIVE); }
    public RealmQuery<E> contains(String fieldName, String value, Case casing) { return text(fieldName, value, casing, String::contains); }
    public RealmQuery<E> beginsWith(String fieldName, String value) { return beginsWith(fieldName, value, Case.SENSITIVE); }
    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) { return text(fieldName, value, casing, String::startsWith); }
    public RealmQuery<E> endsWith(String fieldName, String value) { return endsWith(fieldName, value, Case.SENSITIVE); }
    public RealmQuery<E> endsWith(String fieldName, String value, Case casing) { return text(fieldName, value, casing, String::endsWith); }

    /** Whole-value match where * matches any characters and ? one character. */
    public RealmQuery<E> like(String fieldName, String value) { return like(fieldName, value, Case.SENSITIVE); }

    public RealmQuery<E> like(String fieldName, String value, Case casing) {
        StringBuilder re = new StringBuilder();
        for (String part : value.split("(?<=[*?])|(?=[*?])")) {
            re.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
        }
        Pattern p = Pattern.compile(re.toString(), Pattern.DOTALL | (casing == Case.INSENSITIVE ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
        return test(fieldName, x -> x != null && p.matcher(x.toString()).matches());
    }

    public RealmQuery<E> isNull(String fieldName) { return test(fieldName, x -> x == null); }
    public RealmQuery<E> isNotNull(String fieldName) { return test(fieldName, x -> x != null); }

    /** "" or an empty list or byte array (null is not empty). */
    public RealmQuery<E> isEmpty(String fieldName) {
        return test(fieldName, x -> "".equals(x) || x instanceof List && ((List<?>) x).isEmpty() || x instanceof byte[] && ((byte[]) x).length == 0);
    }

    public RealmQuery<E> isNotEmpty(String fieldName) { return not().isEmpty(fieldName); }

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

    public RealmQuery<E> sort(String fieldName) { return sort(new String[]{fieldName}, new Sort[]{Sort.ASCENDING}); }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) { return sort(new String[]{fieldName}, new Sort[]{sortOrder}); }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        Comparator<Object> c = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            String[] segments = checkPath(fieldNames[i]);
            Comparator<Object> one = (a, b) -> compare(value(a, segments), value(b, segments));
            c = c.thenComparing(sortOrders[i] == Sort.DESCENDING ? one.reversed() : one);
        }
        sorts.add(c);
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

    public boolean isValid() { return realm != null && !realm.isClosed(); }
    public RealmResults<E> findAll() { return new RealmResults<>(realm, clazz, compile(), false); }
    public RealmResults<E> findAllAsync() { return new RealmResults<>(realm, clazz, compile(), true); }

    public E findFirst() {
        List<E> r = compile().get();
        if (r.isEmpty()) return null;
        if (r.get(0) instanceof RealmObject) ((RealmObject) r.get(0)).realm = realm;
        return r.get(0);
    }

    /** A placeholder object, loaded (isLoaded) on this thread's Looper; its listeners are then called. */
    public E findFirstAsync() {
        if (clazz == null) throw new UnsupportedOperationException("findFirstAsync needs a query on a model class");
        return realm.placeholder(clazz, compile());
    }

    public long count() { return compile().get().size(); }

    public Number sum(String fieldName) {
        double d = 0;
        long l = 0;
        boolean floating = false;
        for (Object v : values(fieldName)) {
            floating |= v instanceof Double || v instanceof Float;
            d += ((Number) v).doubleValue();
            l += ((Number) v).longValue();
        }
        return floating ? (Number) d : (Number) l;
    }

    public Number max(String fieldName) { return (Number) values(fieldName).stream().max(RealmQuery::compare).orElse(null); }
    public Number min(String fieldName) { return (Number) values(fieldName).stream().min(RealmQuery::compare).orElse(null); }

    private List<Object> values(String fieldName) {
        String[] segments = fieldName.split("\\.");
        List<Object> out = new ArrayList<>();
        for (E e : compile().get()) {
            Object v = value(e, segments);
            if (v != null) out.add(v);
        }
        return out;
    }
}
